/*
 * Checks the tailnet bridge that the page reaches as TalnorixTail. With no key it stays disabled.
 * A crash marker left by the same version turns it off and writes a report, while a marker from
 * another version is just cleared. isTailnetHost accepts only tailnet names and addresses.
 */
package com.talnorix.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class TailTest {
  private ActivityController<MainActivity> app;

  @After public void close() { app.pause().stop().destroy(); }

  /**
   * Leaves a crash marker for the given version code, and commit writes it synchronously so the
   * app sees it at start.
   */
  private SharedPreferences marker(long version) {
    SharedPreferences prefs = CrashReports.prefs(RuntimeEnvironment.getApplication());
    prefs.edit().putLong("pending", 10_000).putLong("pendingVer", version).putLong("lastAlive", 27_500).commit();
    return prefs;
  }

  @Test public void withoutKeyTailscaleIsDisabled() throws Exception {
    app = Device.start();
    TailnetBridge tail = (TailnetBridge) org.robolectric.Shadows.shadowOf(Device.ui(app)).getJavascriptInterface("TalnorixTail");
    assertEquals("disabled", new JSONObject(tail.status()).getString("state"));
    assertFalse(tail.active());
  }

  @Test public void crashMarkerOfThisVersionTurnsTailscaleOff() throws Exception {
    SharedPreferences prefs = marker(1);
    app = Device.start();
    java.io.File report = CrashReports.file(app.get(), CrashReports.REPORT);
    // The report is written in the background, so this waits up to 5 s for it to have content.
    for (int i = 0; i < 100 && report.length() == 0; i++) Thread.sleep(50);
    // The marker's lastAlive minus pending is 17,500, and the report states about 17 seconds.
    assertTrue(Files.readString(report.toPath()).contains("yaklaşık 17 sn sonra"));
    // disabledFor records the version that the marker came from.
    assertEquals(1, prefs.getLong("disabledFor", -1));
    assertEquals(0, prefs.getLong("pending", -1));
  }

  @Test public void crashMarkerOfAnotherVersionIsDropped() throws Exception {
    SharedPreferences prefs = marker(99);
    app = Device.start();
    // Gives the start-up check 300 ms before the preferences are read.
    Thread.sleep(300);
    assertEquals(0, prefs.getLong("pending", -1));
    assertEquals(-1, prefs.getLong("disabledFor", -1));
    assertFalse(CrashReports.file(app.get(), CrashReports.REPORT).exists());
  }

  @Test public void tailnetHosts() throws Exception {
    app = Device.start();
    for (String host : new String[] { "masa.tail1234.ts.net", "100.64.0.0", "100.127.255.255:8770" }) assertTrue(host, TailnetBridge.isTailnetHost(host));
    // Refused: the addresses just outside that range, another private address, and a name where
    // ts.net is not at the end.
    for (String host : new String[] { "100.63.255.255", "100.128.0.1", "10.88.0.1", "ts.net.example" }) assertFalse(host, TailnetBridge.isTailnetHost(host));
  }
}
