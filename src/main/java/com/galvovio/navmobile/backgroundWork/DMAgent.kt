/*
 * Runs as a WorkManager worker that exchanges data with the server, choosing a full sync or a
 * background upload pass from the "syncType" input value. Both paths share the application's
 * synchronization status object as lock and progress channel. The full sync pauses background
 * sync, reports staged progress and resumes it in a finally block. The background pass marks
 * itself started and rechecks the paused flag between steps, so a full sync can end it early. Both
 * paths first push pending packets and binary files through retry loops of up to three attempts,
 * and each pass builds its own server client and records a Firebase Performance trace.
 */
package com.galvovio.navmobile.backgroundWork

import android.content.Context
import android.util.Log
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.google.firebase.perf.FirebasePerformance
import com.galvovio.navmobile.NAVmobileApplication
import com.galvovio.navmobile.R
import com.galvovio.navmobile.Sync.DmsSyncStatus
import com.galvovio.navmobile.managers.ConfigurationManager
import com.galvovio.navmobile.managers.DatabaseManager
import com.galvovio.navmobile.managers.LogManager
import com.galvovio.navmobile.serverclient.ServerClientBase
import com.galvovio.navmobile.serverclient.ServerClientFactory
import com.galvovio.navmobile.utils.FileUtils
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class DMAgent(context: Context, workerParams: WorkerParameters) : Worker(context, workerParams) {
    /**
     * Success is reported whenever the upload routine returns, including when it stops early for a
     * missing user or network; only an exception rethrown by the full sync leaves this method
     * abnormally.
     */
    override fun doWork(): Result {
        Log.i("DMAGENT", "DMAgent called")
        uploadUserData()
        return Result.success()
    }

    /**
     * Location tracking is handled first and independently, then the user and network checks
     * decide whether any sync runs at all.
     */
    private fun uploadUserData() {
        val application = NAVmobileApplication.getDMSApplication()
        val context = NAVmobileApplication.getAppContext()
        try {
            // The setting is compared as text, so only the exact value "true" activates tracking;
            // a missing or differently cased value leaves it off. Errors here are logged and
            // swallowed, so they do not stop the sync checks below.
            val isTrackLocation: Boolean = application.getWebModuleSettings().getSetting(
                "\$agnt.tracklocation"
            ) == "true"
            if (isTrackLocation) {
                application.getLocationManager().activate()
            }
        } catch (ex: Exception) {
            LogManager.error("DMAgent location tracking err ", ex.message.toString())
        }
        val user: String = application.getSecurityManager().currentUser
        val isOnline: Boolean = application.getNetworkManager().isNetworkOnline()

        // All three must hold: a non-empty user name, an online network and no roaming. Example:
        // online while roaming gives !(true && true && false) = true, so the error state is set
        // with the connection message and nothing is synced.
        if (!((user != "") && isOnline && !application.getNetworkManager().isNetworkRoaming())) {
            val status: DmsSyncStatus = application.getSynchronizationStatus()
            status.setFinishedErrorState(
                context.getString(R.string.msg_check_internet_connection)
            )
            return
        }

        val inputData = inputData
        // Any value other than "full", including a missing key that yields null, selects the
        // background pass.
        val syncType = inputData.getString("syncType")
        if (syncType == "full") {
            LogManager.debug("DMAgent performFullSync called")
            LogManager.flushEntries()
            performFullSync()
        } else {
            LogManager.debug("DMAgent performBackgroundSync called")
            LogManager.flushEntries()
            performBackgroundSync()
        }
    }

    /**
     * Work starts only when no full sync is active, background sync is not paused, no other
     * background pass is running and the network is online; otherwise the trace is just stopped.
     */
    private fun performBackgroundSync() {
        val backgroundTrace = FirebasePerformance.startTrace("DMAgent_performBackgroundSync")

        val application = NAVmobileApplication.getDMSApplication()
        if (!(application.getSynchronizationStatus()
                .isActive()) && !application.getSynchronizationStatus()
                .isBackgrSyncPaused() && !application.getSynchronizationStatus()
                .getBackGroundIsActive() && application.getNetworkManager().isNetworkOnline()
        ) {
            try {
                // Marked started before any work so an overlapping invocation sees
                // getBackGroundIsActive and skips; each exit path below pairs this with
                // setBackGroundFinished.
                application.getSynchronizationStatus().setBackGroundStarted()
                val serverClient = ServerClientFactory.createClient(application)
                uploadPendingPacketsToLegacyDMS(serverClient)
                uploadPendingPacketsToCloudDMS(serverClient)
                uploadPendingBinaryFilesToCloud(serverClient)

                // This paused check repeats after each later step; a full sync calling
                // pauseBackgrSync makes this pass clear its flag, stop the trace and return before
                // the next server call.
                if (application.getSynchronizationStatus()
                        .isBackgrSyncPaused()
                ) {
                    application.getSynchronizationStatus()
                        .setBackGroundFinished()
                    backgroundTrace.stop()
                    return
                }

                // Each remaining step has its own try, so a failure is logged and the following
                // step still runs. The outer catch sees only errors from client creation or the
                // status calls, since the pending-upload loops catch their own exceptions.
                try {
                    serverClient.postLocationFile()
                } catch (e: Exception) {
                    LogManager.error(
                        "DMAgent background upload gps file err",
                        e.message.toString()
                    )
                }
                if (application.getSynchronizationStatus()
                        .isBackgrSyncPaused()
                ) {
                    application.getSynchronizationStatus()
                        .setBackGroundFinished()
                    backgroundTrace.stop()
                    return
                }

                try {
                    serverClient.uploadDocSer()
                } catch (e: Exception) {
                    LogManager.error(
                        "DMAgent background upload doc series err: ",
                        e.message.toString()
                    )
                }
                if (application.getSynchronizationStatus()
                        .isBackgrSyncPaused()
                ) {
                    application.getSynchronizationStatus()
                        .setBackGroundFinished()
                    backgroundTrace.stop()
                    return
                }

                try {
                    serverClient.receiveNotifications()
                } catch (e: Exception) {
                    LogManager.error(
                        "DMAgent background receive notifications",
                        e.message.toString()
                    )
                }
                if (application.getSynchronizationStatus()
                        .isBackgrSyncPaused()
                ) {
                    application.getSynchronizationStatus()
                        .setBackGroundFinished()
                    backgroundTrace.stop()
                    return
                }

                try {
                    serverClient.uploadDeviceLogs()
                } catch (e: Exception) {
                    LogManager.error(
                        "DMAgent background  upload logs (2)",
                        e.message.toString()
                    )
                }
                if (application.getSynchronizationStatus()
                        .isBackgrSyncPaused()
                ) {
                    application.getSynchronizationStatus()
                        .setBackGroundFinished()
                    backgroundTrace.stop()
                    return
                }

                try {
                    serverClient.uploadDeviceCfg()
                } catch (e: Exception) {
                    LogManager.error(
                        "DMAgent background upload device cfg",
                        e.message.toString()
                    )
                }

                // Normal completion clears the background flag; the outer catch does the same so
                // an error does not leave it set.
                application.getSynchronizationStatus()
                    .setBackGroundFinished()
            } catch (ex: Exception) {
                LogManager.error("DMAgent background sync err:  " + ex.message)
                application.getSynchronizationStatus()
                    .setBackGroundFinished()
            }
            backgroundTrace.stop()
        } else {
            backgroundTrace.stop()
        }
    }

    /**
     * Calls the server client at most three times (i = 0, 1, 2). A negative return is treated as
     * unfinished and waits 2 seconds before the next attempt; zero or more ends the loop. An
     * exception is printed and the next attempt follows without waiting.
     */
    private fun uploadPendingBinaryFilesToCloud(serverClient: ServerClientBase) {

        for (i in 0..2) {
            try {
                val remainingpackets = serverClient.processPendingBinaryFilesToCloud()
                if (remainingpackets < 0) Thread.sleep(2000)
                else break
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Same three-attempt pattern for legacy packets with a 5-second wait after each negative
     * result. Example: returns of -1, -1, -1 sleep three times, about 15 seconds, and then give
     * up; a return of 0 on the first call ends at once.
     */
    private fun uploadPendingPacketsToLegacyDMS(serverClient: ServerClientBase) {

        for (i in 0..2) {
            try {
                val remainingpackets = serverClient.processPendingPackets()
                Log.d("DMS PENDING PACKETS", "Remaining packets: $remainingpackets")
                if (remainingpackets < 0) {
                    Log.d("DMS PENDING PACKETS", "Initiate thread sleep")
                    Thread.sleep(5000)
                } else break
            } catch (e: Exception) {
                LogManager.error("DMAgent sync legacy packets err", e.message.toString())
                e.printStackTrace()
            }
        }
    }

    /**
     * Pauses background sync and sets the started state before any work, then uploads, downloads
     * the database, checks for a package update, downloads settings and large files, reporting
     * progress from 5 to 80. Unlike the background pass, an exception from a main step aborts the
     * rest, sets the error state and is rethrown after the finally block resumes background sync.
     */
    private fun performFullSync() {
        val fullsyncTrace = FirebasePerformance.startTrace("DMAgent_performFullSync")
        val app = NAVmobileApplication.getDMSApplication()
        app.getSynchronizationStatus().pauseBackgrSync()
        app.getSynchronizationStatus().setStartedState()
        try {
            // Start time in milliseconds, used only for the total duration in the summary text.
            val syncStart = System.currentTimeMillis()

            val sClient = ServerClientFactory.createClient(app)
            // Byte totals feed only the summary message shown at the end.
            var syncInboundBytes = 0
            var syncOutboundBytes = 0

            // Check if these directories exist and create if needed
            FileUtils.makeDirs(ConfigurationManager.ROOT_TEMP_FOLDER)
            FileUtils.makeDirs(ConfigurationManager.ROOT_CONFIG_FOLDER)
            FileUtils.makeDirs(ConfigurationManager.ROOT_WEB_FOLDER)

            // If needed - register for Push Notifications
            sClient.registerForPushNotifications(app)

            app.getSynchronizationStatus().updateState(
                app.getString(R.string.msg_sync_contact_server),
                5
            )
            app.getSynchronizationStatus().updateState(
                app.getString(R.string.msg_sync_send_logs),
                10
            )
            app.getSynchronizationStatus().updateState(
                app.getString(R.string.msg_sync_send_settings),
                15
            )
            // uploadDeviceCfg returns the number of bytes sent, counted as outbound.
            var dto = sClient.uploadDeviceCfg()
            syncOutboundBytes += dto

            app.getSynchronizationStatus().updateState(
                app.getString(R.string.msg_sync_send_packets),
                20
            )
            uploadPendingPacketsToLegacyDMS(sClient)
            uploadPendingPacketsToCloudDMS(sClient)
            uploadPendingBinaryFilesToCloud(sClient)

            app.getSynchronizationStatus().updateState(
                app.getString(R.string.msg_sync_send_doc_series),
                25
            )
            syncOutboundBytes += sClient.uploadDocSer()

            //Download Data
            app.getSynchronizationStatus().updateState(
                app.getString(R.string.msg_sync_download_data),
                30
            )
            // The archive and the extracted rawdb.db3 live in the temp folder created above. The
            // unpacked file is handed to copyDataBase, and the zip size is counted as inbound
            // bytes before both files are deleted.
            val dbZipFile: String = ConfigurationManager.ROOT_TEMP_FOLDER + "/database.zip"
            // A false result skips unpacking and copying, and the sync continues to the package
            // check.
            if (sClient.downloadDatabase(dbZipFile, null)) {
                app.getSynchronizationStatus().updateState(
                    app.getString(R.string.msg_sync_unpack_data),
                    40
                )
                FileUtils.unpackZip(dbZipFile, ConfigurationManager.ROOT_TEMP_FOLDER, false)
                val dbm = DatabaseManager()
                val dataDbFile: String = ConfigurationManager.ROOT_TEMP_FOLDER + "/rawdb.db3"
                dbm.copyDataBase(dataDbFile)
                File(dataDbFile).delete()
                syncInboundBytes += File(dbZipFile).length().toInt()
                File(dbZipFile).delete()
            }

            //Download Package
            app.getSynchronizationStatus().updateState(
                app.getString(R.string.msg_sync_check_module),
                60
            )
            if (sClient.packageUpdateExists(null)) {
                val pkgZipFile: String = ConfigurationManager.ROOT_TEMP_FOLDER + "/package.zip"

                app.getSynchronizationStatus().updateState(
                    app.getString(R.string.msg_sync_download_module),
                    70
                )
                // A return of zero or less is treated as no package downloaded, leaving the
                // current web folder untouched.
                val pkgBytes = sClient.downloadPackage(pkgZipFile, null)

                if (pkgBytes > 0) {
                    app.getSynchronizationStatus().updateState(
                        app.getString(R.string.msg_sync_unpack_module),
                        80
                    )
                    // The stage folder is cleared first so leftovers from an earlier run do not
                    // mix with the new package contents.
                    val pkgStage: String = ConfigurationManager.ROOT_TEMP_FOLDER + "/package"
                    File(pkgStage).deleteRecursively()
                    FileUtils.unpackZip(pkgZipFile, pkgStage, false)
                    // Delete current web folder
                    app.getFileManager().delete(ConfigurationManager.ROOT_WEB_FOLDER)
                    // The current web folder was deleted just above, so the staged folder is moved
                    // into its place. If the rename fails, the archive is unpacked again straight
                    // into the web folder and the stage is removed. Either way a restart is
                    // flagged and the zip deleted.
                    if (!File(pkgStage).renameTo(File(ConfigurationManager.ROOT_WEB_FOLDER))) {
                        FileUtils.unpackZip(pkgZipFile, ConfigurationManager.ROOT_WEB_FOLDER, false)
                        File(pkgStage).deleteRecursively()
                    }
                    app.getConfigManager().setRequiresRestart(true)
                    File(pkgZipFile).delete()
                    syncInboundBytes += pkgBytes
                }
            }

            //Download Settings
            app.getSynchronizationStatus().updateState(
                app.getString(R.string.msg_sync_download_settings),
                80
            )
            // Settings are re-initialised right after download so the later reads use the new
            // values.
            syncInboundBytes += sClient.downloadSettings(false)
            app.getWebModuleSettings().initSettings()

            // Download files from large file vault
            app.getSynchronizationStatus().updateState(
                app.getString(R.string.msg_sync_download_largefiles),
                80
            )
            // The status object is passed in, so the large-file download can update sync progress.
            syncInboundBytes += sClient.downloadLargeFilesVault(app.getSynchronizationStatus())

            // Calc sync time
            val syncTime: Long = (System.currentTimeMillis() - syncStart) / 1000
            val syncResults: String =
                "Inbound: " + (syncInboundBytes / 1024).toString() + " Kb\n" +
                        "Outbound:" + (syncOutboundBytes / 1024).toString() + "Kb\n" +
                        "Total time:" + syncTime.toString() + " s"
            app.getSynchronizationStatus().setFinishedState(syncResults)
            // Locale.US keeps the formatted digits and separators the same whatever the device
            // language.
            val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US)
            val currentDate = sdf.format(Date())
            // Save last sync date setting
            app.getWebModuleSettings().setLocalSetting("lastSyncDate", currentDate)
            // The completion flag is stored as the text "true", in line with the string comparison
            // used for settings elsewhere in this file.
            app.getWebModuleSettings().setLocalSetting("\$\$dmsdatasyncompleted", true.toString())
            app.getWebModuleSettings().saveLocalSettings()
        } catch (ex: Exception) {
            // Falls back to "Error" when the exception has no message, so the status always
            // receives text.
            val msg = ex.message ?: "Error"
            LogManager.error(ex.toString())
            app.getSynchronizationStatus().setFinishedErrorState(msg)
            fullsyncTrace.stop()
            throw ex
        } finally {
            // Runs on success and on failure, so background sync resumes whenever the full sync
            // ends.
            app.getSynchronizationStatus().resumeBackgrSync()
            fullsyncTrace.stop()
        }
    }

    /**
     * Cloud packets use processPendingPacketsToDR in the same three-attempt loop, with a 5-second
     * wait after each negative result.
     */
    private fun uploadPendingPacketsToCloudDMS(serverClient: ServerClientBase) {

        for (i in 0..2) {
            try {
                val remainingpackets = serverClient.processPendingPacketsToDR()
                if (remainingpackets < 0) Thread.sleep(5000)
                else break
            } catch (e: Exception) {
                LogManager.error("DMAgent sync legacy cloud packets err", e.message.toString())
                e.printStackTrace()
            }
        }
    }
}
