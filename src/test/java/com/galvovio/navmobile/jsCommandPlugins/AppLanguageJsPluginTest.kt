/*
 * Checks that getAppLanguage answers en before any change, that setAppLanguage answers undefined,
 * and that the next getAppLanguage returns the stored bg.
 */
package com.galvovio.navmobile.jsCommandPlugins

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppLanguageJsPluginTest : PluginTestSupport() {
    @Test
    fun languageIsStoredAndReadBack() {
        assertEquals("ok:{\"language\":\"en\"}", exec("getAppLanguage"))
        assertEquals("ok:undefined", exec("setAppLanguage", """{"language":"bg"}"""))
        assertEquals("ok:{\"language\":\"bg\"}", exec("getAppLanguage"))
    }
}
