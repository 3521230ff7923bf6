/*
 * Boots MainActivity under Robolectric and checks what a player's device does at start, when a
 * port is already taken, and on shutdown. It checks the local HTTP server on port 8765, the UDP
 * discovery responder on 8766 and the visible WebView's clients. Each test starts the activity
 * through Device, which runs the main looper while network calls block another thread, and close
 * tears down whatever activity is left. The discovery test changes routing rules in a network
 * namespace and puts them back in a finally block, so it has to run inside that namespace.
 */
package com.talnorix.game;

import static com.talnorix.game.Device.http;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.webkit.PermissionRequest;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.net.BindException;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
  /**
   * Set by each test, and null when a test has already destroyed its own activity, so close skips
   * it.
   */
  private ActivityController<MainActivity> app;

  @After public void close() { if (app != null) app.pause().stop().destroy(); }

  private WebView ui() { return Device.ui(app); }

  @Test public void startsEngineThenPageAndFreesPortsOnDestroy() throws Exception {
    app = Device.start();
    ShadowWebView page = shadowOf(ui());
    // The page is loaded from the app's own server on the loopback address, so the server is up
    // before the page loads.
    assertEquals("http://127.0.0.1:8765/", page.getLastLoadedUrl());
    app.pause().stop().destroy(); app = null;
    // A closed socket lets go of its port once the thread blocked in accept or receive wakes up
    for (int tries = 0; ; tries++) {
      // Binding both ports is the proof that they were released: up to 41 attempts 50 ms apart,
      // about 2 s, before the BindException fails the test.
      try { new ServerSocket(8765).close(); new DatagramSocket(8766).close(); break; }
      catch (BindException busy) { if (tries == 40) throw busy; Thread.sleep(50); }
    }
  }

  @Test public void takenPortShowsTheErrorScreen() throws Exception {
    try (ServerSocket taken = new ServerSocket()) {
      // Holding the port before start makes the app's server fail to bind, and the try block keeps
      // the port held until the check is done.
      taken.bind(new InetSocketAddress(8765));
      app = Device.start();
      // On that failure the content frame's first child is a TextView with the error text, not the
      // FrameLayout that holds the two WebViews.
      TextView error = (TextView) ((FrameLayout) app.get().findViewById(android.R.id.content)).getChildAt(0);
      assertTrue(error.getText().toString().startsWith("Talnorix sunucusu başlatılamadı"));
    }
  }

  @Test public void servesPageFilesWithTheirType() throws Exception {
    app = Device.start();
    String[] page = http("GET", "/host.html", null);
    assertEquals("200", page[0]);
    // The third element of http's result is the Content-Type header.
    assertEquals("text/html; charset=utf-8", page[2]);
    assertTrue(page[1].contains("window.hostHandle"));
    assertEquals("404", http("GET", "/missing.css", null)[0]);
    // A percent-encoded slash gets the same 404 as a missing file, so it is not taken as a
    // directory step.
    assertEquals("404", http("GET", "/a%2Fb.html", null)[0]);
  }

  /** Runs "ip rule" commands in this device's namespace of stubs/lan, never in the machine's own. */
  private static void rules(String... commands) throws Exception {
    String lan = new String(new ProcessBuilder("ip", "netns", "identify").start().getInputStream().readAllBytes()).trim();
    // Guards against changing the machine's own routing: the namespace name must begin with
    // talnorix-.
    assertTrue("run inside stubs/lan", lan.startsWith("talnorix-"));
    // Each command must exit with status 0, and the command text is the assertion message.
    for (String command : commands) assertEquals(command, 0, new ProcessBuilder(("ip -n " + lan + " rule " + command).split(" ")).inheritIO().start().waitFor());
  }

  @Test public void answersDiscoveryAndScanFindsThisTable() throws Exception {
    app = Device.start();
    Device.api("create", "name", "Ali");
    // Text other than the discovery string gets no answer within the 1.5 s timeout.
    assertNull(Device.discover("HELLO"));
    // The rule order matters. The prohibit rule for UDP from source port 8766 sits at preference
    // 1, and a copy of the local lookup is added at 2 before the default rule 0 is removed, so
    // loopback traffic keeps routing while only the responder's replies are blocked.
    rules("add pref 1 ipproto udp sport 8766 prohibit", "add pref 2 lookup local", "del pref 0");
    // With replies blocked, no answer arrives. The finally block restores rule 0 before dropping
    // rules 2 and 1, and the next discover then shows the responder still answers after a failed
    // send.
    try { assertNull(Device.discover("TALNORIX_DISCOVER_V1")); } finally { rules("add pref 0 lookup local", "del pref 2", "del pref 1"); }
    JSONObject table = Device.discover("TALNORIX_DISCOVER_V1");
    assertEquals("talnorix", table.getString("app"));
    assertEquals(8765, table.getInt("port"));
    // One table was created above, so the answer counts one room.
    assertEquals(1, table.getInt("rooms"));
    MainActivity.DeviceBridge phone = (MainActivity.DeviceBridge) shadowOf(ui()).getJavascriptInterface("TalnorixNative");
    // The bridge's info reports the device's addresses and a join URL built from the first address
    // and port 8765.
    String address = new JSONObject(phone.info()).getJSONArray("addresses").getString(0);
    assertEquals("http://" + address + ":8765", new JSONObject(phone.info()).getString("url"));
    phone.scan();
    // The scan works in the background, and 1.6 s with the looper running lets its results be
    // posted before discovered is read.
    Device.whileLooping(() -> { Thread.sleep(1600); return null; });
    JSONArray found = new JSONArray(phone.discovered());
    // The scan finds this device's own table at its first address.
    assertEquals(address, found.getJSONObject(0).getString("host"));
    assertEquals(1, found.getJSONObject(0).getInt("rooms"));
  }

  /**
   * A WebView permission request from the app's own origin for one resource. grant and deny write
   * their outcome into answer[0], so the test can see whether and when the request was answered.
   */
  private static PermissionRequest asking(String resource, String[] answer) {
    return new PermissionRequest() {
      @Override public Uri getOrigin() { return Uri.parse("http://127.0.0.1:8765/"); }
      @Override public String[] getResources() { return new String[] { resource }; }
      @Override public void grant(String[] resources) { answer[0] = "grant"; }
      @Override public void deny() { answer[0] = "deny"; }
    };
  }

  @Test public void microphoneIsGrantedAskedForOrDenied() throws Exception {
    app = Device.start();
    String[] answer = new String[1];
    shadowOf(ui()).getWebChromeClient().onPermissionRequest(asking(PermissionRequest.RESOURCE_VIDEO_CAPTURE, answer));
    // The answer can be posted to the main thread, so the looper is drained before checking.
    shadowOf(android.os.Looper.getMainLooper()).idle();
    // Camera requests are denied at once.
    assertEquals("deny", answer[0]);
    answer[0] = null;
    shadowOf(ui()).getWebChromeClient().onPermissionRequest(asking(PermissionRequest.RESOURCE_AUDIO_CAPTURE, answer));
    shadowOf(android.os.Looper.getMainLooper()).idle();
    // Without RECORD_AUDIO the request stays unanswered while the runtime permission is asked for.
    assertNull(answer[0]);
    assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(app.get()).getLastRequestedPermission().requestedPermissions[0]);
    // Request code 7701 with result 0, which is PERMISSION_GRANTED, answers the held WebView
    // request with a grant.
    app.get().onRequestPermissionsResult(7701, new String[] { Manifest.permission.RECORD_AUDIO }, new int[] { 0 });
    assertEquals("grant", answer[0]);
    // Once the permission is held, a new microphone request is granted directly, with no prompt.
    shadowOf(app.get().getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    answer[0] = null;
    shadowOf(ui()).getWebChromeClient().onPermissionRequest(asking(PermissionRequest.RESOURCE_AUDIO_CAPTURE, answer));
    shadowOf(android.os.Looper.getMainLooper()).idle();
    assertEquals("grant", answer[0]);
  }

  /**
   * A user tap on a main-frame link, the case in which the WebViewClient decides between loading
   * the page in place and handing it off.
   */
  private static WebResourceRequest click(String url) {
    return new WebResourceRequest() {
      @Override public Uri getUrl() { return Uri.parse(url); }
      @Override public boolean isForMainFrame() { return true; }
      @Override public boolean isRedirect() { return false; }
      @Override public boolean hasGesture() { return true; }
      @Override public String getMethod() { return "GET"; }
      @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
    };
  }

  @Test public void outsideLinksOpenInTheBrowser() throws Exception {
    app = Device.start();
    // Returning false lets the WebView load the app's own pages itself, and no activity is
    // started.
    assertFalse(shadowOf(ui()).getWebViewClient().shouldOverrideUrlLoading(ui(), click("http://127.0.0.1:8765/host.html")));
    assertNull(shadowOf(app.get()).getNextStartedActivity());
    // Any other address is taken over by returning true, and sent to the system browser as an
    // ACTION_VIEW intent.
    assertTrue(shadowOf(ui()).getWebViewClient().shouldOverrideUrlLoading(ui(), click("https://example.org/kurallar")));
    Intent browser = shadowOf(app.get()).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, browser.getAction());
    assertEquals("https://example.org/kurallar", browser.getData().toString());
  }
}
