/*
 * Covers the tool commands. The module code is stored and echoed, a missing moduleCode yields the
 * missing-key error, and the view id and pending-data commands answer with fixed values. NFC
 * support is worked out from the shadowed adapter and the package manager's NFC feature, and a
 * toast is shown when no hardware exists. A blank mock NDEF tag is run through the reader task,
 * which only has to finish without throwing.
 */
package com.galvovio.navmobile.jsCommandPlugins

import android.content.pm.PackageManager
import android.nfc.Tag
import android.nfc.tech.TagTechnology
import android.os.Bundle
import android.os.Looper
import com.galvovio.navmobile.NdefReaderTask
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNfcAdapter
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ToolsJsPluginTest : PluginTestSupport() {
    @Test
    fun moduleCodeIsKeptAndABadArgumentIsReported() {
        assertEquals("ok:{}", exec("setModuleCode", """{"moduleCode":"INV"}"""))
        assertEquals("ok:'INV'", exec("getModuleCode"))
        assertEquals("err:No value for moduleCode", exec("setModuleCode", "{}"))
        assertEquals("ok:undefined", exec("setLastActiveViewId", """{"id":"v1"}"""))
        assertEquals("ok:false", exec("getServerDataPending"))
    }

    @Test
    fun nfcSupportIsReportedWithAToast() {
        ShadowNfcAdapter.setNfcHardwareExists(false)
        // With no NFC hardware both flags are false, and the not-supported string is shown as the
        // latest toast.
        assertEquals("ok:{\"isNFCSupported\":false,\"isNFCEnabled\":false}", exec("isNFCsupported"))
        assertEquals(app.getString(com.galvovio.navmobile.R.string.err_msg_nfc_not_supported), ShadowToast.getTextOfLatestToast())
        ShadowNfcAdapter.setNfcHardwareExists(true)
        // The adapter's hardware flag and the system NFC feature are both switched on before
        // support is expected to be reported as true.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        assertTrue(exec("isNFCsupported").startsWith("ok:{\"isNFCSupported\":true"))
    }

    @Test
    fun blankNfcTagIsReadAsNoText() {
        val blank = Tag.createMockTag(byteArrayOf(1), intArrayOf(TagTechnology.NDEF), arrayOf(Bundle()), 0)
        // The lambda executor runs the background step on the calling thread; idling the main
        // looper then delivers the posted result, so both steps complete inside the test.
        NdefReaderTask().executeOnExecutor({ it.run() }, blank)
        shadowOf(Looper.getMainLooper()).idle()
    }
}
