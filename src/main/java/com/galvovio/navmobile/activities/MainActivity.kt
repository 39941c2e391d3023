/*
 * Hosts the app's web UI in a WebView and connects it to native features such as NFC, file and
 * gallery picking, barcode scanning, the camera, location, Bluetooth and two payment SDKs.
 * onCreate builds the WebView wrapper, initializes configuration and loads either the last URL, a
 * system task page or the root web module index. onResume registers this activity and the wrapper
 * with context.appManager, resets the command-id fields, applies settings and schedules a periodic
 * background worker. Each launcher callback answers the page through appManager's success or error
 * JavaScript callbacks under a stored command id, so that id must be set before the matching
 * launcher is started and is shared by every pending request.
 */
package com.galvovio.navmobile.activities

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.app.ProgressDialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.Ndef
import android.os.Bundle
import android.provider.MediaStore
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.webkit.WebView
import android.widget.Toast

import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager

import com.galvovio.navmobile.Constants
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.wallet.AutoResolveHelper
import com.google.android.gms.wallet.PaymentData
import com.google.android.gms.wallet.contract.TaskResultContracts
import com.galvovio.navmobile.NAVmobileApplication
import com.galvovio.navmobile.NdefReaderTask
import com.galvovio.navmobile.R
import com.galvovio.navmobile.backgroundWork.DMAgent
import com.galvovio.navmobile.databinding.MainBinding
import com.galvovio.navmobile.handlers.PendingFilesUIHandler
import com.galvovio.navmobile.managers.BarcodeManager
import com.galvovio.navmobile.managers.BitmapManager
import com.galvovio.navmobile.managers.ConfigurationManager
import com.galvovio.navmobile.managers.LogManager
import com.galvovio.navmobile.serverclient.NAVmobileFirebaseListenerService
import com.galvovio.navmobile.utils.Utils
import com.galvovio.navmobile.webViewWrapper.IWebViewWrapper
import com.galvovio.navmobile.webViewWrapper.StandardWebView
import com.fenlalio.mobilepaymentssdk.MyPos

import java.io.File
import java.io.InputStream
import java.util.concurrent.TimeUnit

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Every registerForActivityResult launcher below is a property initializer. Each is therefore
 * registered while the activity is being constructed, before onCreate, which is early enough for
 * the Activity Result API's rule that registration happen before the activity is started.
 */
class MainActivity : AppCompatActivity() {
     /**
      * Private argument string passed to appManager.getLocation when a location permission is
      * granted; onResume gives it "" if it has not been set yet.
      */
     private lateinit var commandArgs: String
     /**
      * Command id answered by most callbacks: gallery, file pick, permission, location, Bluetooth,
      * payment and device-deploy results. Because it is lateinit, reading it before anything
      * assigns it throws, so handlePermissionResponse checks isInitialized first.
      */
     lateinit var lastCommandId: String
     /**
      * Command id used only by the barcode scan result and by a denied scan permission, so a scan
      * can be answered even when lastCommandId has moved on.
      */
     lateinit var lastBarcodeCommandId: String
     /**
      * Receives a copy of lastCommandId when the camera permission is granted.
      */
     lateinit var selectPictureCommandId: String
     /**
      * Command id answered by the camera result and execTakePictureCallback; if it is unset or
      * empty, execTakePictureCallback reports an error under lastCommandId instead.
      */
     lateinit var takePictureCommandId: String
     
     private lateinit var binding: MainBinding
     /**
      * Wrapper around the WebView created in setupWebView; it is passed to appManager on every
      * resume, so callbacks reach the page shown by this instance.
      */
     private lateinit var mWebView: IWebViewWrapper

     /**
      * Application object that owns the managers used throughout (config, app, file, security, web
      * module settings); it is assigned in onCreate.
      */
     private lateinit var context: NAVmobileApplication

    /**
     * Dismissed and cleared in onPause, so no progress dialog stays attached to a window that is
     * no longer in the foreground.
     */
    private var progressDialog: ProgressDialog? = null

    /**
     * Intents delivered to an already running instance are routed to the NFC handling in
     * handleIntent.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleIntent(intent)
    }

    companion object {
        @JvmField
        var NFCTagData = ""
    }

    /**
     * Handles two NFC actions and ignores all others. NDEF_DISCOVERED is read only when the MIME
     * type is text/plain; any other type is just logged. TECH_DISCOVERED is read when the tag
     * lists the Ndef technology. The actual read runs in NdefReaderTask, not here.
     */
    private fun handleIntent(intent: Intent) {
        val action = intent.action
        if (NfcAdapter.ACTION_NDEF_DISCOVERED == action) {
            val type = intent.type
            if ("text/plain" == type) {
                val tag = intent.getParcelableExtra<Tag>(NfcAdapter.EXTRA_TAG)
                NdefReaderTask().execute(tag)
            } else {
                Log.d("NfcDemo", "Wrong mime type: $type")
            }
        } else if (NfcAdapter.ACTION_TECH_DISCOVERED == action) {
            val tag = intent.getParcelableExtra<Tag>(NfcAdapter.EXTRA_TAG)!!
            // The tag is read only if its technology list contains Ndef; break ensures a single read.
            for (tech in tag.techList) if (Ndef::class.java.name == tech) {
                NdefReaderTask().execute(tag)
                break
            }
        }
    }

