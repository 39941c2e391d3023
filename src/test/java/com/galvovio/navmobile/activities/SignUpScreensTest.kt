/*
 * Exercises the demo login, sign-up and PIN-locked settings paths under Robolectric, against the
 * test server and preferences inherited from ServerTestSupport. Each test builds its screen with
 * Robolectric, acts on its views and reads results from AppHarness events, shown dialogs and
 * started activities. Before every test the Amplify configuration and the app's configured flag
 * are cleared, so each test configures Amplify afresh. Tests that talk to the server first point
 * havanaUrl at it. waitFor then polls, reading events on each pass, until a background sign-in or
 * login has ended.
 */
package com.galvovio.navmobile.activities

import android.app.Activity
import android.app.ProgressDialog
import android.content.DialogInterface
import android.content.Intent
import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView
import com.amplifyframework.core.Amplify
import com.galvovio.navmobile.R
import com.galvovio.navmobile.SmsListener
import com.galvovio.navmobile.demo.DemoLoginActivity
import com.galvovio.navmobile.demo.DemoScenarioManager
import com.galvovio.navmobile.managers.ConfigurationManager
import com.galvovio.navmobile.serverclient.ServerTestSupport
import com.galvovio.navmobile.start.AppHarness
import com.galvovio.navmobile.start.RecordingWebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class SignUpScreensTest : ServerTestSupport() {
    /** Amplify is configured once per process: each test starts as a new one. */
    @Before
    fun newProcess() { ReflectionHelpers.setStaticField(Amplify::class.java, "configuration", null); ConfigurationManager.awsAmplifyConfifgured = false }
    /**
     * Aims the cloud URL at the test server's HTTPS port on the loopback address and accepts the
     * license agreement, so sign-up and demo login get past the license check to the server.
     */
    private fun pointAtCloudServer() = prefs.edit().putString("havanaUrl", "https://127.0.0.1:${server.httpsPort()}")
        .putBoolean("licagreementaccepted", true).commit()

    /** An SMS-DELIVER PDU (UCS2 text) as the radio hands it over. */
    private fun smsPdu(text: String): ByteArray {
        // The body is UTF-16BE, so 'HAV-123456;john', with 15 characters, takes 30 bytes.
        val body = text.toByteArray(Charsets.UTF_16BE)
        // Fixed header bytes are followed by one byte holding the body length, 30 for the text
        // used below, and then the body itself.
        return byteArrayOf(0x00, 0x04, 0x04, 0x81.toByte(), 0x21, 0x43, 0x00, 0x08,
            0x42, 0x10, 0x10, 0x12, 0x00, 0x00, 0x00, body.size.toByte()) + body
    }

    @Test
    fun demoLoginNeedsScenarioAndSkipOpensSignUp() {
        val demo = Robolectric.buildActivity(DemoLoginActivity::class.java).setup().get()
        // Setup events are dropped so the next read holds only the login click's result.
        AppHarness.events()
        // No demo scenario is chosen yet, so the login is refused with a toast.
        demo.findViewById<Button>(R.id.btnLogin).performClick()
        assertTrue(AppHarness.events().contains("TOAST " + app.getString(R.string.err_msg_demoscenariomustbeselected)))
        // Skipping the demo, with a null view, must open the sign-up screen.
        demo.DoSkipDemo(null)
        assertTrue(AppHarness.events().any { it.startsWith("ACTIVITY") && it.contains("SignUpActivity") })
        assertTrue(AppHarness.activities.last() is SignUpActivity)
    }

    @Test
    fun smsFillsSignUpCodeAndSignUpChecksLicenseFirst() {
        val signUp = Robolectric.buildActivity(SignUpActivity::class.java).setup().get()
        // The intent carries the PDU under pdus, as a received SMS does, and the listener is
        // called directly with the application.
        val sms = Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", arrayOf<Any>(smsPdu("HAV-123456;john")))
        SmsListener().onReceive(app, sms)
        // The listener fills the open sign-up screen: the text before the semicolon becomes the
        // code and the text after it becomes the user name.
        assertEquals("HAV-123456", signUp.findViewById<EditText>(R.id.tbSingUpCode).text.toString())
        assertEquals("john", signUp.findViewById<EditText>(R.id.tbUsername).text.toString())

        signUp.findViewById<EditText>(R.id.tbPassword).setText("Secret#123")
        signUp.findViewById<EditText>(R.id.tbConfirmPassword).setText("Secret#123")
        val btnSignUp = signUp.findViewById<Button>(R.id.btnSignUp)
        // Earlier events are dropped so the check sees only the toast from the click.
        AppHarness.events()
        btnSignUp.performClick()
        // The license agreement was never accepted here, so sign-up stops with a toast and the
        // button stays usable.
        assertTrue(AppHarness.events().contains("TOAST " + app.getString(R.string.err_msg_license_agreement_not_accepted)))
        assertTrue(btnSignUp.isEnabled)
    }

    @Test
    fun signUpOnTheServerOpensMainOrShowsTheError() {
        pointAtCloudServer()
        val signUp = Robolectric.buildActivity(SignUpActivity::class.java).setup().get()
        signUp.findViewById<EditText>(R.id.tbSingUpCode).setText("HAV-ACME")
        signUp.findViewById<EditText>(R.id.tbUsername).setText("demo")
        val btnSignUp = signUp.findViewById<Button>(R.id.btnSignUp)
        // The wrong password goes first and must leave the screen open with an error alert; the
        // right one must then finish it.
        for (password in listOf("wrong", "secret")) {
            signUp.findViewById<EditText>(R.id.tbPassword).setText(password)
            signUp.findViewById<EditText>(R.id.tbConfirmPassword).setText(password)
            btnSignUp.performClick()
            // Each click shows a progress dialog and disables the button until the server has
            // answered.
            val progress = ShadowDialog.getLatestDialog()
            assertTrue(progress is ProgressDialog && !btnSignUp.isEnabled)
            // The button being enabled again marks the end of the attempt, and by then the
            // progress dialog must be gone.
            assertTrue(waitFor { AppHarness.events(); btnSignUp.isEnabled })
            assertFalse(progress.isShowing)
            if (password == "wrong") assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.isNotEmpty())
        }
        assertTrue(signUp.isFinishing && AppHarness.activities.last() is MainActivity)
        // A successful sign-up stores the sign-up code as appArea.
        assertEquals("HAV-ACME", prefs.getString("appArea", null))
    }

    @Test
    fun demoLogInOnTheServerOpensMainOrShowsTheError() {
        pointAtCloudServer()
        val demo = Robolectric.buildActivity(DemoLoginActivity::class.java).setup().get()
        // Checking the radio button selects a scenario, so the login goes to the server instead of
        // ending in the toast.
        demo.findViewById<RadioButton>(R.id.radioButton).isChecked = true
        val btnLogin = demo.findViewById<Button>(R.id.btnLogin)
        btnLogin.performClick() // the server has no demo user yet
        // The first login fails and enables the button again, and its alert must start with
        // Error!.
        assertTrue(waitFor { AppHarness.events(); btnLogin.isEnabled })
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.startsWith("Error!"))
        // The fieldsales demo credentials are added to the server's users.properties, with the
        // name in upper case, so the second login succeeds, finishes this screen, opens
        // MainActivity and authenticates the user.
        val demoUser = DemoScenarioManager.getDemoScenarioLoginCredentials("fieldsales")!!
        file("users.properties").appendText("${demoUser.userName.uppercase()}=${demoUser.password}\n")
        btnLogin.performClick()
        assertTrue(waitFor { AppHarness.events(); demo.isFinishing })
        assertTrue(AppHarness.activities.last() is MainActivity)
        assertTrue(app.securityManager.isAuthenticated)
    }

    @Test
    fun settingsBehindThePinOpenOnlyForTheRightPin() {
        // The PIN and the flag that locks settings are stored as local settings, so opening
        // settings first asks for the PIN.
        app.webModuleSettings.setLocalSetting("\$agnt.unlockpin", "1234")
        app.webModuleSettings.setLocalSetting("\$agnt.disallowsettings", "true")
        val demo = Robolectric.buildActivity(DemoLoginActivity::class.java).setup().get()
        // The wrong PIN comes first, and the check at the top of the next pass proves it started
        // nothing.
        for (pin in listOf("9999", "1234")) {
            assertEquals(null, shadowOf(demo).nextStartedActivity)
            demo.DoOpenSettings(null)
            val ask = ShadowAlertDialog.getLatestAlertDialog()
            (shadowOf(ask).view as EditText).setText(pin)
            ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            // Idling the main looper runs the work posted by the dialog's button.
            ShadowLooper.idleMainLooper()
        }
        // Only the right PIN starts the settings window.
        assertEquals(PreferenceWindow::class.java.name, shadowOf(demo).nextStartedActivity.component!!.className)
        // Leaving the settings with Back gives no result intent.
        shadowOf(demo).callOnActivityResult(0, Activity.RESULT_CANCELED, null)
    }

    @Test
    fun prefilledTemporaryCodeAsksForTheTemporaryPassword() {
        // A user name and token passed in the intent make the screen ask for the temporary
        // password.
        val intent = Intent(app, SignUpActivity::class.java).putExtra("cfgUsername", "john").putExtra("cfgToken", "2A7K")
        val signUp = Robolectric.buildActivity(SignUpActivity::class.java, intent).setup().get()
        assertEquals(app.getString(R.string.lbl_temp_password), signUp.findViewById<TextView>(R.id.tbNewPasswordLabel).text.toString())
    }
}
