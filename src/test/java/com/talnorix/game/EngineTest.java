package com.talnorix.game;

import static com.talnorix.game.Device.api;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class EngineTest {
  private ActivityController<MainActivity> app;

  @Before public void open() { app = Device.start(); }
  @After public void close() { app.pause().stop().destroy(); }

  @Test public void twoPlayersPlayInTurn() throws Exception {
    JSONObject ali = api("create", "name", "Ali", "table", "Akşam");
    String code = ali.getString("code");
    JSONObject ayse = api("join", "code", code, "name", "Ayşe");
    assertEquals(1, ayse.getInt("seat"));
    assertEquals(true, api("action", "code", code, "token", ali.getString("token"), "move", "e4").getBoolean("ok"));
    assertEquals("Sıra sende değil", api("action", "code", code, "token", ali.getString("token"), "move", "d4").getString("error"));
    JSONObject state = api("action", "code", code, "token", ayse.getString("token"), "move", "e5").getJSONObject("state");
    assertEquals(0, state.getInt("turn"));
    assertEquals("Ayşe", state.getJSONArray("moves").getJSONObject(1).getString("name"));
    assertFalse(api("rooms").toString().contains(ali.getString("token")));
  }
}
