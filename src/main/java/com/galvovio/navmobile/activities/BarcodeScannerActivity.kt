/*
 * Opens the back camera with a live preview and scans frames for a fixed set of barcode formats.
 * The first decoded value goes back to the caller as the "SCAN_RESULT" extra with RESULT_OK. If
 * camera permission is missing, it asks for it and binds the camera only when granted; if refused,
 * it shows a toast and stays open. Frames are analysed on one background thread, and each frame is
 * closed only after ML Kit's task completes. With ImageAnalysis's default keep-only-latest mode,
 * the next frame is not delivered until then. The executor and scanner are released in onDestroy.
 */
package com.galvovio.navmobile.activities

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.galvovio.navmobile.Constants
import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import com.galvovio.navmobile.R
import com.galvovio.navmobile.databinding.ActivityBarcodeScannerBinding
import com.galvovio.navmobile.managers.LogManager
import java.util.concurrent.Executors

class BarcodeScannerActivity : AppCompatActivity() {
    private lateinit var binding: ActivityBarcodeScannerBinding
    /**
     * Set only inside the camera-provider callback, so it stays null if the camera never binds,
     * and the safe call in onDestroy covers that case.
     */
    private var scanner: BarcodeScanner? = null
    /**
     * A single thread means frames are handed to the analyzer one at a time, off the main thread.
     */
    private val analysisExecutor = Executors.newSingleThreadExecutor()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityBarcodeScannerBinding.inflate(layoutInflater)
        setContentView(binding.root)
        if (hasCameraPermission()) {
            bindCameraUseCases()
        } else {
            requestPermission()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        analysisExecutor.shutdown()
        scanner?.close()
    }

    private fun hasCameraPermission() = ActivityCompat.checkSelfPermission(
        this,
        android.Manifest.permission.CAMERA
    ) == PackageManager.PERMISSION_GRANTED

    private fun requestPermission() {
        cameraRequestPermission.launch(android.Manifest.permission.CAMERA)
    }

    private fun bindCameraUseCases() {
        val cameraProviderFuture = ProcessCameraProvider.getInstance(this)
        // The listener runs on the main executor, so get() returns without blocking once the
        // provider is ready, and binding happens on the UI thread.
        cameraProviderFuture.addListener({
            val cameraProvider = cameraProviderFuture.get()
            val preview = Preview.Builder().build()
                .also { it.setSurfaceProvider(binding.cameraView.surfaceProvider) }

            // Only these nine formats are decoded; barcodes of any other format produce no result.
            val options = BarcodeScannerOptions.Builder()
                .setBarcodeFormats(
                    Barcode.FORMAT_CODE_128,
                    Barcode.FORMAT_CODE_39,
                    Barcode.FORMAT_CODE_93,
                    Barcode.FORMAT_EAN_8,
                    Barcode.FORMAT_EAN_13,
                    Barcode.FORMAT_QR_CODE,
                    Barcode.FORMAT_UPC_A,
                    Barcode.FORMAT_UPC_E,
                    Barcode.FORMAT_PDF417
                ).build()
            //init scanner
            val barcodeScanner = BarcodeScanning.getClient(options)
            scanner = barcodeScanner
            val imageAnalysis = ImageAnalysis.Builder().build()
            imageAnalysis.setAnalyzer(
                analysisExecutor,
                { imageProxy ->
                    processImageProxy(barcodeScanner, imageProxy)
                })


            val cameraSelector = CameraSelector.DEFAULT_BACK_CAMERA

            // If binding fails, the error is logged and the activity stays open with no preview or
            // scanning.
            try {
                cameraProvider.bindToLifecycle(
                    this,
                    cameraSelector,
                    preview,
                    imageAnalysis
                )
            } catch (illegalStateException: IllegalStateException) {

                LogManager.error(illegalStateException.message ?: "")
            } catch (illegalArgumentException: IllegalArgumentException) {
                LogManager.error(illegalArgumentException.message ?: "")
            }
        }, ContextCompat.getMainExecutor(this))
    }

    private fun processImageProxy(barcodeScanner: BarcodeScanner, imageProxy: ImageProxy) {
        // Frames without a media image are skipped without being sent to the scanner.
        imageProxy.image?.let { image ->
            val inputImage =
                InputImage.fromMediaImage(image, imageProxy.imageInfo.rotationDegrees)

            barcodeScanner.process(inputImage)
                .addOnSuccessListener { barcodeList ->
                    val barcode = barcodeList.firstOrNull { it.rawValue != null }
                    barcode?.let {
                        // The request code comes from the launching intent, falling back to
                        // BARCODE_SCAN_REQUEST_CODE when the caller did not set one.
                        val activityCode = intent.getIntExtra(
                            "ActivityRequestCode",
                            Constants.BARCODE_SCAN_REQUEST_CODE
                        )

                        // This local Intent shadows the activity's own intent and carries only the
                        // scan result back to the caller.
                        val intent = Intent()
                        intent.putExtra("SCAN_RESULT", "${barcode.rawValue}")
                        setResult(RESULT_OK, intent)

                        finishActivity(activityCode)
                        // finish() is what delivers the result set above to the activity that
                        // launched this one.
                        this.finish()
                    }
                }
                .addOnFailureListener {
                    LogManager.error(it.message ?: "")
                }.addOnCompleteListener {
                    // Runs after both success and failure, so each frame is released whatever the
                    // outcome, letting the analyzer receive the next one.
                    imageProxy.image?.close()
                    imageProxy.close()
                }
        }

    }

    /**
     * Registered in a property initializer so registration happens while the activity is being
     * constructed, before it starts, as the Activity Result API requires.
     */
    private val cameraRequestPermission = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) {
        // The boolean says whether CAMERA was granted; only then is the camera bound.
        if (it) {
            bindCameraUseCases()
        } else {
            Toast.makeText(
                this,
                "${this.application.getString(R.string.err_msg_missing_camera_permission)}",
                Toast.LENGTH_LONG
            ).show()
        }
    }
}
