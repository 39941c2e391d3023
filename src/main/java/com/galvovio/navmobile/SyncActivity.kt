/*
 * Runs a full foreground sync and shows its progress. onCreate picks a layout from the "skin"
 * server setting, and onResume checks authentication, removes any leftover update package and
 * calls DoSync unless the shared started flag is set. DoSync pauses background sync, starts the
 * NAVmobileAgent service with synctype "full", opens a progress dialog and starts SyncThread.
 * SyncThread polls SynchronizationStatus every two seconds and passes progress to a
 * UIProgressHandler, which is given this activity. UpdateProgress then shows the result and either
 * finishes or asks for a restart, and the companion flag isSyncStarted is cleared whenever the
 * user leaves or a run fails.
 */
package com.galvovio.navmobile

import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.app.ProgressDialog
import android.content.DialogInterface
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

import com.galvovio.navmobile.Handlers.UIProgressHandler
import com.galvovio.navmobile.Managers.ConfigurationManager
import com.galvovio.navmobile.Managers.LogManager
import com.galvovio.navmobile.utils.ThemesEnum

import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.util.Locale

class SyncActivity : Activity(), INAVmobileLongJobActivity {
    /**
     * Used as the progress dialog's maximum and passed to UIProgressHandler, so progress values
     * are on a 0 to 100 scale.
     */
    private val maxBarValue = 100

    private var progDialog: ProgressDialog? = null
    private lateinit var lblText: TextView
    private lateinit var lblError: TextView
    private lateinit var btnSettings: Button
    private lateinit var btnGoBack: Button
    /**
     * Kept so onDestroy can interrupt the polling thread.
     */
    private var progThread: SyncThread? = null
    private lateinit var appContext: NAVmobileApplication

    /**
     * Polls in two phases: first while a background sync is still running, then while the
     * foreground sync is active. Only after both end does it close the progress.
     */
    private inner class SyncThread(private val mHandler: UIProgressHandler, pName: String?, ctx: Application) : Thread() {
        private val appContext = ctx as NAVmobileApplication

        override fun run() {
            // Gives immediate feedback at progress 1 before the first two-second poll.
            mHandler.setProgress(1, appContext.getString(R.string.msg_working))

            // Wait until the background sync has finished
            while (appContext.SynchronizationStatus.backGroundIsActive) {

                try {
                    // While the background sync runs, each pass shows the "contact server" message
                    // at 0 and, after the sleep, the status's own progress and operation, so the
                    // label alternates between the two.
                    mHandler.setProgress(0, appContext.getString(R.string.msg_sync_contact_server))
                    sleep(2000)
                } catch (e: InterruptedException) {
                    // An interrupt from onDestroy ends the thread here without calling
                    // closeProgress.
                    return
                }

                mHandler.setProgress(appContext.SynchronizationStatus.Progress, appContext.SynchronizationStatus.Operation)
            }


            while (appContext.SynchronizationStatus.isActive()) {

                try {
                    sleep(2000)
                } catch (e: InterruptedException) {
                    return
                }

                mHandler.setProgress(appContext.SynchronizationStatus.Progress, appContext.SynchronizationStatus.Operation)
            }
            // Reached only when both loops end on their own. It passes the last operation text and
            // the error flag so the handler can close the dialog.
            mHandler.closeProgress(appContext.SynchronizationStatus.Operation, appContext.SynchronizationStatus.IsError)
        }
    }

    @Suppress("DEPRECATION")
    override fun onCreate(savedInstanceState: Bundle?) {
        // The companion flag is shared by every instance, so each new instance resets it and syncs
        // on its first resume.
        isSyncStarted = false
        super.onCreate(savedInstanceState)
        val skinName = (application as NAVmobileApplication).configManager.getServerSetting("skin")
        // The setting is lowercased to match the enum constant names. A null setting (the !!
        // throws) or an unknown name both fall back to ios7 through the catch.
        val selectedTheme: ThemesEnum = try {
            ThemesEnum.valueOf(skinName!!.lowercase(Locale.getDefault()))
        } catch (e: Exception) {
            ThemesEnum.ios7
        }

        when (selectedTheme) {
            ThemesEnum.dark_orange -> setContentView(R.layout.sync_dark_orange)
            ThemesEnum.ios7 -> setContentView(R.layout.sync_ios7)
            ThemesEnum.blue -> setContentView(R.layout.sync)
            ThemesEnum.win8dark -> setContentView(R.layout.sync_win8dark)
            else -> {}
        }
        lblText = findViewById<View>(R.id.lblText) as TextView
        lblError = findViewById<View>(R.id.lblError) as TextView
        btnSettings = findViewById<View>(R.id.btnSettings) as Button
        btnGoBack = findViewById<View>(R.id.btnBack) as Button
        // Assigned here for use before onResume, which assigns it again.
        appContext = application as NAVmobileApplication
    }

