package com.fenlalio.mobilepaymentssdk;

import android.util.Log;

/**
 * Debug log of the SDK's traffic.
 */
class Logger {
    static void log(String tag, String message) {
        Log.d(tag, message);
    }
}
