package com.galvovio.navmobile.mirivo_fmp10_legacy;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.galvovio.navmobile";
  public static final String BUILD_TYPE = "release";
}
