/*
 * Runs a server synchronization on the IntentService worker thread, either a full sync or a
 * lighter background sync, chosen by the "synctype" extra of each intent. onHandleIntent may
 * switch on location tracking, then refuses to sync without a current user, without a network or
 * while roaming, and otherwise dispatches. The two sync paths coordinate through the shared
 * SynchronizationStatus. A full sync pauses background sync for its whole run and resumes it in
 * finally, and a background run checks the pause flag between steps so it can stop early. Each run
 * builds a fresh client from ServerClientFactory and calls its steps in a fixed order.
 */
package com.galvovio.navmobile

import android.app.IntentService
import android.content.Intent

import com.galvovio.navmobile.Managers.ConfigurationManager
import com.galvovio.navmobile.Managers.DatabaseManager
import com.galvovio.navmobile.Managers.LogManager
import com.galvovio.navmobile.serverclient.ServerClientFactory
import com.galvovio.navmobile.utils.FileUtils

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class NAVmobileAgent : IntentService("NAVmobileAgent") {

    /**
     * Wraps each client step in its own try, so a failing step is only logged and the later steps
     * still run.
     */
    private fun performBackgroundSync(appContext: NAVmobileApplication) {
        // Skips the run if a full sync is active, background sync is paused, or another background
        // run has not finished. Returning here, before setBackGroundStarted, keeps two runs from
        // overlapping.
        if (appContext.SynchronizationStatus.isActive() || appContext.SynchronizationStatus.isBackgrSyncPaused() || appContext.SynchronizationStatus.backGroundIsActive)
            return

        if (!appContext.networkManager.isNetworkOnline())
            return

        try {
            // Once the run is marked started, every exit below calls setBackGroundFinished,
            // including the early returns and the outer catch. Without that, backGroundIsActive
            // would stay set and the guard above would block every later background run.
            appContext.SynchronizationStatus.setBackGroundStarted()
            val client = ServerClientFactory.CreateClient(appContext)

            try {
                LogManager.debug("NAVmobileAgent performBackgroundSync called")
                client.processPendingPackets()
            } catch (e: Exception) {
                LogManager.error("Packets: ", e.message ?: "Error")
            }

            try {
                client.processPendingPacketsToDR()
            } catch (e: Exception) {
                LogManager.error("DR Packets: ", e.message ?: "Error")
            }

            try {
                client.processPendingFilesToCloud()
            } catch (e: Exception) {
                LogManager.error("Cloud Files: ", e.message ?: "Error")
            }

            // performFullSync calls pauseBackgrSync, so a full sync requested meanwhile makes this
            // run hand over at the next such check. The three pending-packet and file steps above
            // always run together before the first check.
            if (appContext.SynchronizationStatus.isBackgrSyncPaused()) {
                // sync starts in the foreground
                appContext.SynchronizationStatus.setBackGroundFinished()
                return
            }

            try {
                client.postLocationFile()
            } catch (e: Exception) {
                LogManager.error("Device Location File", e.message ?: "Error")
            }

            if (appContext.SynchronizationStatus.isBackgrSyncPaused()) {
                // sync starts in the foreground
                appContext.SynchronizationStatus.setBackGroundFinished()
                return
            }

            try {
                client.uploadDocSer()
            } catch (e: Exception) {
                LogManager.error("Legacy Series: ", e.message ?: "Error")
            }

            try {
                client.downloadSettings(true)
                // Runs only when downloadSettings(true) did not throw, so server settings are
                // re-read only after a successful download.
                appContext.configManager.initServerSettings()
            } catch (e: Exception) {
                LogManager.error("Settings: ", e.message ?: "Error")
            }

            if (appContext.SynchronizationStatus.isBackgrSyncPaused()) {
                // sync starts in the foreground
                appContext.SynchronizationStatus.setBackGroundFinished()
                return
            }

            try {
                client.receiveNotifications()
            } catch (e: Exception) {
                LogManager.error("Notifications", e.message ?: "Error")
            }

            if (appContext.SynchronizationStatus.isBackgrSyncPaused()) {
                // sync starts in the foreground
                appContext.SynchronizationStatus.setBackGroundFinished()
                return
            }

            try {
                client.uploadDeviceLogs()
            } catch (e: Exception) {
                LogManager.error("Device Upload Logs (2)", e.message ?: "Error")
            }

            if (appContext.SynchronizationStatus.isBackgrSyncPaused()) {
                // sync starts in the foreground
                appContext.SynchronizationStatus.setBackGroundFinished()
                return
            }

            try {
                client.uploadDeviceCfg()
            } catch (e: Exception) {
                LogManager.error("Device Cfg", e.message ?: "Error")
            }

            appContext.SynchronizationStatus.setBackGroundFinished()
        } catch (e: Exception) {
            LogManager.error("Mobile agent:  " + e.message)
            appContext.SynchronizationStatus.setBackGroundFinished()
        }
    }

    /**
     * Pauses background sync first so a running background pass exits at its next pause check. It
     * then reports progress from 5 up to 80 through updateState and sums the sizes returned by the
     * client into inbound and outbound counters.
     */
    fun performFullSync(appContext: NAVmobileApplication) {
        appContext.SynchronizationStatus.pauseBackgrSync()
        appContext.SynchronizationStatus.setStartedState()
        val startTime = System.currentTimeMillis()
        LogManager.debug("Starting Full Sync")
        val client = ServerClientFactory.CreateClient(appContext)

        var inbSize: Int // bytes received from the server
        var bytesTransfered: Int // bytes sent to the server
        inbSize = 0
        bytesTransfered = 0
        FileUtils.makeDirs(ConfigurationManager.ROOT_TEMP_FOLDER)
        FileUtils.makeDirs(ConfigurationManager.ROOT_CONFIG_FOLDER)
        FileUtils.makeDirs(ConfigurationManager.ROOT_WEB_FOLDER)

        try {
            appContext.SynchronizationStatus.updateState(appContext.getString(R.string.msg_sync_contact_server), 5)
            appContext.SynchronizationStatus.updateState(appContext.getString(R.string.msg_sync_send_logs), 10)

            // Only the log, DR and cloud uploads have their errors swallowed. The calls to
            // uploadDeviceCfg, uploadDocSer, the database and package steps and the two downloads
            // are unwrapped, so any of them throwing jumps to the catch below and ends the sync in
            // the error state.
            try {
                bytesTransfered += client.uploadDeviceLogs()
            } catch (e: Exception) {
                //Do not report backup errors.
            }

            appContext.SynchronizationStatus.updateState(appContext.getString(R.string.msg_sync_send_settings), 15)
            bytesTransfered += client.uploadDeviceCfg()
            appContext.SynchronizationStatus.updateState(appContext.getString(R.string.msg_sync_send_packets), 20)

            // Makes up to three attempts. A result of -1 waits one second and tries again, any
            // other result stops the loop, and an exception is printed and still uses up an
            // attempt.
            var i = 0
            while (i < 3) {
                try {
                    val res = client.processPendingPackets()
                    if (res == -1) {
                        Thread.sleep(1000)
                    } else {
                        break
                    }
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }

                i++
            }

            try {
                bytesTransfered += client.processPendingPacketsToDR()
            } catch (e: Exception) {
                //Do not report backup errors.
            }

            try {
                bytesTransfered += client.processPendingFilesToCloud()
            } catch (e: Exception) {
                //Do not report backup errors.
            }

            appContext.SynchronizationStatus.updateState(appContext.getString(R.string.msg_sync_send_doc_series), 25)
            bytesTransfered += client.uploadDocSer()

            appContext.SynchronizationStatus.updateState(appContext.getString(R.string.msg_sync_download_data), 30)
            // The database arrives as a zip in the temp folder and is unpacked there. The
            // rawdb.db3 it contains is copied in by DatabaseManager, and both files are then
            // deleted. The inbound count uses the zip's length, not the unpacked size.
            var rawdb = ConfigurationManager.ROOT_TEMP_FOLDER + "/database.zip"
            var bres = client.downloadDatabase(rawdb, null)
            if (bres) {
                appContext.SynchronizationStatus.updateState(appContext.getString(R.string.msg_sync_unpack_data), 40)
                FileUtils.unpackZip(rawdb, ConfigurationManager.ROOT_TEMP_FOLDER, false)

                val dbFile = ConfigurationManager.ROOT_TEMP_FOLDER + "/rawdb.db3"
                val dbm = DatabaseManager(appContext)
                dbm.copyDataBase(dbFile)
                File(dbFile).delete()
                val f = File(rawdb)
                inbSize += f.length().toInt() //calc db size as inbound
                f.delete()
            }

            appContext.SynchronizationStatus.updateState(appContext.getString(R.string.msg_sync_check_module), 60)
            // downloadPackage returns a size, and only a positive size counts as a successful
            // download. The web folder is emptied before unpacking so no files from the previous
            // package remain, and a restart is flagged afterwards.
            bres = client.packageUpdateExists(null)
            if (bres) {
                rawdb = ConfigurationManager.ROOT_TEMP_FOLDER + "/package.zip"
                appContext.SynchronizationStatus.updateState(appContext.getString(R.string.msg_sync_download_module), 70)
                val ret = client.downloadPackage(rawdb, null)
                if (ret > 0) {

                    appContext.configManager.deleteFolderContent(ConfigurationManager.ROOT_WEB_FOLDER, "*.*")

                    appContext.SynchronizationStatus.updateState(appContext.getString(R.string.msg_sync_unpack_module), 80)

                    // This is the same path the package was just downloaded to.
                    val rawdb2 = ConfigurationManager.ROOT_TEMP_FOLDER + "/package.zip"
                    FileUtils.unpackZip(rawdb2, ConfigurationManager.ROOT_WEB_FOLDER, false)

                    appContext.configManager.requiresRestart(true)

                    //remove temp file
                    val f = File(rawdb2)
                    f.delete()

                    inbSize += ret //calc package size as inbound
                }
            }

            appContext.SynchronizationStatus.updateState(appContext.getString(R.string.msg_sync_download_settings), 80)
            inbSize += client.downloadSettings(false)
            appContext.SynchronizationStatus.updateState(appContext.getString(R.string.msg_sync_download_largefiles), 80)
            inbSize += client.downloadLargeFilesVault(appContext.SynchronizationStatus)

            val tm = System.currentTimeMillis()
            // Elapsed time in whole seconds, and the byte counts are shown in Kb by integer
            // division. For example, 2,560,000 inbound bytes shows as 2500 Kb, and 1,000 outbound
            // bytes shows as 0Kb.
            val timed = (tm - startTime) / 1000
            val statusText = "Inbound: " + inbSize / 1024 + " Kb" +
                    "\nOutbound:" + bytesTransfered / 1024 + "Kb" +
                    "\nTotal time:" + timed + " s"
            appContext.SynchronizationStatus.setFinishedState(statusText)

            // Locale.US keeps the digits of the minute-precision timestamp the same on every
            // device locale. The timestamp and the completion flag are saved only on this success
            // path.
            val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US)
            val lastSyncDate = sdf.format(Date())
            appContext.configManager.setServerSetting("lastSyncDate", lastSyncDate)
            appContext.configManager.setServerSetting("\$\$dmsdatasyncompleted", "true")
            appContext.configManager.saveServerSettings()
        } catch (ex: Exception) {
            // Falls back to "Error" when the exception has no message, since setFinishedErrorState
            // takes a non-null string.
            val msg = if (ex.message != null) ex.message!! else "Error"
            LogManager.error(ex.toString())
            appContext.SynchronizationStatus.setFinishedErrorState(msg)
        } finally {
            // Runs on both success and failure, so background sync is never left paused after a
            // full sync.
            appContext.SynchronizationStatus.resumeBackgrSync()
        }
    }

    override fun onHandleIntent(intent: Intent?) {

        // Runs on the IntentService worker thread, which handles queued intents one at a time, so
        // a full and a background request from this service never run at once.
        val appContext = applicationContext as NAVmobileApplication

        try {
            // A failure while activating location tracking is only logged and does not stop the
            // sync.
            if (appContext.configManager.getServerSetting("\$agnt.tracklocation") == "true") {
                appContext.locationManager.activate()
            }
        } catch (aEx: Exception) {
            LogManager.error("Agent intent:location: " + aEx.message)
        }

        // This check applies to both sync types, so a background request that fails it also puts
        // SynchronizationStatus into the error state with the check-internet message.
        if (appContext.securutyManager.getCurrentUser() == "" || !appContext.networkManager.isNetworkOnline() || appContext.networkManager.isNetworkRoaming()) {
            appContext.SynchronizationStatus.setFinishedErrorState(getString(R.string.msg_check_internet_connection))
            return
        }
        val type = intent!!.getStringExtra("synctype")
        // Any value other than "full", including a missing extra, leads to a background sync.
        if (type != null && type == "full")
            performFullSync(appContext)
        else {
            LogManager.debug("performBackgroundSync called")
            performBackgroundSync(appContext)
        }
    }
}
