package com.galvovio.navmobile.jsCommandPlugins

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.preference.PreferenceManager
import com.galvovio.navmobile.activities.BarcodeScannerActivity
import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class BarcodeJsPluginTest : PluginTestSupport() {
    private fun useNativeScanner() =
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("useNativeBarcodeScanner", true).commit()

    private fun barcodePicture(code: String): Bitmap {
        val m = MultiFormatWriter().encode(code, BarcodeFormat.EAN_13, 400, 160)
        val px = IntArray(m.width * m.height) { if (m[it % m.width, it / m.width]) Color.BLACK else Color.WHITE }
        return Bitmap.createBitmap(px, m.width, m.height, Bitmap.Config.ARGB_8888)
    }

    @Test
    fun scannedBarcodeImageIsDecodedAndAnswered() {
        useNativeScanner()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        send("b1", "barcodescan")
        val start = shadowOf(activity).nextStartedActivityForResult
        assertEquals(BarcodeScannerActivity::class.java.name, start.intent.component!!.className)
        val scanner = Robolectric.buildActivity(BarcodeScannerActivity::class.java, start.intent).setup().get()
        ProcessCameraProvider.deliverFrame(barcodePicture("4006381333931"), 0)
        val end = System.currentTimeMillis() + 5000
        while (!scanner.isFinishing && System.currentTimeMillis() < end) { shadowOf(android.os.Looper.getMainLooper()).idle(); Thread.sleep(20) }
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).resultCode)
        shadowOf(activity).receiveResult(start.intent, Activity.RESULT_OK, shadowOf(scanner).resultIntent)
        assertTrue(await("b1").startsWith("ok:'{\"content\":\"4006381333931\",\"success\":true"))
    }

    @Test
    fun refusedCameraOrMissingScannerAppAnswerUnsuccessful() {
        assertEquals("ok:'{\"success\":false}'", exec("barcodescan")) // no scanner app installed
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        useNativeScanner()
        send("b2", "barcodescan")
        val ask = shadowOf(activity).lastRequestedPermission
        activity.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertTrue(await("b2").contains("canceled by user"))
    }

    @Test
    fun dataWedgeIsSwitchedByBroadcast() {
        assertEquals("ok:undefined", exec("enableDataWedge"))
        assertEquals("ENABLE_PLUGIN", shadowOf(app).broadcastIntents.last().getStringExtra("com.symbol.datawedge.api.SCANNER_INPUT_PLUGIN"))
        assertEquals("ok:undefined", exec("disableDataWedge"))
        assertEquals("DISABLE_PLUGIN", shadowOf(app).broadcastIntents.last().getStringExtra("com.symbol.datawedge.api.SCANNER_INPUT_PLUGIN"))
    }
}
