/*
 * Connects a WebView page to Bluetooth Classic RFCOMM so one phone can host a game table and other
 * phones send it API requests. The page calls scan, advertise, request, status and disconnect
 * through the JavaScript interface. The owning activity is expected to forward permission and
 * activity results to permissionResult and activityResult, and to call close at the end. Hosting
 * runs five accept threads, one per service UUID slot. Each slot reads newline-delimited JSON
 * requests and hands allowed paths to Host.request. The client side keeps one socket, used by one
 * queued request at a time, and posts results back through window.zBluetoothResult.
 */
package com.talnorix.game;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public final class BluetoothTransport {
    public interface Host {
        /**
         * Receives an allowed path and the body as a JSON string, and returns the reply that
         * servePeer writes back as one line; a thrown exception becomes an ok:false reply carrying
         * its message.
         */
        String request(String path, String body) throws Exception;
    }
    /**
     * Request codes that let permissionResult and activityResult tell the permission, enable and
     * discoverable prompts apart.
     */
    private static final int PERMISSION = 711, ENABLE = 712, VISIBLE = 713;
    private final Activity activity;
    private final WebView view;
    private final Host host;
    private final BluetoothAdapter adapter;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Client requests and disconnect() run in submission order on this single thread.
     */
    private final ExecutorService clientQueue = Executors.newSingleThreadExecutor();
    /**
     * Runs watchdogs that close a socket when a timeout passes, which unblocks a stuck connect or
     * read.
     */
    private final ScheduledExecutorService timer = Executors.newScheduledThreadPool(1);
    /**
     * Keyed by MAC address, so a device that is found again replaces its earlier entry instead of
     * being listed twice.
     */
    private final Map<String, BluetoothDevice> devices = new ConcurrentHashMap<>();
    /**
     * Open server and peer sockets are kept here so stopServers can close them from another thread
     * and break out of accept() or read().
     */
    private final List<BluetoothServerSocket> listeners = Collections.synchronizedList(new ArrayList<>());
    private final List<BluetoothSocket> peers = Collections.synchronizedList(new ArrayList<>());
    private volatile BluetoothSocket client;
    private InputStream clientInput;
    private String connectedAddress = "";
    /**
     * alive becomes false in close and is never set back; listening is true while the accept
     * threads should keep running.
     */
    private volatile boolean alive = true, listening = false;
    /**
     * pending records the flow ("scan" or "host") that resumes once a permission or enable prompt
     * returns.
     */
    private volatile String message = "Bluetooth kapalı veya izin bekliyor."; private String pending = "scan";

    /**
     * adapter stays null when the system has no Bluetooth service. The receiver is registered
     * right away, so close must run to unregister it.
     */
    public BluetoothTransport(Activity activity, WebView view, Host host) {
        this.activity = activity; this.view = view; this.host = host;
        BluetoothManager manager = (BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
        adapter = manager == null ? null : manager.getAdapter();
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        // From API 33 registerReceiver takes an explicit export flag; older versions use the
        // two-argument form.
        if (Build.VERSION.SDK_INT >= 33) activity.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
        else activity.registerReceiver(receiver, filter);
    }

    /**
     * Every handled action ends in notifyUi so the page reads status again. When the radio turns
     * off, both the accept threads and the client connection are torn down. Exceptions are
     * swallowed.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() { @Override public void onReceive(Context context, Intent intent) {
        try {
            if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) { BluetoothDevice d = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE); if (d != null && permitted()) devices.put(d.getAddress(), d); notifyUi(); }
            else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(intent.getAction())) { message = "Tarama tamamlandı. Masa sahibinin telefonunu seçin."; notifyUi(); }
            else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) { if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0) == BluetoothAdapter.STATE_OFF) { stopServers(); disconnectClient(); message = "Bluetooth kapatıldı."; } notifyUi(); }
        } catch (Exception ignore) { }
    }};

    /**
     * Below API 31 only fine location is needed. From 31 on, scan, connect and advertise must all
     * be granted, so a partial grant counts as not permitted.
     */
    private boolean permitted() { return Build.VERSION.SDK_INT < 31 ? activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED : activity.checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED && activity.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED && activity.checkSelfPermission(Manifest.permission.BLUETOOTH_ADVERTISE) == PackageManager.PERMISSION_GRANTED; }
    /**
     * JavaScript interface calls arrive off the main thread, so the work is posted to the main
     * handler where prompts can start.
     */
    @JavascriptInterface public void scan() { main.post(() -> prepare("scan")); }
    @JavascriptInterface public void advertise() { main.post(() -> prepare("host")); }
    /**
     * Checks run in order: adapter present, permissions, radio enabled. Each unmet check starts a
     * prompt and returns, and the result callback calls prepare(pending) again. Example: scan with
     * the radio off starts the ENABLE prompt; RESULT_OK then calls prepare("scan"), which starts
     * discovery. Both flows start the servers, so a phone that scans also accepts peers.
     */
    private void prepare(String flow) {
        pending = flow;
        if (adapter == null) { message = "Bu cihazda Bluetooth Classic bulunmuyor."; notifyUi(); return; }
        if (!permitted()) { activity.requestPermissions(Build.VERSION.SDK_INT < 31 ? new String[]{Manifest.permission.ACCESS_FINE_LOCATION} : new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_ADVERTISE}, PERMISSION); return; }
        try {
            if (!adapter.isEnabled()) { activity.startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), ENABLE); return; }
            startServers();
            // Asks to be discoverable for 300 seconds.
            if ("host".equals(flow)) { Intent visible = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE); visible.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 300); activity.startActivityForResult(visible, VISIBLE); message = "Masa görünürlük onayı bekliyor."; }
            else {
                // Bonded devices are listed at once; discovery adds more through ACTION_FOUND.
                devices.clear(); for (BluetoothDevice device : adapter.getBondedDevices()) devices.put(device.getAddress(), device);
                // Cancelling first restarts any running discovery. If startDiscovery returns
                // false, only the bonded list is shown.
                adapter.cancelDiscovery(); boolean started = adapter.startDiscovery(); message = started ? "Yakındaki cihazlar aranıyor… Eşleştirilmiş cihazlar da listelenir." : "Eşleştirilmiş cihazlar listeleniyor. Eski Android sürümlerinde tarama için konum açık olmalı.";
            }
            notifyUi();
        } catch (SecurityException e) { message = "Bluetooth izni gerekiyor."; notifyUi(); }
    }
    /**
     * Permissions are rechecked with permitted() instead of reading the grant results.
     */
    public void permissionResult(int req) { if (req == PERMISSION) { if (permitted()) prepare(pending); else { message = "Bluetooth için yakındaki cihazlar iznine izin verin. Android 11 ve öncesinde tarama konum izni ister."; notifyUi(); } } }
    /**
     * For the discoverable prompt, the result code is the granted duration in seconds, so any
     * value above zero means visible. Unknown request codes return without notifying the page.
     */
    public void activityResult(int req, int result) { if (req == ENABLE) { if (result == Activity.RESULT_OK) { prepare(pending); return; } message = "Bluetooth açılmadı."; } else if (req == VISIBLE) message = result > 0 ? "Telefon 5 dakika görünür. Arkadaşların cihazını seçip oda koduyla katılabilir." : "Görünürlük açılmadı. Önceden eşleştirilmiş cihazlar bağlanabilir."; else return; notifyUi(); }
    /**
     * Name, enabled and the device list need permissions; without them the name falls back to
     * Build.MODEL and devices is empty. Exceptions are swallowed, so a partly filled object can
     * still be returned.
     */
    @JavascriptInterface public String status() { JSONObject r = new JSONObject(); try { r.put("supported", adapter != null); r.put("permitted", permitted()); r.put("enabled", adapter != null && permitted() && adapter.isEnabled()); r.put("message", message); r.put("listening", listening); r.put("name", adapter != null && permitted() ? adapter.getName() : Build.MODEL); JSONArray arr = new JSONArray(); if (permitted()) for (BluetoothDevice d : devices.values()) { JSONObject o = new JSONObject(); o.put("name", d.getName() == null ? "Bluetooth cihazı" : d.getName()); o.put("address", d.getAddress()); o.put("paired", d.getBondState() == BluetoothDevice.BOND_BONDED); arr.put(o); } r.put("devices", arr); } catch (Exception ignore) { } return r.toString(); }
    /**
     * Skipped after close; the page function is called only if it exists.
     */
    private void notifyUi() { main.post(() -> { if (alive) view.evaluateJavascript("window.zBluetoothChanged && window.zBluetoothChanged()", null); }); }
    // One RFCOMM service UUID per table slot (0..4), differing only in the last digit.
    private static UUID service(int i) { return UUID.fromString("8c2ea5c0-8cc6-4b52-a14b-51c6d94d400" + i); }
    /**
     * Synchronized together with the listening flag, so repeated prepare calls start the five
     * threads only once until stopServers clears the flag.
     */
    private synchronized void startServers() { if (listening || !alive) return; listening = true; for (int i = 0; i < 5; i++) { final int n = i; new Thread(() -> acceptLoop(n), "Talnorix Bluetooth " + i).start(); } }
    /**
     * Each pass listens on this slot's UUID, accepts one peer, then closes the server socket and
     * serves that peer until it disconnects before listening again. Each slot therefore serves one
     * peer at a time, up to five in total. A failure waits 500 ms and retries. If the radio is off
     * the thread ends.
     */
    private void acceptLoop(int slot) { while (alive && listening && permitted()) { BluetoothServerSocket server = null; BluetoothSocket s = null; try { if (!adapter.isEnabled()) return; server = adapter.listenUsingRfcommWithServiceRecord("Talnorix Masa " + (slot + 1), service(slot)); listeners.add(server); s = server.accept(); server.close(); listeners.remove(server); peers.add(s); servePeer(s); } catch (Exception ignore) { if (alive && listening) try { Thread.sleep(500); } catch (InterruptedException ignore2) { } } finally { if (server != null) { listeners.remove(server); try { server.close(); } catch (Exception ignore) { } } if (s != null) { peers.remove(s); try { s.close(); } catch (Exception ignore) { } } } } }
    /**
     * The whole path must match, so "/api/state" passes but "/api/state/x" does not, and it is
     * rejected before reaching Host.
     */
    private static boolean tablePath(String path) { return path != null && path.matches("/api/(rooms|mine|create|join|resume|state|action|voice|live)"); }
    /**
     * One request line in, one reply line out. A missing body becomes "{}". A line that is not
     * valid JSON throws outside the inner try, which ends this peer's connection.
     */
    private void servePeer(BluetoothSocket socket) throws Exception { BufferedInputStream in = new BufferedInputStream(socket.getInputStream()); OutputStream out = socket.getOutputStream(); while (alive && listening) { String line = frame(in, 32768); if (line == null) return; JSONObject req = new JSONObject(line); String response; try { String path = req.getString("path"); if (!tablePath(path)) response = new JSONObject().put("ok", false).put("error", "Geçersiz Bluetooth isteği").toString(); else response = host.request(path, req.optJSONObject("body") == null ? "{}" : req.getJSONObject("body").toString()); } catch (Exception e) { response = new JSONObject().put("ok", false).put("error", e.getMessage()).toString(); } out.write((response + "\n").getBytes(StandardCharsets.UTF_8)); out.flush(); } }
    // Reads one newline-terminated UTF-8 message; null on end of stream.
    static String frame(InputStream in, int max) throws IOException { ByteArrayOutputStream b = new ByteArrayOutputStream(); while (true) { int x = in.read(); if (x == -1) return null; if (x == '\n') return b.toString("UTF-8"); b.write(x); if (b.size() > max) throw new IOException("Bluetooth mesajı çok büyük"); } }
    /**
     * Reuses the socket when the same address is still connected. Otherwise it tries slots 0 to 4
     * in order until the host accepts. Example: if slots 0 and 1 are busy, it connects on slot 2.
     * client is set before connect so a concurrent disconnectClient can close the pending socket.
     * The watchdog allows 5 s for bonded devices and 35 s otherwise.
     */
    private void ensureClient(String address) throws Exception { if (client != null && client.isConnected() && address.equals(connectedAddress)) return; disconnectClient(); if (!permitted()) throw new IOException("Önce Bluetooth bölümünden izin verin."); if (adapter == null || !adapter.isEnabled()) throw new IOException("Bluetooth kapalı."); adapter.cancelDiscovery(); BluetoothDevice device = adapter.getRemoteDevice(address); Exception last = null; for (int i = 0; i < 5; i++) { if (!alive) throw new IOException("Uygulama kapandı."); BluetoothSocket socket = device.createRfcommSocketToServiceRecord(service(i)); client = socket; ScheduledFuture<?> guard = timer.schedule(() -> { try { socket.close(); } catch (Exception ignore) { } }, device.getBondState() == BluetoothDevice.BOND_BONDED ? 5 : 35, TimeUnit.SECONDS); try { socket.connect(); guard.cancel(false); clientInput = new BufferedInputStream(socket.getInputStream()); connectedAddress = address; message = "Bluetooth ile masaya bağlı."; notifyUi(); return; } catch (Exception e) { guard.cancel(false); try { socket.close(); } catch (Exception ignore) { } client = null; last = e; } } throw new IOException("Talnorix masasına bağlanılamadı. Karşı telefonda Bluetooth ile görünür ol seçeneğini açın ve eşleştirmeyi onaylayın.", last); }
    /**
     * The 32768 limit matches the server's frame limit, which counts the whole framed line in
     * UTF-8 bytes. The single-thread queue keeps one request/response pair on the socket at a
     * time. The 12 s guard closes the socket to unblock a stalled read. Any failure drops the
     * connection, so the next request reconnects.
     */
    @JavascriptInterface public void request(String address, String path, String body, String callbackId) { if (address == null || !BluetoothAdapter.checkBluetoothAddress(address) || body.length() > 32768 || !tablePath(path)) { deliver(callbackId, "{\"ok\":false,\"error\":\"Geçersiz Bluetooth isteği\"}"); return; } clientQueue.execute(() -> { String result; try { ensureClient(address); BluetoothSocket active = client; ScheduledFuture<?> guard = timer.schedule(() -> { try { active.close(); } catch (Exception ignore) { } }, 12, TimeUnit.SECONDS); try { JSONObject frame = new JSONObject(); frame.put("path", path); frame.put("body", new JSONObject(body)); byte[] data = (frame.toString() + "\n").getBytes(StandardCharsets.UTF_8); if (data.length > 32769) throw new IOException("Bluetooth mesajı çok büyük"); active.getOutputStream().write(data); active.getOutputStream().flush(); result = frame(clientInput, 1_000_000); if (result == null) throw new IOException("Bluetooth bağlantısı kapandı."); } finally { guard.cancel(false); } } catch (Exception e) { disconnectClient(); try { result = new JSONObject().put("ok", false).put("error", e.getMessage() == null ? "Bluetooth bağlantısı koptu." : e.getMessage()).toString(); } catch (Exception ignore) { result = "{\"ok\":false}"; } } deliver(callbackId, result); }); }
    /**
     * JSONObject.quote turns both id and json into JavaScript string literals.
     */
    private void deliver(String id, String json) { main.post(() -> { if (alive) view.evaluateJavascript("window.zBluetoothResult && window.zBluetoothResult(" + JSONObject.quote(id) + "," + JSONObject.quote(json) + ")", null); }); }
    /**
     * Queued behind pending requests, so a request already in flight finishes first.
     */
    @JavascriptInterface public void disconnect() { clientQueue.execute(this::disconnectClient); }
    /**
     * Clears the fields before closing, so the next ensureClient reconnects; closing also unblocks
     * a read in progress.
     */
    private void disconnectClient() { BluetoothSocket old = client; client = null; connectedAddress = ""; clientInput = null; if (old != null) try { old.close(); } catch (Exception ignore) { } }
    /**
     * Clearing listening first stops the accept loops from reopening sockets. Iterating a
     * synchronizedList requires holding its lock.
     */
    private synchronized void stopServers() { listening = false; synchronized (listeners) { for (BluetoothServerSocket s : listeners) try { s.close(); } catch (Exception ignore) { } listeners.clear(); } synchronized (peers) { for (BluetoothSocket s : peers) try { s.close(); } catch (Exception ignore) { } peers.clear(); } }
    /**
     * alive is cleared first so loops stop and posted callbacks are skipped. shutdownNow drops
     * queued requests, so their callbacks never reach the page.
     */
    public void close() { alive = false; stopServers(); disconnectClient(); try { activity.unregisterReceiver(receiver); } catch (Exception ignore) { } try { if (adapter != null && permitted()) adapter.cancelDiscovery(); } catch (Exception ignore) { } clientQueue.shutdownNow(); timer.shutdownNow(); }
}
