/*
 * Hosts a web app inside a WebView and connects it to Android features: NFC tags, barcode
 * scanning, file and picture pickers, the camera, runtime permissions and push messaging. onCreate
 * builds the NFC pending intent, the WebView wrapper, configuration and Amplify, then loads the
 * start page and may start the listener service. onResume hands this activity and the wrapper to
 * the application's appManager and enables NFC foreground dispatch; onPause turns that off again.
 * Results from other activities and from permission prompts arrive later in onActivityResult and
 * onRequestPermissionsResult. Those methods read the command id stored in the public fields before
 * launch and answer the JavaScript side through appManager success or error callbacks.
 */
package com.galvovio.navmobile

import android.app.Activity
import android.app.AlertDialog
import android.app.PendingIntent
import android.app.ProgressDialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.Ndef
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.WebView
import android.widget.Toast

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.amplifyframework.auth.cognito.AWSCognitoAuthPlugin
import com.amplifyframework.core.Amplify
import com.amplifyframework.core.AmplifyConfiguration
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.galvovio.navmobile.Handlers.PendingFilesUIHandler
import com.galvovio.navmobile.Managers.BarcodeManager
import com.galvovio.navmobile.Managers.ConfigurationManager
import com.galvovio.navmobile.Managers.FileManager
import com.galvovio.navmobile.Managers.LogManager
import com.galvovio.navmobile.serverclient.NAVmobileFirebaseListenerService
import com.galvovio.navmobile.utils.Utils
import com.galvovio.navmobile.webViewWrapper.IWebViewWrapper
import com.galvovio.navmobile.webViewWrapper.StandardWebView

import java.io.File
import java.io.FileOutputStream
import java.io.InputStream

/**
 * Every result sent to the web app goes through the application object's appManager with mWebView
 * as the target, so both must be initialised in onCreate before any callback can run.
 */
class MainActivity : Activity() {

    @JvmField
    var photo : File? = null
    /**
     * Command id answered by the file chooser result and by every permission result; a later
     * request overwrites it, so only the most recent pending command gets a reply.
     */
    @JvmField
    var lastCommandId: String? = null
    /**
     * Command id answered when the barcode scan (request 2000) returns, success or cancel.
     */
    @JvmField
    var lastBarcodeCommandId: String? = null
    /**
     * Command id answered when the gallery selection (request 89211) returns.
     */
    @JvmField
    var selectPictureCommandId: String? = null
    /**
     * Command id answered by the take-picture result (request 89212) and by
     * execTakePictureCallback.
     */
    @JvmField
    var takePictureCommandId: String? = null
    /**
     * Extra arguments forwarded with lastCommandId to getLocation and getBTDevicesNames once the
     * location or bluetooth permission is granted.
     */
    private var commandArgs: String? = null
    /**
     * Dismissed and cleared in onPause so no dialog outlives the paused window.
     */
    private var progressDialog: ProgressDialog? = null
    /**
     * Stays null on devices without NFC; every use is guarded by a null check.
     */
    private var mAdapter: NfcAdapter? = null
    /**
     * Built once in onCreate and reused by enableForegroundDispatch in each onResume.
     */
    private lateinit var mPendingIntent: PendingIntent
    /**
     * The application object cast to NAVmobileApplication; it gives access to configManager,
     * appManager, locationManager and securutyManager.
     */
    private lateinit var context: NAVmobileApplication
    /**
     * lateinit: any access before setupWebView runs throws, so setupWebView must come before
     * loadHostedWebApp and before onResume.
     */
    private lateinit var mWebView : IWebViewWrapper


