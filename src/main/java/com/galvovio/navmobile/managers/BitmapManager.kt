/*
 * Renders multi-line text into a printable bitmap sized to a printer width, decodes base64 images,
 * and shrinks pictures into JPEG files. createBitmap reads optional keys from a JSON object and
 * falls back to defaults for any that are absent. It returns null for an imageType other than
 * "text" or "base64". getCompressedBitmap takes its maximum width from web module settings and
 * writes the scaled image to a new file from FileManager.
 */
package com.galvovio.navmobile.managers

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.text.TextPaint
import android.util.Base64
import com.galvovio.navmobile.NAVmobileApplication
import com.galvovio.navmobile.utils.TypefaceUtil
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream

object BitmapManager {
    /**
     * Pixel sizes: the page width, the vertical step between baselines, and the text size.
     */
    private const val DEFAULT_PAGE_SIZE = 576
    private const val DEFAULT_ROW_HEIGHT = 20
    private const val DEFAULT_TEXT_SIZE = 18
    @JvmStatic
    fun createBitmap(textContent: String, imageOptions: JSONObject?): Bitmap? {
        // Process image options
        var rowHeight = DEFAULT_ROW_HEIGHT
        // Only "3inch" and "2inch" are recognised. Any other value, including none, keeps the
        // 576-pixel page.
        var printerWidth = ""
        var textSize = DEFAULT_TEXT_SIZE
        var imageType = "text"
        if (imageOptions != null) {
            if (imageOptions.has("rowHeight")) {
                rowHeight = imageOptions.getInt("rowHeight")
            }
            if (imageOptions.has("printerWidth")) {
                printerWidth = imageOptions.getString("printerWidth")
            }
            if (imageOptions.has("textSize")) {
                textSize = imageOptions.getInt("textSize")
            }
            if (imageOptions.has("imageType")) {
                imageType = imageOptions.getString("imageType")
            }
        }

        // Create bitmap
        var bitmap: Bitmap? = null
        if (imageType == "text") {
            var pageSize = DEFAULT_PAGE_SIZE
            // Example: "2inch" gives a 384-pixel-wide page, while "3inch" or anything else gives
            // 576.
            pageSize = if (printerWidth == "3inch") {
                576
            } else if (printerWidth == "2inch") {
                384
            } else {
                576
            }
            // Each newline starts a new row, so a trailing newline still adds an empty last row.
            val lines: Array<String> = textContent.split("\n").toTypedArray()
            val textPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
            textPaint.isFakeBoldText = true
            TypefaceUtil.overrideFont(
                NAVmobileApplication.appContext,
                "MONOSPACE",
                "fonts/KawkabMono-Regular.ttf"
            )
            textPaint.typeface = Typeface.MONOSPACE
            textPaint.textSize = textSize.toFloat()
            textPaint.color = Color.BLACK
            textPaint.textAlign = Paint.Align.LEFT
            // One extra row leaves room below the last baseline. Example: 3 lines at rowHeight 20
            // give an image 80 pixels high, with baselines at 20, 40 and 60.
            val imageHeight = (lines.size + 1) * rowHeight
            bitmap = Bitmap.createBitmap(pageSize, imageHeight, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            canvas.drawColor(Color.WHITE)
            var offset = rowHeight.toFloat()
            for (line in lines) {
                val measuredWidth = FloatArray(1)
                // breakText returns how many characters fit in pageSize pixels. When the measured
                // width reaches the page width, only that prefix is drawn, so long lines are cut
                // off rather than wrapped.
                val numBytes = textPaint.breakText(
                    line,
                    true,
                    pageSize.toFloat(),
                    measuredWidth
                )
                if (measuredWidth[0] >= pageSize) {
                    canvas.drawText(
                        line,
                        0,
                        numBytes,
                        10f,
                        offset,
                        textPaint
                    )
                } else {
                    canvas.drawText(line, 10f, offset, textPaint)
                }
                offset += rowHeight.toFloat()
            }
        } else if (imageType == "base64") {
            // Base64.decode throws IllegalArgumentException on malformed input, and nothing here
            // catches it. decodeByteArray returns null when the bytes are not an image.
            val bytes = Base64.decode(textContent, Base64.DEFAULT)
            bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        } else {
            bitmap = null
        }
        return bitmap
    }

    /**
     * Scales the picture down to at most desiredWidth and keeps the aspect ratio. Smaller pictures
     * keep their size and are never scaled up.
     */
    fun getCompressedBitmap(inputStream: InputStream?): File? {
        // Decode picture
        val bitmap = BitmapFactory.decodeStream(inputStream)

        // Compress image
        val app = NAVmobileApplication.DMSApplication
        val maxWidth = app.webModuleSettings.getSetting("maxSnapshotWidth")
        // An empty setting means 1000, any number outside 1000..5000 is also forced to 1000, and
        // toInt throws on non-numeric text. Example: a setting of "3000" and a 4000x3000 photo
        // give f≈1.33, so the result is 3000x2250.
        var desiredWidth = if (maxWidth == "") 1000 else maxWidth.toInt()
        desiredWidth = if (desiredWidth in 1000..5000) desiredWidth else 1000
        var newWidth: Int
        var newHeight: Int
        if (bitmap.width > desiredWidth) {
            val f = bitmap.width.toFloat() / desiredWidth
            newWidth = desiredWidth
            newHeight = (bitmap.height / f).toInt()
        } else {
            newWidth = bitmap.width
            newHeight = bitmap.height
        }
        val resized = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true)
        val fileManager = FileManager()
        val tempPhotoFile =
            fileManager.createImageFileInPublicDirectory(app.appManager.mainActivity, "small")

        // Write compressed image to file
        FileOutputStream(tempPhotoFile).use { out ->
            resized.compress(Bitmap.CompressFormat.JPEG, 100, out)
            out.flush()
        }
        // Both bitmaps are recycled once the file is written, so only the file reaches the caller.
        resized.recycle()
        bitmap.recycle()
        return tempPhotoFile
    }
}
