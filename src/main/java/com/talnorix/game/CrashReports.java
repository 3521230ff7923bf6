/*
 * Records Java crashes, Go crash output and diagnostic notes in the app's files directory and
 * uploads them. install chains an uncaught-exception handler that appends stack traces to the Java
 * crash file. collect later folds that file, the Go crash file and an optional note, with device
 * details and logcat, into the report file, then deletes both crash files. upload posts only the
 * report file, so new events reach the server only after a collect.
 */
package com.talnorix.game;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

/**
 * Çökme raporlarını toplar, cihazda biriktirir ve sunucuya yükler.
 */
final class CrashReports {

    /**
     * File names resolved under getFilesDir by file(); the Java and Go crash files are inputs to
     * collect, the report file is its output and upload's input.
     */
    static final String REPORT = "crash-report.txt";
    static final String JAVA = "crash-java.txt";
    static final String GO = "crash-go.txt";

    private CrashReports() {
    }

    static File file(Context ctx, String name) {
        return new File(ctx.getFilesDir(), name);
    }

    /** Java çökmelerini dosyaya yazan işleyiciyi kurar; ardından önceki işleyiciyi çağırır. */
    static void install(Context ctx) {
        // The handler captures the application context rather than ctx, so it does not keep the
        // calling component alive.
        final Context app = ctx.getApplicationContext();
        // Read before replacing; otherwise the previous handler could not be chained and its
        // behaviour would be lost.
        final Thread.UncaughtExceptionHandler prev = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            // Append mode lets several crashes accumulate until the next collect.
            try (PrintWriter w = new PrintWriter(new FileWriter(file(app, JAVA), true))) {
                w.println("=== Java çökmesi " + now() + " · iş parçacığı " + t.getName());
                e.printStackTrace(w);
            } catch (Throwable ignored) {
                // Raporlayıcı uygulamayı yeniden çökertmemeli.
            }
            // The previous handler runs only after the file is closed, so the trace is already
            // written if the process then terminates.
            if (prev != null) prev.uncaughtException(t, e);
        });
    }

    /**
     * Notu ve bekleyen Java/Go çökme dosyalarını cihaz bilgisi ve logcat ile
     * birlikte rapor dosyasına ekler, ardından çökme dosyalarını siler.
     */
    static void collect(Context ctx, String note) {
        try {
            File jf = file(ctx, JAVA);
            File gf = file(ctx, GO);
            // File.length() is 0 for a missing file, so absent crash files count as no event; with
            // a null note nothing is written.
            boolean hasEvent = note != null || jf.length() > 0 || gf.length() > 0;
            if (!hasEvent) return;

            StringBuilder r = new StringBuilder();
            r.append("Cihaz: ").append(Build.MANUFACTURER).append(' ').append(Build.MODEL)
                    .append(" · Android ").append(Build.VERSION.RELEASE)
                    .append(" (API ").append(Build.VERSION.SDK_INT).append(")\n");
            r.append("ABI: ").append(Arrays.toString(Build.SUPPORTED_ABIS)).append('\n');
            r.append("Uygulama: ").append(version(ctx)).append("\nRapor: ").append(now()).append("\n\n");

            if (note != null) r.append("=== Not\n").append(note).append("\n\n");

            if (jf.length() > 0) {
                // No header is added because install already writes one per crash.
                r.append(read(jf, 200_000)).append('\n');
            }
            if (gf.length() > 0) {
                r.append("=== Go çökme çıktısı\n").append(read(gf, 200_000)).append('\n');
            }
            r.append("=== logcat (uygulamanın kendi kayıtları, son 1500 satır)\n")
                    .append(logcat());

            File f = file(ctx, REPORT);
            // Appending keeps earlier reports that have not been uploaded yet.
            try (Writer w = new OutputStreamWriter(new FileOutputStream(f, true),
                    StandardCharsets.UTF_8)) {
                w.write(r.toString());
                w.write("\n\n");
            }
            // Reached only after a successful write; if anything above throws, the crash files
            // stay for the next collect.
            jf.delete();
            gf.delete();
        } catch (Throwable ignored) {
            // Rapor toplanamazsa sessizce geçilir.
        }
    }

    /** Biriken raporu sunucuya gönderir; sunucu 200 dönerse rapor dosyasını siler. */
    static void upload(Context ctx, String server) {
        File f = file(ctx, REPORT);
        // A missing or empty report means there is nothing to send.
        if (f.length() == 0) return;
        HttpURLConnection c = null;
        try {
            String report = read(f, 900_000);
            URL u = new URL("http://" + server + "/crash?m="
                    + URLEncoder.encode(Build.MANUFACTURER + " " + Build.MODEL, "UTF-8"));
            c = (HttpURLConnection) u.openConnection();
            c.setConnectTimeout(4000);
            c.setReadTimeout(8000);
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
            try (OutputStream o = c.getOutputStream()) {
                o.write(report.getBytes(StandardCharsets.UTF_8));
            }
            // Any other status, or any exception, leaves the file for a later attempt.
            if (c.getResponseCode() == HttpURLConnection.HTTP_OK) f.delete();
        } catch (Throwable ignored) {
            // Gönderilemeyen rapor dosyada kalır.
        } finally {
            if (c != null) c.disconnect();
        }
    }

    /** Uygulamanın kendi logcat kayıtlarının son 1500 satırı. */
    private static String logcat() {
        try {
            // -d dumps the buffer and exits instead of streaming, -t 1500 limits it to the last
            // 1500 lines, and stderr is merged so errors appear in the output.
            Process p = new ProcessBuilder("logcat", "-d", "-v", "threadtime",
                    "-t", "1500").redirectErrorStream(true).start();
            String out = readStream(p.getInputStream(), 600_000);
            p.destroy();
            return out;
        } catch (Throwable t) {
            return "(logcat okunamadı: " + t + ")\n";
        }
    }

    static String version(Context ctx) {
        try {
            PackageInfo pi = ctx.getPackageManager()
                    .getPackageInfo(ctx.getPackageName(), 0);
            // From API 28 the long version code is read, otherwise the int field; the result looks
            // like "1.2 (42)".
            return pi.versionName + " ("
                    + (Build.VERSION.SDK_INT >= 28 ? pi.getLongVersionCode() : pi.versionCode) + ")";
        } catch (Exception e) {
            return "?";
        }
    }

    /**
     * Returns 0 on failure; TailnetBridge.start compares this value with stored markers.
     */
    static long versionCode(Context ctx) {
        try {
            PackageInfo pi = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            return Build.VERSION.SDK_INT >= 28 ? pi.getLongVersionCode() : pi.versionCode;
        } catch (Exception e) {
            return 0;
        }
    }

    private static String now() {
        // Locale.ROOT keeps the digits ASCII, and a new formatter per call avoids sharing a
        // SimpleDateFormat across threads.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date());
    }

    private static String read(File f, int cap) throws IOException {
        try (InputStream in = new FileInputStream(f)) {
            return readStream(in, cap);
        }
    }

    /** Okumayı 'cap' civarında keser ve en fazla son 'cap' karakteri döndürür. */
    private static String readStream(InputStream in, int cap) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) != -1;) {
            out.write(buf, 0, n);
            // Trimming bounds memory: with cap 200_000, once the buffer passes 400_000 bytes it is
            // cut back to its last 200_000 bytes.
            if (out.size() > 2 * cap) {
                byte[] all = out.toByteArray();
                out.reset();
                out.write(all, all.length - cap, cap);
            }
        }
        String s = out.toString("UTF-8");
        // The whole stream is read, but past 2 * cap bytes only the newest cap bytes are kept.
        // Keeping the last cap characters favours the newest lines. Example: cap 200_000 on a
        // 500_000-byte file returns its final 200_000 characters.
        return s.length() > cap ? s.substring(s.length() - cap) : s;
    }

    static SharedPreferences prefs(Context ctx) {
        // This is the same file that TailnetBridge.hostname() opens ("tailnet", MODE_PRIVATE), so
        // the crash marker keys and the device name share it.
        return ctx.getSharedPreferences("tailnet", Context.MODE_PRIVATE);
    }
}
