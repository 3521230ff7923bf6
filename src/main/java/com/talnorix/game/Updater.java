/*
 * Keeps the app current from a local update server. A check builds an ordered list of candidate
 * hosts and asks each for update.json, stopping at the first that answers. The candidates are a
 * manual entry, UDP broadcast replies, the last good server, hosts from a bundled asset, and
 * tailnet forward ports. If the reported versionCode is higher, an install downloads the APK into
 * the cache with resumable range requests, verifies its SHA-256 and streams it into a
 * PackageInstaller session whose result comes back through a broadcast receiver. All status fields
 * sit behind one lock, every change is pushed to the WebView page as JSON, and the page drives
 * checks and installs through the JavaScript interface methods. Check and install share one busy
 * flag, so only one worker thread runs at a time.
 */
package com.talnorix.game;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/** Finds a local update server, downloads the newer APK, and asks Android to install it. */
public class Updater {
  /**
   * DISCOVERY_PORT is where UDP probes are broadcast. PORT is appended by normalize when a host
   * has no port, and is the default when a discovery reply omits one.
   */
  static final int DISCOVERY_PORT = 8767;
  static final int PORT = 8770;

  /**
   * The same action names the broadcast sent by the install session's PendingIntent and the filter
   * of the receiver registered in the constructor. The intent is addressed to this package, and on
   * API 33+ the receiver is not exported.
   */
  private static final String ACTION = "com.talnorix.game.UPDATE_STATUS";

  /**
   * Guards state, error, server, the latest* fields, apkUrl, sha256, size, done and busy. These
   * are touched from WebView binder threads, the worker threads and the UI thread.
   */
  private final Object lock = new Object();
  private final Activity activity;
  private final TailnetBridge tail;
  private final WebView ui;
  private final SharedPreferences prefs;
  private final BroadcastReceiver receiver;

  private final long currentCode;
  private final String currentName;

  /**
   * State is one of idle, checking, available, none, permission, downloading, installing or error.
   * It only changes through set, which also pushes it to the page.
   */
  private String state = "idle", error = "", server = "";
  private long latestCode = 0, size = 0, done = 0;
  private String latestName = "", apkUrl = "", sha256 = "";
  /**
   * A single flag shared by checkAsync and installAsync, so a check cannot start during a download
   * and vice versa.
   */
  private boolean busy = false;

  /** Called with the new slot config JSON whenever the server's copy changes. */
  volatile Consumer<String> onSlotConfig;

