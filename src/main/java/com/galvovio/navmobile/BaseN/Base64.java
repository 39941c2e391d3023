package com.galvovio.navmobile.BaseN;

/** Base64 (RFC 4648) text of binary data. */
public class Base64 {

    /** One line without line breaks; null for null data. */
    public static String encodeBase64String(byte[] binaryData) {
        if (binaryData == null) {
            return null;
        }
        return java.util.Base64.getEncoder().encodeToString(binaryData);
    }
}
