/*
 * Builds a full-screen native error panel in code and lays it over the activity's content frame on
 * demand. The activity passes retry and support callbacks at construction. show(kind) builds the
 * view on first use, fills the title and message from the Kind, attaches the panel only if it is
 * detached, and fades it in. hide() fades it out and detaches it, so the same View and text views
 * are reused across every show and hide. isShowing() judges visibility by whether the panel has a
 * parent, not by its alpha.
 */
package com.dalretor.app;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Branded native overlay shown instead of WebView's default error page.
 *
 * Lives as a sibling View in the content area — when shown, it covers the
 * WebView; when hidden, it's removed from the view hierarchy.
 */
public class ErrorOverlay {

  /**
   * Each constant pairs a title and a message string resource, and show() looks both up with
   * getString on every call.
   */
  public enum Kind {
    OFFLINE(R.string.err_offline_title,  R.string.err_offline_message),
    REGION (R.string.err_region_title,   R.string.err_region_message),
    SERVER (R.string.err_server_title,   R.string.err_server_message),
    TIMEOUT(R.string.err_timeout_title,  R.string.err_timeout_message);

    final int titleRes;
    final int messageRes;
    Kind(int titleRes, int messageRes) { this.titleRes = titleRes; this.messageRes = messageRes; }
  }

  private static final String BG              = "#000000";
  private static final String SURFACE         = "#1A1A1A";
  private static final String BORDER          = "#2A2A30";
  private static final String TEXT_PRIMARY    = "#F5F5F5";
  private static final String TEXT_SECONDARY  = "#9E9E9E";

  // Brand accents: rose to orange gradient.
  private static final int[] PINK_GRADIENT = { 0xFFFD297B, 0xFFFF7E9D };

  private final Activity activity;
  /**
   * The content frame is looked up once in the constructor, and when it is null show() returns
   * without doing anything.
   */
  private final FrameLayout host;
  private final Runnable onRetry;
  private final Runnable onSupport;

  /**
   * These start null, and the first show() sets all three through buildView. After that they are
   * kept, so titleView and messageView are never null while overlay is set.
   */
  private View overlay;
  private TextView titleView;
  private TextView messageView;

  /**
   * Either callback may be null, because the click handlers check for null before running them.
   */
  public ErrorOverlay(Activity activity, Runnable onRetry, Runnable onSupport) {
    this.activity = activity;
    this.host = activity.findViewById(android.R.id.content);
    this.onRetry = onRetry;
    this.onSupport = onSupport;
  }

  /**
   * Because having a parent is the test, a panel that is still fading out in hide() counts as
   * showing until the end action removes it.
   */
  public boolean isShowing() {
    return overlay != null && overlay.getParent() != null;
  }