    @Suppress("DEPRECATION")
    override fun onResume() {
        super.onResume()

        LogManager.debug("Sync screen displayed")

        //Keep screen on while sync in progress
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        appContext = application as NAVmobileApplication
        // Called before serverUrl is read below.
        appContext.configManager.Init()

        // If not authenticated, it hands off to MainActivity with a flag and returns without
        // syncing. isSyncStarted stays false, so the next resume tries again.
        if (!appContext.securutyManager.isAuthenticated) {
            //call MainActivity to get authorization
            val intent = Intent(applicationContext, MainActivity::class.java)
            intent.putExtra("isCalledFromSyncActivity", true)
            startActivity(intent)
            return
        }

        lblText.text = ""
        lblError.text = ""

        //Display server name in sync screen
        val urlString = appContext.configManager.serverUrl
        // A null URL or one starting with ":" gets the cloud label instead of a server name.
        if (urlString != null && !urlString.startsWith(":")) {
            lblText.text = "Server: $urlString"
        } else {
            lblText.text = "Cloud bases sync:"
        }


        // Settings stay hidden and Back stays disabled until UpdateProgress reports the end of the
        // run.
        btnSettings.visibility = View.INVISIBLE
        btnGoBack.isEnabled = false

        try {
            val folder: File
            val sdCardAvailable : String = Environment.MEDIA_MOUNTED
            // Uses the app's external files directory when external storage is mounted and
            // internal storage otherwise. checkAndApplyAPKUpdate builds the same update-pckg
            // folder.
            if (sdCardAvailable == Environment.getExternalStorageState()) {
                folder = File(appContext.getExternalFilesDir(null), "update-pckg")
            } else
                folder = File(appContext.filesDir, "update-pckg")

            if (!folder.exists())
                folder.mkdirs()

            val DownloadLocation = folder.absolutePath
            val file = File(DownloadLocation, "update-navmobile.apk")


            // Removes an update package left from an earlier run. Any exception during this
            // cleanup is swallowed so it cannot stop the sync.
            if (file.exists()) {
                file.delete()
            }
        } catch (ex: Exception) {
        }
        // Null (never set) and false both mean no run has been started from this screen.
        if (isSyncStarted == null || isSyncStarted == false)
            DoSync()

    }

    fun DoSync() {
        isSyncStarted = true
        // When offline, it re-enables Back, shows a toast and clears the flag so a later resume
        // can retry.
        if (!appContext.networkManager.isNetworkOnline) {
            btnGoBack.isEnabled = true
            val toast = Toast.makeText(baseContext, appContext.getString(R.string.err_msg_no_internet_coverage), Toast.LENGTH_LONG)
            toast.show()
            isSyncStarted = false
            return
        }
        btnGoBack.isEnabled = false
        btnSettings.visibility = View.INVISIBLE
        lblError.text = ""

        // A new service run starts only if none is active. Otherwise the dialog and thread below
        // just follow the run already in progress.
        if (!appContext.SynchronizationStatus.isActive()) {
            // Background sync is paused and the status marked started before the service is
            // launched, so the polling thread sees an active sync.
            appContext.SynchronizationStatus.pauseBackgrSync()
            appContext.SynchronizationStatus.setStartedState()

            // Create intent to sync messages...
            val messageThreadIntent = Intent(this, NAVmobileAgent::class.java)
            messageThreadIntent.putExtra("synctype", "full")
            startService(messageThreadIntent)
        }

        // A new dialog is made on each call. Because it is not cancelable, the Back key cannot
        // dismiss it while the sync runs.
        progDialog = ProgressDialog(this)
        progDialog!!.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
        progDialog!!.max = maxBarValue
        progDialog!!.setMessage(appContext.getString(R.string.msg_synchronizing) + ' '.toString() + appContext.getString(R.string.msg_please_wait))
        progDialog!!.setCancelable(false)
        progDialog!!.show()
        // The handler is bound to this dialog and activity, and the thread reads
        // SynchronizationStatus from the application.
        progThread = SyncThread(UIProgressHandler(maxBarValue, progDialog, this), packageName, application)
        progThread!!.start()


    }

