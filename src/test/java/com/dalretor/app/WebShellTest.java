/*
 * Robolectric tests check that Phone.confirmedShell() yields a MainActivity whose WebView loads
 * the site with a black, non-scrolling look, the app's own web and chrome clients and a JavaScript
 * bridge, with screen capture allowed by default but blocked once the debuggable flag is cleared.
 */
package com.dalretor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 2: the web shell that a confirmed user reaches. */
@RunWith(RobolectricTestRunner.class)
public class WebShellTest {

  private final Application app = RuntimeEnvironment.getApplication();

  /**
   * FLAG_SECURE is one bit among the window's flags, so it is masked out rather than compared, and
   * other flags set beside it do not matter.
   */
  private static boolean secure(MainActivity main) {
    return (main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0;
  }

  @Test
  public void confirmedUserGetsTheSiteInTheShell() throws Exception {
    MainActivity main = Phone.confirmedShell();
    WebView web = main.getBridge().getWebView();

    assertEquals("https://app.shellapp.example", shadowOf(web).getLastLoadedUrl());
    assertEquals(Color.BLACK, shadowOf(web).getBackgroundColor());
    assertEquals(View.OVER_SCROLL_NEVER, web.getOverScrollMode());
    assertFalse(web.isVerticalScrollBarEnabled() || web.isHorizontalScrollBarEnabled());
    assertEquals(Color.BLACK, main.getWindow().getStatusBarColor());
    assertEquals(Color.BLACK, main.getWindow().getNavigationBarColor());
    assertFalse(secure(main));
    // The clients are matched by class-name suffix, so any package or nesting of these classes
    // passes.
    assertTrue(shadowOf(web).getWebViewClient().getClass().getName().endsWith("DalretorWebViewClient"));
    assertTrue(shadowOf(web).getWebChromeClient().getClass().getName().endsWith("DalretorChromeClient"));
    assertTrue(shadowOf(web).getJavascriptInterface("DalretorNative") instanceof MainActivity.UpdateBridge);
    // Reaching the shell must have stored an update-check time; the default is 0, so any stored
    // value passes.
    assertNotEquals(0L, app.getSharedPreferences("dalretor_update", Context.MODE_PRIVATE)
        .getLong("last_check_at", 0L));
  }

  @Test
  public void nonDebuggableBuildIsSecure() throws Exception {
    // The bit is cleared before confirmedShell() runs so the activity is created under a
    // non-debuggable application.
    app.getApplicationInfo().flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;
    assertTrue(secure(Phone.confirmedShell()));
  }
}