    /**
     * Offers to open the store page for the third entry of BarcodeManager.TARGET_ALL_KNOWN; "No"
     * only closes the dialog, and the shown dialog is returned to the caller.
     */
    fun showDownloadDialog(): AlertDialog {
        val downloadDialog = AlertDialog.Builder(this)
        downloadDialog.setTitle(context.getString(R.string.msg_missing_barcode_scanner_app_title))
        downloadDialog.setMessage(context.getString(R.string.msg_missing_barcode_scanner_app_content))
        downloadDialog.setPositiveButton(context.getString(R.string.button_yes)) { _, _ ->
            val packageName = BarcodeManager.TARGET_ALL_KNOWN.get(2)
            val uri =
                Uri.parse("market://details?id=$packageName")
            val intent = Intent(Intent.ACTION_VIEW, uri)
            // A market: URI needs a store app that can handle it; without one startActivity
            // throws, and the error is only logged.
            try {
                startActivity(intent)
            } catch (e: ActivityNotFoundException) { // if there is no market or browser available on the device
                LogManager.warn("Google Play is not installed; cannot install $packageName")
            }
        }
        downloadDialog.setNegativeButton(context.getString(R.string.button_no)) { _, _ -> }
        return downloadDialog.show()
    }

    /**
     * Because the pending intent uses FLAG_ACTIVITY_SINGLE_TOP, a tag scanned while this activity
     * is on top arrives here instead of creating a new instance.
     */
    override fun onNewIntent(intent: Intent) {
        handleIntent(intent)
    }
    /**
     * Passes a tag to NdefReaderTask only for NDEF-discovered intents of type text/plain, or for
     * tech-discovered intents whose tag lists the Ndef technology. Other MIME types are only
     * logged, and any other action is ignored.
     */
    private fun handleIntent(intent: Intent) {
        val action = intent.action
        if (NfcAdapter.ACTION_NDEF_DISCOVERED == action) {
            val type = intent.type
            if ("text/plain" == type) {
                val tag = intent.getParcelableExtra<Tag>(NfcAdapter.EXTRA_TAG)
                NdefReaderTask().execute(tag)

            } else {
                Log.d(
                    "NfcDemo",
                    "Wrong mime type: $type"
                )
            }
        } else if (NfcAdapter.ACTION_TECH_DISCOVERED == action) {

            // In case we would still use the Tech Discovered Intent
            val tag = intent.getParcelableExtra<Tag>(NfcAdapter.EXTRA_TAG)!!
            val techList: Array<String> = tag.techList
            val searchedTech = Ndef::class.java.name
            // Only the first matching tech entry starts a task; the break stops a second execute
            // for the same tag.
            for (tech in techList)  if (searchedTech == tech)   {
                NdefReaderTask().execute(tag)
                break
            }

        }
    }


    /** Called when the activity is first created. */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // May return null when the device has no NFC hardware; later code checks mAdapter before
        // using it.
        mAdapter = NfcAdapter.getDefaultAdapter(this)
        // Create a PendingIntent object so the Android system can
        // populate it with the details of the tag when it is scanned.
        mPendingIntent = PendingIntent.getActivity(
            this, 0,
            Intent(this, javaClass).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_MUTABLE
        )

        // The layout must be inflated before setupWebView looks up the content root and before the
        // swipe-refresh layout is found by id.
        setContentView(R.layout.main)
        // context has to be assigned before setupWebView, because the StandardWebView wrapper is
        // built with it.
        context = application as NAVmobileApplication

        setupWebView()
            // Configuration is initialised after the WebView exists and before loadHostedWebApp
            // reads lastLoadedUrl and the app-system flag.
            context.configManager.Init()

