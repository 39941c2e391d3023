package com.galvovio.navmobile.activities

import android.app.AlertDialog
import android.content.Context
import android.net.ConnectivityManager
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.preference.PreferenceManager
import com.galvovio.navmobile.NAVmobileApplication
import com.galvovio.navmobile.R
import com.galvovio.navmobile.managers.ConfigurationManager
import com.galvovio.navmobile.start.AppHarness
import com.galvovio.navmobile.start.RecordingWebView
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class SyncScreensTest {
    private val app get() = RuntimeEnvironment.getApplication() as NAVmobileApplication

    /** A deployed device: local database present and the user's offline token stored, then logged in. */
    private fun logIn() {
        app.configManager.initialize()
        File(ConfigurationManager.DATABASE_FILE_PATH).apply { parentFile!!.mkdirs(); writeBytes(ByteArray(0)) }
        app.securityManager.writeSecurityToken("anna", "Secret#123")
        assertTrue(app.securityManager.logIn("anna", "Secret#123"))
    }

    @Test
    fun syncScreenNeedsLogin() {
        Robolectric.buildActivity(SyncActivity::class.java).setup()
        val started = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, started.component!!.className)
        assertTrue(started.getBooleanExtra("isCalledFromSyncActivity", false))
    }

    @Test
    fun syncScreenOpensInEachThemeAndStopsWhenOffline() {
        logIn()
        shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(null)
        for (skin in listOf("blue", "ios7", "win8dark", "dark_orange")) {
            app.webModuleSettings.setLocalSetting("skin", skin)
            val sync = Robolectric.buildActivity(SyncActivity::class.java).setup().get()
            assertTrue(sync.findViewById<TextView>(R.id.lblText).text.startsWith("Cloud based sync"))
            assertTrue(AppHarness.events().contains("TOAST " + app.getString(R.string.err_msg_no_internet_coverage)))
            assertTrue(sync.findViewById<Button>(R.id.btnBack).isEnabled)
        }
    }

    @Test
    fun syncRunsFullSyncAndShowsItsFailureThroughTheProgressHandler() {
        logIn()
        val sync = Robolectric.buildActivity(SyncActivity::class.java).setup().get()
        val back = sync.findViewById<Button>(R.id.btnBack)
        val end = System.currentTimeMillis() + 20000
        while (!back.isEnabled && System.currentTimeMillis() < end) { AppHarness.events(); Thread.sleep(50) }
        // No server URL is set, so the full sync fails and the screen shows why, with Settings offered.
        assertTrue(back.isEnabled)
        assertTrue(sync.findViewById<TextView>(R.id.lblError).text.contains("server URL"))
        assertEquals(View.VISIBLE, sync.findViewById<View>(R.id.btnSettings).visibility)
    }

    @Test
    fun changePasswordRejectsShortCode() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("server_url", "http://server.local").commit()
        val screen = Robolectric.buildActivity(ChangePasswordActivity::class.java).setup().get()
        screen.findViewById<EditText>(R.id.tbChangePasswordCode).setText("12")
        screen.findViewById<View>(R.id.btnChangePass).performClick()
        val end = System.currentTimeMillis() + 5000
        while (ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).message?.startsWith("Error: Code is required") } != true
            && System.currentTimeMillis() < end) { AppHarness.events(); Thread.sleep(20) }
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() !is android.app.ProgressDialog)
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).message.startsWith("Error: Code is required"))
    }
}
