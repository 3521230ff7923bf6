package com.talnorix.game;

import static org.junit.Assert.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
  @Test public void starts() throws Exception {
    ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
    System.out.println("PKG " + c.get().getPackageName() + " " + CrashReports.version(c.get()));
    java.net.HttpURLConnection h = (java.net.HttpURLConnection) new java.net.URL("http://127.0.0.1:8765/").openConnection();
    System.out.println("CODE " + h.getResponseCode() + " " + h.getContentType());
    long t=System.currentTimeMillis(); Thread.sleep(100); System.out.println("TIME " + (System.currentTimeMillis()-t));
    c.pause().stop().destroy();
  }
}
