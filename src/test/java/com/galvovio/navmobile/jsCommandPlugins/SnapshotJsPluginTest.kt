package com.galvovio.navmobile.jsCommandPlugins

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.util.Base64
import com.galvovio.navmobile.R
import com.galvovio.navmobile.activities.CameraActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class SnapshotJsPluginTest : PluginTestSupport() {
    /**
     * Writes a new 40 by 30 RGB PNG on each call; those dimensions are what the size and width
     * assertions expect.
     */
    private fun picture(): File = File(app.cacheDir, "p.png").also { ImageIO.write(BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", it) }

    @Test
    fun pictureSizeBase64AndGalleryPathAreAnswered() {
        val png = picture()
        assertEquals("ok:{\"width\":40,\"height\":30}", exec("getPictureSize", """{"url":"${png.path}"}"""))
        assertEquals("ok:{\"width\":40,\"height\":30}", exec("getPictureSize", """{"url":"file://${png.path}"}"""))
        val answer = exec("convertPictureToBase64", """{"url":"file://${png.path}","options":{"quality":80}}""")
        // The payload is cut out of the single-quoted data field, its <#NL> markers are removed,
        // and it is decoded as URL-safe base64; reading the bytes as an image proves the 40 pixel
        // width survived conversion.
        val jpeg = Base64.decode(answer.removePrefix("ok:{\"data\":'").removeSuffix("'}").replace("<#NL>", ""), Base64.URL_SAFE)
        assertEquals(40, ImageIO.read(jpeg.inputStream()).width)
        assertTrue(exec("getPictureSize", """{"url":"${png.path}.missing"}""").startsWith("err:"))
        assertTrue(exec("getPictureByUrl", """{"url":"${png.path}.missing"}""").startsWith("err:"))
        // The gallery path is the public Pictures directory with a trailing slash, wrapped in
        // single quotes.
        assertEquals("ok:'${Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)}/'", exec("getGalleryPath"))
    }

    @Test
    fun pickedPictureIsCompressedAndAnswered() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        send("p1", "selectPicture")
        val pick = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, pick.intent.action)
        // Answers the captured pick intent with the PNG's file URI, which the plugin turns into a
        // localUrl for callback p1.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picture())))
        assertTrue(await("p1").startsWith("ok:{ \"localUrl\":"))
    }

    @Test
    fun takenPictureComesBackFromTheCameraActivity() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        send("c1", "takePicture")
        val start = shadowOf(activity).nextStartedActivityForResult
        assertEquals(CameraActivity::class.java.name, start.intent.component!!.className)
        // The camera activity is built from the very intent the plugin started. The main looper is
        // idled after the click so the capture's posted work has run before the result code is
        // read.
        val camera = Robolectric.buildActivity(CameraActivity::class.java, start.intent).setup().get()
        camera.findViewById<android.view.View>(R.id.image_capture_button).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(Activity.RESULT_OK, shadowOf(camera).resultCode)
        shadowOf(activity).receiveResult(start.intent, Activity.RESULT_OK, shadowOf(camera).resultIntent)
        assertTrue(await("c1").matches(Regex("ok:\\{\"url\":'file://.+\\.jpg'\\}")))
    }
}
