/*
 * Turns the text of a scanned setup QR code into settings for a new user, and finds which of three
 * known scanner apps can handle a scan intent. A cheap test tells the two formats apart: text that
 * starts with "{" and contains "token" is parsed as JSON, and anything else as a
 * semicolon-separated legacy string. Both decoders first delete the previous user's database,
 * package content and cfg files, then write the new user's entries to the default shared
 * preferences. Callers then run configManager.initialize(). deployDevice returns the decoded
 * values as JSON text, while configureFromBarcode opens the next screen.
 */
package com.galvovio.navmobile.managers

import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import androidx.preference.PreferenceManager
import com.galvovio.navmobile.NAVmobileApplication
import com.galvovio.navmobile.activities.MainActivity
import com.galvovio.navmobile.activities.SignUpActivity
import org.json.JSONObject

class BarcodeManager {
    private val context: NAVmobileApplication = NAVmobileApplication.DMSApplication

    /**
     * Matches on package name only, so any matching activity of that package counts.
     */
    private fun contains(availableApps: Iterable<ResolveInfo>, targetApp: String): Boolean {
        for (app in availableApps) {
            if (targetApp == app.activityInfo.packageName) return true
        }
        return false
    }

    /**
     * Returns the first entry of TARGET_ALL_KNOWN, in list order rather than resolver order, that
     * has an activity accepting the intent under MATCH_DEFAULT_ONLY. Returns null when none of
     * them is installed.
     */
    fun findTargetAppPackage(intent: Intent): String? {
        val pm: PackageManager = NAVmobileApplication.DMSApplication.packageManager
        val availableApps = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
        for (targetApp in TARGET_ALL_KNOWN) {
            if (contains(availableApps, targetApp)) {
                return targetApp
            }
        }
        return null
    }

