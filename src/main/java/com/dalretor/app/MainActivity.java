/*
 * Hosts the web app in the bridge's WebView and adds native behaviour around it. onCreate first
 * sends the user to GateActivity when the age confirmation is missing or out of date. Otherwise it
 * sets window protection, dark system bars and back handling, then installs a page client, a
 * chrome client and a JavaScript interface and starts an update check. The page client records the
 * last main-frame failure in lastMainFrameError and drives the ErrorOverlay. The chrome client
 * turns capture requests from the app's host into Android permission requests, whose answers
 * arrive in onRequestPermissionsResult through pendingGrant.
 */
package com.dalretor.app;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebChromeClient;
import com.getcapacitor.BridgeWebViewClient;

import java.util.ArrayList;
import java.util.List;

/**
 * DalretorShell — Capacitor-Bridge plus the native bits we can't push into JS:
 *   - FLAG_SECURE for non-debuggable builds
 *   - WebChromeClient override that grants microphone / camera capture once
 *     the user approves the Android-level permission
 *   - Custom Web → Native bridge (window.DalretorNative.checkUpdate() / appVersion())
 *   - Native back-press history walking + double-tap to exit
 *   - Native error overlay for main-frame load failures
 *   - Update check on launch and resume
 */
public class MainActivity extends BridgeActivity {

  private static final String TAG          = "DalretorShell";
  private static final String BRAND_BG     = "#000000";
  private static final String SUPPORT_URI  = "mailto:support@shellapp.example";

  /**
   * This code ties the requestPermissions call in the chrome client to onRequestPermissionsResult,
   * which ignores results that carry any other code.
   */
  private static final int REQ_WEB_PERMISSION = 4601;

  /**
   * Holds the capture request that is waiting on the system permission dialog. The chrome client
   * sets it, and onRequestPermissionsResult answers it and sets it back to null. Only one request
   * is held, so a newer request overwrites an older one.
   */
  private PermissionRequest pendingGrant;

  /**
   * Stores the elapsedRealtime value of the back press that last showed the exit toast, and 0
   * means none has happened yet.
   */
  private long lastBackPressAt = 0L;

  private ErrorOverlay errorOverlay;
  // Error code or HTTP status of the most recent main-frame failure.
  // Reset to 0 whenever a page starts loading.
  private int lastMainFrameError = 0;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // 1. Pre-content age gate. If the user hasn't confirmed (or the
    //    gate-policy version was bumped), go to GateActivity and finish.
    if (!AgeGate.isConfirmed(this)) {
      // Calling finish after starting the gate removes this activity from the back stack. The
      // return skips all further setup, so errorOverlay and the clients are never created in that
      // case.
      startActivity(new Intent(this, GateActivity.class));
      finish();
      return;
    }

    // 2. Window protection, system bars and back handling.
    protectContent();
    styleSystemBars();
    installBackHandler();

    // If the bridge or its WebView is missing, setup stops here. The back handler is already
    // installed and handles a null overlay and a null WebView.
    Bridge bridge = getBridge();
    if (bridge == null || bridge.getWebView() == null) {
      Log.e(TAG, "bridge unavailable");
      return;
    }

    WebView webView = bridge.getWebView();
    webView.setOverScrollMode(WebView.OVER_SCROLL_NEVER);
    webView.setVerticalScrollBarEnabled(false);
    webView.setHorizontalScrollBarEnabled(false);
    webView.setBackgroundColor(Color.parseColor(BRAND_BG));

    // Retry reloads the WebView, and support opens the support address in an external app.
    errorOverlay = new ErrorOverlay(
        this,
        webView::reload,
        () -> openExternal(SUPPORT_URI)
    );

    bridge.setWebViewClient(new DalretorWebViewClient(bridge));
    webView.setWebChromeClient(new DalretorChromeClient(bridge));
    // Pages loaded from this point on see this object as window.DalretorNative.
    webView.addJavascriptInterface(new UpdateBridge(), "DalretorNative");

