/*
 * Gathers the host-side helpers all tests share. They install a WebView package so the shell can
 * create its WebView, launch from the manifest's launcher intent, and read or tap the view tree as
 * text. launch installs the WebView before starting anything. confirmedShell confirms the gate
 * first, so the launcher activity is expected to stay as MainActivity instead of handing off to
 * the gate. screen and find walk the tree depth-first in child order, so their results follow the
 * layout order.
 */
package com.dalretor.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/**
 * The host side of a run: what a phone supplies (an installed WebView) and what its launcher does
 * (start the manifest's launcher activity), and a person's view of the screen.
 */
final class Phone {

  private Phone() {}

  /**
   * Sets the package Robolectric reports as the current WebView provider. launch calls this first,
   * so every activity started through it sees a WebView installed.
   */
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

  /** The web shell as a user who has passed the gate opens it from the launcher. */
  static MainActivity confirmedShell() throws Exception {
    AgeGate.confirm(RuntimeEnvironment.getApplication());
    return (MainActivity) launch().get();
  }

  /** Creates, starts and resumes the activity that an explicit intent names. */
  @SuppressWarnings("unchecked")
  static ActivityController<? extends Activity> start(Intent intent) throws Exception {
    // Only explicit intents work here. The component's class name is loaded by reflection, and an
    // implicit intent has no component, so getComponent returns null and the call throws.
    Class<? extends Activity> type =
        (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
    // setup runs create, start, post-create, resume and visible, so the returned activity is
    // already on screen.
    return Robolectric.buildActivity(type, intent).setup();
  }

  /** The visible texts, buttons and WebView URLs under root, one a line. */
  static List<String> screen(View root) {
    List<String> lines = new ArrayList<>();
    // Hidden subtrees add nothing, so an overlay that is gone or invisible drops out of the
    // output.
    if (!root.isShown()) return lines;
    if (root instanceof WebView) {
      lines.add("web view: " + shadowOf((WebView) root).getLastLoadedUrl());
    } else if (root instanceof Button) {
      lines.add("button: " + ((Button) root).getText());
    } else if (root instanceof TextView && ((TextView) root).getText().length() > 0) {
      lines.add("text: " + ((TextView) root).getText());
    } else if (root instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
        lines.addAll(screen(((ViewGroup) root).getChildAt(i)));
      }
    }
    return lines;
  }

  /** The first view of type under root, root included, that matches, or null. */
  @SuppressWarnings("unchecked")
  static <T extends View> T find(View root, Class<T> type, Predicate<T> matches) {
    // The root is tested before its children, which makes this a pre-order search. For example,
    // find(layout, Button.class, b -> true) returns the first Button in child order.
    if (type.isInstance(root) && matches.test((T) root)) return (T) root;
    for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
      T found = find(((ViewGroup) root).getChildAt(i), type, matches);
      if (found != null) return found;
    }
    return null;
  }

  /** Taps the view under root that shows text. */
  static void tap(View root, String text) {
    // contentEquals compares the shown CharSequence whether it is styled or plain, and
    // TextView.class matches Buttons too. If nothing shows the text, find returns null and the tap
    // throws.
    find(root, TextView.class, v -> text.contentEquals(v.getText())).performClick();
  }

  /** Runs the main looper until done holds, as the app's worker threads post to it. */
  static void await(BooleanSupplier done) throws InterruptedException {
    // Both steps are needed: the sleep gives other threads real time to run, and the idle runs
    // what they posted. 500 rounds of 20 ms allow about ten seconds before the timeout.
    for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
      Thread.sleep(20);
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }
    if (!done.getAsBoolean()) throw new AssertionError("timed out");
  }
}