  public void show(Kind kind) {
    if (host == null) return;
    if (overlay == null) {
      overlay = buildView();
    }
    // The texts are updated even when the panel is already visible, so a second show with another
    // Kind changes the wording in place.
    if (titleView != null)   titleView.setText(activity.getString(kind.titleRes));
    if (messageView != null) messageView.setText(activity.getString(kind.messageRes));
    // The panel is added only when it is detached, so a repeated show never adds the same View
    // twice. ViewGroup would throw IllegalStateException for a child that already has a parent.
    if (!isShowing()) {
      host.addView(overlay,
          new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                                       FrameLayout.LayoutParams.MATCH_PARENT));
      // Raise the overlay above the WebView.
      overlay.setElevation(TypedValue.applyDimension(
          TypedValue.COMPLEX_UNIT_DIP, 32, activity.getResources().getDisplayMetrics()));
      // The 32dp elevation set above (64px at density 2.0), together with moving the panel to the
      // end of the frame's child order, keeps it drawn over the WebView and first to receive
      // touches.
      overlay.bringToFront();
    }
    Log.i("DalretorShell", "overlay shown, host children=" + host.getChildCount());
    // Slight fade-in for polish.
    overlay.setAlpha(0f);
    // Alpha goes back to 0 before every fade-in, so even a repeated show while visible fades from
    // transparent to opaque over 180 ms.
    overlay.animate().alpha(1f).setDuration(180).start();
  }

  public void hide() {
    // The panel is removed only when the 140 ms fade ends. The end action checks the parent again,
    // because the view may have been detached in the meantime.
    if (overlay == null || !isShowing()) return;
    overlay.animate().alpha(0f).setDuration(140).withEndAction(() -> {
      if (overlay.getParent() != null) host.removeView(overlay);
    }).start();
  }

  /**
   * Builds a black full-screen frame that holds a centred rounded card. The card contains a
   * gradient dot, the title, the message, a retry button and a support link. The frame is
   * clickable and focusable, so taps on the background are consumed and do not reach the WebView
   * underneath.
   */
  private View buildView() {
    FrameLayout wrap = new FrameLayout(activity);
    wrap.setBackgroundColor(Color.parseColor(BG));
    wrap.setClickable(true);
    wrap.setFocusable(true);

    LinearLayout column = new LinearLayout(activity);
    column.setOrientation(LinearLayout.VERTICAL);
    column.setGravity(Gravity.CENTER_HORIZONTAL);
    GradientDrawable card = new GradientDrawable();
    card.setCornerRadius(dp(24));
    card.setColor(Color.parseColor(SURFACE));
    card.setStroke(dp(1), Color.parseColor(BORDER));
    column.setBackground(card);
    column.setPadding(dp(24), dp(28), dp(24), dp(28));

    // Brand mark — small gradient dot.
    View dot = new View(activity);
    GradientDrawable dotBg = new GradientDrawable();
    dotBg.setShape(GradientDrawable.OVAL);
    dotBg.setColors(PINK_GRADIENT);
    dotBg.setOrientation(GradientDrawable.Orientation.LEFT_RIGHT);
    dot.setBackground(dotBg);
    // The view is 48dp square, and with the OVAL shape this makes the dot a circle.
    LinearLayout.LayoutParams dotLp = new LinearLayout.LayoutParams(dp(48), dp(48));
    dotLp.bottomMargin = dp(20);
    dotLp.gravity = Gravity.CENTER_HORIZONTAL;
    column.addView(dot, dotLp);

    titleView = new TextView(activity);
    titleView.setTextColor(Color.parseColor(TEXT_PRIMARY));
    titleView.setTextSize(20f);
    titleView.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
    titleView.setGravity(Gravity.CENTER);
    column.addView(titleView);

    messageView = new TextView(activity);
    messageView.setTextColor(Color.parseColor(TEXT_SECONDARY));
    messageView.setTextSize(13f);
    messageView.setGravity(Gravity.CENTER);
    // This adds 4dp of extra space between lines, and the multiplier of 1 leaves the base line
    // height unchanged.
    messageView.setLineSpacing(dp(4), 1f);
    LinearLayout.LayoutParams msgLp = new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    msgLp.topMargin = dp(10);
    column.addView(messageView, msgLp);

    Button retry = new Button(activity);
    retry.setText(R.string.err_retry);
    retry.setAllCaps(false);
    retry.setTextColor(Color.WHITE);
    retry.setTextSize(15f);
    retry.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
    retry.setGravity(Gravity.CENTER);
    retry.setPadding(dp(16), 0, dp(16), 0);
    GradientDrawable btnBg = new GradientDrawable();
    btnBg.setCornerRadius(dp(28));
    btnBg.setColors(PINK_GRADIENT);
    btnBg.setOrientation(GradientDrawable.Orientation.LEFT_RIGHT);
    retry.setBackground(btnBg);
    retry.setStateListAnimator(null); // suppress default elevation animation
    LinearLayout.LayoutParams btnLp = new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, dp(48));
    btnLp.topMargin = dp(24);
    // Retry hides the panel first and then runs the callback, so the reload starts while the panel
    // fades out. If the reload fails again, the activity's page client shows the panel again.
    retry.setOnClickListener(v -> {
      hide();
      if (onRetry != null) onRetry.run();
    });
    column.addView(retry, btnLp);

    TextView support = new TextView(activity);
    support.setText(R.string.err_support);
    support.setTextColor(Color.parseColor(TEXT_SECONDARY));
    support.setTextSize(13f);
    support.setGravity(Gravity.CENTER);
    support.setPadding(dp(12), dp(14), dp(12), dp(14));
    // Support leaves the panel in place and only runs its callback.
    support.setOnClickListener(v -> {
      if (onSupport != null) onSupport.run();
    });
    column.addView(support);

    // The card fills the width minus 12dp on each side and is centred vertically by its gravity.
    FrameLayout.LayoutParams colLp = new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT,
        FrameLayout.LayoutParams.WRAP_CONTENT);
    colLp.gravity = Gravity.CENTER;
    colLp.leftMargin  = dp(12);
    colLp.rightMargin = dp(12);
    wrap.addView(column, colLp);

    wrap.setTag(BORDER);
    return wrap;
  }

  /**
   * Converts dips to pixels by multiplying by the screen density and rounding to the nearest whole
   * pixel. For example, dp(24) at density 2.75 gives 66, and dp(1) at density 1.5 gives 2 because
   * 1.5 rounds up.
   */
  private int dp(int v) {
    return Math.round(v * activity.getResources().getDisplayMetrics().density);
  }
}
