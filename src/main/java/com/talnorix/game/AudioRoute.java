/*
 * Switches device audio into communication mode while either of two voice session kinds, live or
 * push-to-talk, is active, picks an output from Bluetooth headset down to loudspeaker, and reports
 * the chosen route to a WebView page as JSON. start and stop only flip the two flags under the
 * lock, and post begin or end to the main thread when the state enters or leaves idle. begin saves
 * the mode, registers a hot-plug callback and runs apply; end undoes all of it. apply writes route
 * and since, which status reads to decide readiness. permissionResult re-runs the choice after the
 * Bluetooth prompt, and close tears the session down immediately.
 */
package com.talnorix.game;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;

import java.util.List;

import org.json.JSONObject;

/**
 * Routes in-game voice to the best available output and reports the current route to the page.
 *
 * The ladder, best to worst:
 *   bluetooth  SCO / BLE headset
 *   headset    wired / USB headset
 *   speaker    loudspeaker
 *   off        no voice
 *
 * Routing work is posted to the main thread.
 */
public class AudioRoute {

    private final Activity activity;
    private final AudioManager am;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Guards live, ptt, route and since, which are touched both by page calls and by main-thread
     * routing work.
     */
    private final Object lock = new Object();

    /**
     * Each flag marks one session kind; audio stays routed while either is set, so one kind
     * stopping does not cut the other.
     */
    private boolean live = false;
    private boolean ptt = false;
    /**
     * True only when this class itself started SCO, so end and apply stop only a link they opened.
     */
    private boolean scoStarted = false;
    private int savedMode = AudioManager.MODE_NORMAL;
    /**
     * One of bluetooth, headset, speaker or off; only apply and end write it.
     */
    private String route = "off";
    /**
     * Wall-clock millis of the last actual route change; status uses it for the Bluetooth grace
     * period.
     */
    private long since = 0;

    /** Re-route on hot-plug while a session runs. */
    private final AudioDeviceCallback callback = new AudioDeviceCallback() {
        // The callback is registered on the main handler, so these run on the main thread, and
        // reroute ignores them once the session is idle.
        @Override public void onAudioDevicesAdded(AudioDeviceInfo[] added) { reroute(); }
        @Override public void onAudioDevicesRemoved(AudioDeviceInfo[] removed) { reroute(); }
    };

    AudioRoute(Activity activity) {
        this.activity = activity;
        this.am = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
    }

    /* ===================== JavascriptInterface ===================== */

    @JavascriptInterface
    public String start(String kind) {
        synchronized (lock) {
            // Sampled before the flag is set, so only the first start out of idle posts begin. For
            // example, start("live") then start("ptt") posts one begin.
            boolean wasIdle = !live && !ptt;
            // Any kind other than "live" counts as push-to-talk.
            if ("live".equals(kind)) live = true; else ptt = true;
            if (wasIdle) main.post(this::begin);
        }
        // begin runs later on the main thread, so this reply may still show the previous route
        // rather than the new one.
        return status();
    }

    @JavascriptInterface
    public void stop(String kind) {
        synchronized (lock) {
            if ("live".equals(kind)) live = false; else ptt = false;
            // end is posted whenever both flags are clear after this call, including a repeated
            // stop while already idle.
            if (!live && !ptt) main.post(this::end);
        }
    }

    @JavascriptInterface
    public String status() {
        try {
            JSONObject o = new JSONObject();
            synchronized (lock) {
                boolean bt = "bluetooth".equals(route);
                boolean ready = !"off".equals(route)
                        && (!bt || scoReady() || (System.currentTimeMillis() - since) > 2500);
                o.put("route", route);
                o.put("ready", ready);
                o.put("headset", bt || "headset".equals(route));
            }
            return o.toString();
        } catch (Exception e) {
            // Fallback reply if building the JSON throws.
            return "{\"route\":\"off\",\"ready\":true,\"headset\":false}";
        }
    }

    /* ===================== lifecycle ===================== */

    private void begin() {
        // Each step is best-effort; apply still runs even if one of them throws.
        try {
            savedMode = am.getMode();
            am.setMode(AudioManager.MODE_IN_COMMUNICATION);
            // Android 12+ needs BLUETOOTH_CONNECT for the Bluetooth route.
            if (hasBluetooth() && Build.VERSION.SDK_INT >= 31
                    && activity.checkSelfPermission("android.permission.BLUETOOTH_CONNECT")
                            != PackageManager.PERMISSION_GRANTED) {
                try {
                    activity.requestPermissions(
                            new String[] { "android.permission.BLUETOOTH_CONNECT" }, BT_PERMISSION_REQUEST);
                } catch (Exception ignore) {}
            }
            // Registered only after the mode switch, so hot-plug events reroute within the active
            // session.
            am.registerAudioDeviceCallback(callback, main);
        } catch (Exception ignore) {}
        apply();
    }

    private void end() {
        try { am.unregisterAudioDeviceCallback(callback); } catch (Exception ignore) {}
        try {
            if (Build.VERSION.SDK_INT >= 31) am.clearCommunicationDevice();
            if (scoStarted) {
                am.stopBluetoothSco();
                am.setBluetoothScoOn(false);
                scoStarted = false;
            }
            am.setSpeakerphoneOn(false);
            // If the saved mode was already communication mode, restoring it would leave that mode
            // on, so normal is used instead.
            am.setMode(savedMode == AudioManager.MODE_IN_COMMUNICATION
                    ? AudioManager.MODE_NORMAL : savedMode);
        } catch (Exception ignore) {}
        // since is left alone, so the grace period restarts only when apply next changes the
        // route.
        synchronized (lock) { route = "off"; }
    }

