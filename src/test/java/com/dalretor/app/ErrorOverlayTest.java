/*
 * Calls WebViewClient callbacks by hand on the shell's WebView and reads the resulting overlay
 * through Phone.screen. Only some failures show the overlay: main-frame network errors and some
 * main-frame HTTP statuses, while a main-frame 404 and all subframe failures show nothing. The
 * title depends on the kind of failure, and a later failure replaces an earlier title. The overlay
 * stays until Retry, which also reloads the WebView, or until a page of the app host both starts
 * and becomes visible.
 */
package com.dalretor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Collections;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 3: main-frame failures cover the page with the native error overlay. */
@RunWith(RobolectricTestRunner.class)
public class ErrorOverlayTest {

  private static final String PAGE = "https://app.shellapp.example/feed";

  private MainActivity main;
  private WebView web;
  private WebViewClient client;

  @Before
  public void openShell() throws Exception {
    main = Phone.confirmedShell();
    web = main.getBridge().getWebView();
    client = shadowOf(web).getWebViewClient();
  }

  /**
   * Package-visible so BackTest can feed the same failure. Every request reports the same app-host
   * page, and only the frame flag varies.
   */
  static WebResourceRequest request(boolean mainFrame) {
    return new WebResourceRequest() {
      @Override public Uri getUrl() { return Uri.parse(PAGE); }
      @Override public boolean isForMainFrame() { return mainFrame; }
      @Override public boolean isRedirect() { return false; }
      @Override public boolean hasGesture() { return false; }
      @Override public String getMethod() { return "GET"; }
      @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
    };
  }

  /**
   * Only the code decides which texts the client shows; the description is fixed.
   */
  static WebResourceError error(int code) {
    return new WebResourceError() {
      @Override public int getErrorCode() { return code; }
      @Override public CharSequence getDescription() { return "failed"; }
    };
  }

  private void fail(boolean mainFrame, int code) {
    client.onReceivedError(web, request(mainFrame), error(code));
  }

  private void http(boolean mainFrame, int status) {
    // A response with the given status and no headers or body, which is all onReceivedHttpError
    // needs here.
    client.onReceivedHttpError(web, request(mainFrame),
        new WebResourceResponse("text/html", "utf-8", status, "Status", null, null));
  }

  private View content() {
    return main.findViewById(android.R.id.content);
  }

  /** The overlay's title, or null when no overlay shows. */
  private String title() {
    // Idling the main looper first runs anything the client posted, so the screen read below
    // reflects the latest callback.
    shadowOf(Looper.getMainLooper()).idle();
    for (String line : Phone.screen(content())) {
      // The title is the first text line; the support link is also a text line and is skipped.
      // substring(6) drops the "text: " prefix.
      if (line.startsWith("text: ") && !line.contains(main.getString(R.string.err_support))) {
        return line.substring(6);
      }
    }
    return null;
  }

  @Test
  public void timeoutShowsTheOverlayAndRetryReloads() {
    fail(true, WebViewClient.ERROR_TIMEOUT);
    assertEquals(main.getString(R.string.err_timeout_title), title());
    assertTrue(Phone.screen(content()).contains("text: " + main.getString(R.string.err_timeout_message)));

    Phone.tap(content(), main.getString(R.string.err_retry));
    // Retry must hide the overlay and reload exactly once.
    assertNull(title());
    assertEquals(1, shadowOf(web).getReloadInvocations());
  }

  @Test
  public void eachFailureShowsItsTextsAndOthersNone() {
    // A main-frame 404 and subframe failures, network or HTTP, must all leave the page uncovered.
    http(true, 404);
    fail(false, WebViewClient.ERROR_HOST_LOOKUP);
    http(false, 503);
    assertNull(title());

    fail(true, WebViewClient.ERROR_HOST_LOOKUP);
    assertEquals(main.getString(R.string.err_offline_title), title());
    // Each new main-frame failure replaces the title. 451 has its own region title, while 502
    // falls into the server group.
    http(true, 451);
    assertEquals(main.getString(R.string.err_region_title), title());
    http(true, 502);
    assertEquals(main.getString(R.string.err_server_title), title());
  }

  @Test
  public void onlyACleanVisiblePageOfTheAppHostHidesTheOverlay() {
    fail(true, WebViewClient.ERROR_CONNECT);
    // A visible commit with no onPageStarted before it does not clear the overlay, so the started
    // page matters and not only the commit.
    client.onPageCommitVisible(web, PAGE);
    assertFalse(title() == null);

    // A page of another host, even one that starts and becomes visible, leaves the overlay up.
    client.onPageStarted(web, "https://elsewhere.example/", null);
    client.onPageCommitVisible(web, "https://elsewhere.example/");
    assertFalse(title() == null);

    client.onPageStarted(web, PAGE, null);
    client.onPageCommitVisible(web, PAGE);
    assertNull(title());
  }

  @Test
  public void supportOpensTheMailAppOrIsOnlyLogged() {
    fail(true, WebViewClient.ERROR_CONNECT);
    // With checkActivities(true), Robolectric refuses intents that no activity resolves, like a
    // phone without a mail app. The tap must then start nothing rather than crash.
    shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    Phone.tap(content(), main.getString(R.string.err_support));
    assertNull(shadowOf(main).getNextStartedActivity());

    // With checking off, the mailto intent goes through and is recorded.
    shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
    Phone.tap(content(), main.getString(R.string.err_support));
    Intent mail = shadowOf(main).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, mail.getAction());
    assertEquals("mailto:support@shellapp.example", mail.getDataString());
  }
}
