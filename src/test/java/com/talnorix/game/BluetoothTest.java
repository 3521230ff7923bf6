/*
 * Exercises the Bluetooth transport that the page reaches as TalnorixBluetooth, on Robolectric's
 * fake adapter, sockets and server sockets. A host asks for permissions, then the enable and
 * discoverable prompts, then listens on several server sockets and answers newline-ended JSON
 * request frames. A client sends one request per frame over a socket, which it reopens after a
 * break. Private fields are read by reflection to reach the sockets the transport creates, and
 * each test starts with the adapter enabled.
 */
package com.talnorix.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.webkit.WebView;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothServerSocket;
import org.robolectric.shadows.ShadowBluetoothSocket;

@RunWith(RobolectricTestRunner.class)
public class BluetoothTest {
  /**
   * The three runtime permissions, granted together wherever a test needs Bluetooth access.
   */
  private static final String[] PERMISSIONS = { Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_ADVERTISE };
  /**
   * The address used for both the paired peer and the connected peer.
   */
  private static final String PEER = "00:11:22:33:44:55";
  private ActivityController<MainActivity> app;
  private BluetoothTransport bluetooth;
  private BluetoothAdapter adapter;

  @Before public void open() throws Exception {
    app = Device.start();
    bluetooth = (BluetoothTransport) shadowOf(Device.ui(app)).getJavascriptInterface("TalnorixBluetooth");
    adapter = ((BluetoothManager) app.get().getSystemService(Activity.BLUETOOTH_SERVICE)).getAdapter();
    shadowOf(adapter).setEnabled(true);
  }
  @After public void close() { app.pause().stop().destroy(); }

  @SuppressWarnings("unchecked")
  private <T> T field(String name) throws Exception {
    Field field = BluetoothTransport.class.getDeclaredField(name);
    field.setAccessible(true);
    return (T) field.get(bluetooth);
  }

  private static String exchange(BluetoothSocket socket, String frame) throws Exception {
    ShadowBluetoothSocket peer = Shadow.extract(socket);
    // A request is one line: the frame text followed by a newline, in UTF-8.
    peer.getInputStreamFeeder().write((frame + "\n").getBytes(StandardCharsets.UTF_8));
    // The reply is read on another thread with the looper running, with a frame size limit of
    // 1,000,000.
    return Device.whileLooping(() -> BluetoothTransport.frame(peer.getOutputStreamSink(), 1_000_000));
  }

