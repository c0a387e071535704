/*
 * Gets the JavaScript interface registered as DalretorNative on the shell's WebView and calls it
 * as a page would. appVersion is called directly, and checkUpdate from a separate thread, because
 * page calls arrive off the main thread. The manual check reports back through the main looper, so
 * Phone.await has to run the looper before the toast can be read.
 */
package com.dalretor.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Job 5: window.DalretorNative, as the page calls it from the WebView's own thread. */
@RunWith(RobolectricTestRunner.class)
public class PageBridgeTest {

  @Test
  public void pageReadsTheVersionAndStartsAManualCheck() throws Exception {
    MainActivity main = Phone.confirmedShell();
    MainActivity.UpdateBridge bridge = (MainActivity.UpdateBridge)
        shadowOf(main.getBridge().getWebView()).getJavascriptInterface("DalretorNative");
    assertEquals("1.0.9", bridge.appVersion());

    // The launch check has just run; a manual one runs all the same and reports by toast. No
    // update server is up, so it reports the failure.
    Thread page = new Thread(bridge::checkUpdate);
    page.start();
    page.join();
    Phone.await(() -> ShadowToast.getTextOfLatestToast() != null);
    assertEquals("Update check failed — try again later", ShadowToast.getTextOfLatestToast());
  }
}
