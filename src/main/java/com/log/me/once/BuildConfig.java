package com.log.me.once;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "log.me.once";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "default_app";
  public static final int VERSION_CODE = 40;
  public static final String VERSION_NAME = "7.0.9";
}
