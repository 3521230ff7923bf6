package com.talnorix.game;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Build;
import android.webkit.JavascriptInterface;

import com.talnorix.tailnet.Tailnet;

import go.Seq;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Uygulamaya gömülü Tailscale daemon'unu yönetir ve sayfaya JavaScript köprüsü sunar.
 *
 * Tailscale başlatıldıktan sonra çökme olursa bir sonraki açılış bunu fark eder
 * ve aynı sürümde Tailscale'i kapalı (güvenli kip) başlatır.
 */
public class TailnetBridge {

    /** Başlatmadan sonra çökme işaretçisinin tutulduğu süre. */
    private static final long GUARD_MS = 45_000;

    /** Oyun sunucusunun portu. */
    static final int GAME_PORT = 8765;

    /** Arka plan iş parçacığı yazar, diğer iş parçacıkları okur. */
    private volatile boolean available = false;
    private volatile boolean exposed = false;
    private volatile boolean alive = true;

    private final Activity activity;

    TailnetBridge(Activity activity) {
        this.activity = activity;
    }

/** Açılışta çağrılır; daemon arka plan iş parçacığında başlar. */
void start() {
    final long versionCode = CrashReports.versionCode(activity);
    SharedPreferences prefs = CrashReports.prefs(activity);

    // Başka bir sürüme ait işaretçi bu sürümü ilgilendirmez.
    long started = prefs.getLong("pending", 0);
    // The -1 default never equals a version code, not even the 0 returned on lookup failure. A
    // marker without "pendingVer" is therefore dropped as foreign.
    if (started != 0 && prefs.getLong("pendingVer", -1) != versionCode) {
        prefs.edit().putLong("pending", 0).commit();
        started = 0;
    }

    // İşaretçi hâlâ duruyorsa önceki açılış Tailscale çalışırken kapandı:
    // bu sürümde Tailscale kapatılır.
    if (started != 0) {
        // "lastAlive" defaults to the start time and negatives are clamped to 0. Example: pending
        // 10_000 and lastAlive 27_500 give 17 s.
        long elapsedMs = Math.max(0, prefs.getLong("lastAlive", started) - started);
        long elapsed = elapsedMs / 1000;
        prefs.edit()
            .putLong("pending", 0)
            .putLong("disabledFor", versionCode)
            .commit();
        guardNote = "Önceki açılışta Tailscale başlatıldıktan yaklaşık "
                + elapsed + " sn sonra uygulama beklenmedik şekilde kapandı. "
                + "Bu sürümde (" + versionCode + ") Tailscale kapalı başlatılıyor.";
    }

    new Thread(() -> CrashReports.collect(activity, guardNote), "Talnorix crash report").start();

    // Anahtar yoksa Tailscale hiç başlatılmaz.
    if (!Secrets.TAILSCALE_KEY.isEmpty()) {
        // This only matches the exact version code that crashed, so a build with a new code starts
        // Tailscale again.
        if (prefs.getLong("disabledFor", -1) == versionCode) {
            safeMode = true;
            return;
        }
        // Set before the marker so foreground() and updateFailed() keep it current from this point
        // on.
        armed = true;
        // The marker is written with commit(), which is synchronous, before the daemon thread
        // starts. A crash during Tailnet.start therefore still leaves "pending" set for the next
        // launch to find.
        prefs.edit()
            .putLong("pending", System.currentTimeMillis())
            .putLong("pendingVer", versionCode)
            .putLong("lastAlive", System.currentTimeMillis())
            .commit();
        new Thread(() -> {
            long launchAt = System.currentTimeMillis();
            try {
                // The Go binding gets the application context before any Tailnet call on this
                // thread.
                Seq.setContext(activity.getApplicationContext());
                // Go tarafına çökme çıktısını nereye yazacağını bildir.
                try {
                    Tailnet.setCrashFile(CrashReports.file(activity, CrashReports.GO).getAbsolutePath());
                } catch (Throwable ignored) {
                    // Desteklenmiyorsa çökme dosyası olmadan devam edilir.
                }
                // Ağ arayüzleri daemon'a Java tarafından verilir.
                Tailnet.setInterfaces(interfaces());
                File dir = new File(activity.getFilesDir(), "tailscale");
                dir.mkdirs();
                Tailnet.start(dir.getAbsolutePath(), hostname(), Secrets.TAILSCALE_KEY);
                // Set only after Tailnet.start returns, so running(), ip() and forwardPort()
                // report not-running until then.
                available = true;
                while (alive) {
                    if (!exposed && running()) {
                        try {
                            Tailnet.expose(GAME_PORT, GAME_PORT);
                            exposed = true;
                        } catch (Exception ignored) {
                            // Sonraki tur yine denenir.
                        }
                    }
                    // The diagnosed flag limits this report and upload to one per run, however
                    // long the daemon stays down.
                    if (!diagnosed && !running() && System.currentTimeMillis() - launchAt > 60_000) {
                        // 60 sn içinde bağlanamadıysa durumu bir kez rapor edip gönder.
                        diagnosed = true;
                        final String info = status();
                        new Thread(() -> {
                            CrashReports.collect(activity,
                                "Tailscale 60 sn içinde bağlanamadı. Durum: " + info);
                            String server = activity.getSharedPreferences("update", Activity.MODE_PRIVATE)
                                    .getString("server", "");
                            if (!server.isEmpty()) CrashReports.upload(activity, server);
                        }, "Talnorix tailnet diag").start();
                    }

                    if (armed) {
                        long now = System.currentTimeMillis();
                        // launchAt is taken when this thread starts, so the 45 s window begins
                        // slightly after the marker was written.
                        if (now - launchAt > GUARD_MS) {
                            disarm();
                        } else {
                            // Çökme olursa süreyi hesaplamak için son canlılık zamanı.
                            CrashReports.prefs(activity).edit()
                                    .putLong("lastAlive", now)
                                    .apply();
                        }
                    }
                    // Hazır olana ve koruma süresi bitene kadar sık, sonra 20 sn'de bir yokla.
                    try {
                        // While not yet exposed, or while the guard is armed, it polls every 1 s,
                        // which also keeps "lastAlive" fine-grained. Otherwise it polls every 20
                        // s.
                        Thread.sleep(exposed && !armed ? 20_000 : 1_000);
                    } catch (InterruptedException ie) {
                        return;
                    }
                    // Arayüz değişikliklerini daemon'a ilet.
                    Tailnet.setInterfaces(interfaces());
                }
            } catch (Throwable t) {
                // Tailscale başlatılamazsa uygulama onsuz çalışmaya devam eder.
                available = false;
                // A caught start failure also ends the guard window. It is then appended to the
                // Java crash file so the next collect() includes it.
                disarm();
                try (PrintWriter w = new PrintWriter(
                        new FileWriter(
                            CrashReports.file(activity, CrashReports.JAVA), true))) {
                    w.println("=== Tailscale başlatılamadı (uygulama çalışmaya devam etti)");
                    t.printStackTrace(w);
                } catch (Throwable ignored) {
                    // Hata kaydı yazılamazsa geçilir.
                }
            }
        }, "Talnorix tailnet").start();
        return;
    }
}

