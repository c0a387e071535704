package com.dalretor.app;

import android.net.Uri;
import android.util.Log;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * Injects the dark theme script into pages of the target host.
 *
 * The script is a fixed local asset, read once and cached, and evaluated
 * into our own WebView only when the URL matches the target host.
 */
public final class DalretorThemeInjector {

  private static final String TAG = "DalretorShell";
  private static final String ASSET = "dalretor/tinder-theme.js";
  private static final String TARGET_HOST = "shellapp.example";

  private static String cachedScript;

  private DalretorThemeInjector() {}

  /** No-op outside the target host. */
  public static void inject(WebView view, String url) {
    // A null URL, or one whose host is neither TARGET_HOST nor a subdomain of it, returns before
    // the asset is read.
    if (url == null || !isTargetHost(Uri.parse(url).getHost())) return;
    String script = loadScript(view);
    if (script == null) return;
    view.evaluateJavascript(script, null);
  }

  /** TARGET_HOST or a subdomain of it, in any letter case; false for a null host. */
  static boolean isTargetHost(String host) {
    if (host == null) return false;
    host = host.toLowerCase(java.util.Locale.ROOT);
    return host.equals(TARGET_HOST) || host.endsWith("." + TARGET_HOST);
  }

  /**
   * Synchronized, so only one caller reads the asset and later callers get the cache. On failure
   * the cache stays null and the next call reads again.
   */
  private static synchronized String loadScript(WebView view) {
    if (cachedScript != null) return cachedScript;
    try (BufferedReader r = new BufferedReader(new InputStreamReader(
        view.getContext().getAssets().open(ASSET), "UTF-8"))) {
      StringBuilder sb = new StringBuilder();
      String line;
      while ((line = r.readLine()) != null) sb.append(line).append('\n');
      cachedScript = sb.toString();
    } catch (Exception e) {
      Log.w(TAG, "theme asset missing: " + e.getClass().getSimpleName());
    }
    return cachedScript;
  }
}
