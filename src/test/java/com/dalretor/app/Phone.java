package com.dalretor.app;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.app.Activity;

import org.robolectric.RuntimeEnvironment;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/**
 * The host side of a run: what a phone supplies (an installed WebView) and what its launcher does
 * (start the manifest's launcher activity).
 */
final class Phone {

  private Phone() {}

  static void installWebView() {
    PackageInfo webView = new PackageInfo();
    webView.packageName = "com.google.android.webview";
    webView.versionName = "131.0.6778.200";
    ShadowWebView.setCurrentWebViewPackage(webView);
  }

  /** Starts what the launcher starts: the activity of the manifest's launcher intent. */
  static ActivityController<? extends Activity> launch() throws Exception {
    installWebView();
    Context context = RuntimeEnvironment.getApplication();
    return start(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
  }

  /** Creates, starts and resumes the activity that an explicit intent names. */
  @SuppressWarnings("unchecked")
  static ActivityController<? extends Activity> start(Intent intent) throws Exception {
    Class<? extends Activity> type =
        (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
    return Robolectric.buildActivity(type, intent).setup();
  }
}
