/*
 * Test helper that builds MainActivity, finds its page WebView, and makes HTTP, discovery and API
 * calls against the app's local server. Robolectric's main looper runs only when the test thread
 * drives it, so every blocking call runs on another thread through whileLooping while the test
 * thread drains the looper. Without that, work the app posts to the main thread would never run
 * and the call would wait forever.
 */
package com.talnorix.game;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;
import android.widget.FrameLayout;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Test helper: MainActivity as Robolectric builds it, and calls to it while the main looper runs. */
final class Device {
  private Device() {}

  /** Starts the activity and lets the engine and the page load. */
  static ActivityController<MainActivity> start() throws Exception {
    // setup takes the activity through create, start, resume and visible.
    ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
    // 200 ms with the looper running gives the server and the page time to come up.
    whileLooping(() -> { Thread.sleep(200); return null; });
    return app;
  }

  /** The visible page WebView, beside the hidden engine. */
  static WebView ui(ActivityController<MainActivity> app) {
    FrameLayout content = app.get().findViewById(android.R.id.content);
    // The content's first child is a FrameLayout, and index 1 inside it is the page.
    return (WebView) ((FrameLayout) content.getChildAt(0)).getChildAt(1);
  }

  /** Runs call on another thread while this (main) thread runs the looper's due tasks. */
  static <T> T whileLooping(Callable<T> call) throws Exception {
    FutureTask<T> task = new FutureTask<>(call);
    new Thread(task).start();
    // Gives the call at most 20 s. If it is still running then, the get below throws
    // TimeoutException after 1 s more.
    long until = System.currentTimeMillis() + 20_000;
    while (!task.isDone() && System.currentTimeMillis() < until) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(5); }
    // One last drain runs anything the call posted just before it finished.
    shadowOf(Looper.getMainLooper()).idle();
    // An exception thrown by call comes out wrapped in an ExecutionException.
    return task.get(1, TimeUnit.SECONDS);
  }

  /** An HTTP exchange with the app's server: the status code, then the body. */
  static String[] http(String method, String path, String body) throws Exception {
    return whileLooping(() -> {
      HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8765" + path).openConnection();
      c.setRequestMethod(method);
      if (body != null) { c.setDoOutput(true); try (OutputStream out = c.getOutputStream()) { out.write(body.getBytes(StandardCharsets.UTF_8)); } }
      int code = c.getResponseCode();
      ByteArrayOutputStream data = new ByteArrayOutputStream();
      // For status 400 and up, the body is in the error stream, which can be null when there is no
      // body.
      try (InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream()) { if (in != null) in.transferTo(data); }
      // A third element, the Content-Type header, follows the code and the body.
      return new String[] { String.valueOf(code), data.toString("UTF-8"), c.getContentType() };
    });
  }

  /** Sends text to the discovery port; the answer, or null when none comes. */
  static JSONObject discover(String text) throws Exception {
    try (DatagramSocket socket = new DatagramSocket()) {
      // With no answer within 1.5 s, receive throws SocketTimeoutException and null is returned.
      socket.setSoTimeout(1500);
      socket.send(new DatagramPacket(text.getBytes(StandardCharsets.UTF_8), text.length(), InetAddress.getLoopbackAddress(), 8766));
      // Answers longer than 2048 bytes are cut to that size.
      DatagramPacket answer = new DatagramPacket(new byte[2048], 2048);
      socket.receive(answer);
      return new JSONObject(new String(answer.getData(), 0, answer.getLength(), StandardCharsets.UTF_8));
    } catch (SocketTimeoutException none) {
      return null;
    }
  }

  /**
   * Posts a JSON object to /api/route, built from alternating key and value arguments, so pairs
   * must have an even length. It parses the body whatever the status, so refusals come back with
   * their error field.
   */
  static JSONObject api(String route, Object... pairs) throws Exception {
    JSONObject body = new JSONObject();
    for (int i = 0; i < pairs.length; i += 2) body.put((String) pairs[i], pairs[i + 1]);
    return new JSONObject(http("POST", "/api/" + route, body.toString())[1]);
  }
}
