/*
 * Drives the preference commands through the plugin test harness. It sets a number, a boolean and
 * a string value, reads each one back as a single-quoted JSON object holding type, value and key,
 * then removes one and expects a not-found error. A value sent with no type comes back typed as a
 * string.
 */
package com.galvovio.navmobile.jsCommandPlugins

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PreferencesJsPluginTest : PluginTestSupport() {
    @Test
    fun typedPreferencesAreSetReadAndRemoved() {
        assertEquals("ok:{}", exec("setPreference", """{"type":"number","key":"copies","value":3}"""))
        assertEquals("ok:{}", exec("setPreference", """{"type":"boolean","key":"beep","value":true}"""))
        assertEquals("ok:{}", exec("setPreference", """{"type":"string","key":"lang","value":"de"}"""))
        assertEquals("ok:'{\"type\":\"number\",\"value\":3,\"key\":\"copies\"}'", exec("getPreference", "\"copies\""))
        assertEquals("ok:'{\"type\":\"boolean\",\"value\":true,\"key\":\"beep\"}'", exec("getPreference", "\"beep\""))
        assertEquals("ok:'{\"type\":\"string\",\"value\":\"de\",\"key\":\"lang\"}'", exec("getPreference", "\"lang\""))
        assertEquals("ok:{}", exec("removePreference", "\"lang\""))
        assertEquals("err:Preference not found", exec("getPreference", "\"lang\""))
        assertEquals("ok:{}", exec("setPreference", """{"key":"note","value":"it's"}""")) // no type: a string
        // The answer sits inside single quotes, so the apostrophe in the stored string is expected
        // escaped as \' in the JSON text.
        assertEquals("ok:'{\"type\":\"string\",\"value\":\"it\\'s\",\"key\":\"note\"}'", exec("getPreference", "\"note\""))
    }
}
