/*
 * Drives the barcode commands through the main activity, the native scanner screen and the
 * inherited test server. Each native-scanner test first resets the static scanner choice and
 * stores the preference that picks the native scanner. It then grants the camera, sends the
 * command and opens the scanner screen from the intent the main activity started. It feeds that
 * screen a ZXing-drawn picture and hands the screen's result back to the main activity before
 * awaiting the page answer. Without that preference the command goes to an outside scanner app, or
 * shows a dialog when none resolves.
 */
package com.galvovio.navmobile.jsCommandPlugins

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.preference.PreferenceManager
import com.galvovio.navmobile.activities.BarcodeScannerActivity
import com.galvovio.navmobile.managers.BarcodeManager
import com.galvovio.navmobile.serverclient.ServerTestSupport
import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.json.JSONObject
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class BarcodeJsPluginTest : ServerTestSupport() {
    /** A new app process: no scanner choice remembered from an earlier test. */
    @Before
    fun newProcess() = ReflectionHelpers.setStaticField(BarcodeManager::class.java, "useNativeBarcodeScanner", false)

    /**
     * commit writes synchronously, so the choice is stored before the test sends the command.
     */
    private fun useNativeScanner() =
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("useNativeBarcodeScanner", true).commit()

    private fun barcodePicture(code: String, format: BarcodeFormat = BarcodeFormat.EAN_13): Bitmap {
        // Linear formats get a 400 by 160 matrix and QR a 400 by 400 square; the first size passed
        // to encode is the width.
        val m = MultiFormatWriter().encode(code, format, 400, if (format == BarcodeFormat.QR_CODE) 400 else 160)
        // Index it maps to column it % width and row it / width, so with width 400 index 401 is
        // (1, 1); set modules become black pixels, all others white.
        val px = IntArray(m.width * m.height) { if (m[it % m.width, it / m.width]) Color.BLACK else Color.WHITE }
        return Bitmap.createBitmap(px, m.width, m.height, Bitmap.Config.ARGB_8888)
    }

    /** Sends [command], shows [picture] to the camera of the scanner it opens and returns the answer. */
    private fun scan(id: String, command: String, picture: Bitmap): String {
        useNativeScanner()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        send(id, command)
        // The command must have started the scanner screen for a result; its intent both builds
        // that screen and routes the result back.
        val start = shadowOf(activity).nextStartedActivityForResult
        assertEquals(BarcodeScannerActivity::class.java.name, start.intent.component!!.className)
        val scanner = Robolectric.buildActivity(BarcodeScannerActivity::class.java, start.intent).setup().get()
        // The picture reaches the scanner as one camera frame.
        ProcessCameraProvider.deliverFrame(picture, 0)
        // Decoding can take several looper turns, so the loop idles the main looper every 20 ms
        // until the scanner finishes or 5 seconds pass.
        val end = System.currentTimeMillis() + 5000
        while (!scanner.isFinishing && System.currentTimeMillis() < end) { shadowOf(android.os.Looper.getMainLooper()).idle(); Thread.sleep(20) }
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).resultCode)
        shadowOf(activity).receiveResult(start.intent, Activity.RESULT_OK, shadowOf(scanner).resultIntent)
        return await(id)
    }

    @Test
    fun scannedBarcodeImageIsDecodedAndAnswered() {
        // The answer is single-quoted JSON carrying the decoded content and success true.
        assertTrue(scan("b1", "barcodescan", barcodePicture("4006381333931")).startsWith("ok:'{\"content\":\"4006381333931\",\"success\":true"))
    }

    @Test
    fun deployQrPointsTheSignUpAtItsServer() {
        val qr = barcodePicture("127.0.0.1:${server.httpPort()}/;demo", BarcodeFormat.QR_CODE)
        val cfg = JSONObject(scan("d1", "signUpBarcodeScan", qr).removePrefix("ok:'").removeSuffix("'"))
        assertEquals("http://127.0.0.1:${server.httpPort()}/m/m3.ashx", app.configManager.baseServerUrl)
        // The user name and server URL come from the scan answer, so the deploy reaches the server
        // the QR named; a non-empty session key shows the log-in went through.
        assertEquals("ok:{}", exec("silentdeployuser", JSONObject().put("userName", cfg.getString("userName"))
            .put("currentPassword", "secret").put("newPassword", "secret").put("isDemo", false)
            .put("signUpCode", "").put("legacyServerUrl", cfg.getString("serverUrl")).toString()))
        assertTrue(app.securityManager.sessionKey!!.isNotEmpty())
        // a product barcode is no deploy code: nothing is configured
        assertEquals("ok:'{}'", scan("d2", "signUpBarcodeScan", barcodePicture("4006381333931")))
        // The server address stored from the QR is kept after the second scan.
        assertEquals("127.0.0.1:${server.httpPort()}", prefs.getString("server_url", null))
    }

    @Test
    fun outsideScannerAppAnswersThroughMainActivity() {
        // Registering an activity for the ZXing scan action lets the app find an outside scanner;
        // the native scanner stays off because of the reset in newProcess.
        val scanIntent = android.content.Intent("com.google.zxing.client.android.SCAN")
        shadowOf(app.packageManager).addResolveInfoForIntent(scanIntent, android.content.pm.ResolveInfo().apply {
            activityInfo = android.content.pm.ActivityInfo().apply { packageName = "com.google.zxing.client.android"; name = "Scan" }
        })
        send("o1", "barcodescan")
        val start = shadowOf(activity).nextStartedActivityForResult
        // The outside scanner is expected to be started with request code 2000.
        assertEquals(2000, start.requestCode)
        shadowOf(activity).receiveResult(start.intent, Activity.RESULT_OK, android.content.Intent().putExtra("SCAN_RESULT", "4006381333931"))
        assertTrue(await("o1").startsWith("ok:'{\"content\":\"4006381333931\",\"success\":true"))
    }

    @Test
    fun refusedCameraOrMissingScannerAppAnswerUnsuccessful() {
        assertEquals("ok:'{\"success\":false}'", exec("barcodescan")) // no scanner app installed
        // With no app resolving the scan action the answer comes at once, and a dialog is left
        // showing.
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        useNativeScanner()
        send("b2", "barcodescan")
        // Without the camera permission the native path asks for it; denying it through
        // onRequestPermissionsResult makes the answer report cancellation.
        val ask = shadowOf(activity).lastRequestedPermission
        activity.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertTrue(await("b2").contains("canceled by user"))
    }

    @Test
    fun dataWedgeIsSwitchedByBroadcast() {
        assertEquals("ok:undefined", exec("enableDataWedge"))
        // Each command sends a broadcast whose scanner-input-plugin extra names the switch; only
        // the latest broadcast is checked.
        assertEquals("ENABLE_PLUGIN", shadowOf(app).broadcastIntents.last().getStringExtra("com.symbol.datawedge.api.SCANNER_INPUT_PLUGIN"))
        assertEquals("ok:undefined", exec("disableDataWedge"))
        assertEquals("DISABLE_PLUGIN", shadowOf(app).broadcastIntents.last().getStringExtra("com.symbol.datawedge.api.SCANNER_INPUT_PLUGIN"))
    }
}