    /**
     * Offers to open the store page of a barcode scanner app and returns the shown dialog so the
     * caller can keep or dismiss it. The Yes action uses entry 2 of
     * BarcodeManager.TARGET_ALL_KNOWN, so that collection needs at least three entries. When no
     * app handles the market: URI, ActivityNotFoundException is caught and only a warning is
     * logged, so the tap has no visible effect.
     */
    fun showDownloadDialog(): AlertDialog {
        val builder = AlertDialog.Builder(this)
        val alertTitle: String = context.getString(R.string.msg_missing_barcode_scanner_app_title)
        val alertMessage: String = context.getString(R.string.msg_missing_barcode_scanner_app_content)
        val buttonYes: String = context.getString(R.string.button_yes)
        val buttonNo: String = context.getString(R.string.button_no)
        builder.setTitle(alertTitle)
        builder.setMessage(alertMessage)
        builder.setPositiveButton(buttonYes) { _, _ ->
            val targetBarcodeScanner = BarcodeManager.TARGET_ALL_KNOWN[2]
            val marketUri: Uri = Uri.parse("market://details?id=$targetBarcodeScanner")
            val marketIntent = Intent(Intent.ACTION_VIEW, marketUri)
            try {
                startActivity(marketIntent)
            } catch (e: ActivityNotFoundException) {
                LogManager.warn("Google Play is not installed cannot install $targetBarcodeScanner")
            }
        }
        // An empty listener still closes the dialog, because AlertDialog buttons dismiss by
        // default.
        builder.setNegativeButton(buttonNo) { _, _ -> }
        return builder.show()
    }

    /**
     * The order of steps matters. binding must exist before setupWebView, which adds the WebView
     * to binding.webViewContainer. context must be assigned before setupWebView, because
     * StandardWebView receives it. configManager.initialize must run before loadHostedWebApp,
     * which reads isCurrentAppSystem and lastLoadedUrl.
     */
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = MainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        context = (application as NAVmobileApplication)

        setupWebView()
        context.configManager.initialize()

        loadHostedWebApp()

        // The listener service is started only when checkPlayServices returns true. startService
        // can throw IllegalStateException when background service starts are not allowed. Both
        // catch blocks only log, so a failed start never stops onCreate.
        if (checkPlayServices()) {
            try {
                val fcmJobIntentService = Intent(
                    this,
                    NAVmobileFirebaseListenerService::class.java
                )

                startService(fcmJobIntentService)
            } catch (e: IllegalStateException) {
                LogManager.error("NAVmobileFirebaseListenerService not started", e.message.toString())

            } catch (ex: Exception) {
                LogManager.error("NAVmobileFirebaseListenerService not started", ex.message.toString())
            }
        }