    /** Bağlanamama tanısı yalnızca bir kez gönderilir. */
    private volatile boolean diagnosed = false;

    /** Önceki açılışta çökme görüldüğü için bu sürümde Tailscale kapalı. */
    private volatile boolean safeMode = false;

    /** Çökme işaretçisi koruma süresi boyunca tutuluyor mu. */
    private volatile boolean armed = false;

    /** Önceki açılıştaki kapanış hakkında rapora eklenecek not. */
    private volatile String guardNote = null;

    /** Güncelleme sırasında uygulamanın kapanması çökme sayılmaz. */
    private volatile boolean updating = false;

    /** Koruma süresinde işaretçiyi ön plan durumuna göre günceller. */
    void foreground(boolean shown) {
        // Going to the background sets "pending" to 0, so the system killing a hidden app is not
        // counted as a crash. Showing the app again re-arms it with a fresh time.
        if (!armed || updating) return;
        CrashReports.prefs(activity).edit()
                .putLong("pending", shown ? System.currentTimeMillis() : 0)
                .putLong("lastAlive", System.currentTimeMillis())
                .apply();
    }

    /** Güncelleme başlarken işaretçiyi temizler. */
    void updating() {
        updating = true;
        // commit() rather than apply(), so the cleared marker is on disk before the update can end
        // the process.
        CrashReports.prefs(activity).edit().putLong("pending", 0).commit();
    }

    /** Koruma süresini bitirir; sonraki normal kapanış çökme sayılmaz. */
    private void disarm() {
        armed = false;
        CrashReports.prefs(activity).edit().putLong("pending", 0).apply();
    }

    void updateFailed() {
        updating = false;
        // Re-arms only if the guard window is still open. The stored time is the failure time, not
        // the original start.
        if (armed) {
            CrashReports.prefs(activity).edit()
                    .putLong("pending", System.currentTimeMillis()).apply();
        }
    }

