/*
 * Checks the sync screen and the change-password screen under Robolectric, against the test server
 * from ServerTestSupport. logIn prepares a deployed, logged-in device without the server, while
 * the server tests first deploy a user through the app's commands. sync opens the screen and waits
 * until its Back button is enabled, which is how the tests tell that a sync has ended, whether it
 * worked or not. Amplify's configuration is cleared before each test, so every test starts
 * unconfigured. Results are read from view states, started activities, dialogs and the requests
 * the server received.
 */
package com.galvovio.navmobile.activities

import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.amplifyframework.core.Amplify
import com.galvovio.navmobile.R
import com.galvovio.navmobile.managers.ConfigurationManager
import com.galvovio.navmobile.serverclient.ServerTestSupport
import com.galvovio.navmobile.start.AppHarness
import com.galvovio.navmobile.start.RecordingWebView
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class SyncScreensTest : ServerTestSupport() {
    /** Amplify is configured once per process: each test starts as a new one. */
    @Before
    fun newProcess() { ReflectionHelpers.setStaticField(Amplify::class.java, "configuration", null); ConfigurationManager.awsAmplifyConfifgured = false }

    /** A deployed device: local database present and the user's offline token stored, then logged in. */
    private fun logIn() {
        // Configuration is initialized before the database path is used, and the database file is
        // created empty because only its presence counts.
        app.configManager.initialize()
        File(ConfigurationManager.DATABASE_FILE_PATH).apply { parentFile!!.mkdirs(); writeBytes(ByteArray(0)) }
        // The token is written for the same user and password that logIn then uses, so the offline
        // login must succeed.
        app.securityManager.writeSecurityToken("anna", "Secret#123")
        assertTrue(app.securityManager.logIn("anna", "Secret#123"))
    }

    @Test
    fun syncScreenNeedsLogin() {
        // Without a login the screen does not stay; it starts MainActivity with the extra that
        // marks it as called from the sync screen.
        Robolectric.buildActivity(SyncActivity::class.java).setup()
        val started = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, started.component!!.className)
        assertTrue(started.getBooleanExtra("isCalledFromSyncActivity", false))
    }

    @Test
    fun syncScreenOpensInEachThemeAndStopsWhenOffline() {
        logIn()
        // With no active network, every skin must still show its label, show the no-coverage toast
        // and leave Back enabled.
        shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(null)
        // The four values are the ThemesEnum names, set as the skin setting.
        for (skin in listOf("blue", "ios7", "win8dark", "dark_orange")) {
            app.webModuleSettings.setLocalSetting("skin", skin)
            val sync = Robolectric.buildActivity(SyncActivity::class.java).setup().get()
            assertTrue(sync.findViewById<TextView>(R.id.lblText).text.startsWith("Cloud based sync"))
            assertTrue(AppHarness.events().contains("TOAST " + app.getString(R.string.err_msg_no_internet_coverage)))
            assertTrue(sync.findViewById<Button>(R.id.btnBack).isEnabled)
        }
    }

    /** Opens the sync screen and waits until its sync has ended. */
    private fun sync(): SyncActivity {
        val sync = Robolectric.buildActivity(SyncActivity::class.java).setup().get()
        // A full sync can take long, so this wait allows 30000 ms.
        assertTrue(waitFor(30000) { AppHarness.events(); sync.findViewById<Button>(R.id.btnBack).isEnabled })
        return sync
    }

    @Test
    fun fullSyncShowsItsFailureThenSucceedsAgainstTheServer() {
        // The user is signed up and logged in on the test server, and each step must answer ok:{}.
        assertEquals("ok:{} ok:{}", signUpAndLogInDms())
        // The working URL is kept so it can be restored after the failing run.
        val serverUrl = prefs.getString("server_url", null)
        prefs.edit().putString("server_url", "127.0.0.1:1").commit()
        // No server answers there, so the full sync fails and the screen shows why, with Settings offered.
        val failed = sync()
        // The failed sync shows an error text and a Settings button; that button opens settings
        // marked as coming from the sync screen, and Back closes the screen.
        assertTrue(failed.findViewById<TextView>(R.id.lblError).text.startsWith("Error"))
        assertEquals(View.VISIBLE, failed.findViewById<View>(R.id.btnSettings).visibility)
        failed.findViewById<View>(R.id.btnSettings).performClick()
        assertTrue(shadowOf(failed).nextStartedActivity.getBooleanExtra("isSyncActivity", false))
        failed.findViewById<View>(R.id.btnBack).performClick()
        assertTrue(failed.isFinishing)
        // With the URL restored, the sync succeeds and finishes its screen, and the server must
        // have received the device configuration.
        prefs.edit().putString("server_url", serverUrl).commit()
        assertTrue(sync().isFinishing)
        assertTrue(received("devicecfg").isNotEmpty())
    }

    @Test
    fun changePasswordAfterForcedResetIsSetOnTheServer() {
        // The user is deployed and logged in on the test server so that the change-password screen
        // can reach it.
        prefs.edit().putString("havanaUrl", "https://127.0.0.1:${server.httpsPort()}").commit()
        exec("silentdeployuser", """{"userName":"demo","currentPassword":"secret","newPassword":"secret","isDemo":false,"signUpCode":"HAV-ACME"}""")
        assertEquals("ok:{}", exec("silentloginuser", """{"userName":"demo","password":"secret"}"""))
        // A local database with one table is created before the screen opens.
        localDb.parentFile.mkdirs(); sql(localDb, "create table t(x)")
        // As the sign-in opens it when the server asks for a new password.
        val screen = Robolectric.buildActivity(ChangePasswordActivity::class.java,
            Intent(app, ChangePasswordActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)).setup().get()
        // The short code goes first and must be refused; the full code then sets the password and
        // finishes the screen.
        for (code in listOf("12", "123456")) {
            screen.findViewById<EditText>(R.id.tbChangePasswordCode).setText(code)
            screen.findViewById<EditText>(R.id.tbPassword).setText("NewSecret2")
            screen.findViewById<EditText>(R.id.tbConfirmPassword).setText("NewSecret2")
            // Dialogs shown before the click are counted so the wait looks only at new ones.
            val shown = ShadowDialog.getShownDialogs().size
            screen.findViewById<View>(R.id.btnChangePass).performClick()
            // The wait ends when the screen finishes or a dialog other than a progress dialog
            // appears, such as the refusal of the short code.
            assertTrue(waitFor { AppHarness.events(); screen.isFinishing || ShadowDialog.getShownDialogs().drop(shown).any { it !is ProgressDialog } })
        }
        // The latest alert is the refusal of the short code, because the successful attempt shows
        // none.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.startsWith("Error: Code is required"))
        assertTrue(screen.isFinishing && AppHarness.activities.last() is MainActivity)
        // The server's users.properties holds the new password under the upper-case name, and the
        // app keeps it as its current password.
        assertTrue(file("users.properties").readText().contains("DEMO=NewSecret2"))
        assertEquals("NewSecret2", app.securityManager.currentPass)
    }
}
