package com.galvovio.navmobile.zebraprinterimageprintingsupport;

/**
 * Build configuration.
 */
public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("false");
    public static final String APPLICATION_ID = "com.galvovio.navmobile";
    public static final String BUILD_TYPE = "release";
}
