/*
 * Holds one process-wide flag, demoModeEnabled, which starts as true.
 */
package com.galvovio.navmobile

@Deprecated(message = "remove in future version")
object SettingsPreferences {
    var demoModeEnabled:Boolean = true
}