        // Pull-to-refresh asks for confirmation before the system sync page is loaded. Both
        // buttons clear the refresh spinner, and setCancelable(false) means the dialog cannot be
        // dismissed without a button, so the spinner is always reset.
        binding.activityMainSwipeRefreshLayout.setOnRefreshListener { // Ask whether to start the system sync

            // Falls back to the application's static dMSApplication if the context field has not
            // been assigned.
            if (!::context.isInitialized) {
                context = NAVmobileApplication.dMSApplication
            }

            val builder = AlertDialog.Builder(this)
            builder.setTitle(context.getString(R.string.app_name)).setMessage(
                context.getString(R.string.msg_start_sync)
            )
                .setPositiveButton(android.R.string.ok) { _, _ ->
                    loadSystemSyncTask()
                    binding.activityMainSwipeRefreshLayout.isRefreshing = false
                }
                .setNegativeButton(android.R.string.cancel) { _, _ ->
                    binding.activityMainSwipeRefreshLayout.isRefreshing = false
                }
                .setCancelable(false).create().show()
        }
    }

    /**
     * Creates the WebView with the container's context and attaches it to the layout. It then
     * wraps the view in StandardWebView with the application and this activity, and initializes
     * the wrapper before onCreate loads any page.
     */
    private fun setupWebView(){
        val container = binding.webViewContainer
        val newWebView = WebView(container.context)
        binding.webViewContainer.addView(newWebView)

        mWebView = StandardWebView(context, newWebView, this)

        mWebView.initialize()
    }

    /**
     * Returns false without querying Google when the web module setting "noGCM" is exactly the
     * string "true". Otherwise a result of 0 (ConnectionResult.SUCCESS) returns true. Any other
     * code returns false after either showing Google's resolution dialog (for user-resolvable
     * errors) or logging a warning, so the listener service is not started in that case.
     */
    private fun checkPlayServices(): Boolean {
        val disableGoogleServices = context.webModuleSettings.getSetting("noGCM")
        if (disableGoogleServices == "true" ) return false
        val instance: GoogleApiAvailability = GoogleApiAvailability.getInstance()
        val isGooglePlayServiceAvailable: Int = instance.isGooglePlayServicesAvailable(this)
        return if (isGooglePlayServiceAvailable != 0) {
            if (instance.isUserResolvableError(isGooglePlayServiceAvailable)) {
                val errDialog: Dialog? =
                    instance.getErrorDialog(
                        this,
                        isGooglePlayServiceAvailable,
                        9000
                    )
                errDialog?.show()
            } else {
                LogManager.warn(getString(R.string.err_google_play_services_unsupported))
            }
            false
        } else true
    }

    /**
     * Answers a take-picture request. If takePictureCommandId is unset or "", the error text is
     * sent under lastCommandId with the final flag true. Otherwise the resized image path is sent
     * under takePictureCommandId with the flag false.
     */
    fun execTakePictureCallback(resizedImagePath: String) {
        if (!::takePictureCommandId.isInitialized || takePictureCommandId == "") {
            context.appManager.completeTakePicture(
                mWebView,
                lastCommandId,
                getString(R.string.err_msg_command_not_initialised, "takePictureCommandId"),
                true
            )
        } else {
            context.appManager.completeTakePicture(
                mWebView,
                takePictureCommandId,
                resizedImagePath,
                false
            )
        }
    }

    /**
     * Stores the last loaded URL under the key "lastLoadedUrl", but only when it is non-empty, so
     * an empty value never overwrites the bundle entry.
     */
    public override fun onSaveInstanceState(outState: Bundle) {
        // Save the last loaded URL
        if (!context.configManager.lastLoadedUrl.isNullOrEmpty()) {
            outState.putString("lastLoadedUrl", context.configManager.lastLoadedUrl)
        }
        super.onSaveInstanceState(outState)
    }

    /**
     * Rendering switches to the software layer first and back to hardware at the end of the
     * method, so all setup between those two calls runs while the WebView renders in software.
     */
    override fun onResume() {
        super.onResume()

        mWebView.setLayerType(View.LAYER_TYPE_SOFTWARE)

        // Re-registered on every resume, so that appManager's callbacks target this instance and
        // its wrapper even after the activity has been recreated.
        context.appManager.mainActivity = this
        context.appManager.mWebView = mWebView

        // Gives every command-id field a default of "" so later reads do not throw; values that
        // are already set are kept.
        if (!::lastCommandId.isInitialized) lastCommandId = ""
        if (!::commandArgs.isInitialized) commandArgs = ""
        if (!::lastBarcodeCommandId.isInitialized) lastBarcodeCommandId = ""
        if (!::selectPictureCommandId.isInitialized) selectPictureCommandId = ""
        if (!::takePictureCommandId.isInitialized) takePictureCommandId = ""

        // Runs after mainActivity and mWebView have been handed to appManager.
        context.appManager.initialize()

        // An empty setting lets the user rotate freely, "portrait" or "landscape" locks the
        // screen, and any other non-empty value (for example "auto") leaves requestedOrientation
        // unchanged from before.
        val orientation = context.webModuleSettings.getSetting("orientation")
        if (orientation != "") {
            if (orientation == "portrait") {
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            } else if (orientation == "landscape") {
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            }
        } else {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER
        }

        // FLAG_SECURE blocks screenshots and hides the content in the recent-apps view. Because it
        // is re-evaluated on each resume, a changed security setting applies the next time the
        // activity comes to the foreground.
        if (!context.securityManager.isAppScreenshotEnabled) {
            window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        }

        checkForLegacyWebView()

        // Orientation was read above, before this call, so it uses the settings that were loaded
        // before initSettings runs on this resume.
        context.webModuleSettings.initSettings()

        // This local shadows the context field for the rest of onResume; the WorkManager call
        // below writes this.context to reach the field instead.
        val context = applicationContext as NAVmobileApplication

        PendingFilesUIHandler.execute(context, this)

        // The periodic DMAgent job receives syncType "background" and runs only while a network
        // connection is available.
        val backgroundJobData = Data.Builder()
            .putString("syncType", "background")
            .build()

        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

        // 15 minutes is the shortest interval WorkManager allows for periodic work.
        val workerRequest = PeriodicWorkRequest.Builder(DMAgent::class.java, 15 , TimeUnit.MINUTES)
            .setInputData(backgroundJobData)
            .setConstraints(constraints)
            .build()

        // Unique work named "DMAgent" with the UPDATE policy, so enqueuing on every resume updates
        // the existing schedule instead of adding a second periodic job.
        WorkManager.getInstance(this.context)
            .enqueueUniquePeriodicWork("DMAgent", ExistingPeriodicWorkPolicy.UPDATE, workerRequest)

        // Switch the web view back to hardware rendering
        mWebView.setLayerType(View.LAYER_TYPE_HARDWARE)
    }

    /**
     * Compares only the major component of the version string. For example, "70.0.3538.110" gives
     * 70 < 71 and shows the update toast, while "71.0.1" or "120.0.6099.43" shows nothing. toInt
     * throws NumberFormatException if the first component is not numeric.
     */
    private fun checkForLegacyWebView() {
        val webViewVersion: String = mWebView.getWebViewVersion(false)!!
        val webViewVersionParts =
            webViewVersion.split(".").toTypedArray()
        val minWebViewVersion = "71.0.3578.99"
        val minWebViewVersionParts =
            minWebViewVersion.split(".").toTypedArray()
        if (webViewVersionParts.isNotEmpty() && minWebViewVersionParts.isNotEmpty()) {
            val minVersionPartOne: Int = minWebViewVersionParts[0].toInt()
            val deviceVersionPartOne: Int = webViewVersionParts[0].toInt()
            if (deviceVersionPartOne < minVersionPartOne) {
                Toast.makeText(
                    context,
                    context.getString(R.string.lbl_webview_update_to_latest_version),
                    Toast.LENGTH_LONG
                ).show()
            }
        }
    }

    /**
     * Dismisses any progress dialog and then saves the local web module settings as JSON on every
     * pause, so settings changed while in the foreground survive if the process is killed.
     */
    override fun onPause() {
        super.onPause()
        if (progressDialog != null) {
            progressDialog?.dismiss()
            progressDialog = null
        }
        context.webModuleSettings.saveLocalSettingsAsJSON()
    }

    /**
     * Picks the start page. A non-system app with a saved URL reloads that URL. A system app opens
     * the system home task file. Otherwise currentAppCode is set to the stored root code and the
     * index file in the default web module folder is loaded. A missing index throws, and the catch
     * block only logs it, so no page is loaded in that case.
     */
    fun loadHostedWebApp() {
        try {
            if (!context.configManager.isCurrentAppSystem
                && !context.configManager.lastLoadedUrl.isNullOrEmpty()
            ) {
                mWebView.loadUrl(context.configManager.lastLoadedUrl)
            } else {
                if (context.configManager.isCurrentAppSystem) {
                    val str =
                        "file:///" + ConfigurationManager.ROOT_SYSAPP_HOME_TASK_FILE_PATH
                    mWebView.loadUrl(str)
                } else {
                    val rootAppCode = context.configManager.retrieveAppCode()

                    context.configManager.currentAppCode = rootAppCode
                    val localPath: String =
                        context.fileManager.retrieveDefaultWebModuleFolderPath() + "/" + ConfigurationManager.ROOT_WEB_INDEX_FILE_NAME
                    if (!context.fileManager.exists(localPath)) {
                        throw Exception("Root web file not found")
                    }
                    val str =
                        "file:///" + localPath
                    mWebView.loadUrl(str)
                }
            }
        } catch (ex: Exception) {
            LogManager.error("Task Load", ex.message.toString())
        }
    }

    /**
     * Used by the pull-to-refresh dialog. currentAppCode is switched to "SYS" before the sync task
     * page is loaded.
     */
    fun loadSystemSyncTask() {
        try {
            context.configManager.currentAppCode = "SYS"
            val str = "file:///" + ConfigurationManager.ROOT_SYSAPP_SYNC_TASK_FILE_PATH
            mWebView.loadUrl(str)
        } catch (ex: Exception) {
            LogManager.error("Task Load", ex.message.toString())
        }
    }

    /**
     * Work is posted with runOnUiThread, so this can be called from any thread. The error dialog
     * is shown, and the password change page is loaded right away in the same runnable; it does
     * not wait for OK.
     */
    fun loadSystemPasswordChangeTask() {
        try {
            runOnUiThread {
                val builder: AlertDialog.Builder = AlertDialog.Builder(this)
                builder.setTitle(application.getString(R.string.msg_error_title))
                    .setMessage(application.getString(R.string.err_msg_pass_change_required))
                    .setPositiveButton(
                        getString(R.string.button_ok)
                    ) { dialog, which -> }
                    .show()
                context.configManager.currentAppCode = "SYS"
                val file = "file:///" + ConfigurationManager.ROOT_SYSAPP_PASSWORD_CHANGE_TASK_FILE_PATH
                mWebView.loadUrl(file)
            }

        } catch (ex: Exception) {
            LogManager.error("Task Load", ex.message.toString())
        }
    }

    /**
     * Back is always consumed: the page's navigatePrior is called if $ma.uiManager provides it,
     * and the try/catch inside the script keeps a missing object from raising a JavaScript error.
     * Because true is returned, Back never reaches the default handling that would finish the
     * activity.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Let the web app handle the Back button
        return if (keyCode == KeyEvent.KEYCODE_BACK) {

            val script = "try{" +
                    "if(\$ma && \$ma.uiManager && \$ma.uiManager.navigatePrior){ " +
                    "\$ma.uiManager.navigatePrior()" +
                    "}" +
                    "}catch(err){}"

            mWebView.evaluateJavascript(script) { s -> Log.d("LogName", s) }

            true

        } else super.onKeyDown(keyCode, event)
    }

    /**
     * Only installs this activity as the view's context-menu listener, so the activity's
     * onCreateContextMenu builds menus for that view.
     */
    override fun registerForContextMenu(view: View) {
        view.setOnCreateContextMenuListener(this)
    }

    /**
     * Handles a gallery pick; a result with no Intent produces no callback. The first URI's image
     * is compressed once, and that compressed path is used as "url" for every item, including
     * every clip item. A non-OK result sends {"success":false} as a success callback, and any
     * exception goes to the error callback with its message.
     */
    private val readGalleryIntentLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->

        result.data?.let {

            try {
                val byteArrayToSend: InputStream? = it.data?.let { uri ->
                    context.contentResolver.openInputStream(
                        uri
                    )
                }
                val compressedImageBitmapPath: String =
                    "file://" + BitmapManager.getCompressedBitmap(byteArrayToSend)!!.absolutePath

                if (result.resultCode == Activity.RESULT_OK){
                    if (result.data?.data != null) {

                        if (it.data != null) {
                            val fileUri: Uri = it.data!!

                            val mimeType = contentResolver.getType(fileUri)

                            // Builds the single-pick JSON by string concatenation with the keys
                            // localUrl, url and mime.
                            val jsonFileObjectString: String =
                                "{ \"localUrl\":\"" + Utils.getPath(context, fileUri) + "\", " +
                                        "\"url\":\"" + compressedImageBitmapPath + "\"," +
                                        "\"mime\":\"" + mimeType + "\"}"

                            context.appManager.execSuccessJSCallback(
                                mWebView,
                                lastCommandId,
                                jsonFileObjectString
                            )
                        }

                        // Single file
                    } else if (result.data?.clipData != null) {
                        // Multi-select builds a JSON array by hand: each item adds "{...}," and
                        // the last comma is removed below. For two items this gives
                        // "[{...},{...}]".
                        var jsonFileObjectsString = "["

                        for (i in 0 until result.data?.clipData!!.itemCount) {

                            val fileUri = result.data?.clipData!!.getItemAt(i).uri

                            val mimeType = contentResolver.getType(fileUri)

                            jsonFileObjectsString += "{ \"localUrl\":\"" + Utils.getPath(context, fileUri) + "\"," +
                                    " \"url\":\"" + compressedImageBitmapPath + "\"," +
                                    "\"mime\":\"" + mimeType + "\"},"

                        }
                        jsonFileObjectsString =
                            jsonFileObjectsString.substring(0, jsonFileObjectsString.length - 1)
                        jsonFileObjectsString += "]"

                        context.appManager.execSuccessJSCallback(
                            mWebView,
                            lastCommandId,
                            jsonFileObjectsString
                        )
                    }
                }else{
                    context.appManager.execSuccessJSCallback(
                        mWebView,
                        lastCommandId,
                        "{\"success\":false}"
                    )
                }

            }catch (ex: Exception){

                context.appManager.execErrorJSCallback(
                    mWebView,
                    lastCommandId,
                    ex.message.toString()
                )

            }
        }
    }

    /**
     * When granted, opens the system image picker on external images, and its result reaches
     * readGalleryIntentLauncher; a refusal sends an error callback.
     */
    val readGalleryPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted->
        if(isGranted){
            val intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
            readGalleryIntentLauncher.launch(intent)
        } else {
            context.appManager.execErrorJSCallback(
                mWebView,
                lastCommandId,
                "Missing Read Gallery Permissions"
            )
        }
    }

    /**
     * Converts the single granted flag into the IntArray form that handlePermissionResponse
     * expects, passing an empty message on success.
     */
    val readExtStoragePermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted ->
        if (isGranted) {
            handlePermissionResponse(intArrayOf(PackageManager.PERMISSION_GRANTED), "")
        } else {
            handlePermissionResponse(intArrayOf(PackageManager.PERMISSION_DENIED), this@MainActivity.application.getString(
                R.string.err_msg_ext_storage_read_permission_not_granted))
        }
    }

    /**
     * Same conversion as the read launcher, for the write permission result.
     */
    val writeExtStoragePermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted ->
        if (isGranted) {
            handlePermissionResponse(intArrayOf(PackageManager.PERMISSION_GRANTED), "")
        } else {
            handlePermissionResponse(intArrayOf(PackageManager.PERMISSION_DENIED), this@MainActivity.application.getString(
                R.string.err_msg_ext_storage_read_permission_not_granted))
        }
    }

    /**
     * Handles the result of a storage permission request.
     * It fires the success or error javascript callback depending on the user's approval.
     * @param grantResults Int array containing the permission status
     * @param errorMessage String with the error message to be shown in case of denial
     *
     */
    private fun handlePermissionResponse(grantResults: IntArray, errorMessage: String) {
        if (grantResults.isNotEmpty()
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

            // The isInitialized check avoids the exception lateinit throws on read. An empty id
            // sends no callback at all.
            if (::lastCommandId.isInitialized && lastCommandId.isNotEmpty()) {
                context.appManager.execSuccessJSCallback(mWebView, lastCommandId, "{}")
            }
        }else{

            if (::lastCommandId.isInitialized && lastCommandId.isNotEmpty()) {
                context.appManager.execErrorJSCallback(mWebView, lastCommandId, errorMessage)
            }
        }
    }

    /**
     * A single pick (data URI) returns one object with fileUrl, mime and fileSize, while a
     * multi-pick (clipData) returns an array of such objects. fileSize is the descriptor's
     * statSize. If openFileDescriptor returns null, put with a null value removes the key, so
     * fileSize is simply left out of that object. A non-OK result sends {"success":false}.
     */
    private val selectFileIntentLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->

        val data = result.data
        val resultArray = JSONArray()
        var resultObject = JSONObject()
        if (result.resultCode == Activity.RESULT_OK){
            if (result.data?.data != null) {

                var fileUri: Uri? = null

                if (data?.data != null) {
                    fileUri = data.data!!
                    val mimeType = contentResolver.getType(
                        fileUri
                    )
                    val path = Utils.getPath(context, fileUri)
                    val fd = context.contentResolver.openFileDescriptor(fileUri, "r")
                    val fileSize = fd?.statSize
                    fd?.close()


                    resultObject.put("fileUrl", path)
                    resultObject.put("mime", mimeType)
                    resultObject.put("fileSize", fileSize)

                    context.appManager.execSuccessJSCallback(
                        mWebView,
                        lastCommandId,
                        resultObject.toString()
                    )
                }

                // Single file
            } else if (data?.clipData != null) {
                for (i in 0 until data.clipData!!.itemCount) {

                    val fileUri: Uri = data.clipData!!.getItemAt(i).uri

                    val mimeType = contentResolver.getType(fileUri)

                    val path = Utils.getPath(context, fileUri)
                    val fd = context.contentResolver.openFileDescriptor(fileUri, "r")
                    val fileSize = fd?.statSize
                    fd?.close()

                    resultObject.put("fileUrl", path)
                    resultObject.put("mime", mimeType)
                    resultObject.put("fileSize", fileSize)

                    resultArray.put(resultObject)
                    // A fresh object is required here, because the array keeps a reference to the
                    // previous one; reusing it would let the next item overwrite entries already
                    // added.
                    resultObject = JSONObject()
                }

                context.appManager.execSuccessJSCallback(
                    mWebView,
                    lastCommandId,
                    resultArray.toString()
                )
            }
        }else{
            context.appManager.execSuccessJSCallback(
                mWebView,
                lastCommandId,
                "{\"success\":false}"
            )
        }
    }

    /**
     * When granted, requests content of any type with EXTRA_ALLOW_MULTIPLE, which is why the
     * result handler accepts both a single data URI and clipData.
     */
    val selectFilePermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted ->
        if (isGranted)
        {
            val intent = Intent()
                .setType("*/*")
                .setAction(Intent.ACTION_GET_CONTENT)
                .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)

            selectFileIntentLauncher.launch(intent)
        }
        else
        {
            context.appManager.execErrorJSCallback(
                mWebView,
                lastCommandId,
                "Missing Storage Permissions"
            )
        }
    }

    /**
     * When granted, starts BarcodeScannerActivity with the deploy request code; if refused, the
     * page receives the empty result "'{}'". The lambda reads barcodeDeployResult only when the
     * permission result arrives, by which time that later-declared property has been initialized.
     */
    val barcodeDeployRequestLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted->
        if(isGranted){

            val intent = Intent(context, BarcodeScannerActivity::class.java)

            intent.putExtra("ActivityRequestCode", Constants.BARCODE_SCAN_DEVICE_DEPLOY_CODE)

            barcodeDeployResult.launch(intent)

        }else {

            context.appManager.execSuccessJSCallback(
                this.mWebView,
                lastCommandId,
                "'{}'"
            )
        }
    }

    private val barcodeDeployResult = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { onBarcodeDeployResult(it) }

    /**
     * Shared by the launcher and the onActivityResult path. A successful scan passes SCAN_RESULT
     * to BarcodeManager.deployDevice and wraps the returned value in single quotes as a JavaScript
     * string literal; any other result sends '{}'.
     */
    private fun onBarcodeDeployResult(result: ActivityResult) {
        if (result.resultCode == Activity.RESULT_OK) {
            val data = result.data
            val barcodeContent = data?.getStringExtra("SCAN_RESULT")
            val result = BarcodeManager.deployDevice(context ,barcodeContent!!)
            context.appManager.execSuccessJSCallback(
                this.mWebView,
                lastCommandId,
                "'$result'"
            )

        } else {

            context.appManager.execSuccessJSCallback(
                this.mWebView,
                lastCommandId,
                "'{}'"
            )
        }
    }

    /**
     * When granted, starts BarcodeScannerActivity with the scan request code. If refused, the same
     * canceled JSON as a cancelled scan is sent under lastBarcodeCommandId.
     */
    val barcodeScanRequestLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted->
        if(isGranted){

            val intent = Intent(context, BarcodeScannerActivity::class.java)

            intent.putExtra("ActivityRequestCode", Constants.BARCODE_SCAN_REQUEST_CODE)

            barcodeScanResult.launch(intent)

        }else {

            context.appManager.execSuccessJSCallback(
                mWebView,
                lastBarcodeCommandId,
                "'{\"content\":\"\",\"success\":false,\"message\":\"canceled by user\",\"format\":\"\" }'"
            )
        }
    }

    // An outside scanner app (BarcodeJsPlugin, in-app scanner off) answers here: 2000 for a scan, 2100 for a deploy scan.
    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Wraps the legacy result in ActivityResult, so results from outside scanner apps use the
        // same handlers as the launchers.
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == Constants.BARCODE_SCAN_REQUEST_CODE) onBarcodeScanResult(ActivityResult(resultCode, data))
        if (requestCode == Constants.BARCODE_SCAN_DEVICE_DEPLOY_CODE) onBarcodeDeployResult(ActivityResult(resultCode, data))
    }

    private val barcodeScanResult = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { onBarcodeScanResult(it) }

    /**
     * Sends every outcome as a success callback under lastBarcodeCommandId, with success true or
     * false inside the JSON. A null content, a missing Intent and a non-OK result each produce a
     * fixed JSON with an empty content and a message. A missing SCAN_RESULT_FORMAT becomes the
     * text "null" through string interpolation.
     */
    private fun onBarcodeScanResult(result: ActivityResult) {
        if (result.resultCode == Activity.RESULT_OK) {
            val data = result.data
            
            if(data != null) {

                val barcodeContent = data.getStringExtra("SCAN_RESULT")

                if(barcodeContent != null) {
                    // Removes every newline and tab from the scanned text; for example "12\t34\n"
                    // becomes "1234".
                    val content = barcodeContent.replace("\n".toRegex(), "").replace("\t".toRegex(), "")

                    // JSONObject escapes quotes and control characters in the content, so the
                    // built text is valid JSON before it is quoted for JavaScript.
                    val jsonString = JSONObject()
                        .put("content", content)
                        .put("success", true)
                        .put("message", "")
                        .put("format", "${data.getStringExtra("SCAN_RESULT_FORMAT")}")
                        .toString()
                    
                    context.appManager.execSuccessJSCallback(
                        mWebView,
                        lastBarcodeCommandId,
                        toJsStringLiteral(jsonString)
                    )
                }
                else {

                    context.appManager.execSuccessJSCallback(
                        mWebView,
                        lastBarcodeCommandId,
                        "'{\"content\":\"\",\"success\":false,\"message\":\"Barcode scan result is null. Please check the barcode.\",\"format\":\"\" }'"
                    )
                }
            }
            else {

                context.appManager.execSuccessJSCallback(
                    mWebView,
                    lastBarcodeCommandId,
                    "'{\"content\":\"\",\"success\":false,\"message\":\"Missing barcode scan intent.\",\"format\":\"\" }'"
                )
            }

        } else {

            context.appManager.execSuccessJSCallback(
                mWebView,
                lastBarcodeCommandId,
                "'{\"content\":\"\",\"success\":false,\"message\":\"canceled by user\",\"format\":\"\" }'"
            )
        }
    }

    /**
     * Turns text into a single-quoted JavaScript literal. Backslashes are doubled first, so the
     * backslashes added for quotes are not doubled again. U+2028 and U+2029 are escaped because
     * older JavaScript engines treat them as line breaks inside a string literal. For example,
     * JSON {"c":"a\"b"} becomes '{"c":"a\\"b"}', which evaluates back to the original JSON.
     */
    private fun toJsStringLiteral(value: String): String {
        return "'" + value
            .replace("\\", "\\\\")
            .replace("'", "\\'")
            .replace("\u2028", "\\u2028")
            .replace("\u2029", "\\u2029") + "'"
    }

    /**
     * When granted, copies lastCommandId into selectPictureCommandId and starts CameraActivity,
     * passing 42 in the ActivityRequestCode extra.
     */
    val cameraPermissionRequestLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted->
        if(isGranted){

            selectPictureCommandId = lastCommandId

            val intent = Intent(context, CameraActivity::class.java)

            intent.putExtra("ActivityRequestCode", 42)

            cameraActivityIntentLauncher.launch(intent)
        }
    }

    private val cameraActivityIntentLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->

        val data = result.data
        val resultStatus = result.resultCode

        if(resultStatus == Activity.RESULT_OK) {
            try {
                val uriString = data?.getStringExtra(MediaStore.EXTRA_OUTPUT)
                val resultImageBitmapFile: File = File(uriString!!)
                val resultImageBitmap = contentResolver.openInputStream(Uri.fromFile(resultImageBitmapFile))

                val compressedImageBitmap = BitmapManager.getCompressedBitmap(resultImageBitmap)

                val mediaScanIntent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)

                // Convert the compressed image file to Uri
                val f = Uri.fromFile(compressedImageBitmap)

                // Convert f to String Uri
                val contentUri = f.toString()

                // Set up the scanner
                mediaScanIntent.data = f

                sendBroadcast(mediaScanIntent)

                // Do the callback
                context.appManager.completeTakePicture(mWebView, takePictureCommandId, contentUri,false)
            }catch (e: Exception) {

                context.appManager.execErrorJSCallback(mWebView, takePictureCommandId, e.message)
                LogManager.error(e.message.toString())
                return@registerForActivityResult
            }
        } else { // Escape early if cancel was called
            context.appManager.completeTakePicture(mWebView, takePictureCommandId, "", false)
        }

    }

    val getGPSLocationRequestLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { isGrantedMap->
        val fineLocationGranted: Boolean = isGrantedMap[android.Manifest.permission.ACCESS_FINE_LOCATION] ?: false
        val coarseLocationGranted: Boolean = isGrantedMap[android.Manifest.permission.ACCESS_COARSE_LOCATION] ?: false

        if(fineLocationGranted || coarseLocationGranted){
            context.appManager.getLocation(this.mWebView, this.lastCommandId, this.commandArgs)
        }
        else{
            context.appManager.execErrorJSCallback(this.mWebView, this.lastCommandId, "Location permission is not granted")
        }
    }

    /**
     * Requires both BLUETOOTH_CONNECT and BLUETOOTH_SCAN, the runtime permissions Android
     * introduced for Bluetooth; the launcher below handles the single-permission case for older
     * devices.
     */
    val bluetoothPersmissionRequestLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { isGrantedArray->
        val bluetoothConnectGranted: Boolean = isGrantedArray[Manifest.permission.BLUETOOTH_CONNECT] ?: false
        val btscanGranted: Boolean = isGrantedArray[Manifest.permission.BLUETOOTH_SCAN] ?: false

        if(bluetoothConnectGranted && btscanGranted){
            context.appManager.getBTDevicesNames(this.mWebView, this.lastCommandId, "{}")
        }
        else{
            context.appManager.execErrorJSCallback(this.mWebView, this.lastCommandId, "Bluetooth permissions are not granted")
        }
    }

    val bluetoothPersmissionRequestLauncher_LegacyDevices = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted->
        if(isGranted){
            context.appManager.getBTDevicesNames(this.mWebView, this.lastCommandId, "{}")
        }
        else{
            context.appManager.execErrorJSCallback(this.mWebView, this.lastCommandId, "Bluetooth permissions are not granted")
        }
    }

    /**
     * Google Pay result: on SUCCESS with payment data, the billing name and token are sent in a
     * success callback. RESULT_ERROR, CANCELED and INTERNAL_ERROR each send a failure JSON with an
     * error text. Any other status code matches no branch of the when.
     */
    val gpayPaymentResult = registerForActivityResult(
        TaskResultContracts.GetPaymentDataResult()
    ) { result ->
        val intentJSONObject: JSONObject = JSONObject()
        when (result.status.statusCode) {

            CommonStatusCodes.SUCCESS -> {
                result.result?.let {
                    val billingNameAndToken: JSONObject = extractPaymentBillingNameAndToken(it)
                    intentJSONObject.put("status", "success")
                    intentJSONObject.put("billingName", billingNameAndToken.getString("billingName"))
                    intentJSONObject.put("token", billingNameAndToken.getString("token"))

                    context.appManager.execSuccessJSCallback(this.mWebView, this.lastCommandId, intentJSONObject.toString())
                }
            }

            AutoResolveHelper.RESULT_ERROR -> {
                intentJSONObject.put("status", "failure")
                intentJSONObject.put("error", "Code - ${result.status.statusCode}, Message - ${result.status.statusMessage}")

                context.appManager.execErrorJSCallback(this.mWebView, this.lastCommandId, intentJSONObject.toString())
            }

            CommonStatusCodes.CANCELED -> {
                intentJSONObject.put("status", "failure")
                intentJSONObject.put("error", "User cancelled the payment")

                context.appManager.execErrorJSCallback(this.mWebView, this.lastCommandId, intentJSONObject.toString())
            }

            CommonStatusCodes.INTERNAL_ERROR -> {
                intentJSONObject.put("status", "failure")
                intentJSONObject.put("error", "Internal error")

                context.appManager.execErrorJSCallback(this.mWebView, this.lastCommandId, intentJSONObject.toString())
            }
        }

        // Handle the result
        if(result.status.isSuccess)
        {

            context.appManager.execSuccessJSCallback(mWebView, this.lastCommandId, "{ \"status\":\"success\"}")
        }
        else if(result.status.isCanceled || result.status.isInterrupted)
        {
            context.appManager.execSuccessJSCallback(mWebView, this.lastCommandId, "{ \"status\":\"failure\"}")
        }

    }

    /**
     * Reads paymentMethodData.info.billingAddress.name and
     * paymentMethodData.tokenizationData.token from the payment JSON. Any missing key throws
     * JSONException, which is logged and then rethrown to the caller.
     */
    @Throws(JSONException::class)
    private fun extractPaymentBillingNameAndToken(paymentData: PaymentData) : JSONObject {
        val paymentInformation = paymentData.toJson()
        try {
            val paymentMethodData = JSONObject(paymentInformation).getJSONObject("paymentMethodData")

            val billingName = paymentMethodData.getJSONObject("info")
                .getJSONObject("billingAddress")
                .getString("name")

            Log.d("BillingName", billingName)

            val token = paymentMethodData.getJSONObject("tokenizationData")
                .getString("token")

            val extractedData = JSONObject()
            extractedData.put("billingName", billingName)
            extractedData.put("token", token)

            return extractedData
        } catch (e: JSONException) {
            Log.e("handlePaymentSuccess", "Error: $e")
            throw e
        }
    }

    /**
     * MyPos result, shown only through toasts and log entries. The status extra defaults to -2, so
     * an OK result without a status goes to the "Internal API error" branch. Status 0 shows the
     * transaction reference. A null Intent makes status null, which reaches the final branch as
     * "status null". A non-OK result shows "Transaction cancelled".
     */
    val myPosActivityRequest: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->

        val data = result.data
        val resultStatus = result.resultCode

        if(resultStatus == Activity.RESULT_OK) {
            val status = data?.getIntExtra(MyPos.INTENT_EXTRA_STATUS, -2)

            if (status == 0) {
                val reference = data?.getStringExtra(MyPos.INTENT_EXTRA_TRANSACTION_REFERENCE)
                val successText = "Transaction success: Reference - $reference"

                Toast.makeText(this, successText, Toast.LENGTH_SHORT).show()
                LogManager.info("MyPos Payment success: $reference")
            } else if (status == -2) {
                LogManager.error("myPos Payment Internal API error", status.toString())
                Toast.makeText(this, "Internal API error", Toast.LENGTH_LONG).show()
            } else if (status == 15) {
                LogManager.error("myPos Error exceeded limit", status.toString())
                Toast.makeText(this, "Error exceeded limit", Toast.LENGTH_LONG).show()
            } else if (status == 5) {
                LogManager.error("myPos Error invalid params", status.toString())
                Toast.makeText(this, "Error invalid params", Toast.LENGTH_LONG).show()
            } else if (status == -1) {
                LogManager.error("myPos Internal timeout", status.toString())
                Toast.makeText(this, "Internal timeout", Toast.LENGTH_LONG).show()
            } else if (status == 3) {
                LogManager.error("myPos Error Ipay", status.toString())
                Toast.makeText(this, "Error Ipay", Toast.LENGTH_LONG).show()
            } else if (status == -5) {
                LogManager.error("myPos Internal signature failed", status.toString())
                Toast.makeText(this, "Internal signature failed", Toast.LENGTH_LONG).show()
            } else {
                LogManager.error("myPos General Error", "Transaction failed with status $status")
                Toast.makeText(this, "Transaction failed", Toast.LENGTH_LONG).show()
            }
        } else {
            Toast.makeText(this, "Transaction cancelled", Toast.LENGTH_SHORT).show()
        }
    }
}
