/*
 * Runs device commands against the app and the inherited test server, and checks the effect each
 * one leaves. The effects show in the vibrator shadow, the log files, the app manager, the started
 * activity and the device config the server receives. The NFC test hands a mock tag to the running
 * main activity. The clock test changes the JVM default time zone only for its own duration.
 */
package com.galvovio.navmobile.jsCommandPlugins

import android.content.Intent
import android.nfc.NdefMessage
import android.nfc.NdefRecord
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.Ndef
import android.nfc.tech.TagTechnology
import android.os.Bundle
import android.os.Looper
import android.os.Vibrator
import com.galvovio.navmobile.activities.MainActivity
import com.galvovio.navmobile.managers.ConfigurationManager
import com.galvovio.navmobile.managers.LogManager
import com.galvovio.navmobile.serverclient.ServerTestSupport
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowInstrumentation
import java.io.File
import java.util.SimpleTimeZone
import java.util.TimeZone

/** Device commands that do their work: vibrate, page logs, last view id, NFC tag read, tel links, device config clock. */
@RunWith(RobolectricTestRunner::class)
class DeviceCommandsTest : ServerTestSupport() {

    @Test
    fun vibrateRunsTheVibratorForEachDuration() {
        // The shadow keeps only the last duration, so each assertion sees the call just made.
        val vibrator = shadowOf(app.getSystemService(Vibrator::class.java))
        assertEquals("ok:{}", exec("vibrate", """{"duration":300}"""))
        assertEquals(300L, vibrator.milliseconds)
        assertEquals("ok:{}", exec("vibrate", """{"duration":1200}"""))
        assertEquals(1200L, vibrator.milliseconds)
    }

    @Test
    fun pageLogsReachTheLogFileAtTheirLevel() {
        exec("logInfo", """{"message":"page info"}""")
        exec("logError", """{"message":"page error"}""")
        exec("logDebug", """{"message":"page debug"}""")
        // level and source of each line, by message, in the files the app uploads
        val lines = LogManager.logFiles!!.flatMap { File(ConfigurationManager.LOG_FOLDER_NAME, it).readLines() }
            .map { it.split('\t') }.filter { it.size > 5 }.associate { it[1] to it[0] + " " + it[5] }
        // Each line is split on tabs: field 1 is the message, field 0 the level and field 5 the
        // source, and lines with five or fewer fields are dropped. Info is expected at level 2
        // from NATIVE, error at 0 and debug at 3 from WEB.
        assertEquals("2 NATIVE", lines["page info"])
        assertEquals("0 WEB", lines["page error"])
        assertEquals("3 WEB", lines["page debug"])
    }

    @Test
    fun lastActiveViewIdIsStored() {
        assertEquals("ok:undefined", exec("setLastActiveViewId", """{"id":"orders"}"""))
        assertEquals("orders", app.appManager.getLastActiveViewId())
    }

    @Test
    fun nfcTextTagIsAnsweredByReadNfcTag() {
        // A mock tag with only the NDEF technology carries the message in that technology's extras
        // bundle.
        val message = NdefMessage(NdefRecord.createTextRecord("en", "Pallet 42"))
        val tag = Tag.createMockTag(byteArrayOf(4, 0x1A), intArrayOf(TagTechnology.NDEF),
            arrayOf(Bundle().apply { putParcelable(Ndef.EXTRA_NDEF_MSG, message) }), 0)
        val intent = Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).setType("text/plain")
            .putExtra(NfcAdapter.EXTRA_TAG, tag).putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, arrayOf(message))
        // single() fails unless the NDEF intent resolves to exactly one activity, the main one.
        assertEquals(MainActivity::class.java.name, app.packageManager.queryIntentActivities(intent, 0).single().activityInfo.name)
        ShadowInstrumentation.getInstrumentation().callActivityOnNewIntent(activity, intent)
        // waitFor keeps idling the main looper until MainActivity.NFCTagData is filled, and only
        // then is the tag asked for.
        assertTrue(waitFor { shadowOf(Looper.getMainLooper()).idle(); MainActivity.NFCTagData.isNotEmpty() })
        assertEquals("ok:{\"data\":\"Pallet 42\"}", exec("readNFCTag"))
    }

    @Test
    fun telLinkOnlyDials() {
        // A tel: URL starts a dial intent with the number, and the null check below shows nothing
        // else is started.
        assertEquals("ok:undefined", exec("openWebBrowser", """{"url":"tel:+3225550100"}"""))
        val dial = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals("tel:+3225550100", dial.dataString)
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun deviceConfigHasTwentyFourHourTimes() {
        val zone = TimeZone.getDefault()
        // the device's clock at 15:30 local time
        TimeZone.setDefault(SimpleTimeZone((15 * 3600_000L + 1800_000L - System.currentTimeMillis() % 86400_000L).toInt(), "PM"))
        try {
            signUpAndLogInDms()
            // silentsync gets 30 seconds, and the device config must then reach the server as a
            // single devicecfg upload.
            exec("silentsync", waitMs = 30000)
            assertTrue(waitFor { received("devicecfg").isNotEmpty() })
            val cfg = received("devicecfg").single().readText()
            // Matches a ten-character date followed by hour 15, which only a 24-hour format gives
            // at this time; the config text serves as the failure message.
            assertTrue(cfg, Regex("name=\"DateTime\" value=\"[0-9-]{10} 15:").containsMatchIn(cfg))
        } finally {
            // Restoring the default keeps the changed zone out of later tests in the same JVM.
            TimeZone.setDefault(zone)
        }
    }
}
