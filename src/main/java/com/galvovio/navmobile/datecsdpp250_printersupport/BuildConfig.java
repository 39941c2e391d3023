package com.galvovio.navmobile.datecsdpp250_printersupport;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.galvovio.navmobile";
  public static final String BUILD_TYPE = "release";
}