  @Test public void hostAsksPermissionAndBluetoothThenServesPeers() throws Exception {
    // Starting disabled makes advertise go through the permission and enable steps first.
    shadowOf(adapter).setEnabled(false);
    bluetooth.advertise();
    Device.whileLooping(() -> null);
    // Advertising first asks for the permissions, with request code 711.
    assertEquals(711, shadowOf(app.get()).getLastRequestedPermission().requestCode);
    shadowOf(app.get().getApplication()).grantPermissions(PERMISSIONS);
    // Once all three are granted, the app asks the system to turn Bluetooth on.
    app.get().onRequestPermissionsResult(711, PERMISSIONS, new int[] { 0, 0, 0 });
    ShadowActivity.IntentForResult enable = shadowOf(app.get()).getNextStartedActivityForResult();
    assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.intent.getAction());
    shadowOf(adapter).setEnabled(true);
    // When Bluetooth is enabled and RESULT_OK comes back, it goes on to ask for discoverability.
    shadowOf(app.get()).receiveResult(enable.intent, Activity.RESULT_OK, null);
    assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, shadowOf(app.get()).getNextStartedActivityForResult().intent.getAction());
    assertTrue(new JSONObject(bluetooth.status()).getBoolean("listening"));
    List<BluetoothServerSocket> slots = field("listeners");
    // Server sockets are opened in the background, so this waits up to 2 s, 100 times 20 ms, for
    // five of them.
    Device.whileLooping(() -> { for (int i = 0; i < 100 && slots.size() < 5; i++) Thread.sleep(20); return null; });
    assertEquals(5, slots.size());
    ShadowBluetoothServerSocket slot = Shadow.extract(slots.get(0));
    // A peer connecting to the first listening slot gets a socket to exchange frames on.
    BluetoothSocket peer = slot.deviceConnected(adapter.getRemoteDevice(PEER));
    // A create request passes through to the game API and is answered with a table code.
    assertTrue(new JSONObject(exchange(peer, "{\"path\":\"/api/create\",\"body\":{\"name\":\"Ali\"}}")).has("code"));
    // A path with a parent step is refused with the transport's error text.
    assertEquals("Geçersiz Bluetooth isteği", new JSONObject(exchange(peer, "{\"path\":\"/api/../rooms\"}")).getString("error"));
    ((ShadowBluetoothSocket) Shadow.extract(peer)).getInputStreamFeeder().write("x".repeat(33_000).getBytes(StandardCharsets.UTF_8));
    // 33,000 bytes with no newline must end the connection, and this waits up to 2 s for it to
    // drop.
    Device.whileLooping(() -> { for (int i = 0; i < 100 && peer.isConnected(); i++) Thread.sleep(20); return null; });
    assertTrue(!peer.isConnected());
  }

  @Test public void scanListsPairedAndFoundDevices() throws Exception {
    shadowOf(app.get().getApplication()).grantPermissions(PERMISSIONS);
    BluetoothDevice paired = adapter.getRemoteDevice(PEER), found = adapter.getRemoteDevice("66:77:88:99:AA:BB");
    // The bonded device is listed by the scan, and the found one arrives later as an ACTION_FOUND
    // broadcast.
    shadowOf(adapter).setBondedDevices(Set.of(paired));
    bluetooth.scan();
    Device.whileLooping(() -> null);
    app.get().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
    Device.whileLooping(() -> null);
    JSONArray devices = new JSONObject(bluetooth.status()).getJSONArray("devices");
    // Both devices are listed, once each.
    assertEquals(2, devices.length());
    assertTrue(devices.toString().contains(PEER) && devices.toString().contains("66:77:88:99:AA:BB"));
  }

  @Test public void requestsGoOneFrameAtATimeAndReconnectAfterABreak() throws Exception {
    shadowOf(app.get().getApplication()).grantPermissions(PERMISSIONS);
    WebView ui = Device.ui(app);
    // Installs the page-side callback that the transport calls with each request id and its JSON
    // reply, keeping only the ok flag for each id.
    ui.evaluateJavascript("var got = {}; window.zBluetoothResult = function (id, json) { got[id] = JSON.parse(json).ok; }", null);
    // The address yanlış is not a Bluetooth address, so this request fails at once and is reported
    // as ok false under id bad.
    bluetooth.request("yanlış", "/api/rooms", "{}", "bad");
    bluetooth.request(PEER, "/api/rooms", "{}", "1");
    // Waits up to 2 s for a socket to appear in the private client field, then takes it as the
    // link.
    BluetoothSocket link = Device.whileLooping(() -> { for (int i = 0; i < 100 && field("client") == null; i++) Thread.sleep(20); return field("client"); });
    ShadowBluetoothSocket host = Shadow.extract(link);
    // The host side reads one request frame of up to 4096 bytes and checks its path.
    assertEquals("/api/rooms", new JSONObject(BluetoothTransport.frame(host.getOutputStreamSink(), 4096)).getString("path"));
    host.getInputStreamFeeder().write("{\"ok\":true,\"rooms\":[]}\n".getBytes(StandardCharsets.UTF_8));
    // Closing the feeder after the reply breaks the link, so request 2 fails.
    host.getInputStreamFeeder().close();
    bluetooth.request(PEER, "/api/rooms", "{}", "2");
    Device.whileLooping(() -> { Thread.sleep(300); return null; });
    String[] got = new String[1];
    ui.evaluateJavascript("[got.bad, got['1'], got['2']].join()", value -> got[0] = value);
    // evaluateJavascript hands back its result JSON-encoded, hence the quotes: only request 1
    // succeeded.
    assertEquals("\"false,true,false\"", got[0]);
    // After the shadow state is reset, request 3 must open a new client socket, which differs from
    // link and is connected.
    ShadowBluetoothDevice.reset();
    bluetooth.request(PEER, "/api/rooms", "{}", "3");
    BluetoothSocket again = Device.whileLooping(() -> { for (int i = 0; i < 100 && field("client") == null; i++) Thread.sleep(20); return field("client"); });
    assertTrue(again != link && again.isConnected());
  }
}
