package com.example.tsc_aplha3r_printersupport;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.galvovio.navmobile";
  public static final String BUILD_TYPE = "release";
}