  /**
   * If the package info cannot be read, the current code becomes 0 and any server version above 0
   * counts as newer. The receiver is registered here and stays registered until close is called.
   */
  Updater(Activity activity, WebView ui, TailnetBridge tail) {
    this.activity = activity;
    this.tail = tail;
    this.ui = ui;
    this.prefs = activity.getSharedPreferences("update", Activity.MODE_PRIVATE);
    long code;
    String name;
    try {
      PackageInfo info =
          activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
      // getLongVersionCode exists from API 28; older devices use the int versionCode.
      code =
          Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
              ? info.getLongVersionCode()
              : info.versionCode;
      name = info.versionName;
    } catch (Exception ignore) {
      code = 0;
      name = "?";
    }
    currentCode = code;
    currentName = name;
    // Restored from the last successful check so syncSlotConfigAsync can reach a server before any
    // check runs.
    server = prefs.getString("server", "");
    receiver =
        new BroadcastReceiver() {
          @Override
          public void onReceive(Context c, Intent intent) {
            onInstallStatus(intent);
          }
        };
    IntentFilter filter = new IntentFilter(ACTION);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      activity.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
    } else {
      activity.registerReceiver(receiver, filter);
    }
  }

  /**
   * unregisterReceiver throws if the receiver is no longer registered; swallowing that makes a
   * second close harmless.
   */
  void close() {
    try {
      activity.unregisterReceiver(receiver);
    } catch (Exception ignore) {
    }
  }

  /**
   * Meant for the activity's resume. If doInstall stopped in the permission state and the user has
   * since allowed installs from this app, the install restarts. The state is read under the lock
   * but installAsync is called outside it.
   */
  void resumed() {
    boolean permission;
    synchronized (lock) {
      permission = "permission".equals(state);
    }
    if (permission && activity.getPackageManager().canRequestPackageInstalls()) {
      installAsync();
    }
  }

  /**
   * JavaScript interface methods run on a WebView background thread, so this only returns a locked
   * snapshot from json.
   */
  @JavascriptInterface
  public String status() {
    return json();
  }

  @JavascriptInterface
  public void check() {
    checkAsync(true);
  }

  @JavascriptInterface
  public void install() {
    installAsync();
  }

  @JavascriptInterface
  public String manual() {
    return prefs.getString("manual", "");
  }

  @JavascriptInterface
  public void setServer(String value) {
    String host = normalize(value);
    prefs.edit().putString("manual", host).apply();
    checkAsync(true);
  }

  /**
   * An explicit check shows "checking" and reports failures as error; a background check stays
   * silent and falls back to idle. Either way it returns at once if a check or install is already
   * running.
   */
  void checkAsync(boolean explicit) {
    synchronized (lock) {
      if (busy) return;
      busy = true;
    }
    if (explicit) set("checking", null);
    new Thread(
            () -> {
              try {
                doCheck(explicit);
              } catch (Exception error) {
                set(explicit ? "error" : "idle", "Denetlenemedi: " + error.getMessage());
              } finally {
                synchronized (lock) {
                  busy = false;
                }
              }
            },
            "Talnorix update check")
        .start();
  }

  /**
   * LinkedHashSet keeps insertion order and drops repeats, so hosts are tried as manual,
   * discovered, saved, baked, then tailnet forwards, and the first that answers wins.
   */
  private void doCheck(boolean explicit) {
    LinkedHashSet<String> candidates = new LinkedHashSet<>();
    String manual = prefs.getString("manual", "");
    if (!manual.isEmpty()) candidates.add(manual);
    candidates.addAll(discover());
    String saved = prefs.getString("server", "");
    if (!saved.isEmpty()) candidates.add(saved);
    List<String> baked = baked();
    candidates.addAll(baked);
    // Tailnet hosts are also tried through the running bridge's local forward port.
    if (tail != null && tail.running()) {
      for (String h : baked) {
        if (!TailnetBridge.isTailnetHost(h)) continue;
        int p = tail.forwardPort(h);
        if (p > 0) candidates.add("127.0.0.1:" + p);
      }
    }
    for (String host : candidates) {
      // Any failure on a host skips to the next: timeout, non-200 status, bad JSON or a missing
      // versionCode, which getLong rejects.
      try {
        // Report version, device, tailnet status and the last install result to the server.
        String lastInstall = prefs.getString("lastInstall", "");
        String metaUrl =
            "http://"
                + host
                + "/update.json?v="
                + currentCode
                + "&m="
                + URLEncoder.encode(Build.MANUFACTURER + " " + Build.MODEL, "UTF-8")
                + (tail != null ? "&t=" + URLEncoder.encode(tail.status(), "UTF-8") : "")
                + (lastInstall.isEmpty()
                    ? ""
                    : "&u=" + URLEncoder.encode(lastInstall, "UTF-8"));
        JSONObject meta = new JSONObject(get(metaUrl, 2500));
        long latest = meta.getLong("versionCode");
        synchronized (lock) {
          server = host;
          latestCode = latest;
          latestName = meta.optString("versionName", String.valueOf(latest));
          // The APK path comes from the "apk" field, defaulting to Talnorix.apk, and is resolved
          // against the same host that answered.
          apkUrl = "http://" + host + "/" + meta.optString("apk", "Talnorix.apk");
          sha256 = meta.optString("sha256", "");
          size = meta.optLong("size", 0);
          done = 0;
        }
        // The pending install result was just sent in the query, so it is cleared to avoid
        // reporting it twice.
        prefs.edit().putString("server", host).remove("lastInstall").apply();
        // With no newer version, any cached partial APK and its hash marker are dropped so stale
        // bytes are never resumed later.
        if (latest <= currentCode) {
          prefs.edit().remove("partial").apply();
          new File(activity.getCacheDir(), "update.apk").delete();
        }
        // Only the host that answered gets the slot config sync and the crash upload, and both run
        // after the metadata is stored.
        syncSlotConfig(host);
        new Thread(() -> CrashReports.upload(activity, host), "Talnorix crash upload").start();
        set(latest > currentCode ? "available" : "none", null);
        return;
      } catch (Exception ignore) {
      }
    }
    set(
        explicit ? "error" : "idle",
        "Güncelleme sunucusu bulunamadı. Aynı Wi-Fi'da ya da Tailscale'e bağlı olduğundan emin ol.");
  }

  /**
   * Probes every broadcast address with one socket, then collects replies for about a second.
   * Receives time out every 250 ms, so the loop ends within roughly 1.25 s. A reply that fails to
   * parse as JSON throws into the outer catch, so listening stops with the hosts gathered so far.
   * Any setup failure returns an empty list.
   */
  private List<String> discover() {
    List<String> result = new ArrayList<>();
    try (DatagramSocket socket = new DatagramSocket()) {
      socket.setBroadcast(true);
      socket.setSoTimeout(250);
      byte[] probe = "TALNORIX_UPDATE_V1".getBytes(StandardCharsets.UTF_8);
      // The set removes broadcast addresses shared by several interfaces so each is probed once.
      Set<String> broadcasts = new HashSet<>();
      broadcasts.add("255.255.255.255");
      Enumeration<NetworkInterface> networks = NetworkInterface.getNetworkInterfaces();
      while (networks.hasMoreElements()) {
        NetworkInterface network = networks.nextElement();
        for (InterfaceAddress address : network.getInterfaceAddresses()) {
          if (address.getBroadcast() != null) {
            broadcasts.add(address.getBroadcast().getHostAddress());
          }
        }
      }
      for (String broadcast : broadcasts) {
        try {
          socket.send(
              new DatagramPacket(
                  probe, probe.length, InetAddress.getByName(broadcast), DISCOVERY_PORT));
        } catch (Exception ignore) {
        }
      }
      long deadline = System.currentTimeMillis() + 1000;
      while (System.currentTimeMillis() < deadline) {
        try {
          byte[] buffer = new byte[1024];
          DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
          socket.receive(packet);
          JSONObject response =
              new JSONObject(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8));
          if (!"talnorix-update".equals(response.optString("app"))) continue;
          int port = response.optInt("port", PORT);
          String host = packet.getAddress().getHostAddress() + ":" + port;
          if (!result.contains(host)) result.add(host);
        } catch (SocketTimeoutException timeout) {
          // Keep listening briefly for other responses.
        }
      }
    } catch (Exception ignore) {
    }
    return result;
  }

  /**
   * Reads a JSON array of host strings from the bundled asset, capped at 16384 bytes, normalizing
   * each and dropping blanks. A missing or malformed asset yields an empty list.
   */
  private List<String> baked() {
    List<String> output = new ArrayList<>();
    try (InputStream inputStream = activity.getAssets().open("update-hosts.json")) {
      JSONArray hosts = new JSONArray(read(inputStream, 16384));
      for (int i = 0; i < hosts.length(); i++) {
        String host = normalize(hosts.getString(i));
        if (!host.isEmpty()) output.add(host);
      }
    } catch (Exception ignore) {
    }
    return output;
  }

  static String normalize(String value) {
    if (value == null) return "";
    String host = value.trim().replaceFirst("^[a-zA-Z]+://", "");
    int slash = host.indexOf('/');
    if (slash >= 0) host = host.substring(0, slash);
    if (host.isEmpty()) return "";
    return host.contains(":") ? host : host + ":" + PORT;
  }

  /**
   * Returns silently unless nothing is running, a newer version is known and an APK URL was set by
   * a check.
   */
  void installAsync() {
    synchronized (lock) {
      if (busy || latestCode <= currentCode || apkUrl.isEmpty()) return;
      busy = true;
    }
    new Thread(
            () -> {
              try {
                doInstall();
              } catch (Exception error) {
                set("error", "Güncelleme indirilemedi: " + error.getMessage());
              } finally {
                synchronized (lock) {
                  busy = false;
                }
              }
            },
            "Talnorix update install")
        .start();
  }

  private void doInstall() throws Exception {
    // Without install permission, the state becomes "permission" and the system settings page for
    // this package opens. resumed later retries once the permission is granted.
    if (!activity.getPackageManager().canRequestPackageInstalls()) {
      set("permission", null);
      activity.runOnUiThread(
          () -> {
            try {
              activity.startActivity(
                  new Intent(
                      Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                      Uri.parse("package:" + activity.getPackageName())));
            } catch (Exception ignore) {
            }
          });
      return;
    }

    String url;
    String expected;
    long total;
    // The download works from this copy of the metadata; done is reset so progress starts clean.
    synchronized (lock) {
      url = apkUrl;
      expected = sha256;
      total = size;
      done = 0;
    }
    set("downloading", null);

    File apk = new File(activity.getCacheDir(), "update.apk");
    // The "partial" marker records which hash the cached file belongs to. If the server now
    // announces a different hash, or the file is already longer than the announced size, the file
    // is deleted and the download restarts from zero.
    if (!expected.equals(prefs.getString("partial", "")) || (total > 0 && apk.length() > total)) {
      apk.delete();
    }
    prefs.edit().putString("partial", expected).apply();
    IOException downloadError = null;
    // Resume until the file reaches the expected size (or the size is unknown).
    for (int attempt = 0; attempt < 8 && (total <= 0 || apk.length() != total); attempt++) {
      try {
        download(url, apk);
        downloadError = null;
        break;
      } catch (IOException error) {
        downloadError = error;
        try {
          Thread.sleep(1500);
        } catch (InterruptedException interrupted) {
          break;
        }
      }
    }
    if (downloadError != null) throw downloadError;

    // The whole file is hashed and compared case-insensitively as lowercase hex. An empty expected
    // hash skips the comparison. A mismatch deletes the file so the next try starts fresh.
    MessageDigest digest = MessageDigest.getInstance("SHA-256");
    try (InputStream inputStream = new FileInputStream(apk)) {
      byte[] buffer = new byte[65536];
      int read;
      while ((read = inputStream.read(buffer)) != -1) digest.update(buffer, 0, read);
    }
    StringBuilder hex = new StringBuilder();
    for (byte value : digest.digest()) hex.append(String.format(Locale.ROOT, "%02x", value));
    if (!expected.isEmpty() && !expected.equalsIgnoreCase(hex.toString())) {
      apk.delete();
      throw new IOException("dosya bozuk indi (SHA-256 uyuşmadı), tekrar dene");
    }

    set("installing", null);
    if (tail != null) tail.updating();
    // Written before the session so a check after the app is replaced can still report the
    // attempt. onInstallStatus overwrites it with the final status.
    prefs.edit()
        .putString("lastInstall", "v" + currentCode + " → v" + latestCode + " kurulum ekranına gönderildi")
        .apply();

    PackageInstaller installer = activity.getPackageManager().getPackageInstaller();
    // A full install for this package. On API 31+ it asks to proceed without a prompt, but the
    // receiver still handles STATUS_PENDING_USER_ACTION if the system asks anyway.
    PackageInstaller.SessionParams params =
        new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
    params.setAppPackageName(activity.getPackageName());
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      try {
        params.setRequireUserAction(
            PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
      } catch (Exception ignore) {
      }
    }
    int session = installer.createSession(params);
    try (PackageInstaller.Session install = installer.openSession(session)) {
      // The declared length matches the file, and fsync flushes the staged bytes before the stream
      // closes and the session commits.
      try (OutputStream output = install.openWrite("talnorix.apk", 0, apk.length())) {
        try (InputStream input = new FileInputStream(apk)) {
          byte[] buffer = new byte[65536];
          int read;
          while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
        }
        install.fsync(output);
      }
      // The session id is the request code, giving each session its own PendingIntent. It is
      // mutable on API 31+ because the system adds the status extras to the intent.
      Intent callback = new Intent(ACTION).setPackage(activity.getPackageName());
      int flags = PendingIntent.FLAG_UPDATE_CURRENT;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        flags |= PendingIntent.FLAG_MUTABLE;
      }
      install.commit(PendingIntent.getBroadcast(activity, session, callback, flags).getIntentSender());
    } catch (Exception error) {
      // A session that could not be written or committed is dropped with its staged data.
      installer.abandonSession(session);
      throw error;
    }
  }

  /**
   * Resumes from the file's current length with a Range header. On 206 the new bytes are appended.
   * On 200 the server sent the whole file, so offset resets and the file is rewritten. For
   * example, with 3,000,000 bytes cached, a 206 appends from byte 3,000,000, while a 200 restarts
   * at 0. Other codes throw.
   */
  private void download(String targetUrl, File destination) throws IOException {
    long offset = destination.exists() ? destination.length() : 0;
    HttpURLConnection connection = (HttpURLConnection) new URL(targetUrl).openConnection();
    connection.setConnectTimeout(8000);
    connection.setReadTimeout(45000);
    if (offset > 0) connection.setRequestProperty("Range", "bytes=" + offset + "-");
    try {
      int code = connection.getResponseCode();
      boolean resume = offset > 0 && code == HttpURLConnection.HTTP_PARTIAL;
      if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
        throw new IOException("HTTP " + code);
      }
      if (!resume) offset = 0;
      synchronized (lock) {
        done = offset;
      }
      try (InputStream input = connection.getInputStream();
          OutputStream output = new FileOutputStream(destination, resume)) {
        byte[] buffer = new byte[16384];
        int read;
        long total = offset;
        // Starting at 0 makes the first chunk push progress at once; later pushes come at most
        // every 250 ms.
        long lastPush = 0;
        while ((read = input.read(buffer)) != -1) {
          output.write(buffer, 0, read);
          total += read;
          // The cap counts resumed bytes too, so a file passing 200,000,000 bytes in total stops
          // the download.
          if (total > 200_000_000L) throw new IOException("dosya çok büyük");
          synchronized (lock) {
            done = total;
          }
          long now = System.currentTimeMillis();
          if (now - lastPush > 250) {
            push();
            lastPush = now;
          }
        }
      }
    } finally {
      connection.disconnect();
    }
  }

  /**
   * Runs on the main thread when the session reports. A missing status counts as failure. Every
   * final status, including aborted, is saved for the next check, and anything but success tells
   * the bridge the update failed.
   */
  private void onInstallStatus(Intent intent) {
    int status =
        intent.getIntExtra(
            PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
    // Remember every final result so the next update check can report it.
    if (status != PackageInstaller.STATUS_PENDING_USER_ACTION) {
      String statusMessage = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
      prefs.edit()
          .putString(
              "lastInstall",
              "v"
                  + currentCode
                  + " → v"
                  + latestCode
                  + " durum "
                  + status
                  + (statusMessage != null ? " " + statusMessage : ""))
          .apply();
      if (status != PackageInstaller.STATUS_SUCCESS && tail != null) {
        tail.updateFailed();
      }
    }
    if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
      // The system's confirmation screen is started from the activity with NEW_TASK; the final
      // status arrives later as a second broadcast.
      Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
      if (confirm != null) {
        confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
          activity.startActivity(confirm);
        } catch (Exception ignore) {
          set("error", "Kurulum ekranı açılamadı.");
        }
      }
      return;
    }
    if (status == PackageInstaller.STATUS_SUCCESS) {
      set("none", null);
      return;
    }
    // An aborted install returns to "available", so the page can offer the install again without a
    // new check.
    if (status == PackageInstaller.STATUS_FAILURE_ABORTED) {
      set("available", null);
      return;
    }
    String message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
    set("error", "Kurulum başarısız: " + (message == null ? String.valueOf(status) : message));
  }

  /**
   * All fields are read in one locked block so the page never sees progress from one state mixed
   * with another. On any JSON error the page gets "{}".
   */
  private String json() {
    try {
      JSONObject json = new JSONObject();
      synchronized (lock) {
        json.put("state", state);
        json.put("error", error);
        json.put("server", server);
        json.put("currentCode", currentCode);
        json.put("currentName", currentName);
        json.put("latestCode", latestCode);
        json.put("latestName", latestName);
        json.put("size", size);
        json.put("done", done);
      }
      return json.toString();
    } catch (Exception ignore) {
      return "{}";
    }
  }

  /**
   * A null message becomes an empty string; the push happens after the lock is released.
   */
  private void set(String value, String message) {
    synchronized (lock) {
      state = value;
      error = message == null ? "" : message;
    }
    push();
  }

  /**
   * The JSON is built on the calling thread, and the script only calls the page's handler if it is
   * defined. The WebView call is posted to the UI thread.
   */
  private void push() {
    String script = "window.onTalnorixUpdate&&window.onTalnorixUpdate(" + json() + ")";
    activity.runOnUiThread(
        () -> {
          try {
            ui.evaluateJavascript(script, null);
          } catch (Exception ignore) {
          }
        });
  }

  /**
   * Uses the server from the last successful check and does nothing if there has never been one.
   */
  void syncSlotConfigAsync() {
    String host = prefs.getString("server", "");
    if (host.isEmpty()) return;
    new Thread(() -> syncSlotConfig(host), "Talnorix slot config").start();
  }

  /**
   * Fetches the config with a 3 s timeout and a 65536-byte cap in get. The callback only fires
   * when the body parses and differs from the stored file. Every failure is ignored and leaves the
   * stored file as it was.
   */
  private void syncSlotConfig(String host) {
    try {
      String url = "http://" + host + "/slot-config.json";
      String body = get(url, 3000);
      new JSONObject(body); // valid mı doğrula; bozuk dosyayı cihaza yazma
      File existing = new File(activity.getFilesDir(), "slot-config.json");
      String prev = "";
      if (existing.exists()) try (InputStream in = new FileInputStream(existing)) {
        prev = read(in, 262144);
      }
      if (body.equals(prev)) return; // değişiklik yok
      // temp + rename ile yaz
      File tmp = new File(activity.getFilesDir(), "slot-config.tmp");
      try (OutputStream out = new FileOutputStream(tmp)) {
        out.write(body.getBytes(StandardCharsets.UTF_8));
      }
      tmp.renameTo(existing);
      // The volatile field is read once so a concurrent change between the null check and the call
      // cannot matter.
      Consumer<String> cb = onSlotConfig;
      if (cb != null) cb.accept(body);
    } catch (Exception ignore) {}
  }

  /**
   * One timeout covers both connect and read; any status other than 200 throws, and the body is
   * capped at 65536 bytes.
   */
  private static String get(String targetUrl, int timeoutMs) throws IOException {
    HttpURLConnection connection = (HttpURLConnection) new URL(targetUrl).openConnection();
    connection.setConnectTimeout(timeoutMs);
    connection.setReadTimeout(timeoutMs);
    try {
      if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
        throw new IOException("HTTP " + connection.getResponseCode());
      }
      try (InputStream input = connection.getInputStream()) {
        return read(input, 65536);
      }
    } finally {
      connection.disconnect();
    }
  }

  /**
   * The cap is checked after each chunk of up to 4096 bytes, so a body of exactly limit bytes
   * passes. At most limit plus 4095 bytes are buffered before it throws.
   */
  private static String read(InputStream input, int limit) throws IOException {
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    byte[] buffer = new byte[4096];
    int read;
    while ((read = input.read(buffer)) != -1) {
      output.write(buffer, 0, read);
      if (output.size() > limit) throw new IOException("yanıt çok büyük");
    }
    return output.toString("UTF-8");
  }
}