        try {
            // The static flag on ConfigurationManager outlives this activity, so a recreated
            // activity in the same process does not add the Cognito plugin or configure Amplify a
            // second time; the flag is only set after configure succeeds.
            if (!ConfigurationManager.isAwsAmplifyConfifgured) {
                Amplify.addPlugin(AWSCognitoAuthPlugin())
                val amplifyConfig = AmplifyConfiguration.builder(applicationContext)
                    .devMenuEnabled(false)
                    .build()

                Amplify.configure(
                    amplifyConfig, applicationContext
                )
                ConfigurationManager.isAwsAmplifyConfifgured = true
            }
        } catch (exception: Exception) {
            LogManager.error(exception.message!!)
        }
        loadHostedWebApp()
        // The listener service starts only when checkPlayServices returns true, so the noGCM
        // setting or missing Play services skips it.
        if (checkPlayServices()) {
            val intent = Intent(
                this@MainActivity,
                NAVmobileFirebaseListenerService::class.java
            )
            startService(intent)
        }
        val refreshLayout =
            findViewById<SwipeRefreshLayout>(R.id.activity_main_swipe_refresh_layout)
        // Pulling down only shows a confirmation dialog; both buttons just stop the refresh
        // spinner, and setCancelable(false) makes the user press one of them.
        refreshLayout.setOnRefreshListener {
                AlertDialog.Builder(this@MainActivity)
                    .setTitle(context.getString(R.string.app_name))
                    .setMessage(context.getString(R.string.msg_start_sync))
                    .setPositiveButton(
                        android.R.string.ok
                    ) { dialog, which ->
                        refreshLayout.isRefreshing = false
                    }
                    .setNegativeButton(
                        android.R.string.cancel
                    ) { dialog, which ->
                        refreshLayout.isRefreshing = false
                    }
                    .setCancelable(false)
                    .create()
                    .show()
        }
    }

    /**
     * Creates the WebView in code, adds it on top of the inflated layout inside the activity's
     * content root, then wraps it in StandardWebView and initialises the wrapper. Every later page
     * load and JavaScript call goes through that wrapper.
     */
    private fun setupWebView() {
        val container: ViewGroup = findViewById(android.R.id.content)
        // add custom webview
        val webView = WebView(container.context)
        container.addView(webView)
        mWebView = StandardWebView(context, webView, this)
        mWebView.initialize()
    }



    /**
     * Returns true only when the noGCM server setting is not "true" and Play services report
     * SUCCESS. A user-fixable error shows Google's resolution dialog; any other error logs a
     * warning and finishes the activity. Both error cases return false.
     */
    private fun checkPlayServices(): Boolean {
        val noGCM = context.configManager.getServerSetting("noGCM")
        if (noGCM.equals("true")) {
            return false
        }
        val googleAPI = GoogleApiAvailability.getInstance()
        val result = googleAPI.isGooglePlayServicesAvailable(this)
        if (result != ConnectionResult.SUCCESS) {
            if (googleAPI.isUserResolvableError(result)) {
                googleAPI.getErrorDialog(this, result, 9000).show()

            } else {
                LogManager.warn(getString(R.string.err_google_play_services_unsupported))
                finish()
            }
            return false
        }
        return true
    }

    /**
     * Reports an already resized image path for the pending take-picture command, using the same
     * completeTakePicture call as the camera branch of onActivityResult.
     */
    fun execTakePictureCallback(resizedImagePath: String) {
        context.appManager.completeTakePicture(
            mWebView,
            takePictureCommandId,
            resizedImagePath,
            false
        )
    }

    /**
     * Decodes the stream, scales it down to a maximum width, writes it as a JPEG at quality 100 to
     * a new "small" image file from FileManager and returns that file. A non-numeric
     * maxSnapshotWidth makes toInt throw; both callers in onActivityResult catch the exception and
     * report it as an error.
     */
    @Throws(Exception::class)
    fun getCompressedBitmap(inputStream: InputStream?): File {
        val bitmap = BitmapFactory.decodeStream(inputStream)
        val width = bitmap.width
        val height = bitmap.height
        val maxWidth: Int
        val maxSnapshotWidth = context.configManager.getServerSetting("maxSnapshotWidth")
        maxWidth = if (!maxSnapshotWidth.isNullOrEmpty())
         maxSnapshotWidth.toInt()
        else
            1000
        // Limits outside 1000..5000 fall back to 1000: a setting of "6000" or "800" gives 1000,
        // while "2500" is used as it is.
        val max = if (maxWidth in 1000..5000) maxWidth else 1000
        var resizedWidth = width
        var resizedHeight = height
        // Images at or below the limit keep their size. Example with a limit of 1000 and a
        // 4000x3000 photo: width becomes 1000 and height 3000*1000/4000 = 750; integer division
        // rounds the height down.
        if (width > max) {
            // scale down to the maximum width, keeping the aspect ratio
            resizedWidth = max
            resizedHeight = height * max / width
        }
        val resizedBitmap = Bitmap.createScaledBitmap(
            bitmap,
            resizedWidth, resizedHeight, true
        )
        val imageFile = FileManager(context.configManager)
            .CreateImageFileInPublicDirectory(this, "small")
        val fileOutputStream = FileOutputStream(imageFile)
        // The stream is flushed and closed before the bitmaps are recycled, so the file is
        // complete when its path is returned.
        resizedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream)
        fileOutputStream.flush()
        fileOutputStream.close()
        // Both bitmaps are recycled right away to free native memory, because camera images can be
        // very large.
        resizedBitmap.recycle()
        bitmap.recycle()
        return imageFile
    }

    /**
     * Encodes a value as the contents of a JSON string that itself sits inside
     * a single-quoted JavaScript string literal.
     */
    private fun toJsonStringInJsLiteral(value: String): String {
        val json = StringBuilder()
        for (c in value) {
            when {
                c == '\\' -> json.append("\\\\")
                c == '"' -> json.append("\\\"")
                c < ' ' || c == '\u2028' || c == '\u2029' ->
                    json.append(String.format("\\u%04x", c.code))
                else -> json.append(c)
            }
        }
        // Second pass makes the JSON text survive the single-quoted JS literal: every backslash is
        // doubled and apostrophes are escaped. Example: a"b becomes a\"b after the JSON pass and
        // a\\"b here, which JavaScript reads back as a\"b and JSON.parse as a"b; it's becomes
        // it\'s.
        return json.toString().replace("\\", "\\\\").replace("'", "\\'")
    }

    /**
     * Dispatches on the request code used when the other activity was started, and replies to the
     * command id stored for that kind of request. Result codes other than OK and CANCELED get no
     * reply, and unknown request codes are ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        when (requestCode) {
            // barcode scan
            2000 -> {
                when (resultCode) {
                    RESULT_OK -> {
                        val contents = intent!!.getStringExtra("SCAN_RESULT")

                        //when the result has <LF> at the end , the Java Script eval() failed,
                        //so we need to filter that out
                        var filtered = contents!!.replace("\n", "")
                        //<TAB> chars also cause a problem when the result is converted to a
                        //json object on the JavaScript side, so they are removed as well
                        filtered = filtered.replace("\t".toRegex(), "")
                        // The format is passed through toString, so a missing extra is sent as the
                        // text "null" rather than failing.
                        val format = intent.getStringExtra("SCAN_RESULT_FORMAT")

                        // The payload is a single-quoted JavaScript string holding JSON, which is
                        // why both values are escaped with toJsonStringInJsLiteral. Example:
                        // content 12"3 is sent as '{"content":"12\\"3",...}'.
                        val res =
                            "'{\"content\":\"" + toJsonStringInJsLiteral(filtered) +
                                    "\",\"success\":true,\"message\":\"\",\"format\":\"" +
                                    toJsonStringInJsLiteral(format.toString()) +
                                    "\" }'"
                        context.appManager.execSuccessJSCallback(mWebView, lastBarcodeCommandId, res)
                    }
                    // Cancelling the scan still goes through the success callback, with success
                    // set to false and a message, so the web side learns of it from the payload.
                    RESULT_CANCELED -> {
                        context.appManager.execSuccessJSCallback(
                            mWebView,
                            lastBarcodeCommandId,
                            "'{\"content\":\"\",\"success\":false,\"message\":\"canceled by user\",\"format\":\"\" }'"
                        )
                    }
                }
            }

            // file chooser
            3000 -> {
                when (resultCode) {
                    RESULT_OK -> {
                        // A single selection comes back in data; a multiple selection leaves data
                        // null and fills clipData instead.
                        val dataUri = intent!!.data
                        if (dataUri != null) {
                            // Create the metadata to pass on to the webview execute method
                            val type = contentResolver.getType(dataUri)
                            // Extract the data returned from the child Activity.
                            val result =
                                "[{ \"localUrl\":\"" + Utils.getPath(
                                    context,
                                    dataUri
                                ) + "\",\"mime\":\"" + type + "\",\"success\":true}]"
                            // Sends a one-element array built from the resolved local path and the
                            // content resolver's MIME type.
                            context.appManager.execSuccessJSCallback(
                                mWebView,
                                lastCommandId,
                                result
                            )
                        } else {
                            val clipData = intent.clipData
                            if (clipData != null) {
                                val count = clipData.itemCount
                                var result = "["
                                for (i in 0 until count) {
                                    val uri = clipData.getItemAt(i).uri
                                    // Create the metadata to pass on to the webview execute method
                                    val type = contentResolver.getType(uri)
                                    val currentRes =
                                        "{ \"localUrl\":\"" + Utils.getPath(
                                            context,
                                            uri
                                        ) + "\",\"mime\":\"" + type + "\"},"
                                    // Each element is appended with a trailing comma, and the
                                    // final comma is removed after the loop. Example: two files
                                    // give [{...},{...}].
                                    result += currentRes
                                }
                                result = result.substring(0, result.length - 1)
                                result += "]"
                                context.appManager.execSuccessJSCallback(
                                    mWebView,
                                    lastCommandId,
                                    result
                                )
                            }
                        }
                    }
                    // The user cancelled the select operation.
                    RESULT_CANCELED -> {
                        context.appManager.execSuccessJSCallback(
                            mWebView,
                            lastCommandId,
                            "{\"success\":false}"
                        )
                    }
                }
            }

            // take picture
            89212 -> {
                when (resultCode) {
                    RESULT_OK -> {
                        // Without a known photo file there is nothing to read, so an error
                        // callback is sent and the method returns at once.
                        if (photo == null) {
                            context.appManager.execErrorJSCallback(
                                mWebView,
                                takePictureCommandId,
                                "'Error in the camera app (" +
                                        resultCode +
                                        ") ! Please check the storage and camera permissions for Dynamics Mobile App '"
                            )
                            return
                        }
                        try {
                            val fileInputStream = contentResolver.
                                openInputStream(Uri.fromFile(photo!!))
                            //we need a resize algorithm that works with files
                            //due to huge images that throws exceptions (image too big)
                            val compressedBitmap = fileInputStream.use { getCompressedBitmap(it) }
                            val mediaScanIntent =
                                Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)
                            val contentUri = Uri.fromFile(compressedBitmap)

                            val imageUri = contentUri.toString()
                            mediaScanIntent.data = contentUri
                            // The media scanner broadcast makes the resized file visible to
                            // gallery apps; the original camera file is left in place.
                            sendBroadcast(mediaScanIntent)
                            context.appManager.completeTakePicture(
                                mWebView,
                                takePictureCommandId,
                                imageUri,
                                false
                            )
                        } catch (ex: Exception) {
                            context.appManager.execErrorJSCallback(
                                mWebView,
                                takePictureCommandId,
                                ex.message
                            )
                            LogManager.error(ex.message!!)
                        }
                    }
                    RESULT_CANCELED -> {
                        // A cancelled capture finishes the command with an empty path instead of
                        // an error.
                        context.appManager.completeTakePicture(
                            mWebView,
                            takePictureCommandId,
                            "",
                            false
                        )
                    }
                }
            }

            // select picture
            89211 -> {
                when (resultCode) {
                    RESULT_OK -> try {
                        //we need a resize algorithm that works with files
                        //due to huge images that throws exceptions (image too big)

                        val inputStream = context.contentResolver.openInputStream(intent!!.data!!)
                        val compressedBitmap = inputStream.use { getCompressedBitmap(it) }
                        val selectPictureResult =
                            "{\"url\":'" + "file://" + compressedBitmap.absolutePath + "'}"
                        context.appManager.execSuccessJSCallback(
                            mWebView,
                            selectPictureCommandId,
                            selectPictureResult
                        )
                    } catch (ex: Exception) {
                        context.appManager.execErrorJSCallback(
                            mWebView,
                            selectPictureCommandId,
                            ex.message
                        )
                        LogManager.error(ex.message!!)
                    }
                    // Unlike the camera branch, a cancelled gallery selection is reported through
                    // the error callback.
                    RESULT_CANCELED -> context.appManager.execErrorJSCallback(
                        mWebView,
                        selectPictureCommandId,
                        "Photo selection was cancelled."
                    )
                }
            }

            // error page reload
            1000 -> mWebView.loadUrl("file:///" + ConfigurationManager.ROOT_WEB_INDEX_FILE_PATH)
            else -> {
            }
        }
    }

// region state

    /**
     * Saves the last loaded URL, if there is one
     */
    override fun onSaveInstanceState(savedInstanceState: Bundle) {
        // Only a non-empty URL is saved; super is called after putString so the entry is included
        // in the saved bundle.
        if ((context.configManager.lastLoadedUrl != null) &&
            (context.configManager.lastLoadedUrl!!.isNotEmpty())
        ) {
            savedInstanceState.putString("lastLoadedUrl", context.configManager.lastLoadedUrl)
        }
        super.onSaveInstanceState(savedInstanceState)
    }

    /**
     * Both the start and the end switch the layer type: software rendering while resuming, and
     * hardware rendering once setup is done.
     */
    override fun onResume() {
        mWebView.setLayerType(1) //SOFTWARE
        super.onResume()
        // appManager must receive this activity and the wrapper before initialize, and again on
        // every resume, because a recreated activity has a new wrapper.
        context.appManager.mainActivity = this
        context.appManager.mWebView = mWebView
        context.appManager.initialize()
        val orientation = context.configManager.getServerSetting("orientation")
        // Only "portrait" and "landscape" lock the orientation; any other non-empty value leaves
        // the current request as it is, and an empty or missing setting lets the user rotate
        // freely.
        if (!orientation.isNullOrEmpty()) {
            if (orientation.equals("portrait")) {
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            } else if (orientation.equals("landscape")) {
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            }
        } else {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER
        }
        // FLAG_SECURE blocks screenshots and hides content in the recent-apps view; the flag is
        // set or cleared on each resume, so a changed setting applies the next time the activity
        // resumes.
        if (!context.securutyManager.isAppScreenshotEnabled()) {
            window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        }
        if (mAdapter != null)
            // Foreground dispatch sends NFC intents to this activity while it is in the
            // foreground; null filters and tech lists mean every tag is dispatched here. It must
            // be enabled while resumed, and onPause disables it.
            mAdapter!!.enableForegroundDispatch(this, mPendingIntent, null, null)

        checkForLegacyWebView()
        // Server settings are reloaded here, after the orientation and screenshot checks above
        // have already read them on this resume.
        context.configManager.initServerSettings()
        val appContext = applicationContext as NAVmobileApplication
        PendingFilesUIHandler.execute(appContext,this@MainActivity)
        DynamicsMobileScheduler.DoScheduleTasks(appContext)
        mWebView.setLayerType(2) //HARDWARE

    }

    /**
     * Compares only the major part of the installed WebView version with the reference
     * 71.0.3578.99 and shows a long toast when it is older. Example: "68.0.3440.91" gives 68 < 71,
     * so the toast is shown; "71.0.1" is not warned about.
     */
    private fun checkForLegacyWebView() {
        val lastVersionNumber = "71.0.3578.99"
        val currentVersionNumber = mWebView.getWebViewVersion(false)
        //warn the user when the installed webview is older than the reference version
        val arrCurrentVersion = currentVersionNumber.split(".")
        val arrLastVersion = lastVersionNumber.split(".")
        //make sure that both array could be created
        if (arrCurrentVersion.isNotEmpty() && arrLastVersion.isNotEmpty()) {
            //we check only the first number
            val lastVersion = arrLastVersion[0].toInt()
            val currentVersion = arrCurrentVersion[0].toInt()
            if (currentVersion < lastVersion) {
                Toast.makeText(
                    context,
                    context.getString(R.string.lbl_webview_update_to_latest_version),
                    Toast.LENGTH_LONG
                ).show()
            }
        }
    }

    /**
     * Foreground dispatch is disabled before super.onPause, because NFC dispatch must be turned
     * off before the activity leaves the foreground.
     */
    override fun onPause() {
        if (mAdapter != null)
            mAdapter!!.disableForegroundDispatch(this)
        super.onPause()
        if (progressDialog != null) {
            progressDialog!!.dismiss()
            progressDialog = null
        }
    }

    //endregion

    //region intent Filters

    /**
     * Loads the last loaded url, the system app home task or the web app index
     */
    fun loadHostedWebApp() {
        try {
            if (!context.configManager.getIsCurrentAppSystem() &&
                context.configManager.lastLoadedUrl != null && context.configManager.lastLoadedUrl!!.isNotEmpty()
            ) {
                mWebView.loadUrl(context.configManager.lastLoadedUrl!!)
            } else {
                if (context.configManager.getIsCurrentAppSystem()) {
                    mWebView.loadUrl("file:///" + ConfigurationManager.ROOT_SYSAPP_HOME_TASK_FILE_PATH)
                } else {
                    val appCode = context.configManager.calculateAppCode()
                    context.configManager.setCurrentAppCode(appCode)
                    mWebView.loadUrl("file:///" + ConfigurationManager.ROOT_WEB_INDEX_FILE_PATH)
                }
            }
        } catch (ex: Exception) {
            LogManager.error("Task Load", ex.message!!)
        }
    }

    /**
     * Switches the current app code to "SYS" before loading the sync task page, so the
     * configuration already names the system app when that page runs.
     */
    fun loadSystemSyncTask() {
        try {
            context.configManager.setCurrentAppCode("SYS")
            mWebView.loadUrl("file:///" + ConfigurationManager.ROOT_SYSAPP_SYNC_TASK_FILE_PATH)
        } catch (e: Exception) {
            LogManager.error("Task Load", e.message!!)
        }
    }

    /**
     * Back is always consumed and never finishes the activity; the web app's navigatePrior is
     * called if it exists, and the try/catch keeps a missing $ma object from raising a script
     * error.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        //the back key is handed to the web app's navigation
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            val backKeyClick =
                "try{if(\$ma && \$ma.uiManager && \$ma.uiManager.navigatePrior){ \$ma.uiManager.navigatePrior();}}catch(err){}"
            mWebView.evaluateJavascript(
                backKeyClick
            ) { s -> Log.d("LogName", s) }
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Makes this activity the creator of the view's context menu.
     */
    override fun registerForContextMenu(view: View) {
        view.setOnCreateContextMenuListener(this)
    }

    /**
     * Each request code stands for one permission kind. Only the first grant result is checked,
     * and the pending lastCommandId gets "{}" on success or an error message on denial. An empty
     * result array means the prompt was interrupted, so nothing is reported.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String>,
        grantResults: IntArray
    ) {
        if (grantResults.isEmpty()) {
            // If user interaction was interrupted, the permission request is cancelled and you
            // receive empty arrays.
            return
        }
        when (requestCode) {

            // location
            100 -> if (grantResults.isNotEmpty() &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED
            ) {
                // The location is requested with the stored command and arguments. When the
                // $agnt.tracklocation setting is "true", tracking is switched on and a "{}"
                // success is also sent for the same command.
                context.appManager
                    .getLocation(
                        mWebView,
                        lastCommandId,
                        commandArgs
                    )
                val isTracking =
                    context.configManager.getServerSetting("\$agnt.tracklocation")
                if (isTracking.equals("true")) {
                    context.locationManager.activate()
                    lastCommandId?.let { context.appManager.execSuccessJSCallback(mWebView, it, "{}") }
                }
            } else {
                if (lastCommandId != null) {
                    context.appManager.execErrorJSCallback(
                        mWebView, lastCommandId,
                        "Try  again please! Location Services permissions is not granted"
                    )
                }
            }

            // read contacts
            200 -> if (grantResults.isNotEmpty() &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED
            ) {

                if (lastCommandId != null) {
                    context.appManager.execSuccessJSCallback(mWebView, lastCommandId, "{}")
                }
            } else {
                if (lastCommandId != null) {
                    context.appManager.execErrorJSCallback(
                        mWebView, lastCommandId,
                        "Try  again please! Contacts Read permissions are not granted"
                    )
                }
            }

            // write contacts
            300 -> if (grantResults.isNotEmpty() &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED
            ) {

                if (lastCommandId != null) {
                    context.appManager.execSuccessJSCallback(mWebView, lastCommandId, "{}")
                }
            } else {
                if (lastCommandId != null) {
                    context.appManager.execErrorJSCallback(
                        mWebView, lastCommandId,
                        "Try  again please! Write Contacts permissions are not granted"
                    )
                }
            }

            // camera
            400 -> if (grantResults.isNotEmpty() &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED
            ) {
                if (lastCommandId != null) {
                    context.appManager.execSuccessJSCallback(mWebView, lastCommandId, "{}")
                }
            } else {
                if (lastCommandId != null) {
                    context.appManager.execErrorJSCallback(
                        mWebView, lastCommandId,
                        "Try again please! Check if camera permissions are not granted"
                    )
                }
            }

            // read external storage
            500 -> if (grantResults.isNotEmpty() &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED
            ) {

                if (lastCommandId != null) {
                    context.appManager.execSuccessJSCallback(mWebView, lastCommandId, "{}")
                }
            } else {
                if (lastCommandId != null)
                    context.appManager.execErrorJSCallback(
                        mWebView, lastCommandId,
                        "Try  again please! Read External Storage permissions are not granted"
                    )
            }

            // write external storage
            600 -> if (grantResults.isNotEmpty() &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED
            ) {

                if (lastCommandId != null) {
                    context.appManager.execSuccessJSCallback(mWebView, lastCommandId, "{}")
                }
            } else {
                if (lastCommandId != null) {
                    context.appManager.execErrorJSCallback(
                        mWebView, lastCommandId,
                        "Try  again please! Write External Storage permissions are not granted"
                    )
                }
            }

            // save file for email
            700 -> if (grantResults.isNotEmpty() &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED
            ) {

                if (lastCommandId != null) {
                    context.appManager.execSuccessJSCallback(mWebView, lastCommandId, "{}")
                }
            } else {
                if (lastCommandId != null) {
                    context.appManager.execErrorJSCallback(
                        mWebView, lastCommandId,
                        "Try again please! Save File For Email permissions are not granted"
                    )
                }
            }

            // bluetooth
            800 -> if (grantResults.isNotEmpty() &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED
            ) {

                // The device-name lookup runs with the stored arguments, and then a "{}" success
                // is sent for the same command as well.
                context.appManager
                    .getBTDevicesNames(mWebView, lastCommandId, commandArgs)
                if (lastCommandId != null) {
                    context.appManager.execSuccessJSCallback(mWebView, lastCommandId, "{}")
                }
            } else {
                if (lastCommandId != null) {
                    context.appManager.execErrorJSCallback(
                        mWebView, lastCommandId,
                        "Try  again please! Bluetooth permissions are not granted"
                    )
                }
            }

            else ->
                // Unknown request code, notify the JS side
                context.appManager.execErrorJSCallback(
                    mWebView, lastCommandId, "Internal error A123: $requestCode " +
                            "is unknown RequestPermissionsResult"
                )


        }
    }

    companion object {
        @JvmField
        var NFCTagData = ""
    }

    //endregion intent Filters
}
