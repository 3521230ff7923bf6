/*
 * Runs the updater that the page reaches as TalnorixUpdate against an UpdateServer serving a
 * temporary directory. Each test writes update.properties and a 300,000-byte APK filled with 7s,
 * starts the activity, then polls the updater's JSON status for the state it expects. The tests
 * cover finding the server, syncing the slot config and sending crash reports, manual server
 * entry, the install permission, resuming a cut download, install results, a checksum mismatch,
 * and the crash handler and its report.
 */
package com.talnorix.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.provider.Settings;
import android.webkit.WebView;

import com.talnorix.stubs.UpdateServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HexFormat;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
  private ActivityController<MainActivity> app;
  /**
   * Shared with serverFiles, which fills it, and the tests compare the download against it.
   */
  private final byte[] apk = new byte[300_000];

  @After public void close() { app.pause().stop().destroy(); }

  private Path serverFiles(int versionCode) throws Exception {
    Path dir = Files.createTempDirectory("update");
    // The server advertises the given version code together with the APK's file name.
    Files.writeString(dir.resolve("update.properties"), "versionCode=" + versionCode + "\nversionName=1." + versionCode + "\napk=Talnorix.apk\n");
    Arrays.fill(apk, (byte) 7);
    Files.write(dir.resolve("Talnorix.apk"), apk);
    return dir;
  }

  private Updater updater() { return (Updater) shadowOf(Device.ui(app)).getJavascriptInterface("TalnorixUpdate"); }

  private JSONObject await(String state) throws Exception {
    return Device.whileLooping(() -> {
      JSONObject status = new JSONObject(updater().status());
      // Polls for up to 10 s, 200 times 50 ms, and returns the last status even if the state never
      // came, so the caller's assert reports the state that was seen.
      for (int i = 0; i < 200 && !state.equals(status.getString("state")); i++) { Thread.sleep(50); status = new JSONObject(updater().status()); }
      return status;
    });
  }

  private void installResult(int status) throws Exception {
    // Fakes the installer's answer: the broadcast is limited to this package and carries a
    // PackageInstaller status.
    app.get().sendBroadcast(new Intent("com.talnorix.game.UPDATE_STATUS").setPackage(app.get().getPackageName()).putExtra(PackageInstaller.EXTRA_STATUS, status));
    Device.whileLooping(() -> null);
  }

  @Test public void checkFindsTheServerSyncsSlotConfigAndSendsCrashReport() throws Exception {
    Path dir = serverFiles(2);
    // The server also offers a slot config with three seats, which the check must copy into the
    // app.
    Files.writeString(dir.resolve("slot-config.json"), "{\"seats\":3}");
    try (UpdateServer server = new UpdateServer(dir)) {
      app = Device.start();
      WebView ui = Device.ui(app);
      // Records each state pushed to the page, so the order of the pushes can be checked.
      ui.evaluateJavascript("var pushed = []; window.onTalnorixUpdate = function (s) { pushed.push(s.state); }", null);
      File report = CrashReports.file(app.get(), CrashReports.REPORT);
      // A report left from an earlier crash is sent with the check and then deleted.
      Files.writeString(report.toPath(), "önceki çökme");
      updater().check();
      assertEquals(2, await("available").getLong("latestCode"));
      String[] pushed = new String[1];
      ui.evaluateJavascript("pushed.join()", value -> pushed[0] = value);
      assertEquals("\"checking,available\"", pushed[0]);
      // The new table has three seats, so the synced config was applied.
      assertEquals(3, Device.api("create", "name", "Ali").getJSONObject("state").getInt("seats"));
      Device.whileLooping(() -> { for (int i = 0; i < 100 && report.exists(); i++) Thread.sleep(50); return null; });
      assertFalse(report.exists());
      // The upload lands on the server as a file whose name starts with crash-.
      try (var files = Files.list(dir)) { assertTrue(files.anyMatch(file -> file.getFileName().toString().startsWith("crash-"))); }
    }
  }

  @Test public void manualServerNoneAndError() throws Exception {
    app = Device.start();
    // Normalizing strips the spaces, the scheme and the path, and adds port 8770 when none is
    // given.
    assertEquals("masa.local:8770", Updater.normalize(" http://masa.local/güncelle "));
    try (UpdateServer server = new UpdateServer(serverFiles(1))) {
      updater().setServer("http://127.0.0.1/");
      assertEquals("127.0.0.1:8770", updater().manual());
      // Version 1 is not newer, so a check against the manual server ends in none.
      assertEquals("127.0.0.1:8770", await("none").getString("server"));
    }
    updater().check();
    // With the server closed, a check cannot find it.
    assertTrue(await("error").getString("error").startsWith("Güncelleme sunucusu bulunamadı"));
  }

  @Test public void installAsksPermissionResumesDownloadAndHandlesTheResult() throws Exception {
    try (UpdateServer server = new UpdateServer(serverFiles(2))) {
      app = Device.start();
      shadowOf(app.get().getPackageManager()).setCanRequestPackageInstalls(false);
      updater().check();
      await("available");
      updater().install();
      // Without permission to install packages, the updater waits and opens the settings for
      // unknown app sources.
      await("permission");
      assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(app.get()).getNextStartedActivity().getAction());
      // A download cut halfway: the rest comes with a Range request
      File cut = new File(app.get().getCacheDir(), "update.apk");
      Files.write(cut.toPath(), Arrays.copyOf(apk, 100_000));
      String sha = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(apk));
      // The partial key is set to the SHA-256 of the whole APK, marking the 100,000 cached bytes
      // as the start of this download.
      app.get().getSharedPreferences("update", 0).edit().putString("partial", sha).commit();
      shadowOf(app.get().getPackageManager()).setCanRequestPackageInstalls(true);
      // Pausing and resuming, with the permission now granted, lets the install go on.
      app.pause().resume();
      // Robolectric's installer answers the session's commit at once, with no status: a failure
      assertTrue(await("error").getString("error").startsWith("Kurulum başarısız"));
      // The cached file now holds all 300,000 bytes.
      assertArrayEquals(apk, Files.readAllBytes(cut.toPath()));
      installResult(PackageInstaller.STATUS_FAILURE_ABORTED);
      // An aborted install goes back to available, a failure ends in error, and a success ends in
      // none.
      assertEquals("available", new JSONObject(updater().status()).getString("state"));
      installResult(PackageInstaller.STATUS_FAILURE);
      assertEquals("error", new JSONObject(updater().status()).getString("state"));
      installResult(PackageInstaller.STATUS_SUCCESS);
      assertEquals("none", new JSONObject(updater().status()).getString("state"));
    }
  }

  @Test public void wrongChecksumDeletesTheDownload() throws Exception {
    Path dir = serverFiles(2);
    try (UpdateServer server = new UpdateServer(dir)) {
      app = Device.start();
      shadowOf(app.get().getPackageManager()).setCanRequestPackageInstalls(true);
      updater().check();
      await("available");
      // The served APK changes after the check, so the downloaded bytes no longer match the
      // expected SHA-256.
      apk[5] = 8;
      Files.write(dir.resolve("Talnorix.apk"), apk);
      updater().install();
      assertTrue(await("error").getString("error").contains("SHA-256"));
      // A download that fails the check is deleted from the cache.
      assertFalse(new File(app.get().getCacheDir(), "update.apk").exists());
    }
  }

  @Test public void crashesAreWrittenThenCollected() throws Exception {
    Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
    Throwable[] previous = new Throwable[1];
    // Installed before start, so the handler the app installs passes crashes on to it.
    Thread.setDefaultUncaughtExceptionHandler((thread, error) -> previous[0] = error);
    try {
      app = Device.start();
      // The Java crash log starts with 20,000 earlier lines, and the new crash must still be
      // written to it.
      Files.writeString(CrashReports.file(app.get(), CrashReports.JAVA).toPath(), "=== eski çökme\n".repeat(20_000));
      IllegalStateException crash = new IllegalStateException("masa bozuldu");
      Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
      // The crash reached the previous handler.
      assertEquals(crash, previous[0]);
      File java = CrashReports.file(app.get(), CrashReports.JAVA);
      assertTrue(Files.readString(java.toPath()).contains("masa bozuldu"));
      CrashReports.collect(app.get(), "deneme notu");
      String report = Files.readString(CrashReports.file(app.get(), CrashReports.REPORT).toPath());
      // collect builds the report from the note, the Java crash log and a logcat section, and then
      // deletes the Java log.
      assertTrue(report.contains("=== Not\ndeneme notu") && report.contains("masa bozuldu") && report.contains("=== logcat"));
      assertFalse(java.exists());
    } finally {
      // The JVM-wide handler is put back so that later tests are unaffected.
      Thread.setDefaultUncaughtExceptionHandler(before);
    }
  }
}
