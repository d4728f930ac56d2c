package com.meltarex.android;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.meltarex.android";
  public static final String BUILD_TYPE = "debug";
  public static final String FLAVOR = "production";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0.0";
  public static final boolean NATIVE_BACKEND_ENABLED = true;
  public static final boolean PLAY_BILLING_ENABLED = false;
  public static final boolean PUSH_ENABLED = false;
}
