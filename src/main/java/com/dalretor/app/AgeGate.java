package com.dalretor.app;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 18+ confirmation gate for first launch.
 *
 * Stored in private SharedPreferences together with the policy version and
 * the time of confirmation.
 */
public final class AgeGate {

  /**
   * Preference file name and keys; reset() clears every key in this file.
   */
  private static final String PREFS           = "dalretor_gate";
  private static final String KEY_CONFIRMED   = "gate_confirmed";
  private static final String KEY_VERSION     = "gate_policy_version";
  private static final String KEY_TIMESTAMP   = "gate_confirmed_at";

  /** Raising this value makes earlier confirmations invalid, so the user is asked again. */
  public static final int POLICY_VERSION = 1;

  private AgeGate() {}

  /**
   * The application context keeps one preferences file whichever Activity passes itself in.
   */
  private static SharedPreferences prefs(Context ctx) {
    return ctx.getApplicationContext()
        .getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }

  /**
   * Missing keys read as false and 0, so a fresh install is never confirmed.
   */
  public static boolean isConfirmed(Context ctx) {
    SharedPreferences p = prefs(ctx);
    return p.getBoolean(KEY_CONFIRMED, false)
        && p.getInt(KEY_VERSION, 0) >= POLICY_VERSION;
  }

  /**
   * apply() updates memory at once, so a following isConfirmed already returns true.
   */
  public static void confirm(Context ctx) {
    prefs(ctx).edit()
        .putBoolean(KEY_CONFIRMED, true)
        .putInt(KEY_VERSION, POLICY_VERSION)
        .putLong(KEY_TIMESTAMP, System.currentTimeMillis())
        .apply();
  }

  /** Clears the stored confirmation. */
  public static void reset(Context ctx) {
    prefs(ctx).edit().clear().apply();
  }
}
