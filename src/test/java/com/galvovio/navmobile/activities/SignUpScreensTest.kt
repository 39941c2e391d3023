package com.galvovio.navmobile.activities

import android.app.ProgressDialog
import android.content.Intent
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import com.galvovio.navmobile.R
import com.galvovio.navmobile.SmsListener
import com.galvovio.navmobile.demo.DemoLoginActivity
import com.galvovio.navmobile.start.AppHarness
import com.galvovio.navmobile.start.RecordingWebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class SignUpScreensTest {
    private val app get() = RuntimeEnvironment.getApplication()

    /** An SMS-DELIVER PDU (UCS2 text) as the radio hands it over. */
    private fun smsPdu(text: String): ByteArray {
        val body = text.toByteArray(Charsets.UTF_16BE)
        return byteArrayOf(0x00, 0x04, 0x04, 0x81.toByte(), 0x21, 0x43, 0x00, 0x08,
            0x42, 0x10, 0x10, 0x12, 0x00, 0x00, 0x00, body.size.toByte()) + body
    }

    @Test
    fun demoLoginNeedsScenarioAndSkipOpensSignUp() {
        val demo = Robolectric.buildActivity(DemoLoginActivity::class.java).setup().get()
        AppHarness.events()
        demo.findViewById<Button>(R.id.btnLogin).performClick()
        assertTrue(AppHarness.events().contains("TOAST " + app.getString(R.string.err_msg_demoscenariomustbeselected)))
        demo.DoSkipDemo(null)
        assertTrue(AppHarness.events().any { it.startsWith("ACTIVITY") && it.contains("SignUpActivity") })
        assertTrue(AppHarness.activities.last() is SignUpActivity)
    }

    @Test
    fun smsFillsSignUpCodeAndSignUpChecksLicenseFirst() {
        val signUp = Robolectric.buildActivity(SignUpActivity::class.java).setup().get()
        val sms = Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", arrayOf<Any>(smsPdu("HAV-123456;john")))
        SmsListener().onReceive(app, sms)
        assertEquals("HAV-123456", signUp.findViewById<EditText>(R.id.tbSingUpCode).text.toString())
        assertEquals("john", signUp.findViewById<EditText>(R.id.tbUsername).text.toString())

        signUp.findViewById<EditText>(R.id.tbPassword).setText("Secret#123")
        signUp.findViewById<EditText>(R.id.tbConfirmPassword).setText("Secret#123")
        val btnSignUp = signUp.findViewById<Button>(R.id.btnSignUp)
        AppHarness.events()
        btnSignUp.performClick()
        assertTrue(AppHarness.events().contains("TOAST " + app.getString(R.string.err_msg_license_agreement_not_accepted)))
        assertTrue(btnSignUp.isEnabled)

        signUp.findViewById<CheckBox>(R.id.swLicenseAgreement).isChecked = true
        btnSignUp.performClick()
        assertTrue(ShadowDialog.getLatestDialog() is ProgressDialog)
        assertFalse(btnSignUp.isEnabled)
    }
}
