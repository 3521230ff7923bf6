/*
 * Drives the audio routing object that the page reaches as TalnorixAudio. Robolectric's
 * AudioManager shadow decides which output devices are present, and status is read back as JSON to
 * see the chosen route. Each change of devices, and each start or stop, is followed by a pass of
 * the main looper before status is read.
 */
package com.talnorix.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AudioTest {
  /**
   * Builds a fake output device of the given AudioDeviceInfo type.
   */
  private static AudioDeviceInfo device(int type) { return AudioDeviceInfoBuilder.newBuilder().setType(type).build(); }

  @Test public void routesToTheBestHeadsetAndReroutesOnPlug() throws Exception {
    ActivityController<MainActivity> app = Device.start();
    AudioRoute audio = (AudioRoute) shadowOf(Device.ui(app)).getJavascriptInterface("TalnorixAudio");
    AudioManager manager = (AudioManager) app.get().getSystemService(AudioManager.class);
    ShadowAudioManager shadow = shadowOf(manager);
    AudioDeviceInfo speaker = device(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER), wired = device(AudioDeviceInfo.TYPE_WIRED_HEADSET), sco = device(AudioDeviceInfo.TYPE_BLUETOOTH_SCO);
    // The first list offers a built-in speaker and a wired headset, and the wired one must win.
    shadow.setAvailableCommunicationDevices(List.of(speaker, wired));
    audio.start("live");
    Device.whileLooping(() -> null);
    JSONObject status = new JSONObject(audio.status());
    assertEquals("headset", status.getString("route"));
    assertEquals(true, status.getBoolean("ready") && status.getBoolean("headset"));
    // Starting a stream switches the audio mode to communication.
    assertEquals(AudioManager.MODE_IN_COMMUNICATION, manager.getMode());
    shadow.setAvailableCommunicationDevices(List.of(speaker, wired, sco));
    // Plugging in a Bluetooth SCO headset, with its callback fired, moves the route to Bluetooth
    // and makes that headset the communication device.
    shadow.addOutputDevice(sco, true);
    Device.whileLooping(() -> null);
    assertEquals("bluetooth", new JSONObject(audio.status()).getString("route"));
    assertEquals(sco, manager.getCommunicationDevice());
    shadow.setAvailableCommunicationDevices(List.of(speaker));
    // Unplugging it with only the speaker left falls back to the loudspeaker.
    shadow.removeOutputDevice(sco, true);
    Device.whileLooping(() -> null);
    assertEquals("speaker", new JSONObject(audio.status()).getString("route"));
    audio.start("ptt");
    // Streams are held by name: with ptt started, stopping live keeps the route on.
    audio.stop("live");
    Device.whileLooping(() -> null);
    assertEquals("speaker", new JSONObject(audio.status()).getString("route"));
    audio.stop("ptt");
    Device.whileLooping(() -> null);
    // Only when the last named stream stops does the route turn off and the mode return to normal.
    assertEquals("off", new JSONObject(audio.status()).getString("route"));
    assertEquals(AudioManager.MODE_NORMAL, manager.getMode());
    app.pause().stop().destroy();
  }

  @Test public void beforeAndroid12A2dpOnlyHeadphonesKeepTheLoudspeaker() throws Exception {
    ActivityController<MainActivity> app = Device.start();
    AudioRoute audio = (AudioRoute) shadowOf(Device.ui(app)).getJavascriptInterface("TalnorixAudio");
    AudioManager manager = (AudioManager) app.get().getSystemService(AudioManager.class);
    // SCO is reported as usable off-call, and the only headphones are A2DP.
    shadowOf(manager).setIsBluetoothScoAvailableOffCall(true);
    shadowOf(manager).addOutputDevice(device(AudioDeviceInfo.TYPE_BLUETOOTH_A2DP), false);
    // SDK_INT is rewritten to 30 to take the path for versions below Android 12, and the finally
    // block writes it back even if an assert fails.
    ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 30);
    try {
      audio.start("ptt");
      Device.whileLooping(() -> null);
      assertEquals("speaker", new JSONObject(audio.status()).getString("route"));
      // With A2DP alone, ptt keeps the loudspeaker on.
      assertTrue(manager.isSpeakerphoneOn());
    } finally {
      ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
      app.pause().stop().destroy();
    }
  }
}