    UpdateChecker.check(this);
  }

  @Override
  public void onResume() {
    super.onResume();
    // The update check is skipped when the age confirmation is missing or out of date.
    if (AgeGate.isConfirmed(this)) UpdateChecker.check(this);
  }

  /**
   * Non-debuggable builds set FLAG_SECURE, which blocks screenshots and screen capture of the
   * window, while debuggable builds skip it.
   */
  private void protectContent() {
    boolean debuggable =
        (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    if (debuggable) {
      Log.i(TAG, "debuggable build: FLAG_SECURE disabled for QA");
      return;
    }
    getWindow().setFlags(
        WindowManager.LayoutParams.FLAG_SECURE,
        WindowManager.LayoutParams.FLAG_SECURE
    );
  }

  /**
   * Both system bars are painted brand black. Setting the light-appearance flags to false keeps
   * the bar icons light, so they stay visible on the dark background.
   */
  private void styleSystemBars() {
    Window window = getWindow();
    window.setStatusBarColor(Color.parseColor(BRAND_BG));
    window.setNavigationBarColor(Color.parseColor(BRAND_BG));

    WindowInsetsControllerCompat insets =
        WindowCompat.getInsetsController(window, window.getDecorView());
    insets.setAppearanceLightStatusBars(false);
    insets.setAppearanceLightNavigationBars(false);
  }

  /**
   * NEW_TASK opens the target in its own task. Any failure, such as no app being able to handle
   * the URI, is logged and otherwise ignored.
   */
  private void openExternal(String uri) {
    try {
      Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      startActivity(intent);
    } catch (Exception e) {
      Log.w(TAG, "cannot open " + uri);
    }
  }

  /**
   * Checks the host only and accepts any scheme, unlike isDalretorOrigin.
   */
  private static boolean isDalretorUrl(String url) {
    return url != null && DalretorThemeInjector.isTargetHost(Uri.parse(url).getHost());
  }

  /**
   * Requires the https scheme as well as the app host, so an http origin on the same host is
   * refused capture.
   */
  private static boolean isDalretorOrigin(Uri origin) {
    if (origin == null || !"https".equalsIgnoreCase(origin.getScheme())) return false;
    return DalretorThemeInjector.isTargetHost(origin.getHost());
  }

  @Override
  public void onRequestPermissionsResult(int requestCode,
                                         @NonNull String[] permissions,
                                         @NonNull int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    if (requestCode != REQ_WEB_PERMISSION || pendingGrant == null) return;

    // Access is granted only when at least one result came back and every result is granted. An
    // empty array, which arrives when the dialog is interrupted, leads to a deny.
    boolean ok = grantResults.length > 0;
    for (int g : grantResults) {
      if (g != PackageManager.PERMISSION_GRANTED) { ok = false; break; }
    }
    // Grants every resource the page asked for, including resource types that mapped to no Android
    // permission.
    if (ok) pendingGrant.grant(pendingGrant.getResources());
    else    pendingGrant.deny();
    pendingGrant = null;
  }

  private void showError(ErrorOverlay.Kind kind) {
    Log.i(TAG, "showError: " + kind);
    if (errorOverlay != null) errorOverlay.show(kind);
  }

  /**
   * The callback is enabled from the start and bound to this activity's lifecycle, so each back
   * press goes to handleBack instead of the default finish.
   */
  private void installBackHandler() {
    getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
      @Override
      public void handleOnBackPressed() {
        handleBack();
      }
    });
  }

  /**
   * Back presses are handled in a fixed order. A visible overlay is hidden first, then WebView
   * history steps back, and only with neither does the two-press exit apply.
   */
  private void handleBack() {
    if (errorOverlay != null && errorOverlay.isShowing()) {
      errorOverlay.hide();
      return;
    }
    WebView webView = getBridge() != null ? getBridge().getWebView() : null;
    if (webView != null && webView.canGoBack()) {
      webView.goBack();
      return;
    }
    long now = SystemClock.elapsedRealtime();
    // A second press within 2000 ms of the toast press finishes the activity. For example, presses
    // at 10000 and 11500 ms exit, but presses at 10000 and 12500 ms only show the toast again.
    if (now - lastBackPressAt < 2000) {
      finish();
    } else {
      lastBackPressAt = now;
      Toast.makeText(this, R.string.back_press_exit, Toast.LENGTH_SHORT).show();
    }
  }

  /** Exposed as window.DalretorNative. */
  public final class UpdateBridge {
    /**
     * JavaScript interface methods are called on a WebView background thread, so the check is
     * posted to the UI thread.
     */
    @JavascriptInterface
    public void checkUpdate() {
      runOnUiThread(() -> UpdateChecker.checkNow(MainActivity.this));
    }
    @JavascriptInterface
    public String appVersion() {
      return UpdateChecker.versionName(MainActivity.this);
    }
  }

  // ───────────────────────── WebViewClient ─────────────────────────
  private final class DalretorWebViewClient extends BridgeWebViewClient {
    DalretorWebViewClient(Bridge bridge) { super(bridge); }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
      super.onPageStarted(view, url, favicon);
      lastMainFrameError = 0; // assume success until proven otherwise
      // The injector is called here and again when the page becomes visible, and it ignores URLs
      // on other hosts.
      DalretorThemeInjector.inject(view, url);
    }

    @Override
    public void onReceivedHttpError(WebView view,
                                    WebResourceRequest request,
                                    WebResourceResponse response) {
      super.onReceivedHttpError(view, request, response);
      // A missing response counts as status 0, which matches neither branch below.
      int status = response == null ? 0 : response.getStatusCode();
      Log.i(TAG, "http error " + status + " main=" + (request != null && request.isForMainFrame())
          + " url=" + (request == null ? "?" : request.getUrl()));
      // Errors for subresources are only logged and never show the overlay.
      if (request == null || !request.isForMainFrame()) return;
      // Status 451 maps to the region error and status 500 or above to the server error. Any other
      // 4xx status leaves lastMainFrameError at 0, so onPageCommitVisible can still hide the
      // overlay.
      if (status == 451) {
        lastMainFrameError = status;
        showError(ErrorOverlay.Kind.REGION);
      } else if (status >= 500) {
        lastMainFrameError = status;
        showError(ErrorOverlay.Kind.SERVER);
      }
    }

    @Override
    public void onReceivedError(WebView view,
                                WebResourceRequest request,
                                WebResourceError error) {
      super.onReceivedError(view, request, error);
      if (request == null || !request.isForMainFrame()) return;
      // The platform's ERROR_ constants are negative, so a real failure always records a nonzero
      // code. A null error records 0 but is still shown as offline.
      int code = error == null ? 0 : error.getErrorCode();
      lastMainFrameError = code;
      if (code == WebViewClient.ERROR_TIMEOUT) {
        showError(ErrorOverlay.Kind.TIMEOUT);
      } else {
        // Any other main-frame failure is shown as offline.
        showError(ErrorOverlay.Kind.OFFLINE);
      }
    }

    @Override
    public void onPageCommitVisible(WebView view, String url) {
      super.onPageCommitVisible(view, url);
      // A visible page on the app host with no main-frame error since it
      // started loading clears a previously shown error overlay.
      if (lastMainFrameError == 0
          && isDalretorUrl(url)
          && errorOverlay != null
          && errorOverlay.isShowing()) {
        // Together with the reset in onPageStarted, this lets a successful reload, such as one
        // started from the retry button, clear the panel.
        errorOverlay.hide();
      }
      DalretorThemeInjector.inject(view, url);
      Log.i(TAG, "page visible: " + url);
    }
  }

  // ───────────────────────── WebChromeClient ─────────────────────────
  private final class DalretorChromeClient extends BridgeWebChromeClient {
    DalretorChromeClient(Bridge bridge) { super(bridge); }

    @Override
    public void onPermissionRequest(PermissionRequest request) {
      runOnUiThread(() -> {
        // A request from any origin other than the https app host is denied before any permission
        // is checked.
        if (!isDalretorOrigin(request.getOrigin())) {
          Log.w(TAG, "capture request denied for origin " + request.getOrigin());
          request.deny();
          return;
        }
        // Audio capture maps to RECORD_AUDIO and video capture to CAMERA, while other resource
        // types add nothing. A request with no capture resources therefore keeps allGranted true
        // and is granted as it stands.
        List<String> needed = new ArrayList<>();
        for (String r : request.getResources()) {
          if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(r)) {
            needed.add(Manifest.permission.RECORD_AUDIO);
          } else if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(r)) {
            needed.add(Manifest.permission.CAMERA);
          }
        }
        boolean allGranted = true;
        for (String p : needed) {
          if (ContextCompat.checkSelfPermission(MainActivity.this, p)
              != PackageManager.PERMISSION_GRANTED) {
            allGranted = false;
            break;
          }
        }
        if (allGranted) {
          request.grant(request.getResources());
        } else {
          // The request is held until the system dialog answers, and onRequestPermissionsResult
          // then grants or denies it.
          pendingGrant = request;
          ActivityCompat.requestPermissions(
              MainActivity.this,
              needed.toArray(new String[0]),
              REQ_WEB_PERMISSION
          );
        }
      });
    }
  }
}
