/*
 * Buffers log lines in memory, echoes each message to logcat, and writes the buffer to a new
 * timestamped file in the log folder once more than 50 entries are pending or when the file list
 * is read. Every public debug/info/warn/error helper goes through the five-argument logEntry,
 * which fills in defaults for anything the caller omits: empty details, metric 0 and source
 * "NATIVE". The buffer and its counter are shared state on the singleton, and flushEntries resets
 * them.
 */
package com.galvovio.navmobile.managers

import android.content.pm.PackageInfo
import android.os.Build
import android.util.Log
import com.galvovio.navmobile.NAVmobileApplication
import com.galvovio.navmobile.utils.Utils
import java.io.File
import java.io.FileWriter
import java.util.Date
import kotlin.jvm.JvmStatic

object LogManager {
    private var entries = StringBuilder()
    private var entriesCount = 0
    /**
     * These version fields are recomputed for each collected entry, and each one falls back to
     * "N/A" when its lookup throws.
     */
    private lateinit var apkVersion: String
    private lateinit var appVersion: String
    private lateinit var webViewVersion: String
    private lateinit var osVersion: String

    @JvmStatic
    private fun logEntry(type: String?, message: String?) {
        logEntry(type, message, "", 0, "NATIVE")
    }

    @JvmStatic
    private fun logEntry(type: String?, message: String?, metricValue: Int) {
        logEntry(type, message, "", metricValue, "NATIVE")
    }

    @JvmStatic
    private fun logEntry(type: String?, message: String?, details: String?)  {
        logEntry(type, message, details, 0, "NATIVE")
    }

    @JvmStatic
    private fun logEntry(type: String?, message: String?, details: String?, metricValue : Int, source: String?) {
        val disableLogging = NAVmobileApplication.DMSApplication.webModuleSettings.getSetting("\$agnt.disableLogging")

        // A null message or type drops the entry completely, so it reaches neither the file nor
        // logcat.
        if(message == null) return;
        if(type == null) return;

        // Entries are collected for the log file unless the setting is "true"
        if (disableLogging != "true") {
            // Maps the type to a numeric level: ERROR 0, WARN 1, INFO 2, DEBUG 3. Any other type
            // keeps the default of 3.
            var logLevelNumber = 3;
            when(type) {
                "DEBUG" -> logLevelNumber = 3;
                "ERROR" -> logLevelNumber = 0;
                "WARN" -> logLevelNumber = 1;
                "INFO" -> logLevelNumber = 2;
            }

            val timestamp: Long = Date().time
            val packageInfo: PackageInfo = NAVmobileApplication.DMSApplication.packageManager.getPackageInfo(
                NAVmobileApplication.DMSApplication.packageName, 0
            )
            try {
                // A null versionName makes !! throw, and the catch turns that into "N/A".
                apkVersion = packageInfo.versionName!!
            }
            catch (e: Exception) { apkVersion = "N/A"; }
            try {
                appVersion = NAVmobileApplication.DMSApplication.configManager.deployedPackagesVersions ?: "N/A"
            }
            catch (e: Exception) { appVersion = "N/A"; }
            try {
                webViewVersion = Utils.getWebViewVersion(NAVmobileApplication.DMSApplication)
            }
            catch (e: Exception) { webViewVersion = "N/A"; }
            try {
                osVersion = Build.VERSION.SDK_INT.toString()
            }
            catch (e: Exception) { osVersion = "N/A"; }
            val deviceId = NAVmobileApplication.DMSApplication.configManager.deviceId;
            // Example: warn("x") yields the fields "1", "x", empty details, epoch millis, 0,
            // "NATIVE", "ANDROID", the SDK level and then the versions. A space, not a tab,
            // separates the device id at the end.
            val messageStr = "$logLevelNumber" +  '\t' + message +  '\t' + details +  '\t' + timestamp +  '\t' + metricValue +  '\t' + source +  '\t' + "ANDROID" +  '\t' + osVersion +  '\t' + apkVersion +  '\t' + appVersion +  '\t' + webViewVersion + ' ' + deviceId +  '\n';
            entries.append(messageStr)
            ++entriesCount
            // The counter must exceed 50, so the flush happens on the 51st buffered entry.
            if (entriesCount > 50) {
                flushEntries()
            }
        }

        // Logcat output is written even when file logging is disabled. Unknown types go to tag
        // "DMS" at debug level.
        when(type) {
            "DEBUG" -> Log.d("DMS_DEBUG", message.toString());
            "WARN" -> Log.w("DMS_WARNING", message.toString());
            "ERROR" -> Log.e("DMS_ERROR", message.toString());
            "INFO" -> Log.i("DMS_INFO", message.toString());
            else -> Log.d("DMS",message.toString());
        }
    }

    @JvmStatic
    fun flushEntries()
    {
        try {
            var file = File(ConfigurationManager.LOG_FOLDER_NAME);
            if(!file.exists()) file.mkdirs();
            // The file name includes the current epoch millis, so separate flushes normally create
            // separate files.
            file = File(
                ConfigurationManager.LOG_FOLDER_NAME,
                "/" + ConfigurationManager.LOG_FILE_NAME + Date().time + ConfigurationManager.LOG_FILE_NAME_EXTENSION
            );
            if(!file.exists()) file.createNewFile();

            val writer = FileWriter(file, true);
            try {
                writer.write(entries.toString())
                // The counter and buffer are cleared only after write returns. If opening or
                // writing throws, the entries stay buffered and the next logged entry retries the
                // flush.
                entriesCount = 0;
                entries.delete(0, entries.length);
                writer.flush();
            } finally {
                writer.close();
            }
        }
        catch (e: Exception) {
            Log.e("LogManager flushEntries", "Unable to save logs to file. " + e.message);
        }
    }

    @JvmStatic
    val logFiles: Array<String>?
        get() {
            // Flushes first so the listing includes everything logged so far. Returns bare file
            // names, or null if the folder cannot be listed.
            flushEntries();
            val file = File(ConfigurationManager.LOG_FOLDER_NAME);
            if(!file.exists()) file.mkdirs();
            return file.list();
        }

    @JvmStatic
    fun debug(m: String?) { logEntry("DEBUG", m) }

    @JvmStatic
    fun debug(source: String, m: String?) { logEntry("DEBUG", m, "", 0, source) }

    @JvmStatic
    fun debug(source: String, m: String?, details: String)
    {
        logEntry("DEBUG", m, details, 0, source)
    }

    @JvmStatic
    fun info(m: String?) {
        logEntry("INFO", m)
    }

    @JvmStatic
    fun warn(m: String?) { logEntry("WARN", m) }

    @JvmStatic
    fun error(m: String?) {
        logEntry("ERROR", m)
    }

    @JvmStatic
    fun error(e: Exception?) {
        if(e == null) return
        // An exception without a message is not logged at all.
        val message = e.message ?: return
        logEntry("ERROR", e.toString() + "::" + message)
    }

    @JvmStatic
    fun error(operation: String?, errorDetails: String)
    {
        logEntry("ERROR", operation, errorDetails, 0, "NATIVE")
    }


    @JvmStatic
    fun error(source: String, operation: String?, errorDetails: String)
    {
        logEntry("ERROR", operation, errorDetails, 0, source)
    }
}