    void close() {
        alive = false;
        if (available) {
            try { Tailnet.stop(); } catch (Throwable ignored) {
                // Kapanışta durdurma hatası önemsizdir.
            }
        }
    }

    boolean running() {
        if (!available) return false;
        try {
            // Any status call or JSON failure counts as not running.
            return "running".equals(new JSONObject(Tailnet.status()).optString("state"));
        } catch (Exception e) {
            return false;
        }
    }

    /** Uzak bir adresi yerel bir porta eşler; başarısızsa -1 döner. */
    int forwardPort(String address) {
        if (!running()) return -1;
        try {
            return (int) Tailnet.forward(address);
        } catch (Exception e) {
            return -1;
        }
    }

    /** .ts.net adları ve 100.64.0.0/10 adresleri tailnet'e aittir. */
    static boolean isTailnetHost(String host) {
        String h = host.replaceFirst(":\\d+$", "");
        if (h.endsWith(".ts.net")) return true;
        // 100.64.0.0/10: ilk oktet 100, ikinci 64–127.
        String[] p = h.split("\\.");
        if (p.length != 4) return false;
        try {
            return Integer.parseInt(p[0]) == 100
                    && Integer.parseInt(p[1]) >= 64 && Integer.parseInt(p[1]) <= 127;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    String ip() {
        if (!running()) return "";
        try {
            return new JSONObject(Tailnet.status()).optString("ip", "");
        } catch (Throwable e) {
            return "";
        }
    }

    /** JavaScript köprüsü: sayfa tailnet'in açık olup olmadığını sorar. */
    @JavascriptInterface
    public boolean active() {
        return available;
    }

    /**
     * Safe mode is reported before availability. The return value is always a JSON object string
     * with a "state" field.
     */
    @JavascriptInterface
    public String status() {
        if (safeMode)
            return "{\"state\":\"safe\",\"ip\":\"\",\"error\":\"Tailscale önceki açılışta uygulamayı kapattığı için bu sürümde kapalı\"}";
        if (!available) {
            // Anahtar yoksa "disabled", varsa henüz başlamamış demektir.
            return "{\"state\":\"" + (Secrets.TAILSCALE_KEY.isEmpty() ? "disabled" : "off") + "\",\"ip\":\"\",\"error\":\"\"}";
        }
        try {
            return Tailnet.status();
        } catch (Throwable t) {
            return "{\"state\":\"error\"}";
        }
    }

    /** JavaScript köprüsü: uzak adresi yerel porta eşler. */
    @JavascriptInterface
    public int forward(String address) {
        return forwardPort(address);
    }

    /** Tailnet'teki çevrimiçi talnorix cihazlarını paralel yoklar ve oda sayılarını toplar. */
    JSONArray scan() {
        JSONArray out = new JSONArray();
        if (!running()) return out;
        List<JSONObject> peers = new ArrayList<>();
        try {
            JSONArray all = new JSONArray(Tailnet.peers());
            for (int i = 0; i < all.length(); i++) {
                JSONObject p = all.getJSONObject(i);
                // Only online peers whose name carries the "talnorix-" prefix that hostname()
                // produces are probed.
                if (p.optBoolean("online") && p.optString("name").startsWith("talnorix-")) {
                    peers.add(p);
                }
            }
        } catch (Exception e) {
            return out;
        }
        // Pool size is the peer count clamped to 1..8. Example: 0 peers give 1 thread, 20 peers
        // give 8.
        ExecutorService pool = Executors
                .newFixedThreadPool(Math.max(1, Math.min(8, peers.size())));
        List<Future<JSONObject>> futures = new ArrayList<>();
        for (JSONObject p : peers) {
            futures.add(pool.submit(() -> probe(p)));
        }
        for (Future<JSONObject> f : futures) {
            try {
                // Futures are awaited in order, up to 4 s each. A result that arrives late or
                // throws is skipped, and the rest are still collected.
                JSONObject h = f.get(4, TimeUnit.SECONDS);
                if (h != null) out.put(h);
            } catch (Exception ignored) {
            }
        }
        // shutdownNow() interrupts probes that are still running after their wait ran out.
        pool.shutdownNow();
        return out;
    }

    private JSONObject probe(JSONObject peer) {
        try {
            String ip = peer.getString("ip");
            int local = forwardPort(ip + ":" + GAME_PORT);
            // forwardPort() returns -1 on any failure. Values of 0 and below are treated the same
            // way.
            if (local <= 0) return null;
            URL url = new URL("http://127.0.0.1:" + local + "/api/rooms");
            HttpURLConnection c = (HttpURLConnection) url.openConnection();
            c.setConnectTimeout(3000);
            c.setReadTimeout(3500);
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream o = c.getOutputStream()) {
                o.write("{}".getBytes(StandardCharsets.UTF_8));
            }
            if (c.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            try (InputStream in = c.getInputStream()) {
                byte[] buf = new byte[4096];
                // Reading stops once 262_144 bytes are buffered, so at most 262_144 + 4095 bytes
                // are kept.
                for (int n; (n = in.read(buf)) != -1 && b.size() < 262_144;) b.write(buf, 0, n);
            }
            JSONObject rooms = new JSONObject(b.toString("UTF-8"));
            JSONObject host = new JSONObject();
            host.put("app", "talnorix");
            host.put("host", ip);
            host.put("port", GAME_PORT);
            host.put("tailnet", true);
            host.put("name", pretty(peer.getString("name")) + " · İnternet");
            // A missing or non-array "rooms" counts as 0 rooms.
            host.put("rooms", rooms.optJSONArray("rooms") != null ? rooms.getJSONArray("rooms").length() : 0);
            return host;
        } catch (Exception e) {
            return null;
        }
    }

    private static String pretty(String deviceName) {
        // Example: "talnorix-pixel-7-a3f9" becomes "pixel 7" and then "Pixel 7".
        String s = deviceName.replaceFirst("^talnorix-", "").replaceFirst("-[0-9a-f]{4}$", "").replace('-', ' ');
        return s.isEmpty() ? "Telefon" : s.substring(0, 1).toUpperCase(Locale.ROOT) + s.substring(1);
    }

    /** Kalıcı tailnet cihaz adı: talnorix-<model>-<rastgele 4 hex>. */
    private String hostname() {
        SharedPreferences p = activity.getSharedPreferences("tailnet", Activity.MODE_PRIVATE);
        String saved = p.getString("hostname", "");
        if (saved.isEmpty()) {
            String model = Build.MODEL == null ? "telefon" : Build.MODEL;
            // Example: model "SM-G991B" becomes slug "sm-g991b". Runs of non-alphanumerics
            // collapse to one dash, and leading or trailing dashes are dropped.
            String slug = model.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "-").replaceAll("^-|-$", "");
            if (slug.length() > 30) slug = slug.substring(0, 30);
            if (slug.isEmpty()) slug = "telefon";
            // Aynı modeldeki cihazları ayırmak için rastgele son ek.
            String suffix = String.format(Locale.ROOT, "%04x",
                    new Random().nextInt(0x10000));
            // The name is saved once and reused on every later launch. The suffix is 0..0xffff in
            // four hex digits.
            saved = "talnorix-" + slug + "-" + suffix;
            p.edit().putString("hostname", saved).apply();
        }
        return saved;
    }

    /**
     * İşletim sisteminin ağ arayüzlerini daemon için satır satır listeler:
     * {@code name|index|mtu|up|loopback|multicast|addr/prefix,...}.
     */
    private static String interfaces() {
        StringBuilder out = new StringBuilder();
        try {
            Enumeration<NetworkInterface> all = NetworkInterface.getNetworkInterfaces();
            while (all != null && all.hasMoreElements()) {
                NetworkInterface ni = all.nextElement();
                StringBuilder addrs = new StringBuilder();
                for (InterfaceAddress a : ni.getInterfaceAddresses()) {
                    // IPv6 kapsam son ekini (%...) at.
                    String host = a.getAddress().getHostAddress();
                    int z = host.indexOf('%');
                    // Example: "fe80::1%wlan0" becomes "fe80::1".
                    if (z >= 0) host = host.substring(0, z);
                    if (addrs.length() > 0) addrs.append(',');
                    addrs.append(host).append('/').append(a.getNetworkPrefixLength());
                }
                out.append(ni.getName()).append('|').append(ni.getIndex()).append('|')
                    .append(ni.getMTU()).append('|').append(ni.isUp() ? 1 : 0).append('|')
                    .append(ni.isLoopback() ? 1 : 0).append('|')
                    .append(ni.supportsMulticast() ? 1 : 0).append('|').append(addrs).append('\n');
            }
        } catch (Exception ignored) {
            // Hata olursa o ana kadar toplanan liste döner.
        }
        return out.toString();
    }
}
