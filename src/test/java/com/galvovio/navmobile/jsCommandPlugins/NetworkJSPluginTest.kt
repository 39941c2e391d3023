/*
 * Runs the openWebBrowser and getIPAddress commands through exec and checks each answer string and
 * the activity the browser command starts.
 */
package com.galvovio.navmobile.jsCommandPlugins

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NetworkJSPluginTest : PluginTestSupport() {
    @Test
    fun browserOpensTheUrlAndTheIpAddressIsAnswered() {
        assertEquals("ok:undefined", exec("openWebBrowser", """{"url":"example.org/a"}"""))
        val started = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("http://example.org/a", started.dataString)
        assertEquals("err:No value for url", exec("openWebBrowser", "{}"))
        // The pattern also matches '', so the check holds on a machine with no network address.
        assertTrue(exec("getIPAddress").matches(Regex("ok:'[0-9.]*'")))
    }
}
