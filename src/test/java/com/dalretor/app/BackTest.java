/*
 * Exercises MainActivity's Back handling through its OnBackPressedDispatcher, in the order the
 * handler is expected to apply. A visible error overlay is hidden first, then the WebView history
 * is used while canGoBack holds. Only after that does exiting take two presses: the first shows a
 * toast, and a second press inside the time window finishes the activity.
 */
package com.dalretor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Job 9: Back hides the overlay, walks the history, then asks for a second press. */
@RunWith(RobolectricTestRunner.class)
public class BackTest {

  @Test
  public void backHidesTheOverlayThenGoesBackThenExitsOnASecondPress() throws Exception {
    MainActivity main = Phone.confirmedShell();
    WebView web = main.getBridge().getWebView();
    // Runs the launch's posted work before the error and the Back presses, so nothing queued later
    // disturbs the counts checked below.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
    shadowOf(web).getWebViewClient().onReceivedError(web, ErrorOverlayTest.request(true),
        ErrorOverlayTest.error(WebViewClient.ERROR_CONNECT));
    // canGoBack is true, yet the first press must not call goBack, because the overlay takes
    // priority.
    shadowOf(web).setCanGoBack(true);

    main.getOnBackPressedDispatcher().onBackPressed();
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(Phone.screen(main.findViewById(android.R.id.content)).stream()
        .noneMatch(l -> l.contains(main.getString(R.string.err_retry))));
    assertEquals(0, shadowOf(web).getGoBackInvocations());

    main.getOnBackPressedDispatcher().onBackPressed();
    assertEquals(1, shadowOf(web).getGoBackInvocations());

    shadowOf(web).setCanGoBack(false);
    main.getOnBackPressedDispatcher().onBackPressed();
    assertEquals(main.getString(R.string.back_press_exit), ShadowToast.getTextOfLatestToast());
    assertFalse(main.isFinishing());
    // 1500 ms is inside the exit window, so the next press finishes the activity. The other test
    // shows that 2000 ms is already outside it and gives a second toast instead.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
    main.getOnBackPressedDispatcher().onBackPressed();
    assertTrue(main.isFinishing());
  }

  @Test
  public void aSecondPressAfterTwoSecondsAsksAgain() throws Exception {
    MainActivity main = Phone.confirmedShell();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
    main.getOnBackPressedDispatcher().onBackPressed();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
    main.getOnBackPressedDispatcher().onBackPressed();
    assertFalse(main.isFinishing());
    assertEquals(2, ShadowToast.shownToastCount());
  }
}
