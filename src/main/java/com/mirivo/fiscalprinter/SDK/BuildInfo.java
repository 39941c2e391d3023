package com.mirivo.fiscalprinter.SDK;

/**
 * The Class BuildInfo holds SDK version and build date.
 */
public class BuildInfo {
    /**
     * SDK version
     */
    public static final String VERSION = "2.5.23";
    /**
     * Build date
     */
    public static final String BUILD_DATE = "2019";
}
