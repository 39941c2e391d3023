/*
 * Checks dynamic-feature handling from the page commands and from the feature settings screen.
 * Both paths mark a feature as installed with a boolean in the default shared preferences, keyed
 * by the feature name. Both paths also report a change with a toast.
 */
package com.galvovio.navmobile.jsCommandPlugins

import android.os.Looper
import android.preference.PreferenceFragment
import androidx.preference.PreferenceManager
import androidx.preference.SwitchPreference
import com.galvovio.navmobile.dynamicFeatures.ManageDynamicFeaturesPrefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class DynamicFeaturesJsPluginTest : PluginTestSupport() {
    @Test
    fun featuresAreListedInstalledAndUninstalled() {
        // The list is a single-quoted JSON array of name and display-name pairs.
        assertTrue(exec("getAllDynamicFeatures").startsWith("ok:'[{\"name\":\"MirivoDPP250_PrinterSupport\",\"displayName\":\"DPP-250 printer\"},"))
        val prefs = PreferenceManager.getDefaultSharedPreferences(app)
        // The feature name is sent as a bare JSON string, not an object.
        assertEquals("ok:{}", exec("installFeature", "\"TremolFiscalPrinter\""))
        assertTrue(prefs.getBoolean("TremolFiscalPrinter", false))
        assertEquals("ok:{}", exec("uninstallFeature", "\"TremolFiscalPrinter\""))
        assertFalse(prefs.getBoolean("TremolFiscalPrinter", true))
        assertEquals("Module uninstalled", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun manageScreenSwitchInstallsAndRemovesAFeature() {
        val screen = Robolectric.buildActivity(ManageDynamicFeaturesPrefs::class.java).setup().get()
        // The screen hosts a framework PreferenceFragment in the content view, with one switch per
        // feature keyed by its name.
        val fragment = screen.supportFragmentManager.findFragmentById(android.R.id.content) as PreferenceFragment
        val switch = fragment.findPreference("DataMaxPrinterSupport") as SwitchPreference
        assertEquals("Datamax Apex3 printer", switch.title)
        // Calling the change listener directly does what a tap would; returning true accepts the
        // new state.
        assertTrue(switch.onPreferenceChangeListener.onPreferenceChange(switch, true))
        // The preference and the toast are checked only after idling the main looper, since the
        // install finishes in work queued there.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("DataMaxPrinterSupport", false))
        assertEquals("Feature installed", ShadowToast.getTextOfLatestToast())
        // Switching off clears the preference without an idle.
        switch.onPreferenceChangeListener.onPreferenceChange(switch, false)
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("DataMaxPrinterSupport", true))
    }
}
