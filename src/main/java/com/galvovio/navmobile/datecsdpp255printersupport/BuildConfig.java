package com.galvovio.navmobile.datecsdpp255printersupport;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.galvovio.navmobile";
  public static final String BUILD_TYPE = "release";
}
