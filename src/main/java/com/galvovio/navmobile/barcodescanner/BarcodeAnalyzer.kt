/*
 * A CameraX frame analyzer that runs ML Kit barcode detection for every format on each frame. For
 * each detected barcode with a raw value it shows a toast and starts MainActivity for a result
 * through the application's main activity, passing the value as the SCAN_RESULT extra. When no
 * barcodes are found, it clears the outline in the BarcodeBoxView. Scale factors are recomputed on
 * every frame from the preview size and the frame size.
 */
package com.galvovio.navmobile.barcodescanner

import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.graphics.RectF
import android.widget.Toast
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import com.galvovio.navmobile.Constants
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import com.galvovio.navmobile.NAVmobileApplication
import com.galvovio.navmobile.activities.MainActivity

@Deprecated("Not used")
class BarcodeAnalyzer(val context: Context, val barcodeBoxView: BarcodeBoxView, private val previewViewWidth: Float, private val previewViewHeight: Float): ImageAnalysis.Analyzer {

    companion object {
        /**
         * Read once, when the class is first initialized, from
         * NAVmobileApplication.dMSApplication.
         */
        val app: NAVmobileApplication = NAVmobileApplication.dMSApplication
    }
    private var scaleX: Float = 1f
    private var scaleY: Float = 1f
    private fun translateX(x: Float) = x * scaleX
    private fun translateY(y: Float) = y * scaleY
    /**
     * Maps an image-space rectangle into preview coordinates by scaling each edge with the current
     * per-frame factors.
     */
    private fun adjustBoundingRect(rect: Rect) = RectF(
        translateX(rect.left.toFloat()), translateY(rect.top.toFloat()),
        translateX(rect.right.toFloat()), translateY(rect.bottom.toFloat())
    )
    override fun analyze(image: ImageProxy) {

        var output = ""
        val mediaImage = image.image
        val imageHeight: Int
        val imageWidth: Int

        if (mediaImage != null) {
            imageHeight = mediaImage.height
            imageWidth = mediaImage.width
            // The factors pair preview width with image height and preview height with image
            // width. For example, a 1080 preview width over a 1280 image height gives 0.84375.
            scaleX = previewViewWidth / imageHeight
            scaleY = previewViewHeight / imageWidth
            val inputImage = InputImage.fromMediaImage(mediaImage, image.imageInfo.rotationDegrees)
            val options = BarcodeScannerOptions.Builder()
                .setBarcodeFormats(
                    Barcode.FORMAT_ALL_FORMATS)
                .build()
            // A new scanner client is built for every frame, so it is closed once the task
            // completes.
            val scanner = BarcodeScanning.getClient(options)

                scanner.process(inputImage)
                    .addOnSuccessListener { barcodes ->
                        if(barcodes.isNotEmpty()) {

                            // Each barcode with a raw value triggers its own toast and activity
                            // launch.
                            for (barcode in barcodes.filter { it.rawValue != null }) {
                                output = barcode.rawValue.toString()
                                Toast.makeText(context, "Value: $output", Toast.LENGTH_LONG).show()
                                val returnIntent = Intent(context, MainActivity::class.java)
                                returnIntent.putExtra("SCAN_RESULT", output)
                                // The request code lets the returned result be matched to this
                                // scan.
                                app.appManager.mainActivity.startActivityForResult(returnIntent, Constants.BARCODE_SCAN_DEVICE_DEPLOY_CODE)
                                scanner.close()
                            }

                        }
                        else {
                            barcodeBoxView.setRect(RectF())
                        }
                    }
                    .addOnFailureListener {

                    }
                    .addOnCompleteListener {
                        // Closing the frame lets CameraX deliver the next one.
                        scanner.close()
                        // The complete listener runs after success or failure, so the frame is
                        // released either way.
                        image.close()
                    }
        } else {
            // Closing the frame lets CameraX deliver the next one.
            image.close()
        }
    }
}
