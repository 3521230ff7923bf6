// Stand-in for Android's WebView renderer, which can't run here: a Robolectric shadow that runs a
// page's scripts in Mozilla Rhino, with `window` as the global object and each
// addJavascriptInterface object bound under its name. There is no DOM: a script that needs one
// has its error printed, and the app goes on.
package com.talnorix.stubs;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeJSON;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.WrapFactory;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class ShadowRhinoWebView extends ShadowWebView {
  private static final Pattern SCRIPT = Pattern.compile("<script([^>]*)>(.*?)</script>", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
  private static final Pattern SRC = Pattern.compile("src\\s*=\\s*[\"']([^\"']+)[\"']");
  private final Map<String, Object> bridges = new LinkedHashMap<>();
  private ScriptableObject window;

  @Implementation
  @Override
  protected void addJavascriptInterface(Object object, String name) {
    super.addJavascriptInterface(object, name);
    bridges.put(name, object);
  }

  /** Fetches the page and runs its inline and same-server scripts in order. */
  @Implementation
  @Override
  protected void loadUrl(String url) {
    super.loadUrl(url);
    Context cx = enter();
    try {
      window = cx.initStandardObjects();
      window.put("window", window, window);
      for (Map.Entry<String, Object> bridge : bridges.entrySet())
        window.put(bridge.getKey(), window, Context.javaToJS(bridge.getValue(), window));
      URL page = new URL(url);
      // Fetching and running happen at once on the calling thread, so loadUrl returns only after
      // every script has run, where a real WebView loads in the background.
      Matcher script = SCRIPT.matcher(fetch(page));
      while (script.find()) {
        Matcher src = SRC.matcher(script.group(1));
        URL from = src.find() ? new URL(page, src.group(1)) : page;
        // Scripts from another host or port are skipped, which a real WebView would load.
        if (!from.getAuthority().equals(page.getAuthority())) continue;
        try {
          cx.evaluateString(window, from == page ? script.group(2) : fetch(from), from.toString(), 1, null);
        } catch (Exception e) {
          System.err.println("WebView script error in " + from + ": " + e.getMessage());
        }
      }
    } catch (Exception e) {
      System.err.println("WebView could not load " + url + ": " + e);
    } finally {
      Context.exit();
    }
  }

  /** Runs the script in the page's scope and hands the callback its value as JSON text. */
  @Implementation
  @Override
  protected void evaluateJavascript(String script, ValueCallback<String> callback) {
    super.evaluateJavascript(script, callback);
    String json = "null";
    if (window != null) {
      Context cx = enter();
      try {
        Object value = cx.evaluateString(window, script, "evaluateJavascript", 1, null);
        Object text = value == null || value instanceof Undefined ? null : NativeJSON.stringify(cx, window, value, null, null);
        if (text instanceof String) json = (String) text;
      } catch (Exception e) {
        System.err.println("WebView script error: " + e.getMessage());
      } finally {
        Context.exit();
      }
    }
    // The callback runs before this method returns, not later on the UI thread as in WebView.
    if (callback != null) callback.onReceiveValue(json);
  }

  private static Context enter() {
    Context cx = Context.enter();
    cx.setLanguageVersion(Context.VERSION_ES6);
    cx.setOptimizationLevel(-1);
    WrapFactory wrap = new WrapFactory();
    wrap.setJavaPrimitiveWrap(false);
    cx.setWrapFactory(wrap);
    return cx;
  }

  private static String fetch(URL url) throws Exception {
    try (InputStream input = url.openStream()) {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      input.transferTo(out);
      return out.toString("UTF-8");
    }
  }
}
