/*
 * Runs a full data synchronization from a screen that shows its progress, and also holds code to
 * install a newer APK found in the web folder. onResume checks authentication, deletes any
 * leftover update package and calls doSync unless the shared isSyncStarted flag shows a sync
 * already under way. doSync enqueues a DMAgent work request when no sync is active, opens a
 * progress dialog and starts SyncThread, which polls the application's synchronizationStatus every
 * two seconds and reports through a UIProgressHandler. UpdateProgress, the
 * INAVmobileLongJobActivity override, turns a caption, description and close and error flags into
 * label and button changes.
 */
package com.galvovio.navmobile.activities

import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.app.ProgressDialog
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.FileProvider
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager

import com.galvovio.navmobile.NAVmobileApplication
import com.galvovio.navmobile.R
import com.galvovio.navmobile.backgroundWork.DMAgent
import com.galvovio.navmobile.handlers.UIProgressHandler
import com.galvovio.navmobile.managers.ConfigurationManager
import com.galvovio.navmobile.managers.LogManager
import com.galvovio.navmobile.utils.ThemesEnum

import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.util.Locale

/**
 * The dialog and thread fields are set only in doSync, so they stay null when no sync was started;
 * the safe calls in onDestroy allow for that.
 */
class SyncActivity : Activity(), INAVmobileLongJobActivity {
    private lateinit var appContext: NAVmobileApplication
    private var progDialog: ProgressDialog? = null
    private var progThread: SyncThread? = null

    /**
     * Passed to UIProgressHandler as well as set as the dialog maximum, so both use the same 0 to
     * 100 scale.
     */
    private val maxBarValue = 100

    private lateinit var lblText: TextView
    private lateinit var lblError: TextView
    private lateinit var btnSettings: Button
    private lateinit var btnGoBack: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        // Resetting the shared flag here means a freshly created instance starts a sync on its
        // first onResume, even if an earlier instance left the flag true.
        isSyncStarted = false
        super.onCreate(savedInstanceState)

        val settingTheme =
            (application as NAVmobileApplication).webModuleSettings.getSetting("skin")
        // The skin setting is lowercased and matched by enum constant name, so "Win8Dark" becomes
        // "win8dark" and selects sync_win8dark; a value naming no constant makes valueOf throw and
        // the theme falls back to ios7.
        val theme: ThemesEnum = try {
            ThemesEnum.valueOf(settingTheme.lowercase(Locale.getDefault()))
        } catch (_: Exception) {
            ThemesEnum.ios7
        }

        when (theme) {
            ThemesEnum.blue -> setContentView(R.layout.sync)
            ThemesEnum.ios7 -> setContentView(R.layout.sync_ios7)
            ThemesEnum.win8dark -> setContentView(R.layout.sync_win8dark)
            ThemesEnum.dark_orange -> setContentView(R.layout.sync_dark_orange)
            else -> {}
        }

        // Views are looked up only after setContentView, so the chosen layout must define these
        // four ids.
        lblText = findViewById(R.id.lblText)
        lblError = findViewById(R.id.lblError)
        btnSettings = findViewById(R.id.btnSettings)
        btnGoBack = findViewById(R.id.btnBack)

