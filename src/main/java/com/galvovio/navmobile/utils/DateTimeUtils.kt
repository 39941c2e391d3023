/*
 * Two date formatters. One gives the current time of day in GMT, using the device locale and its
 * 12/24-hour setting. The other formats a Date in the default zone with a fixed pattern.
 */
package com.galvovio.navmobile.utils

import android.content.Context
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object DateTimeUtils {

    fun getCurrentUTCDateTimeString(ctx: Context): String {
        val f = android.text.format.DateFormat.getTimeFormat(ctx)
        f.timeZone = TimeZone.getTimeZone("gmt")
        return f.format(Date())
    }

    @JvmStatic
    fun getDateTimeAsString(date: Date): String {
        // Locale.US keeps digits and separators the same whatever the device language, and the
        // time zone stays the JVM default.
        return SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(date)
    }
}
