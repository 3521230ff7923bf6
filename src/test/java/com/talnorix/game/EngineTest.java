/*
 * Plays the game through the HTTP API. Tables are created, joined and played in turn, refusals
 * carry their error texts, voice clips and live chunks reach the other seat, and tables survive an
 * activity restart. Before each start, a slot-config.json asking for two seats is written into the
 * app's files directory, so every table here has exactly two seats.
 */
package com.talnorix.game;

import static com.talnorix.game.Device.api;
import static com.talnorix.game.Device.http;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class EngineTest {
  private ActivityController<MainActivity> app;

  @Before public void open() throws Exception {
    File config = new File(RuntimeEnvironment.getApplication().getFilesDir(), "slot-config.json");
    // Written before start, so the engine reads it when it comes up.
    Files.write(config.toPath(), "{\"seats\":2}".getBytes(StandardCharsets.UTF_8));
    app = Device.start();
  }
  @After public void close() { app.pause().stop().destroy(); }

  @Test public void twoPlayersPlayInTurn() throws Exception {
    JSONObject ali = api("create", "name", "Ali", "table", "Akşam");
    String code = ali.getString("code");
    JSONObject ayse = api("join", "code", code, "name", "Ayşe");
    // Seats are numbered from 0, so the second player gets seat 1.
    assertEquals(1, ayse.getInt("seat"));
    assertEquals(true, api("action", "code", code, "token", ali.getString("token"), "move", "e4").getBoolean("ok"));
    JSONObject state = api("action", "code", code, "token", ayse.getString("token"), "move", "e5").getJSONObject("state");
    // After seat 0 and seat 1 have each moved, the turn is back at seat 0.
    assertEquals(0, state.getInt("turn"));
    assertEquals("Ayşe", state.getJSONArray("moves").getJSONObject(1).getString("name"));
    // mine finds tables from a list of player tokens.
    assertEquals(code, api("mine", "tokens", new JSONArray().put(ayse.getString("token"))).getJSONArray("rooms").getJSONObject(0).getString("code"));
    assertEquals(1, api("resume", "code", code, "token", ayse.getString("token")).getInt("seat"));
    // The public room list does not expose player tokens.
    assertFalse(api("rooms").toString().contains(ali.getString("token")));
  }

  @Test public void refusals() throws Exception {
    JSONObject ali = api("create", "name", "Ali");
    String code = ali.getString("code");
    // A name made only of spaces is refused the same way as an empty one.
    assertEquals("İsim gerekli", api("create", "name", " ").getString("error"));
    assertEquals("İsim gerekli", api("join", "code", code, "name", "").getString("error"));
    assertEquals("Masa bulunamadı", api("join", "code", "0000", "name", "Can").getString("error"));
    api("join", "code", code, "name", "Ayşe");
    // With seats set to 2, the third join is refused.
    assertEquals("Masa dolu", api("join", "code", code, "name", "Can").getString("error"));
    assertEquals("Bu masada yerin yok", api("resume", "code", code, "token", "yanlış").getString("error"));
    JSONObject late = api("join", "code", api("create", "name", "Can").getString("code"), "name", "Deniz");
    // In a fresh table the joining player holds seat 1 and cannot move first.
    assertEquals("Sıra sende değil", api("action", "code", late.getString("code"), "token", late.getString("token"), "move", "e4").getString("error"));
    // leave without a token is a malformed request.
    assertEquals("Geçersiz istek", api("leave", "code", code).getString("error"));
    try (Socket socket = new Socket("127.0.0.1", 8765)) {
      // Only the headers are sent: a Content-Length of 600,001 is refused with 413 before any body
      // is read.
      socket.getOutputStream().write("POST /api/state HTTP/1.1\r\nContent-Length: 600001\r\n\r\n".getBytes(StandardCharsets.UTF_8));
      assertEquals("HTTP/1.1 413", new String(socket.getInputStream().readNBytes(12), StandardCharsets.UTF_8));
    }
    // A preflight OPTIONS request is answered with 204 and no body.
    assertEquals("204", http("OPTIONS", "/api/state", null)[0]);
  }

  @Test public void tablesSurviveARestart() throws Exception {
    String code = api("create", "name", "Ali").getString("code");
    // The restart destroys the activity and starts a new one, and the tables and the room count
    // seen by discovery must come back.
    app.pause().stop().destroy();
    app = Device.start();
    assertEquals(code, api("rooms").getJSONArray("rooms").getJSONObject(0).getString("code"));
    assertEquals(1, Device.discover("TALNORIX_DISCOVER_V1").getInt("rooms"));
  }

  @Test public void voiceReachesTheOtherSeat() throws Exception {
    JSONObject ali = api("create", "name", "Ali");
    String code = ali.getString("code");
    JSONObject ayse = api("join", "code", code, "name", "Ayşe");
    int id = api("voice", "code", code, "token", ali.getString("token"), "clip", "U0VT").getInt("id");
    // voice works as a cursor: clips after the given id are returned, so 0 returns the new clip
    // and the clip's own id returns none.
    JSONArray clips = api("state", "code", code, "token", ayse.getString("token"), "voice", 0).getJSONObject("state").getJSONArray("voice");
    assertEquals("U0VT", clips.getJSONObject(0).getString("clip"));
    assertEquals(0, api("state", "code", code, "token", ayse.getString("token"), "voice", id).getJSONObject("state").getJSONArray("voice").length());
    JSONObject mine = api("live", "code", code, "token", ali.getString("token"), "chunk", "QQ==", "since", 0);
    // The sender does not get its own live chunk back.
    assertEquals(0, mine.getJSONArray("chunks").length());
    JSONObject theirs = api("live", "code", code, "token", ayse.getString("token"), "since", 0);
    assertEquals("QQ==", theirs.getJSONArray("chunks").getJSONObject(0).getString("chunk"));
    // Asking again from the returned last gives nothing new.
    assertEquals(0, api("live", "code", code, "token", ayse.getString("token"), "since", theirs.getInt("last")).getJSONArray("chunks").length());
    app.pause().stop().destroy();
    app = Device.start();
    // Clip ids keep counting across the restart, so the next clip gets id plus one.
    assertEquals(id + 1, api("voice", "code", code, "token", ayse.getString("token"), "clip", "U0VT").getInt("id"));
  }
}
