/*
 * Runs one Robolectric test class from a plain main method, so the app can be started and watched
 * outside the test suite. main passes the confirm choice through a system property, because
 * JUnitCore accepts only classes. Screen.run launches from the launcher intent, then follows each
 * started activity and prints its screen. If the run ends on the gate with confirm set, it clicks
 * confirm and follows again. The exit code is 0 only when the run succeeded.
 */
package com.dalretor.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (README): runs the app in its host, Robolectric, from the manifest's launcher intent
 * as a phone's launcher does, and prints what each screen shows. With the argument "confirm" it
 * then taps the gate's confirm button. Not a test, and not part of the test run.
 */
public final class Start {

  private Start() {}

  public static void main(String[] args) {
    // Anything but a first argument of exactly "confirm", including no arguments, stores false.
    System.setProperty("start.confirm", String.valueOf(args.length > 0 && "confirm".equals(args[0])));
    Result result = JUnitCore.runClasses(Screen.class);
    result.getFailures().forEach(f -> System.out.println(f.getTrace()));
    System.exit(result.wasSuccessful() ? 0 : 1);
  }

  @RunWith(RobolectricTestRunner.class)
  public static class Screen {
    @Test
    public void run() throws Exception {
      Activity activity = follow(Phone.launch().get());
      if (activity instanceof GateActivity && Boolean.getBoolean("start.confirm")) {
        System.out.println("tap: " + ((Button) activity.findViewById(R.id.gate_confirm)).getText());
        activity.findViewById(R.id.gate_confirm).performClick();
        follow(activity);
      }
    }

    /** Prints the activity's screen, then each activity that it starts in turn. */
    private static Activity follow(Activity activity) throws Exception {
      while (true) {
        // Finishing activities are left out of the printout, but the intents they started are
        // still followed.
        if (!activity.isFinishing()) {
          System.out.println("screen: " + activity.getClass().getName());
          Phone.screen(activity.getWindow().getDecorView()).forEach(l -> System.out.println("  " + l));
        }
        Intent next = shadowOf(activity).getNextStartedActivity();
        // Stops at the first activity that starts nothing further and returns it, so run can check
        // whether it is the gate.
        if (next == null) return activity;
        activity = Phone.start(next).get();
      }
    }
  }
}
