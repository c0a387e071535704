package com.dalretor.app;

/**
 * Build constants.
 */
public final class BuildConfig {
  public static final String  APPLICATION_ID = "com.dalretor.app";
  public static final String  VERSION_NAME   = "1.0.9";
  public static final int     VERSION_CODE   = 10009;
  public static final String  BUILD_TYPE     = "debug";
  public static final boolean DEBUG          = Boolean.parseBoolean("true");

  public static final String UPDATE_ENDPOINT = "https://app.shellapp.example/app/version.json";
}
