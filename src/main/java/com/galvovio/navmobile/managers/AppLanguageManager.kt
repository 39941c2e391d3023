/*
 * Reads and writes the app language as the "appLanguage" entry of the default shared preferences,
 * so each read goes back to storage and is logged.
 */
package com.galvovio.navmobile.managers

import androidx.preference.PreferenceManager
import com.galvovio.navmobile.NAVmobileApplication

object AppLanguageManager {
    var language: String
        get() {
            val app = NAVmobileApplication.appContext
            val sharedPrefs = PreferenceManager.getDefaultSharedPreferences(app)
            var selectedLanguage = sharedPrefs.getString("appLanguage", "en")
            LogManager.info("App language selected: $selectedLanguage")
            // The "en" default covers only a missing key, so a stored empty string also falls back
            // to "en" here and callers never get null or empty.
            if (selectedLanguage.isNullOrEmpty()) {
                LogManager.info("App language unknown. Defaulting to en")
                selectedLanguage = "en"
            }
            return selectedLanguage
        }
        set(value) {
            val app = NAVmobileApplication.appContext
            val sharedPrefs = PreferenceManager.getDefaultSharedPreferences(app)
            val editor = sharedPrefs.edit()
            editor.putString("appLanguage", value)
            // apply() updates the in-memory preferences at once and writes to disk in the
            // background, so the next get sees the new value straight away.
            editor.apply()
            LogManager.info("App language updated: $value")
        }
}
