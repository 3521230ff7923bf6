/*
 * Runs a game whose host logic lives in a hidden WebView. A small HTTP server on the game port
 * serves bundled assets to both WebViews and to other devices. It forwards /api/ requests to the
 * engine's window.hostHandle and returns the JSON reply. The ready latch is released by the engine
 * page through HostBridge, and it gates both API forwarding and the first load of the visible UI.
 * A UDP responder answers discovery probes with the port and room count, and DeviceBridge.scan
 * sends the same probe to find other hosts. It publishes what it finds in the volatile found
 * string. onDestroy clears alive and closes every socket so the background loops end.
 */
package com.talnorix.game;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {
  /**
   * Request code that onRequestPermissionsResult matches to resolve the pending WebView microphone
   * request; any other code is handed to bluetooth.
   */
  private static final int MIC_REQUEST = 7701;
  private final Handler main = new Handler(Looper.getMainLooper());
  /**
   * Released by HostBridge.ready once the engine page has started; API calls and the first UI load
   * wait on it only with timeouts.
   */
  private final CountDownLatch ready = new CountDownLatch(1);
  /**
   * At most 16 threads plus 64 queued connections; once both are full, execute throws
   * RejectedExecutionException and the accept loop closes that socket rather than blocking.
   */
  private final ExecutorService pool = new java.util.concurrent.ThreadPoolExecutor(2, 16, 30, TimeUnit.SECONDS, new java.util.concurrent.ArrayBlockingQueue<>(64));
  private volatile boolean alive = true;
  /**
   * Written by the engine through HostBridge.roomCount and read by the discovery thread, hence
   * volatile.
   */
  private volatile int roomCount = 0;
  /**
   * Whole JSON array text, replaced by the scan thread and read by DeviceBridge.discovered; starts
   * as an empty array so the page can parse it before any scan.
   */
  private volatile String found = "[]";
  private ServerSocket server;
  private DatagramSocket responder;
  private WifiManager.MulticastLock multicast;
  private WebView ui, engine;
  private BluetoothTransport bluetooth;
  private TailnetBridge tail;
  private Updater updater;
  private AudioRoute audioRoute;
  private PermissionRequest pendingMic;
  /**
   * Fallback for DeviceBridge.info when no non-loopback IPv4 address exists.
   */
  private String localIp = "127.0.0.1";
  private int port = TailnetBridge.GAME_PORT;

  @Override public void onCreate(Bundle state) {
    super.onCreate(state);
    CrashReports.install(this);
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    getWindow().setStatusBarColor(0xff153b36);
    getWindow().setNavigationBarColor(0xff153b36);
    Iterator<String> addresses = addresses().iterator();
    // addresses() puts wlan interfaces first, so this is normally the Wi-Fi address.
    if (addresses.hasNext()) localIp = addresses.next();
    // Fail fast on port listen
    try { server = new ServerSocket(); server.setReuseAddress(true); server.bind(new InetSocketAddress(port)); }
    catch (IOException e) {
      // Without a bound server neither WebView can load anything, so only an error text is shown
      // and setup stops here; the remaining fields stay null, which onDestroy's null checks
      // tolerate.
      TextView error = new TextView(this); error.setText("Talnorix sunucusu başlatılamadı. Uygulamayı kapatıp yeniden açın.\n" + e.getMessage()); error.setPadding(32, 60, 32, 32); setContentView(error); return;
    }
    // Bounded HTTP server
    new Thread(() -> { while (alive) { try { Socket client = server.accept(); try { pool.execute(() -> serve(client)); } catch (java.util.concurrent.RejectedExecutionException busy) { client.close(); } } catch (IOException e) { if (!alive) break; } } }, "Talnorix HTTP").start();

    FrameLayout root = new FrameLayout(this);
    // Pad the content by the system window insets
    root.setOnApplyWindowInsetsListener((view, inset) -> {
      view.setPadding(inset.getSystemWindowInsetLeft(), inset.getSystemWindowInsetTop(), inset.getSystemWindowInsetRight(), inset.getSystemWindowInsetBottom());
      return inset.consumeSystemWindowInsets();
    });
    setContentView(root);
    // Hidden engine WebView runs the host game logic
    engine = new WebView(this); configure(engine); engine.addJavascriptInterface(new HostBridge(), "HostBridge");
    // The 1x1 size and near-zero alpha keep the engine in the layout but effectively invisible; it
    // loads host.html from the same local server.
    engine.setAlpha(0.01f); root.addView(engine, new FrameLayout.LayoutParams(1, 1)); engine.loadUrl("http://127.0.0.1:" + port + "/host.html");
    // Lets page scripts start audio without a user tap.
    ui = new WebView(this); configure(ui); ui.getSettings().setMediaPlaybackRequiresUserGesture(false);
    ui.setWebChromeClient(new WebChromeClient() {
      @Override public void onPermissionRequest(PermissionRequest request) {
        // Posting to the main thread serializes access to pendingMic with
        // onRequestPermissionsResult, which also runs there.
        main.post(() -> {
          boolean microphone = false;
          for (String requested : request.getResources())
            if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(requested)) microphone = true;
          // Only audio capture is ever granted; a request without it is denied, and one asking for
          // audio plus other resources is granted audio alone.
          if (!microphone) { request.deny(); return; }
          if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) == android.content.pm.PackageManager.PERMISSION_GRANTED) {
            request.grant(new String[] { PermissionRequest.RESOURCE_AUDIO_CAPTURE });
          } else {
            // Only one web request waits for the system dialog; an older one is denied so it is
            // not left unanswered.
            if (pendingMic != null) pendingMic.deny();
            pendingMic = request;
            requestPermissions(new String[] { Manifest.permission.RECORD_AUDIO }, MIC_REQUEST);
          }
        });
      }
    });
    ui.addJavascriptInterface(new DeviceBridge(), "TalnorixNative");
    root.addView(ui, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    // Bluetooth messages go through callEngine, so they reach the same engine handler as HTTP API
    // calls.
    bluetooth = new BluetoothTransport(this, ui, this::callEngine);
    ui.addJavascriptInterface(bluetooth, "TalnorixBluetooth");
    tail = new TailnetBridge(this);
    ui.addJavascriptInterface(tail, "TalnorixTail");
    audioRoute = new AudioRoute(this);
    ui.addJavascriptInterface(audioRoute, "TalnorixAudio");
    tail.start();
    updater = new Updater(this, ui, tail);
    ui.addJavascriptInterface(updater, "TalnorixUpdate");
    // Apply slot config to the engine when it arrives, and check
    // for fresh ones on a schedule.
    updater.onSlotConfig = config -> main.post(() -> { if (engine != null) engine.evaluateJavascript(
      "window.applySlotConfig&&window.applySlotConfig(" + JSONObject.quote(config) + ")", null); });
    // The first update check runs after 5 s and the first slot sync after 20 s; each Runnable then
    // reschedules itself.
    main.postDelayed(updateCheck, 5000);
    main.postDelayed(slotCheck, 20000);
    ui.setWebViewClient(new WebViewClient() {
      @Override public boolean shouldOverrideUrlLoading(WebView view, android.webkit.WebResourceRequest request) {
        Uri uri = request.getUrl();
        // Pages from the local server load in place; returning true for everything else keeps the
        // UI from navigating away.
        if ("127.0.0.1".equals(uri.getHost()) && uri.getPort() == port) return false;
        // Only tapped top-level http or https links open in an external app; other URLs are simply
        // blocked.
        if (request.isForMainFrame() && request.hasGesture() && ("https".equals(uri.getScheme()) || "http".equals(uri.getScheme())))
          try { startActivity(new Intent(Intent.ACTION_VIEW, uri)); } catch (Exception ignored) {}
        return true;
      }
    });
    // Waits up to 15 s for the engine; after a timeout the UI loads anyway, and its API calls get
    // 503 until the engine reports ready.
    new Thread(() -> { try { ready.await(15, TimeUnit.SECONDS); } catch (InterruptedException ignored) {} main.post(() -> ui.loadUrl("http://127.0.0.1:" + port + "/")); }).start();
    // Wi-Fi may filter broadcast packets without this lock; being non-reference-counted, the
    // single release in onDestroy frees it. A failure here still lets discovery start.
    try { multicast = ((WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE)).createMulticastLock("Talnorix discovery"); multicast.setReferenceCounted(false); multicast.acquire(); } catch (Exception ignored) {}
    startDiscovery();
  }

  /**
   * JavaScript and DOM storage on, file, content and mixed content off; the default client blocks
   * all navigation, and ui later swaps in its own client.
   */
  private void configure(WebView view) {
    view.getSettings().setJavaScriptEnabled(true); view.getSettings().setDomStorageEnabled(true);
    view.getSettings().setAllowFileAccess(false); view.getSettings().setAllowContentAccess(false);
    view.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    view.setBackgroundColor(0xfff5f2e9);
    view.setWebViewClient(new WebViewClient() { @Override public boolean shouldOverrideUrlLoading(WebView view, android.webkit.WebResourceRequest request) { return true; } });
  }
  private List<String> addresses() {
    List<String> values = new ArrayList<>();
    try { for (Enumeration<NetworkInterface> all = NetworkInterface.getNetworkInterfaces(); all.hasMoreElements();) { NetworkInterface iface = all.nextElement(); if (iface.isUp() && !iface.isLoopback()) for (InterfaceAddress address : iface.getInterfaceAddresses()) if (address.getAddress() instanceof Inet4Address) { String value = address.getAddress().getHostAddress(); if (iface.getName().startsWith("wlan")) values.add(0, value); else values.add(value); } } } catch (Exception ignored) {}
    return values;
  }
  /**
   * Reads byte by byte up to \n and drops \r, so CRLF and LF both end a line; end of stream also
   * ends it, so a closed stream yields an empty line that stops the header loop. Lines over 8192
   * bytes throw.
   */
  private String line(InputStream input) throws IOException { ByteArrayOutputStream out = new ByteArrayOutputStream(); for (;;) { int value = input.read(); if (value == -1 || value == '\n') break; if (value != '\r') out.write(value); if (out.size() > 8192) throw new IOException("Header too long"); } return out.toString("UTF-8"); }

  /**
   * Handles exactly one request per connection, closed by try-with-resources; respond always sends
   * Connection: close.
   */
  private void serve(Socket client) {
    try (Socket socket = client) {
      // The 8 s read timeout frees the pool thread from a stalled client.
      socket.setSoTimeout(8000); InputStream input = new BufferedInputStream(socket.getInputStream());
      // A request line "POST /api/state?x=1 HTTP/1.1" gives target /api/state, with the query
      // dropped; fewer than two tokens closes without a reply.
      String[] first = line(input).split(" "); if (first.length < 2) return; String target = first[1].split("\\?")[0]; int length = 0, headers = 0; String header;
      // Header text is capped at 16384 characters in total. Content-Length is the only header
      // read, and a negative or over-600000 value gets 413 before any body is read.
      while (!(header = line(input)).isEmpty()) { headers += header.length(); if (headers > 16384) throw new IOException("Headers too long"); if (header.toLowerCase(Locale.ROOT).startsWith("content-length:")) length = Integer.parseInt(header.substring(15).trim()); } if (length < 0 || length > 600000) { respond(socket, 413, "text/plain", "Request too large".getBytes(StandardCharsets.UTF_8)); return; }
      // A CORS preflight gets the CORS headers that respond always sends, and an empty body.
      if ("OPTIONS".equals(first[0])) { respond(socket, 204, "text/plain", new byte[0]); return; }
      if (target.startsWith("/api/")) {
        // Loops because read may return fewer bytes than asked; an empty body becomes "{}" for the
        // engine.
        byte[] data = new byte[length]; int read = 0; while (read < length) { int count = input.read(data, read, length - read); if (count < 0) throw new IOException("Incomplete request"); read += count; } String body = length == 0 ? "{}" : new String(data, StandardCharsets.UTF_8);
        if (!ready.await(3, TimeUnit.SECONDS)) { respond(socket, 503, "application/json", "{\"ok\":false,\"error\":\"Oyun hazırlanıyor\"}".getBytes(StandardCharsets.UTF_8)); return; }
        // The array lets the callback lambda write the answer; the preset error is what gets sent
        // if the engine does not reply in time.
        String[] answer = { "{\"ok\":false,\"error\":\"Masa sahibi uygulamayı açık tutmalı\"}" }; CountDownLatch done = new CountDownLatch(1);
        // evaluateJavascript runs on the main thread, and JSONObject.quote turns both strings into
        // JS string literals. The callback receives the result encoded as JSON, so a returned
        // string arrives quoted. Wrapping it as ["..."] and calling getString(0) unquotes it. A
        // parse failure leaves the preset answer.
        main.post(() -> engine.evaluateJavascript("window.hostHandle("+JSONObject.quote(target)+","+JSONObject.quote(body)+")",value->{ try{answer[0]=new JSONArray("["+value+"]").getString(0);}catch(Exception ignored){} done.countDown(); }));
        // After 6 s the current answer is sent whether or not the engine replied, always with
        // status 200.
        done.await(6, TimeUnit.SECONDS); respond(socket, 200, "application/json; charset=utf-8", answer[0].getBytes(StandardCharsets.UTF_8));
      } else {
        // "/" maps to index.html. Other names may hold only letters, digits, underscore, dot and
        // hyphen, so no slash can reach a subfolder.
        String name = target.equals("/") ? "index.html" : target.substring(1); if (!name.matches("[a-zA-Z0-9_.-]+")) { respond(socket, 404, "text/plain", new byte[0]); return; }
        // The type is chosen by extension, and any unlisted extension, including .html, is sent as
        // HTML.
        try (InputStream asset = getAssets().open(name)) { ByteArrayOutputStream out = new ByteArrayOutputStream(); byte[] buffer = new byte[8192]; int count; while ((count = asset.read(buffer)) != -1) out.write(buffer, 0, count); String type = name.endsWith(".js") ? "text/javascript; charset=utf-8" : name.endsWith(".css") ? "text/css; charset=utf-8" : name.endsWith(".svg") ? "image/svg+xml" : name.endsWith(".png") ? "image/png" : name.endsWith(".jpg") ? "image/jpeg" : name.endsWith(".json") ? "application/json" : name.endsWith(".webmanifest") ? "application/manifest+json" : "text/html; charset=utf-8"; respond(socket, 200, type, out.toByteArray()); }
        catch (IOException e) { respond(socket, 404, "text/plain", new byte[0]); }
      }
    } catch (Exception ignored) {}
  }
  /**
   * Each reply states its exact body length, disables caching and closes the connection; the CORS
   * headers let pages from other origins call the API.
   */
  private void respond(Socket socket, int status, String type, byte[] data) throws IOException { OutputStream out = socket.getOutputStream(); String headers = "HTTP/1.1 " + status + " OK\r\nContent-Type: " + type + "\r\nContent-Length: " + data.length + "\r\nConnection: close\r\nCache-Control: no-store\r\nX-Content-Type-Options: nosniff\r\nAccess-Control-Allow-Origin: *\r\nAccess-Control-Allow-Headers: Content-Type\r\nAccess-Control-Allow-Methods: POST, GET, OPTIONS\r\n\r\n"; out.write(headers.getBytes(StandardCharsets.UTF_8)); out.write(data); out.flush(); }
  /**
   * The Bluetooth path admits only the listed API targets and waits 5 s for ready and 8 s for the
   * reply. Unlike serve, it throws IOException on timeout or an unparsed reply, so the caller sees
   * the failure.
   */
  private String callEngine(String target, String body) throws Exception { if (!target.matches("/api/(rooms|mine|create|join|resume|state|action|voice|live)")) return "{\"ok\":false,\"error\":\"Geçersiz istek\"}"; if (!ready.await(5, TimeUnit.SECONDS)) throw new IOException("Oyun hazırlanıyor"); String[] answer = { null }; CountDownLatch done = new CountDownLatch(1); main.post(() -> engine.evaluateJavascript("window.hostHandle("+JSONObject.quote(target)+","+JSONObject.quote(body)+")",value->{ try{answer[0]=new JSONArray("["+value+"]").getString(0);}catch(Exception ignored){} done.countDown(); })); if (!done.await(8, TimeUnit.SECONDS) || answer[0] == null) throw new IOException("Masa sahibi uygulamayı açık tutmalı"); return answer[0]; }
  private void startDiscovery() { new Thread(() -> {
    // Listens on UDP 8766 and ignores every datagram except the exact probe string. It replies to
    // the sender with app, port, name, room count and the tail address when non-empty. Closing
    // responder in onDestroy makes receive throw, which ends the thread.
    try { responder = new DatagramSocket(null); responder.setReuseAddress(true); responder.bind(new InetSocketAddress(8766)); byte[] buffer = new byte[512]; while (alive) { DatagramPacket packet = new DatagramPacket(buffer, buffer.length); responder.receive(packet); String request = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8); if (!request.equals("TALNORIX_DISCOVER_V1")) continue; JSONObject response = new JSONObject(); response.put("app","talnorix"); response.put("port",port); response.put("name",android.os.Build.MODEL + " · Örnek Salon"); response.put("rooms",roomCount); if (tail != null) { String vip = tail.ip(); if (!vip.isEmpty()) response.put("tail", vip); } byte[] data = response.toString().getBytes(StandardCharsets.UTF_8); try { responder.send(new DatagramPacket(data,data.length,packet.getAddress(),packet.getPort())); } catch (IOException ignored) {} } } catch (Exception ignored) {}
  },"Talnorix discovery").start(); }

  /**
   * Called by the engine page; extra countDown calls at zero have no effect, so ready may safely
   * repeat.
   */
  public class HostBridge { @JavascriptInterface public void ready(){ ready.countDown(); } @JavascriptInterface public void roomCount(int value){ roomCount = value; }
    /**
     * Returns the saved slot config, or "" when it is missing, over 256 KiB or unreadable.
     */
    @JavascriptInterface public String slotConfig(){ try { java.io.File file = new java.io.File(getFilesDir(), "slot-config.json"); if (!file.exists() || file.length() > 262144) return ""; try (InputStream input = new java.io.FileInputStream(file)) { ByteArrayOutputStream output = new ByteArrayOutputStream(); byte[] buffer = new byte[8192]; int count; while ((count = input.read(buffer)) != -1) output.write(buffer, 0, count); return output.toString("UTF-8"); } } catch (Exception ignored) { return ""; } }
    /**
     * A missing file makes FileInputStream throw, so both that and an oversized file return
     * "null", which the page can parse as JSON null.
     */
    @JavascriptInterface public String load(){ try { java.io.File file = new java.io.File(getFilesDir(), "rooms.json"); if (file.length() > 12_000_000) return "null"; try (InputStream input = new java.io.FileInputStream(file)) { ByteArrayOutputStream output = new ByteArrayOutputStream(); byte[] buffer = new byte[8192]; int count; while ((count = input.read(buffer)) != -1) output.write(buffer, 0, count); return output.toString("UTF-8"); } } catch (Exception ignored) { return "null"; } }
    /**
     * Writes rooms.tmp, syncs it to disk, then renames it over rooms.json so an interrupted write
     * leaves the previous file whole; data over 12,000,000 characters is dropped silently.
     */
    @JavascriptInterface public void save(String data){ if (data.length() > 12_000_000) return; try { java.io.File tmp = new java.io.File(getFilesDir(), "rooms.tmp"), target = new java.io.File(getFilesDir(), "rooms.json"); try (java.io.FileOutputStream output = new java.io.FileOutputStream(tmp)) { output.write(data.getBytes(StandardCharsets.UTF_8)); output.getFD().sync(); } tmp.renameTo(target); } catch (Exception ignored) {} } }

  /**
   * The url uses the first address, wlan preferred, or localIp when none exist.
   */
  public class DeviceBridge { @JavascriptInterface public String info(){ try { JSONObject response = new JSONObject(); List<String> all = addresses(); response.put("url","http://"+(all.isEmpty()?localIp:all.get(0))+":"+port); response.put("addresses", new JSONArray(all)); return response.toString(); } catch (Exception e) { return "{}"; } }
    @JavascriptInterface public String discovered(){ return found; }
    @JavascriptInterface public void scan(){ new Thread(()->{ JSONArray items = new JSONArray(); Set<String> seen = new HashSet<>(); try (DatagramSocket socket = new DatagramSocket()) { socket.setBroadcast(true); socket.setSoTimeout(250); byte[] request = "TALNORIX_DISCOVER_V1".getBytes(StandardCharsets.UTF_8); Set<String> targets = new HashSet<>(); targets.add("255.255.255.255"); for (Enumeration<NetworkInterface> all = NetworkInterface.getNetworkInterfaces(); all.hasMoreElements();) for (InterfaceAddress interfaceAddress : all.nextElement().getInterfaceAddresses()) if (interfaceAddress.getBroadcast()!=null) targets.add(interfaceAddress.getBroadcast().getHostAddress()); for (String target:targets) try{ socket.send(new DatagramPacket(request,request.length,InetAddress.getByName(target),8766)); }catch(Exception ignored){} long until = System.currentTimeMillis()+1300; while(System.currentTimeMillis()<until){ try { byte[] buffer = new byte[2048]; DatagramPacket packet = new DatagramPacket(buffer,buffer.length); socket.receive(packet); JSONObject item = new JSONObject(new String(packet.getData(),0,packet.getLength(),StandardCharsets.UTF_8)); String host = packet.getAddress().getHostAddress(); if (!item.optString("app").equals("talnorix") || seen.contains(host)) continue; item.put("host", host); items.put(item); seen.add(host);} catch(SocketTimeoutException e){} } } catch (Exception ignored) {} found = items.toString(); if (tail != null && tail.running()) { JSONArray vips = tail.scan(); for (int i = 0; i < vips.length(); i++) try { items.put(vips.get(i)); } catch (Exception ignored) {} found = items.toString(); } },"Talnorix scan").start(); } }

  /**
   * Back closes a non-empty overlay, or else clicks a leave control if one exists; it never
   * finishes the activity.
   */
  @Override public void onBackPressed(){ if (ui != null) ui.evaluateJavascript("document.querySelector('#overlay').innerHTML ? document.querySelector('[data-act=close]').click() : document.querySelector('[data-act=leave]')?.click()", null); }
  /**
   * audioRoute sees every request code first; MIC_REQUEST resolves pendingMic from the first
   * grant, and any other code goes to bluetooth.
   */
  @Override public void onRequestPermissionsResult(int requestCode,String[] permissions,int[] grants){ super.onRequestPermissionsResult(requestCode,permissions,grants); if (audioRoute != null) audioRoute.permissionResult(requestCode); if (requestCode == MIC_REQUEST) { PermissionRequest request = pendingMic; pendingMic = null; if (request != null) { if (grants.length > 0 && grants[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) request.grant(new String[] { PermissionRequest.RESOURCE_AUDIO_CAPTURE }); else request.deny(); } } else if (bluetooth != null) bluetooth.permissionResult(requestCode); }
  @Override protected void onActivityResult(int requestCode,int resultCode,Intent data){ super.onActivityResult(requestCode,resultCode,data); if (bluetooth != null) bluetooth.activityResult(requestCode,resultCode); }
  @Override protected void onStart(){ super.onStart(); if (tail != null) tail.foreground(true); }
  @Override protected void onStop(){ if (tail != null) tail.foreground(false); super.onStop(); }
  @Override protected void onResume(){ super.onResume(); if (updater != null) updater.resumed(); }
  /**
   * Clearing alive first lets the socket loops exit when their sockets close and throw;
   * shutdownNow interrupts any serve still running.
   */
  @Override protected void onDestroy(){ alive=false; if (audioRoute != null) audioRoute.close(); main.removeCallbacks(updateCheck); main.removeCallbacks(slotCheck); if (updater != null) updater.close(); if (tail != null) tail.close(); if (bluetooth != null) bluetooth.close(); try { if (server != null) server.close(); } catch(Exception ignored) {} if (responder != null) responder.close(); if (multicast != null && multicast.isHeld()) multicast.release(); pool.shutdownNow(); if (ui!=null) ui.destroy(); if (engine!=null) engine.destroy(); super.onDestroy(); }
  /**
   * Repeats every 30 minutes (1,800,000 ms) until alive is false; onDestroy also removes it.
   */
  private final Runnable updateCheck = new Runnable() { @Override public void run() { if (!alive) return; if (updater != null) updater.checkAsync(false); main.postDelayed(this, 1_800_000); } };
  /**
   * Repeats every minute until alive is false.
   */
  private final Runnable slotCheck = new Runnable() { @Override public void run() { if (!alive) return; if (updater != null) updater.syncSlotConfigAsync(); main.postDelayed(this, 60_000); } };
}
