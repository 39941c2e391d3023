/*
 * Tests the configuration manager held by the application. The app starts as the system app until
 * the deployed app code is made current. The server URL is built from settings or cloud mode
 * unless an override is set. wipeOut deletes data and settings, but keeps pending packets unless
 * forced. Settings go into the default shared preferences, and initialize() is called again each
 * time so the manager rereads them.
 */
package com.galvovio.navmobile.managers

import androidx.preference.PreferenceManager
import com.galvovio.navmobile.NAVmobileApplication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ConfigurationManagerTest {
    private val app = RuntimeEnvironment.getApplication() as NAVmobileApplication
    private val cfg = app.configManager

    @Test
    fun appStartsAsSystemAppAndSwitchesToTheDeployedApp() {
        assertTrue(cfg.isCurrentAppSystem)
        cfg.currentAppCode = cfg.retrieveAppCode()
        // retrieveAppCode yields SLA here, and once that is the current code the app no longer
        // counts as the system app.
        assertEquals("SLA", cfg.currentAppCode)
        assertFalse(cfg.isCurrentAppSystem)
    }

    @Test
    fun baseServerUrlFollowsSettingsModeAndOverride() {
        val prefs = PreferenceManager.getDefaultSharedPreferences(app)
        prefs.edit().putString("server_url", "host:8080").putBoolean("server_protocol", true).commit()
        // server_protocol true selects https, and /m/m3.ashx is appended to the host and port as
        // given.
        assertEquals("https://host:8080/m/m3.ashx", cfg.baseServerUrl)
        // An override replaces the built URL whole; setting it back to null returns to the
        // settings-based URL.
        cfg.overrideFullServerUrl = "http://link/m/m3.ashx"
        assertEquals("http://link/m/m3.ashx", cfg.baseServerUrl)
        cfg.overrideFullServerUrl = null
        prefs.edit().putString("server.mode", "server.mode.havana").putString("havanaUrl", "http://cloud").commit()
        // In havana server mode strict cloud mode is on and havanaUrl becomes the base unchanged,
        // with no path appended.
        cfg.initialize()
        assertTrue(cfg.strictCloudModeActive)
        assertEquals("http://cloud", cfg.baseServerUrl)
        prefs.edit().clear().commit()
        cfg.initialize()
        // With every setting cleared there is no server, so the base URL is null.
        assertNull(cfg.baseServerUrl)
    }

    @Test
    fun wipeOutDeletesDataAndSettingsAndPendingPacketsOnlyWhenForced() {
        val prefs = PreferenceManager.getDefaultSharedPreferences(app)
        prefs.edit().putString("server_url", "host").commit()
        cfg.initialize()
        val files = listOf(ConfigurationManager.DATABASE_FILE_PATH, ConfigurationManager.ROOT_WEB_FOLDER + "/en/index.html",
            ConfigurationManager.ROOT_CONFIG_FOLDER + "/docseries.cfg", ConfigurationManager.ROOT_LARGEVAULT_FOLDER + "/f.bin")
        val packet = File(ConfigurationManager.PENDING_PACKETS_FOLDER, "p1.xml")
        (files.map { File(it) } + packet).forEach { it.parentFile!!.mkdirs(); it.writeText("x") }

        // An unforced wipe removes the database, web, config and large vault files and the server
        // setting, but leaves the web root folder in place and the pending packet untouched; only
        // wipeOut(true) also deletes the packet.
        cfg.wipeOut(false)
        files.forEach { assertFalse(it, File(it).exists()) }
        assertTrue(File(ConfigurationManager.ROOT_WEB_FOLDER).isDirectory)
        assertFalse(prefs.contains("server_url"))
        assertTrue(packet.exists())

        cfg.wipeOut(true)
        assertFalse(packet.exists())
    }
}
