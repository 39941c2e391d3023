/*
 * Drives the settings and advanced settings screens under Robolectric, with web views replaced by
 * the recording shadow. openSettings starts the app through AppHarness, runs the runappsettings
 * command and takes the newest activity as the settings window. Tests then look up preferences in
 * that window's preference fragment by key. tap invokes a preference's click listener, answers the
 * dialog it opened and returns the harness events that followed, so assertions see only the
 * effects of the chosen button. file plants a small file in a data folder, and each test checks
 * whether an action removed it.
 */
package com.galvovio.navmobile.activities

import android.app.Activity
import android.content.DialogInterface
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceManager
import com.galvovio.navmobile.managers.ConfigurationManager
import com.galvovio.navmobile.start.AppHarness
import com.galvovio.navmobile.start.RecordingWebView
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class PreferenceScreensTest {
    /**
     * The preference screen is the fragment placed in the activity's content view.
     */
    private fun fragment(a: Activity) = a.fragmentManager.findFragmentById(android.R.id.content) as PreferenceFragmentCompat
    /**
     * The !! fails the test right here when the screen has no preference with that key.
     */
    private fun pref(a: Activity, key: String) = fragment(a).findPreference<Preference>(key)!!

    /** Taps the preference, answers its dialog with [button] and returns what followed. */
    private fun tap(a: Activity, key: String, button: Int): List<String> {
        val p = pref(a, key)
        // The listener is called directly, so only its code runs and not the preference's own
        // click handling.
        p.onPreferenceClickListener.onPreferenceClick(p)
        // Events raised while the dialog opens are read and dropped, so the returned list holds
        // only what the button caused.
        AppHarness.events()
        // The latest alert dialog is the one the click just opened.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick()
        return AppHarness.events()
    }

    private fun openSettings(): Activity {
        val main = AppHarness.launch()
        // The command's events serve as the assertion message, so a failure shows what happened
        // instead of the settings window.
        val out = AppHarness.exec(main, "1", "runappsettings", "{}", 300)
        assertTrue(out.toString(), out.any { it.startsWith("ACTIVITY") && it.contains("PreferenceWindow") })
        return AppHarness.activities.last()
    }

    /**
     * The folder is created first because a fresh test run may not have it; later checks look only
     * at whether the file exists.
     */
    private fun file(folder: String) = File(folder, "f.bin").apply { parentFile!!.mkdirs(); writeText("x") }

    @Test
    fun settingsShowVersionsAndWipeOutClearsLocalData() {
        val settings = openSettings()
        assertTrue(pref(settings, "appVersion").summary.isNotEmpty())
        // A file in the database folder shows whether the wipe-out really removes local data.
        val db = file(ConfigurationManager.ROOT_DB_FOLDER)
        // Confirming the wipe-out must delete that file, restart MainActivity and leave demo_mode
        // set to true.
        val out = tap(settings, "btn_wipeout", DialogInterface.BUTTON_POSITIVE)
        assertFalse(db.exists())
        assertTrue(out.toString(), out.any { it.startsWith("ACTIVITY") && it.contains("MainActivity") })
        assertTrue(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getBoolean("demo_mode", false))
    }

    @Test
    fun serverUrlTurnsDemoOptionOffAndEmptyUrlBackOn() {
        // The URL is stored before the screen opens, so the demo option starts disabled.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
            .putString("server_url", "http://server.local").commit()
        val settings = openSettings()
        val demo = pref(settings, "demo_mode")
        assertFalse(demo.isEnabled)
        val url = pref(settings, "server_url")
        // Calling the change listener with an empty URL acts like clearing the field, and the demo
        // option must then be enabled again.
        url.onPreferenceChangeListener.onPreferenceChange(url, "")
        assertTrue(demo.isEnabled)
    }

    @Test
    fun advancedDeletesLargeFilesOnlyWhenConfirmed() {
        val settings = openSettings()
        val p = pref(settings, "btn_manage_advanced_settings")
        p.onPreferenceClickListener.onPreferenceClick(p)
        assertTrue(AppHarness.events().any { it.contains("AdvancedPreferences") })
        val advanced = AppHarness.activities.last()
        val vault = file(ConfigurationManager.ROOT_LARGEVAULT_FOLDER)
        // Cancelling first shows that nothing is deleted without confirmation.
        tap(advanced, "btn_DeleteLargeFiles", DialogInterface.BUTTON_NEGATIVE)
        assertTrue(vault.exists())
        val out = tap(advanced, "btn_DeleteLargeFiles", DialogInterface.BUTTON_POSITIVE)
        assertFalse(vault.exists())
        // The confirmed delete must also show a toast with the lbl_deleting text.
        assertTrue(out.toString(), out.contains("TOAST " + settings.getString(com.galvovio.navmobile.R.string.lbl_deleting)))
    }

    @Test
    fun advancedForceWipeOutAlsoDropsPendingPacketsAndDeleteAllEmptiesLocalFiles() {
        val settings = openSettings()
        val p = pref(settings, "btn_manage_advanced_settings")
        p.onPreferenceClickListener.onPreferenceClick(p)
        AppHarness.events()
        val advanced = AppHarness.activities.last()
        // Files under filesDir/localfs/sys are the local files that Delete All must remove.
        val local = file(RuntimeEnvironment.getApplication().filesDir.path + "/localfs/sys")
        tap(advanced, "btn_DeleteAllFiles", DialogInterface.BUTTON_POSITIVE)
        assertFalse(local.exists())
        val packet = file(ConfigurationManager.PENDING_PACKETS_FOLDER)
        // Force wipe-out must remove pending packets too, and exactly one MainActivity start shows
        // the app restarts once.
        val out = tap(advanced, "forceWipeOut", DialogInterface.BUTTON_POSITIVE)
        assertFalse(packet.exists())
        assertEquals(1, out.count { it.startsWith("ACTIVITY") && it.contains("MainActivity") })
    }
}