    private void reroute() {
        synchronized (lock) { if (!live && !ptt) return; }
        // apply runs outside the lock and takes it only to publish the result.
        apply();
    }

    /** Called from the Activity once the BLUETOOTH_CONNECT prompt resolves. */
    void permissionResult(int requestCode) {
        if (requestCode == BT_PERMISSION_REQUEST) reroute();
    }

    private void apply() {
        String target = "speaker";
        try {
            if (Build.VERSION.SDK_INT >= 31) {
                List<AudioDeviceInfo> devs = am.getAvailableCommunicationDevices();
                // find gives SCO priority over BLE because it checks types in the order passed.
                AudioDeviceInfo pick = find(devs, TYPE_BLUETOOTH_SCO, TYPE_BLE_HEADSET);
                if (pick != null) target = "bluetooth";
                if (pick == null) {
                    pick = find(devs, TYPE_WIRED_HEADSET, TYPE_USB_HEADSET);
                    if (pick != null) target = "headset";
                }
                // If the device list holds no built-in speaker either, target stays speaker and no
                // communication device is set.
                if (pick == null) {
                    pick = find(devs, TYPE_BUILTIN_SPEAKER);
                    target = "speaker";
                }
                if (pick != null) am.setCommunicationDevice(pick);
            } else {
                // Before Android 12, Bluetooth voice goes through SCO.
                if (hasBluetooth() && am.isBluetoothScoAvailableOffCall()) {
                    target = "bluetooth";
                    am.setSpeakerphoneOn(false);
                    if (!scoStarted) { am.startBluetoothSco(); scoStarted = true; }
                    am.setBluetoothScoOn(true);
                } else {
                    if (scoStarted) {
                        am.stopBluetoothSco();
                        am.setBluetoothScoOn(false);
                        scoStarted = false;
                    }
                    // Wired headphones count here too, although the Android 12+ branch looks only
                    // for wired and USB headsets.
                    boolean wired = hasOutput(AudioDeviceInfo.TYPE_WIRED_HEADSET,
                            AudioDeviceInfo.TYPE_WIRED_HEADPHONES, AudioDeviceInfo.TYPE_USB_HEADSET);
                    target = wired ? "headset" : "speaker";
                    am.setSpeakerphoneOn(!wired);
                }
            }
        } catch (Exception e) {
            // On failure, fall back to the loudspeaker.
            target = "speaker";
            try { am.setSpeakerphoneOn(true); } catch (Exception ignore) {}
        }
        synchronized (lock) {
            // since moves only on a real change, so repeated apply calls on the same route do not
            // restart the Bluetooth grace period.
            if (!target.equals(route)) since = System.currentTimeMillis();
            route = target;
        }
    }

    /** Is a Bluetooth link actually the current communication route? */
    private boolean scoReady() {
        try {
            if (Build.VERSION.SDK_INT >= 31) {
                AudioDeviceInfo d = am.getCommunicationDevice();
                return d != null && (d.getType() == TYPE_BLUETOOTH_SCO || d.getType() == TYPE_BLE_HEADSET);
            }
            return am.isBluetoothScoOn();
        } catch (Exception e) { return true; }
    }

    /* ===================== helpers ===================== */

    private boolean hasBluetooth() {
        // A2DP is left out: an A2DP-only device carries no call audio, so voice stays off SCO.
        return hasOutput(TYPE_BLUETOOTH_SCO, TYPE_BLE_HEADSET);
    }

    /**
     * Returns true if any output device matches any listed type; a failed device query gives
     * false.
     */
    private boolean hasOutput(int... types) {
        try {
            for (AudioDeviceInfo d : am.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
                for (int t : types) if (d.getType() == t) return true;
            }
        } catch (Exception ignore) {}
        return false;
    }

    /**
     * Outer loop over types makes argument order the priority. With devs [BLE, SCO] and types
     * (SCO, BLE), the SCO device is returned.
     */
    private static AudioDeviceInfo find(List<AudioDeviceInfo> devs, int... types) {
        for (int t : types) {
            for (AudioDeviceInfo d : devs) if (d.getType() == t) return d;
        }
        return null;
    }

    void close() {
        synchronized (lock) { live = false; ptt = false; }
        // A begin that start posted and the main thread has not run yet is dropped with the rest.
        main.removeCallbacksAndMessages(null);
        end();
    }

    private static final int TYPE_BUILTIN_SPEAKER = AudioDeviceInfo.TYPE_BUILTIN_SPEAKER;
    private static final int TYPE_BLUETOOTH_SCO = AudioDeviceInfo.TYPE_BLUETOOTH_SCO;
    private static final int TYPE_BLE_HEADSET = AudioDeviceInfo.TYPE_BLE_HEADSET;
    private static final int TYPE_USB_HEADSET = AudioDeviceInfo.TYPE_USB_HEADSET;
    private static final int TYPE_WIRED_HEADSET = AudioDeviceInfo.TYPE_WIRED_HEADSET;
    /**
     * Request code passed to requestPermissions in begin and matched in permissionResult.
     */
    static final int BT_PERMISSION_REQUEST = 7731;
}