    @Suppress("UNUSED_PARAMETER")
    fun DoGoBack(view: View) {
        // Clears the keep-screen-on flag set in onResume and resets the started flag so the next
        // visit runs a fresh sync.
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        isSyncStarted = false
        finish()
    }

    @Suppress("UNUSED_PARAMETER")
    fun OpenSettings(view: View) {

        val ctx = applicationContext
        val appContext = ctx as NAVmobileApplication
        // Settings are locked only when disallowsettings is exactly "true" and a non-empty unlock
        // PIN exists. In every other case the else branch opens them directly.
        val val01 = appContext.configManager.getServerSetting("\$agnt.disallowsettings")
        val val02 = appContext.configManager.getServerSetting("\$agnt.unlockpin")

        if (val02 != null && val02.isNotEmpty() && val01 != null && val01 == "true") {
            val input = EditText(this);
            AlertDialog.Builder(this)
                    .setTitle(ctx.getString(R.string.msg_enter_pin))
                    .setMessage(ctx.getString(R.string.err_msg_pin_not_entered))
                    .setView(input)
                    .setPositiveButton(ctx.getString(R.string.button_ok), DialogInterface.OnClickListener { dialog, whichButton ->
                        val textPin = input.text.toString()

                        // A wrong PIN just closes the dialog with no message. The right one opens
                        // PreferenceWindow, though without the isSyncActivity extra that the
                        // unlocked path sends.
                        if (val02 != textPin) {
                            dialog.cancel()
                            return@OnClickListener
                        } else {
                            dialog.cancel()
                            val intent = Intent(ctx, PreferenceWindow::class.java)
                            startActivityForResult(intent, 0)
                            return@OnClickListener
                        }
                    }).setNegativeButton(ctx.getString(R.string.button_cancel), DialogInterface.OnClickListener { dialog, whichButton ->
                        dialog.cancel()
                    }).show()
        } else {
            val intent = Intent(baseContext, PreferenceWindow::class.java)
            intent.putExtra("isSyncActivity", true)
            startActivityForResult(intent, 0)
        }
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onDestroy() {
        // The interrupt wakes SyncThread from sleep so it returns, and the dialog is dismissed
        // along with the activity.
        progThread?.interrupt()
        progDialog?.dismiss()
        super.onDestroy()
    }

    /**
     * Same exit steps as DoGoBack.
     */
    override fun onBackPressed() {
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        isSyncStarted = false
        finish()
    }

    override fun UpdateProgress(isError: Boolean?, close: Boolean?, caption: String?, description: String?, progress: Int, increase: Int) {


        // The caption is always shown, but it is replaced by the description once the run closes.
        lblText.text = caption
        if (close == true) {

            lblText.text = description
            btnGoBack.isEnabled = true

            // On error, it shows the Settings button so the server configuration can be changed,
            // copies the description to the error label and clears the flag so a resume can retry.
            if (isError == true) {
                btnSettings.visibility = View.VISIBLE
                lblError.text = description
                isSyncStarted = false
            } else {
                // When a restart is required, a non-cancelable dialog appears whose only button
                // kills the process. Otherwise the screen simply finishes.
                if (appContext.configManager.getRequiresRestart()) {
                    val builder = AlertDialog.Builder(this)
                    val app_name = appContext.getString(R.string.err_msg_restart_required_part1) + appContext.getString(R.string.button_exit) + appContext.getString(R.string.err_msg_restart_required_part2)

                    builder.setTitle(appContext.getString(R.string.app_name))
                    builder.setMessage(app_name)
                    builder.setPositiveButton(appContext.getString(R.string.button_exit)) { dialog, whichButton -> android.os.Process.killProcess(android.os.Process.myPid()) }
                    builder.setCancelable(false)
                    builder.show()

                } else {
                    window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                    finish()
                }
            }
        }
    }

    /**
     * Looks for navmobile.apk first, then dynamicsmobile.apk, in
     * ConfigurationManager.ROOT_WEB_FOLDER.
     */
    private fun checkForLocalPackage(): Boolean {
        var apkPackage = "${ConfigurationManager.ROOT_WEB_FOLDER}/navmobile.apk"
        var file = File(apkPackage)
        var exists = file.exists()
        if (exists)
            return true
        apkPackage = "${ConfigurationManager.ROOT_WEB_FOLDER}/dynamicsmobile.apk"
        file = File(apkPackage)
        exists = file.exists()
        return exists
    }

    /**
     * Uses the same lookup order as checkForLocalPackage but returns the file, throwing
     * FileNotFoundException when neither exists.
     */
    @Throws(FileNotFoundException::class)
    private fun getLocalPackageFile(): File {

        var apkPackage = "${ConfigurationManager.ROOT_WEB_FOLDER}/navmobile.apk"
        var file = File(apkPackage)
        if (file.exists())
            return file
        apkPackage = "${ConfigurationManager.ROOT_WEB_FOLDER}/dynamicsmobile.apk"
        file = File(apkPackage)
        if (file.exists())
            return file
        else
            throw FileNotFoundException()
    }

    /**
     * If a local package has a higher versionCode than the installed app, it is copied into
     * update-pckg/update-navmobile.apk, the source is deleted and the system installer is
     * launched, returning true. A package that is not newer is deleted and false is returned.
     * Exceptions are logged and also give false.
     */
    @Suppress("DEPRECATION")
    private fun checkAndApplyAPKUpdate(): Boolean {
        try {
            if (checkForLocalPackage()) {

                val localPackageFile = getLocalPackageFile()

                val PATH_TO_APK: String = localPackageFile.path
                val pkgInfo = packageManager.getPackageArchiveInfo(PATH_TO_APK, 0)
                val curInfo = packageManager.getPackageInfo(packageName, 0)

                // For example, an archive at versionCode 42 against an installed 41 is installed,
                // while 41 against 41 takes the else branch and is deleted.
                if (pkgInfo!!.versionCode > curInfo.versionCode) {
                    val apkSource = localPackageFile

                    val folder: File
                    val sdCardAvailable: String = Environment.MEDIA_MOUNTED

                    if (sdCardAvailable == Environment.getExternalStorageState()) {
                        folder = File(appContext.getExternalFilesDir(null), "update-pckg")
                    } else
                        folder = File(appContext.filesDir, "update-pckg")

                    if (!folder.exists()) {
                        folder.mkdirs()
                    }

                    val DownloadLocation2 = folder.absolutePath
                    val file = File(DownloadLocation2, "update-navmobile.apk")

                    if (file.exists()) {
                        file.delete()
                    }

                    val fIn = FileInputStream(apkSource)
                    val fOut = FileOutputStream(file)

                    // Copies in 1024-byte chunks. read returns -1 at end of stream, which ends the
                    // loop.
                    val buffer = ByteArray(1024)
                    var len = fIn.read(buffer)

                    while (len > 0) {
                        fOut.write(buffer, 0, len)
                        len = fIn.read(buffer)
                    }

                    fIn.close()
                    fOut.flush()
                    fOut.close()

                    apkSource.delete()

                    // Makes the folder readable and executable by all users, not just the owner.
                    folder.setExecutable(true, false)
                    folder.setReadable(true, false)

                    var uri: Uri? = Uri.fromFile(file)
                    // From API 24 on, a content URI from the FileProvider authority replaces the
                    // file URI. Earlier versions keep Uri.fromFile.
                    if(Build.VERSION.SDK_INT >= 24) {
                        uri = FileProvider.getUriForFile(
                                appContext,
                                "com.galvovio.navmobile.provider",
                                file)
                    }

                    val intent = Intent(Intent.ACTION_VIEW, uri)
                    intent.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true)
                    intent.setDataAndType(uri, "application/vnd.android.package-archive")
                    // The new-task flag is set because the installer is started as a separate
                    // task, and the read grant lets it open the content URI.
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

                    startActivity(intent)

                    return true
                } else {
                    localPackageFile.delete()
                    isSyncStarted = false
                }
            }
        } catch (e: Exception) {
            LogManager.error(e.message)
        }

        return false
    }

    /**
     * Being in the companion, the flag lives as long as the process rather than any one activity
     * instance.
     */
    companion object {
        // Whether a sync run has been started from this screen
        private var isSyncStarted: Boolean? = null
    }
}
