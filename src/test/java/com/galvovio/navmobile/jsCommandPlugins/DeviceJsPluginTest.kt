/*
 * Checks device commands through exec: device info, logging, vibrating and focusing, text-to-hex
 * conversion, location answers as settings and permissions change, and email with an attachment
 * served by the app's file provider. Several answers are JavaScript object literals with unquoted
 * keys, so those are compared as string prefixes rather than parsed.
 */
package com.galvovio.navmobile.jsCommandPlugins

import android.Manifest
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.webkit.WebView
import com.galvovio.navmobile.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DeviceJsPluginTest : PluginTestSupport() {
    @Test
    fun deviceInfoLogsVibrateAndFocusAnswer() {
        assertTrue(exec("getDeviceInfo").startsWith("ok:{platform:\"Android\",version:\"15\",isDevice:true,shellver:\""))
        assertEquals("ok:{}", exec("logInfo", "{\"message\":\"m\"}"))
        assertEquals("ok:{}", exec("vibrate"))
        assertEquals("ok:{}", exec("requestFocus", """{"id":"qty"}"""))
        // requestFocus loads a javascript: URL into the web view that focuses the element with the
        // given id.
        assertEquals("javascript:document.getElementById(\"qty\").focus();",
            shadowOf(app.appManager.mWebView.getView() as WebView).lastLoadedUrl)
    }

    @Test
    fun textIsConvertedToHexPerEncoding() {
        // Each item is encoded in its charset and answered as lowercase hex: Aé in UTF-8 gives
        // 41c3a9, 3 bytes; Б in windows-1251 gives c1; an unknown charset gives an empty value.
        assertEquals("ok:[{\"value\":\"41c3a9\",\"byteLength\":3},{\"value\":\"c1\",\"byteLength\":1},{\"value\":\"\",\"byteLength\":1}]",
            exec("convertText", """{"input":[{"encoding":"UTF-8","value":"Aé"},{"encoding":"windows-1251","value":"Б"},{"encoding":"no-such","value":"x"}]}"""))
        // An input item without an encoding takes the error callback with the JSON library's
        // message.
        assertEquals("err: No value for encoding ", exec("convertText", """{"input":{"value":"x"}}"""))
    }

    @Test
    fun locationIsAFixTheFallbackOrARefusal() {
        // With location tracking off the answer is all zeros; once the setting is on, with no
        // permission and no fix yet, the answer is the disabled-services error.
        assertEquals("ok:{lat:0,long:0,latitude:0,longitude:0,speed:0,altitude:0,accuracy:0}", exec("getLocation"))
        // ${'$'} puts a literal dollar sign into the raw string.
        exec("setSetting", """{"settingName":"${'$'}agnt.tracklocation","value":"true"}""")
        assertEquals("err:" + app.getString(R.string.err_msg_location_services_disabled), exec("getLocation"))
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val fix = Location("gps").apply { latitude = 52.1; longitude = 4.3; time = System.currentTimeMillis() }
        shadowOf(app.getSystemService(LocationManager::class.java)).setLastKnownLocation("gps", fix)
        // With permissions granted and a last known GPS fix, the answer carries its coordinates,
        // with keys in a different order from the all-zero answer.
        assertTrue(exec("getLocation").startsWith("ok:{lat:52.1,latitude:52.1,long:4.3,longitude:4.3,speed:"))
    }

    @Test
    fun emailCarriesTheAttachmentThroughTheFileProvider() {
        assertEquals("err:Missing Storage Permissions", exec("email", """{"email":"a@b.c"}""")) // asked for, not hanging
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        exec("saveFile", """{"fileName":"mail/r.txt","content":"report"}""")
        assertEquals("ok:{}", exec("email", """{"email":"a@b.c","subject":"S","body":"B","file":"mail/r.txt","mime":"text/plain"}"""))
        val sent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, sent.action)
        assertEquals("a@b.c", sent.getStringArrayExtra(Intent.EXTRA_EMAIL)!![0])
        // The attachment goes out as a content URI of the app's provider, and reading it back
        // through the content resolver returns what saveFile wrote.
        val uri = sent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("com.galvovio.navmobile.provider", uri.authority)
        assertEquals("report", app.contentResolver.openInputStream(uri)!!.reader().readText())
        assertEquals("err:File does not exist!", exec("email", """{"file":"mail/none.txt"}"""))
    }
}
