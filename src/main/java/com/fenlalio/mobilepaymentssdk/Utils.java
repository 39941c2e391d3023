package com.fenlalio.mobilepaymentssdk;

import java.util.Locale;

/**
 * Formatting helpers for post parameters and keys.
 */
class Utils {
    /**
     * Two decimals with a dot, whatever the device locale: 14.75f gives "14.75", 10 gives "10.00".
     */
    static String formatAmount(float amount) {
        return String.format(Locale.US, "%.2f", amount);
    }

    static String formatAmount(String amount) {
        return formatAmount(Float.parseFloat(amount));
    }

    /**
     * Drops the PEM "-----BEGIN ...-----" / "-----END ...-----" lines and all line breaks, leaving
     * the Base64 body.
     */
    static String removeCertificateKeyHeaderFooter(String key) {
        return key.replaceAll("-----(BEGIN|END)[^-]*-----", "").replaceAll("\\s", "");
    }
}