    companion object {
        /**
         * List order sets the priority in findTargetAppPackage. The constants are declared further
         * down, but const values are inlined, so they are already set here.
         */
        @JvmField
        val TARGET_ALL_KNOWN = listOf(
            BSPLUS_PACKAGE,
            BSPLUS_PACKAGE_SIMPLE,
            BS_PACKAGE
        )

        /**
         * The backing field starts false and is refreshed only when the key exists, so the getter
         * returns false until the first write. The setter writes only to preferences and leaves
         * the field alone, and the next get reads the new value back.
         */
        var useNativeBarcodeScanner: Boolean = false
            get() {
                val app = NAVmobileApplication.appContext
                val sharedPrefs = PreferenceManager.getDefaultSharedPreferences(app)
                val key = "useNativeBarcodeScanner"
                if (sharedPrefs.contains(key)) {
                    field = sharedPrefs.getBoolean(key, false)
                }
                return field
            }
            set(useNative) {
                val app = NAVmobileApplication.appContext
                val sharedPrefs = PreferenceManager.getDefaultSharedPreferences(app)
                val editor = sharedPrefs.edit()
                val key = "useNativeBarcodeScanner"
                editor.putBoolean(key, useNative)
                editor.apply()
            }

        /**
         * Returns early while the native scanner setting is on. Any exception, such as a legacy
         * string with no ";" or a JSON text missing a key, is logged and swallowed, so the caller
         * gets no failure signal.
         */
        @JvmStatic
        fun configureFromBarcode(context: NAVmobileApplication, contents: String) {
            try {
                if (useNativeBarcodeScanner) return
                if (contents.startsWith("{") && contents.contains("token")) {
                    startActivityFromAWSCloudQRCode(contents, context)
                } else {
                    startActivityFromLegacyQRCode(contents, context)
                }
            } catch (ex: Exception) {
                LogManager.error(ex.message ?: "Unknown error")
            }
        }

        /**
         * Unlike configureFromBarcode, this ignores the native-scanner setting and starts no
         * activity. If decoding throws, ret stays empty and "{}" is returned. If only initialize()
         * throws, the decoded values are still returned.
         */
        @JvmStatic
        fun deployDevice(app: NAVmobileApplication, contents: String): String {
            var ret = JSONObject()
            try {
                if (contents.startsWith("{") && contents.contains("token")) {
                    ret = handleHavanaQrCode(contents, app)
                } else {
                    ret = handleLegacyQrDecode(contents, app)
                }
                app.configManager.initialize()
            } catch (ex: Exception) {
                LogManager.error(ex.message ?: "Unknown error")
            }
            return ret.toString()
        }

        /**
         * NEW_TASK is needed to start an activity from the application context, and CLEAR_TASK
         * drops the existing back stack so MainActivity becomes the only screen.
         */
        @Deprecated("Not used because the app now uses web app for sign-up")
        private fun startActivityFromLegacyQRCode(content: String, app: NAVmobileApplication) {
            handleLegacyQrDecode(content, app)
            app.configManager.initialize()
            val intent = Intent(app, MainActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            app.startActivity(intent)
        }

        /**
         * getString throws when userName or token is missing, before any user data is deleted. The
         * same text is parsed again inside handleHavanaQrCode.
         */
        @Deprecated("Not used because the app now uses web app for sign-up")
        private fun startActivityFromAWSCloudQRCode(contents: String, app: NAVmobileApplication) {
            val obj = JSONObject(contents)
            val userName = obj.getString("userName")
            val token = obj.getString("token")
            handleHavanaQrCode(contents, app)
            app.configManager.initialize()
            val intent = Intent(app.applicationContext, SignUpActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            intent.putExtra("cfgUsername", userName)
            intent.putExtra("cfgToken", token)
            app.startActivity(intent)
        }

        private fun handleLegacyQrDecode(contents: String, app: NAVmobileApplication) : JSONObject {
            val values = contents.split(";")
            var serverUrl = values[0]
            if (serverUrl.endsWith("/")) serverUrl = serverUrl.substring(0, serverUrl.length - 1)
            val userName = values[1]
            val strProtocol = if (values.size > 2) values[2] else "http"

            // Clear references to previous users
            app.configManager.deleteMobileDatabase()
            app.configManager.deletePackagesContent()
            app.configManager.deleteCfgFiles()

            // Save settings for this user
            val sharedPrefs = PreferenceManager.getDefaultSharedPreferences(app)
            val editor = sharedPrefs.edit()
            editor.putString("server_url", serverUrl)
            // The stored token is blanked and the agreement flag is reset to false for the
            // incoming user.
            editor.putString("server_token", "")
            editor.putBoolean("server_protocol", strProtocol == "https")
            editor.putString("last_username", userName)
            editor.putBoolean("licagreementaccepted", false)
            // apply() makes the values visible in memory at once, so the initialize() call that
            // callers make right after can read them.
            editor.apply()

            return JSONObject().apply {
                put("userName", userName)
                put("serverUrl", serverUrl)
                put("ssl", strProtocol == "https")
            }
        }

        /**
         * Only userName and token are read. The server URL and protocol are cleared rather than
         * taken from the code, and the token goes into the returned object but not into
         * preferences. Example: {"userName":"u1","token":"t"} returns
         * {"userName":"u1","token":"t"}.
         */
        private fun handleHavanaQrCode(contents: String, app: NAVmobileApplication) : JSONObject {
            val obj = JSONObject(contents)
            val userName = obj.getString("userName")
            val token = obj.getString("token")

            // Clear references to previous users
            app.configManager.deleteMobileDatabase()
            app.configManager.deletePackagesContent()
            app.configManager.deleteCfgFiles()

            // Save settings for this user
            val sharedPrefs = PreferenceManager.getDefaultSharedPreferences(app)
            val editor = sharedPrefs.edit()
            editor.putString("server_url", "")
            editor.putString("server_token", "")
            editor.putBoolean("server_protocol", false)
            editor.putString("last_username", userName)
            editor.putBoolean("licagreementaccepted", false)
            editor.apply()

            return JSONObject().apply {
                put("userName", userName)
                put("token", token)
            }
        }

        private const val BSPLUS_PACKAGE = "com.srowen.bs.android"
        private const val BSPLUS_PACKAGE_SIMPLE = "com.srowen.bs.android.simple"
        private const val BS_PACKAGE = "com.google.zxing.client.android"
    }
}
