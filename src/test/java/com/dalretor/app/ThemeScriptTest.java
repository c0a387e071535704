/*
 * Feeds page callbacks to the shell's WebViewClient and compares the last JavaScript the WebView
 * evaluated with the text of the asset file. Pages of other hosts, and a start with a null URL,
 * must evaluate nothing. The script must be evaluated once a visible commit of an app-host page
 * arrives.
 */
package com.dalretor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 4: the theme script goes into pages of the app host. */
@RunWith(RobolectricTestRunner.class)
public class ThemeScriptTest {

  @Test
  public void appPagesGetTheScriptAndOtherPagesNothing() throws Exception {
    MainActivity main = Phone.confirmedShell();
    WebView web = main.getBridge().getWebView();
    WebViewClient client = shadowOf(web).getWebViewClient();
    String script;
    try (InputStream in = main.getAssets().open("dalretor/tinder-theme.js")) {
      script = new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }

    // A null URL must neither throw nor inject anything.
    client.onPageStarted(web, null, null);
    client.onPageStarted(web, "https://elsewhere.example/", null);
    client.onPageCommitVisible(web, "https://elsewhere.example/");
    assertNull(shadowOf(web).getLastEvaluatedJavascript());

    // The last started page was on another host, so injection here depends only on the committed
    // URL.
    client.onPageCommitVisible(web, "https://app.shellapp.example/feed");
    assertEquals(script, shadowOf(web).getLastEvaluatedJavascript());
  }
}