        appContext = application as NAVmobileApplication
    }

    override fun onResume() {
        super.onResume()
        LogManager.debug("Sync screen displayed")
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        appContext = application as NAVmobileApplication
        // configManager is initialized on every resume, before serverUrl here and
        // getRequiresRestart in UpdateProgress are read.
        appContext.configManager.initialize()
        if (!appContext.securityManager.isAuthenticated) {
            // Not authenticated: show the root activity again
            val intent = Intent(applicationContext, MainActivity::class.java)
            // The extra tells MainActivity who called it; the return skips the sync, and since
            // finish is not called this activity stays in the back stack.
            intent.putExtra("isCalledFromSyncActivity", true)
            startActivity(intent)
            return
        }

        lblText.text = ""
        lblError.text = ""

        val s = appContext.configManager.serverUrl
        // A null URL or one starting with ":" is shown as cloud based sync; any other value is
        // printed after "Server: ".
        if (s != null && !s.startsWith(":")) {
            lblText.text = "Server: $s"
        } else {
            lblText.text = "Cloud based sync:"
        }
        // Settings stays hidden and Back disabled until UpdateProgress reports completion, or
        // doSync finds no network and re-enables Back.
        btnSettings.visibility = View.INVISIBLE
        btnGoBack.isEnabled = false

        try {
            var updateFolder: File?
            // First remove any installation packages on the clients
            if (Environment.MEDIA_MOUNTED == Environment.getExternalStorageState()) {
                updateFolder = File(appContext.getExternalFilesDir(null), "update-pckg")
                if (!updateFolder.exists()) updateFolder.mkdirs()
            } else {
                updateFolder = File(appContext.filesDir, "update-pckg")
                if (!updateFolder.exists()) updateFolder.mkdirs()
            }
            val outputFile = File(updateFolder.absolutePath, "update-navmobile.apk")
            if (outputFile.exists()) outputFile.delete()
        } catch (ex: Exception) {
            // Failures here are only logged, so the sync below still proceeds.
            LogManager.error("SyncActivity, onResume")
            LogManager.error(ex)
        }
        // While a sync runs the flag is true, so resuming does not start a second one; after an
        // error or Back sets it false, the next resume starts a new sync.
        if (isSyncStarted == null || !isSyncStarted!!) {
            doSync()
        }
    }

    override fun onDestroy() {
        // Interrupting makes the thread's sleep throw, so it returns without calling
        // closeProgress; dismissing keeps the dialog window from outliving the activity.
        progThread?.interrupt()
        progDialog?.dismiss()
        super.onDestroy()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Same three steps as doGoBack: stop keeping the screen on, clear the flag so the next
        // visit syncs again, and finish.
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        isSyncStarted = false
        finish()
    }

    /**
     * Its single View parameter fits the signature of a layout onClick handler.
     */
    fun doGoBack(view: View){
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        isSyncStarted = false
        finish()
    }

    private fun doSync() {
        // Set before the network check; the offline path clears it again so a later resume can
        // retry.
        isSyncStarted = true

        if (!appContext.networkManager.isNetworkOnline()) {
            btnGoBack.isEnabled = true
            Toast.makeText(
                baseContext,
                appContext.getString(R.string.err_msg_no_internet_coverage),
                Toast.LENGTH_LONG
            ).show()

            isSyncStarted = false
            return
        }

        btnGoBack.isEnabled = false
        btnSettings.visibility = View.INVISIBLE
        lblError.text = ""

        // When a sync is already active nothing is enqueued and the dialog and thread below just
        // follow it; otherwise background sync is paused, the status is marked started and one
        // DMAgent run with syncType "full" is queued, allowed to run only on a connected network.
        if (!appContext.synchronizationStatus.isActive()) {
            appContext.synchronizationStatus.pauseBackgrSync()
            appContext.synchronizationStatus.setStartedState()

            val inputData = Data.Builder()
                .putString("syncType", "full")
                .build()

            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()

            val workRequest = OneTimeWorkRequest.Builder(DMAgent::class.java)
                .setInputData(inputData)
                .setConstraints(constraints)
                .build()

            WorkManager.getInstance(appContext).enqueue(workRequest)
        }

        // The dialog cannot be cancelled, so the user waits until UpdateProgress enables Back
        // again.
        progDialog = ProgressDialog(this@SyncActivity)
        progDialog!!.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
        progDialog!!.max = maxBarValue
        progDialog!!.setMessage(appContext.getString(R.string.msg_synchronizing) + " " + appContext.getString(R.string.msg_please_wait))
        progDialog!!.setCancelable(false)
        progDialog!!.show()
        // The handler receives the bar maximum, the dialog and this activity, and is the thread's
        // only way to report progress.
        val handler = UIProgressHandler(
            maxBarValue,
            progDialog, this
        )

        progThread = SyncThread(
            handler, packageName,
            application
        )
        progThread!!.start()
    }

    /**
     * Runs off the UI thread; its own appContext field shadows the activity's one, and it touches
     * views only through mHandler.
     */
    private inner class SyncThread(
        private val mHandler: UIProgressHandler,
        pName: String, ctx: Application
    ) : Thread() {
        private val appContext: NAVmobileApplication = ctx as NAVmobileApplication

        override fun run() {
            // Wait for a running background sync to finish, then follow the full sync
            mHandler.setProgress(1, appContext.getString(R.string.msg_working))
            // While a background sync is active each two-second cycle first shows 0 with the
            // contact-server message, then the status Progress and Operation; a background sync
            // lasting 5 seconds gives about three such cycles.
            while (appContext.synchronizationStatus.getBackGroundIsActive()){
                try {
                    mHandler.setProgress(0, appContext.getString(R.string.msg_sync_contact_server))
                    sleep(2000)
                } catch (e: InterruptedException) {
                    LogManager.error(e)
                    return
                }
                mHandler.setProgress(
                    appContext.synchronizationStatus.Progress,
                    appContext.synchronizationStatus.Operation
                )
            }
            // Follows the full sync until isActive reports false; with two-second sleeps the end
            // is noticed up to about two seconds late.
            while (appContext.synchronizationStatus.isActive()) {
                try {
                    sleep(2000)
                } catch (e: InterruptedException) {
                    LogManager.error(e)
                    return
                }
                mHandler.setProgress(
                    appContext.synchronizationStatus.Progress,
                    appContext.synchronizationStatus.Operation
                )
            }
            // Reached only when neither loop was interrupted; passes the last Operation text and
            // IsError so the close can be shown as success or failure.
            mHandler.closeProgress(
                appContext.synchronizationStatus.Operation,
                appContext.synchronizationStatus.IsError
            )
        }
    }

    fun openSettings(view: View) {

        val context = this@SyncActivity

        val applicationContext = getApplicationContext()
        val disallowSettings = (applicationContext as NAVmobileApplication).webModuleSettings.getSetting("\$agnt.disallowsettings")
        val pinToUnlockSettings = (applicationContext as NAVmobileApplication).webModuleSettings.getSetting("\$agnt.unlockpin")

        // The PIN prompt appears only when unlockpin is non-empty and disallowsettings is exactly
        // "true"; "True" or an empty PIN opens settings directly.
        if (pinToUnlockSettings.isNotEmpty() && disallowSettings == "true") {

             // Set up the input
             val input = EditText(context)
             AlertDialog.Builder(context)
                 .setTitle(applicationContext.getString(R.string.msg_enter_pin))
                 .setMessage(applicationContext.getString(R.string.err_msg_pin_not_entered))
                 .setView(input)
                 .setPositiveButton(applicationContext.getString(R.string.button_ok)) { dialog, whichButton ->
                     val value = input.text.toString()
                     // Exact string comparison; a wrong PIN just closes the dialog with no message
                     // and no retry.
                     if(pinToUnlockSettings != value){
                        dialog.cancel()
                     }
                     else{
                         dialog.cancel()
                         startActivityForResult(Intent(applicationContext, PreferenceWindow::class.java),0)
                     }
                 }
                 .setNegativeButton(applicationContext.getString(R.string.button_cancel)) { dialog, whichButton -> dialog.cancel() }
                 .show()
        }
        else{
             // Only this ungated path marks the intent with the isSyncActivity extra.
             val pref = Intent(baseContext, PreferenceWindow::class.java)
             pref.putExtra("isSyncActivity", true)
             startActivityForResult(pref, 0)
        }
    }

    override fun UpdateProgress(
        isError: Boolean?, close: Boolean?, caption: String?,
        description: String?, progress: Int, increase: Int,
    ) {
        // The caption is always shown; on close the description replaces it.
        lblText.text = caption
        if (close == true) {
            lblText.text = description
            btnGoBack.isEnabled = true
            // On error Settings appears, the description is shown as the error, and the flag is
            // cleared so the next onResume, such as after returning from settings, starts a new
            // sync.
            if (isError == true) {
                btnSettings.visibility = View.VISIBLE
                lblError.text = description
                isSyncStarted = false
            } else {
                // When a restart is required the dialog cannot be dismissed and its only button
                // kills the process; otherwise the screen-on flag is cleared and the activity
                // finishes.
                if (appContext.configManager.getRequiresRestart()) {
                    val alertDialog = AlertDialog.Builder(
                        this
                    )
                    alertDialog.setTitle(appContext.getString(R.string.app_name))
                    alertDialog.setMessage(
                        appContext.getString(R.string.err_msg_restart_required_part1) +
                                appContext.getString(R.string.button_exit) +
                                appContext.getString(R.string.err_msg_restart_required_part2)
                    )
                    alertDialog.setPositiveButton(
                        appContext.getString(R.string.button_exit)
                    ) { dialog, which ->
                        android.os.Process.killProcess(
                            android.os.Process.myPid()
                        )
                    }
                    alertDialog.setCancelable(false)
                    alertDialog.show()
                } else {
                    window.clearFlags(
                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                    )
                    finish()
                }
            }
        }
    }

    /**
     * Looks for navmobile.apk first, then dynamicsmobile.apk, in ROOT_WEB_FOLDER, and returns true
     * if either exists.
     */
    private fun checkForLocalPackage(): Boolean {
        // If there is a local package then we will return true
        var localPackage = ConfigurationManager.ROOT_WEB_FOLDER + "/navmobile.apk"
        var attachment = File(localPackage)
        if (attachment.exists()) return true
        localPackage =
            ConfigurationManager.ROOT_WEB_FOLDER + "/dynamicsmobile.apk"
        attachment = File(localPackage)
        return if (attachment.exists()) {
            true
        } else false
    }

    /**
     * Checks names in the same order as checkForLocalPackage so both pick the same file; throws
     * FileNotFoundException if neither exists, for example when the file vanished between the two
     * calls.
     */
    private fun getLocalPackageFile(): File {
        // Prefer navmobile.apk, fall back to dynamicsmobile.apk
        var localPackage = ConfigurationManager.ROOT_WEB_FOLDER + "/navmobile.apk"
        var attachment = File(localPackage)
        if (attachment.exists()) return attachment
        localPackage =
            ConfigurationManager.ROOT_WEB_FOLDER + "/dynamicsmobile.apk"
        attachment = File(localPackage)
        if (attachment.exists()) return attachment
        throw FileNotFoundException()
    }

    /**
     * Returns true only after the installer intent was started; false when no package exists, it
     * is not newer, or any step throws.
     */
    private fun checkAndApplyAPKUpdate(): Boolean {
        try {
            if (checkForLocalPackage()) {
                val packageFile = getLocalPackageFile()

                val installerPackageInfo =
                    packageManager.getPackageArchiveInfo(
                        packageFile.path,
                        0
                    )

                val currentPackageInfo =
                    packageManager.getPackageInfo(
                        this.packageName,
                        0
                    )

                // Installs only on a strictly greater versionCode; an equal or older version, or
                // an archive whose info cannot be read, falls through to deleting the package
                // below.
                if (installerPackageInfo != null && installerPackageInfo.versionCode > currentPackageInfo.versionCode) {
                    // First remove any installation packages on the clients
                    var updateFolder: File?
                    if (Environment.MEDIA_MOUNTED == Environment.getExternalStorageState()) {
                        updateFolder = File(appContext.getExternalFilesDir(null), "update-pckg")
                        if (!updateFolder.exists()) updateFolder.mkdirs()
                    } else {
                        updateFolder = File(appContext.filesDir, "update-pckg")
                        if (!updateFolder.exists()) updateFolder.mkdirs()
                    }
                    val outputFile = File(updateFolder.absolutePath, "update-navmobile.apk")
                    if (outputFile.exists()) outputFile.delete()

                    // If a newer package is present on the sdcard, copy it to the private data path
                    val inputStream = FileInputStream(packageFile)
                    val outputStream = FileOutputStream(outputFile)

                    // transfer bytes from the input file to the output file
                    val buffer = ByteArray(1024)
                    var length: Int
                    // Copies in 1024-byte chunks until read returns no more bytes, the end-of-file
                    // value -1 stopping the loop.
                    while ((inputStream.read(buffer).also { length = it }) > 0) {
                        outputStream.write(buffer, 0, length)
                    }

                    // Close and clean up the streams
                    inputStream.close()
                    outputStream.flush()
                    outputStream.close()

                    // Remove the APK from the sdcard
                    packageFile.delete()

                    // Set the permission on the update folder in private storage
                    updateFolder.setExecutable(true, false)
                    updateFolder.setReadable(true, false)

                    val fileUri = if (Build.VERSION.SDK_INT >= 24) {
                            FileProvider.getUriForFile(appContext,"com.galvovio.navmobile.provider",outputFile)
                    } else {
                        Uri.fromFile(outputFile)
                    }

                    // Instruct the system to install this package
                    val intent = Intent(Intent.ACTION_VIEW, fileUri)
                    intent.putExtra(
                        Intent.EXTRA_NOT_UNKNOWN_SOURCE,
                        true
                    )
                    // Sets the same URI again together with the APK MIME type; assigning flags
                    // then replaces any earlier ones before the read grant is added so the
                    // installer can open the content URI.
                    intent.setDataAndType(
                        fileUri,
                        "application/vnd.android.package-archive"
                    )
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    startActivity(intent)

                    return true
                }

                // A package that is not newer is removed so it is not checked again, and the flag
                // is cleared.
                packageFile.delete()
                isSyncStarted = false
            }
        } catch (e: Exception) {
            // Only the exception message is logged and the method then returns false.
            LogManager.error(e.message)
        }
        return false
    }

    companion object {
        /**
         * Shared by every instance in the process and kept across activity recreation; null only
         * before the first onCreate.
         */
        private var isSyncStarted: Boolean? = null
    }
}
