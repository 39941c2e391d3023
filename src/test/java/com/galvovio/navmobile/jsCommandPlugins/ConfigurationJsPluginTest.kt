/*
 * Checks that settings round-trip through setSetting, getSetting and retreiveSettings, and that a
 * missing settingName takes the error callback with the JSON library's message.
 */
package com.galvovio.navmobile.jsCommandPlugins

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ConfigurationJsPluginTest : PluginTestSupport() {
    @Test
    fun settingIsSavedReadAndListed() {
        assertEquals("ok:undefined", exec("setSetting", """{"settingName":"printer.name","value":"Zebra \"Q\""}"""))
        // getSetting answers the value as a JSON string with its quotes escaped, while the listing
        // keys it as PRINTER_NAME with the quotes left raw.
        assertEquals("ok:\"Zebra \\\"Q\\\"\"", exec("getSetting", """{"settingName":"printer.name"}"""))
        assertTrue(exec("retreiveSettings").contains("\"PRINTER_NAME\":\"Zebra \"Q\"\""))
        exec("setSetting", """{"settingName":"printer.name"}""") // no value clears it
        assertEquals("ok:undefined", exec("getSetting", """{"settingName":"printer.name"}"""))
    }

    @Test
    fun missingSettingNameTakesTheErrorCallback() {
        assertEquals("err:No value for settingName", exec("setSetting", """{"value":"1"}"""))
        assertEquals("err:No value for settingName", exec("getSetting", "{}"))
    }
}
