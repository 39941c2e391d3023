/*
 * Exposes live server operations to JavaScript running in a web view: `processCommand` matches a
 * command name to one handler, and the handler reads its arguments from a JSON string. Most
 * handlers do their server call on a new background thread. They post the result back through
 * `appManager` success or error callbacks, marshalled onto the UI thread with
 * `mainActivity.runOnUiThread`. The sync-log and cloud-file handlers work differently: they answer
 * the caller at once and drain pending queues in the background. `syncInProgress` is shared state
 * between the sync-log call and its worker thread, so only one such worker is started while a
 * previous one is still running.
 */
package com.galvovio.navmobile.jsCommandPlugins

import android.content.Intent
import android.net.Uri
import android.util.Log
import android.webkit.MimeTypeMap

import androidx.core.content.FileProvider

import com.galvovio.navmobile.NAVmobileApplication
import com.galvovio.navmobile.R
import com.galvovio.navmobile.managers.ConfigurationManager
import com.galvovio.navmobile.managers.LogManager
import com.galvovio.navmobile.serverclient.ServerClientFactory
import com.galvovio.navmobile.webViewWrapper.IWebViewWrapper

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream

import org.json.JSONObject

class LiveLinkJsPlugin : JsCommandPlugInBase() {
    /**
     * Command names as JavaScript sends them; `getCommandNames` and `processCommand` must list the
     * same eight strings, compared with exact, case-sensitive equality.
     */
    private val DMS_LL_EXEC_SQL = "llexecsql"
    private val DMS_LL_GET_STORAGE_ITEM = "llGetStorageItem"
    private val DMS_LL_EXEC_CMD = "llexeccmd"
    private val DMS_LL_FETCH_ENTITY = "llfetchent"
    private val DMS_LL_SELECT_SQL = "selectsql"
    private val DMS_LL_POST_CLOUD_FILES = "postFileToCloud"
    private val DMS_LL_GET_ERP_ATTACHMENT = "getErpAttach"
    private val DMS_LL_POST_SYNCLOG = "postToSyncLog"
    /**
     * Set to true on the calling thread just before the sync worker starts, and set back to false
     * by that worker when both retry loops finish, or by the catch if setup throws.
     */
    private var syncInProgress = false

    override fun getCommandNames(): Array<String> {
        return arrayOf(
            DMS_LL_EXEC_SQL,
            DMS_LL_GET_STORAGE_ITEM,
            DMS_LL_EXEC_CMD,
            DMS_LL_FETCH_ENTITY,
            DMS_LL_SELECT_SQL,
            DMS_LL_POST_CLOUD_FILES,
            DMS_LL_GET_ERP_ATTACHMENT,
            DMS_LL_POST_SYNCLOG
        )
    }


    /**
     * Expects args such as {"instance": "..."}; a missing "instance" key throws `JSONException`,
     * which the outer catch turns into an error callback.
     */
    fun llPostToSyncLog(
        commandId: String,
        commandName: String,
        args: String,
        view: IWebViewWrapper,
        context: NAVmobileApplication?
    ) {

        try {
            val json = JSONObject(args)
            val instance = json.getString("instance")

            // `postToSyncLog` runs synchronously on the calling thread, before the busy check, so
            // it happens on every call even when no new worker is started.
            val oSrvClient = ServerClientFactory.createClient(NAVmobileApplication.DMSApplication)
            oSrvClient.postToSyncLog(instance)

            // When a worker from an earlier call is still running, the caller gets an immediate
            // "{}" success and no second worker is started.
            if (syncInProgress) {
                context!!.appManager.execSuccessJSCallback(view, commandId, "{}")
                return
            }

            // Set before `thisTh.start()` so a second call arriving while the thread starts
            // already sees the flag.
            syncInProgress = true

            val thisTh = Thread {
                LogManager.debug("llPostToSyncLog thread started")
                // Read inside the thread; it is used as the sleep in milliseconds between attempts
                // of both loops below.
                val wait = context!!.configManager.packetRetryTimer

                // up to three attempts; a negative result means try again
                var tries = 0
                // Example with `packetRetryTimer` = 5000: three negative results give three calls
                // and three 5 s sleeps (the sleep also follows the last attempt), about 15 s
                // before the second loop begins.
                while (tries < 3) {

                    try {
                        val jobNo = oSrvClient.processPendingPackets()

                        // A result of zero or more ends the loop at once with no sleep.
                        if (jobNo >= 0)
                            break

                        Thread.sleep(wait.toLong())
                    } catch (oErr: Exception) {
                        // A thrown exception skips the sleep, so the next attempt starts
                        // immediately; it is only logged here.
                        try {
                            LogManager.error(
                                "LiveLinkManager llPostToSyncLog",
                                "processPendingPackets: " + oErr.message
                            )
                            oErr.printStackTrace()
                        } catch (oErrNested: Exception) {
                            // if logging itself fails, stop retrying
                            LogManager.error("LiveLinkManager llPostToSyncLog", oErrNested.message.toString())
                            // Only a failure of the logging call itself ends this loop early; an
                            // ordinary exception just counts as one of the three attempts.
                            break
                        }
                    }

                    tries++
                }


                // The second loop starts whatever the first one ended with. It follows the same
                // three-attempt rule, but an exception here is only logged and never breaks the
                // loop early.
                tries = 0
                while (tries < 3) {
                    try {
                        val raResult = oSrvClient.processPendingPacketsToDR()

                        if (raResult >= 0){
                            break
                        }

                        Thread.sleep(wait.toLong())
                    } catch (oErr: Exception) {
                        LogManager.error(
                            "LiveLinkManager llPostToSyncLog",
                            "processPendingPacketsToDR: " + oErr.message
                        )
                        oErr.printStackTrace()
                    }
                    tries++
                }

                // Cleared only after both loops, so later calls stay in the skip branch until this
                // worker has finished.
                syncInProgress = false
            }
            thisTh.start()

            // The JavaScript caller gets "{}" as soon as the thread starts; it is not told how the
            // packet processing turns out.
            context!!.appManager.execSuccessJSCallback(view, commandId, "{}")

        } catch (oErr: Exception) {
            // Reached when JSON parsing, client creation or `postToSyncLog` throws. The flag is
            // reset so a later call can still start a worker.
            syncInProgress = false
            context!!.appManager.execErrorJSCallback(view, commandId, oErr.message)
        }
    }


    /**
     * Reads "query" (required) and "company" (optional, default empty) from commandStr, then runs
     * the statement on the server with the current module code and returns the raw server string
     * unchanged.
     */
    private fun llExecSql(
        commandUId: String, commandName: String, commandStr: String,
        owebview: IWebViewWrapper, oCurrentApp: NAVmobileApplication
    ) {


        try {

            val json = JSONObject(commandStr)

            val module = oCurrentApp.appManager.moduleCode
            val sqlStr = json.getString("query")

            var company = ""

            if (json.has("company"))
                company = json.getString("company")


            // The offline check runs once, up front; the thrown exception lands in the outer
            // catch, which reports the localized no-coverage message.
            if (!oCurrentApp.networkManager.isNetworkOnline) {
                throw Exception(
                    oCurrentApp.getString(R.string.err_msg_no_internet_coverage)
                )
            } else {
                // The network call runs off the calling thread, and every callback from here on is
                // posted back with `runOnUiThread`.
                val thisTh = Thread {
                    var tries = 0
                    var error: Exception? = null
                    // Up to three attempts with no delay between them; a fresh client is created
                    // on each attempt. Only an exception counts as a failure here, and any
                    // returned string is a success.
                    while (tries < 3) {
                        try {
                            val oSrvClient = ServerClientFactory.createClient(oCurrentApp)

                            val rawResult = oSrvClient.liveLinkExecSql(sqlStr, module, company)

                            mainActivity!!.runOnUiThread { oCurrentApp.appManager.execSuccessJSCallback(owebview, commandUId, rawResult) }
                            // Clearing error marks success, so the block after the loop sends no
                            // error callback.
                            error = null
                            break
                        } catch (e: Exception) {
                            error = e
                        }

                        tries++
                    }

                    // After three failures only the last exception is reported: its message, or,
                    // when the message is null, the class text, such as "class
                    // java.net.SocketTimeoutException".
                    if (error != null) {
                        val message = error.message
                        // Copied into vals so the posted runnable reads fixed values rather than
                        // the mutable error var.
                        val className = error.javaClass.toString()

                        mainActivity!!.runOnUiThread {
                            if (message != null) {
                                oCurrentApp.appManager.execErrorJSCallback(owebview, commandUId, message)
                            } else {
                                oCurrentApp.appManager.execErrorJSCallback(owebview, commandUId, className)
                            }
                        }

                    }

                }
                thisTh.start()

            }

        } catch (oErr: Exception) {
            // Catches JSON errors such as a missing "query" key, and the offline exception. The
            // message is taken here and the error callback is posted to the UI thread like the
            // others.
            val errMsg = oErr.message
            mainActivity!!.runOnUiThread {
                oCurrentApp.appManager.execErrorJSCallback(owebview, commandUId, errMsg)
            }
        }
    }

    /**
     * Requires "attr", "cmd" and "company"; unlike the SQL handlers, "company" is read with
     * `getString` and no `has` check, so leaving it out fails the whole command.
     */
    private fun llExecCmd(
        commandUId: String, commandName: String, commandStr: String,
        owebview: IWebViewWrapper, oCurrentApp: NAVmobileApplication
    ) {


        try {

            val json = JSONObject(commandStr)

            val attr = json.getString("attr")
            val module = oCurrentApp.appManager.moduleCode
            val cmd = json.getString("cmd")
            val company = json.getString("company")

            if (!oCurrentApp.networkManager.isNetworkOnline) {
                throw Exception(
                    oCurrentApp.getString(R.string.err_msg_no_internet_coverage)
                )
            } else {
                val thisTh = Thread {
                    var tries = 0
                    var error: Exception? = null
                    while (tries < 3) {
                        try {
                            val oSrvClient = ServerClientFactory.createClient(oCurrentApp)

                            val rawResult = oSrvClient.liveLinkExecCmd(cmd, attr, module, company)
                            // The answer is inspected on the UI thread, after the retry loop has
                            // already ended. A failure reported inside the server's answer
                            // therefore never triggers another attempt.
                            mainActivity!!.runOnUiThread {
                                var isError = false
                                try {
                                    // drop the enclosing first and last characters before parsing
                                    val msg = rawResult.substring(1, rawResult.length - 1)
                                    // Example: rawResult `[{"success":false,"message":"x"}]`
                                    // becomes `{"success":false,"message":"x"}`, which yields an
                                    // error callback with "x".
                                    val oRezObj = JSONObject(msg)
                                    // Without a "success" key, or with success true, `isError`
                                    // stays false and the untrimmed rawResult is sent as a
                                    // success.
                                    if (oRezObj.has("success")) {
                                        val succesCmd = oRezObj.getBoolean("success")
                                        if (!succesCmd) {
                                            // If "message" is missing, `getString` throws before
                                            // the error callback runs. The catch below logs it,
                                            // and the untrimmed rawResult goes out as a success.
                                            val msgError = oRezObj.getString("message")
                                            oCurrentApp.appManager.execErrorJSCallback(owebview, commandUId, msgError)
                                            isError = true
                                        }
                                    }
                                } catch (ignored: Exception) {
                                    // Any parse failure, including a rawResult shorter than two
                                    // characters (where substring throws), is only logged, and the
                                    // command still succeeds with rawResult.
                                    LogManager.error(ignored.message)
                                }

                                if (!isError)
                                    oCurrentApp.appManager.execSuccessJSCallback(owebview, commandUId, rawResult)
                            }
                            error = null
                            break
                        } catch (e: Exception) {
                            error = e
                        }

                        tries++
                    }

                    if (error != null) {
                        val message = error.message
                        val className = error.javaClass.toString()

                        mainActivity!!.runOnUiThread {
                            if (message != null) {
                                oCurrentApp.appManager.execErrorJSCallback(owebview, commandUId, message)
                            } else {
                                oCurrentApp.appManager.execErrorJSCallback(owebview, commandUId, className)
                            }
                        }

                    }

                }
                thisTh.start()
            }

        } catch (oErr: Exception) {
            val errMsg = oErr.message
            mainActivity!!.runOnUiThread {
                oCurrentApp.appManager.execErrorJSCallback(owebview, commandUId, errMsg)
            }
        }
    }

    /**
     * Reads a required "itemId" and fetches that storage item. There is no network-online check
     * here, so being offline only shows up as exceptions from the three attempts.
     */
    private fun llGetStorageItem(
        commandUId: String, commandName: String, commandStr: String,
        owebview: IWebViewWrapper, oCurrentApp: NAVmobileApplication
    ) {


        try {

            val json = JSONObject(commandStr)

            val id = json.getString("itemId")


            val thisTh = Thread {
                var tries = 0
                var error: Exception? = null
                while (tries < 3) {
                    try {
                        // Uses `NAVmobileApplication.DMSApplication` instead of the passed
                        // `oCurrentApp` to build the client.
                        val oSrvClient = ServerClientFactory.createClient(NAVmobileApplication.DMSApplication)

                        val rawResult = oSrvClient.llGetStorageItem(id)

                        mainActivity!!.runOnUiThread { oCurrentApp.appManager.execSuccessJSCallback(owebview, commandUId, rawResult) }
                        error = null
                        break
                    } catch (e: Exception) {
                        error = e
                    }

                    tries++
                }

                if (error != null) {
                    val message = error.message
                    val className = error.javaClass.toString()

                    mainActivity!!.runOnUiThread {
                        if (message != null) {
                            oCurrentApp.appManager.execErrorJSCallback(owebview, commandUId, message)
                        } else {
                            oCurrentApp.appManager.execErrorJSCallback(owebview, commandUId, className)
                        }
                    }

                }

            }
            thisTh.start()


        } catch (oErr: Exception) {
            val errMsg = oErr.message
            mainActivity!!.runOnUiThread {
                oCurrentApp.appManager.execErrorJSCallback(owebview, commandUId, errMsg)
            }
        }
    }

    /**
     * Same flow as `llExecSql` but calls `liveLinkSelectSql`. "query" is required and "company"
     * defaults to an empty string; the raw server result goes to the success callback without
     * inspection.
     */
    private fun llSelectSql(
        commandUId: String, commandName: String, commandStr: String,
        owebview: IWebViewWrapper, oCurrentApp: NAVmobileApplication
    ) {


        try {

            val json = JSONObject(commandStr)

            val module = oCurrentApp.appManager.moduleCode
            val sqlStr = json.getString("query")

            var company = ""
            if (json.has("company")) {
                company = json.getString("company")
            }

            if (!oCurrentApp.networkManager.isNetworkOnline) {
                throw Exception(
                    oCurrentApp.getString(R.string.err_msg_no_internet_coverage)
                )
            } else {
                val thisTh = Thread {
                    var tries = 0
                    var error: Exception? = null
                    while (tries < 3) {
                        try {
                            val oSrvClient = ServerClientFactory.createClient(oCurrentApp)

                            val rawResult = oSrvClient.liveLinkSelectSql(sqlStr, module, company)

                            mainActivity!!.runOnUiThread { oCurrentApp.appManager.execSuccessJSCallback(owebview, commandUId, rawResult) }
                            error = null
                            break
                        } catch (e: Exception) {
                            error = e
                        }

                        tries++
                    }

                    if (error != null) {
                        val message = error.message
                        val className = error.javaClass.toString()

                        mainActivity!!.runOnUiThread {
                            if (message != null) {
                                oCurrentApp.appManager.execErrorJSCallback(owebview, commandUId, message)
                            } else {
                                oCurrentApp.appManager.execErrorJSCallback(owebview, commandUId, className)
                            }
                        }

                    }

                }
                thisTh.start()
            }

        } catch (oErr: Exception) {
            val errMsg = oErr.message
            mainActivity!!.runOnUiThread {
                oCurrentApp.appManager.execErrorJSCallback(owebview, commandUId, errMsg)
            }
        }
    }

    /**
     * Requires "query", "fileName", "fileMime" and "autoOpen"; "company" is optional. The server
     * call returns a local file path, which is sent to JavaScript and may then be opened in a
     * viewer app.
     */
    private fun llGetERPAttachment(
        commandUId: String, commandName: String, commandStr: String,
        owebview: IWebViewWrapper, oCurrentApp: NAVmobileApplication
    ) {


        try {


            val json = JSONObject(commandStr)
            val module = oCurrentApp.appManager.moduleCode
            val sqlStr = json.getString("query")
            val fileName = json.getString("fileName")
            val fileMime = json.getString("fileMime")
            // Compared below with the exact string "true"; any other value, such as "TRUE" or "1",
            // leaves the file unopened.
            val autoOpen = json.getString("autoOpen")

            var company = ""

            if (json.has("company"))
                company = json.getString("company")


            if (!oCurrentApp.networkManager.isNetworkOnline) {
                throw Exception(
                    oCurrentApp.getString(R.string.err_msg_no_internet_coverage)
                )
            } else {
                val thisTh = Thread {
                    var tries = 0
                    var error: Exception? = null
                    while (tries < 3) {
                        try {
                            val oSrvClient = ServerClientFactory.createClient(oCurrentApp)
                            val rawResult = oSrvClient.getERPAttachment(sqlStr, module, company, fileName, fileMime)

                            mainActivity!!.runOnUiThread {
                                // Example: rawResult /data/files/report.pdf is sent as
                                // {"path":"/data/files/report.pdf"}. This callback is posted
                                // before the auto-open below is attempted.
                                oCurrentApp.appManager.execSuccessJSCallback(
                                    owebview,
                                    commandUId,
                                    "{\"path\":\"$rawResult\"}"
                                )
                            }
                            // Open failures are caught here and only logged, so they neither count
                            // as a failed attempt nor change the success already sent.
                            try {
                            if (autoOpen == "true") {
                                val file = File(rawResult)
                                val docUri = Uri.fromFile(file)

                                val mime = MimeTypeMap.getSingleton()
                                // The viewer MIME type comes from the file's extension, not from
                                // the fileMime argument: "report.pdf" gives extension "pdf", and
                                // `getMimeTypeFromExtension` maps that to "application/pdf".
                                val ext = MimeTypeMap.getFileExtensionFromUrl(docUri.toString())
                                val type = mime.getMimeTypeFromExtension(ext)

                                val intent = Intent(Intent.ACTION_VIEW)
                                // The file is exposed through a `FileProvider` content URI with
                                // this authority, not the file URI built above, which only serves
                                // for the extension lookup.
                                intent.setDataAndType(
                                    FileProvider.getUriForFile(
                                        mainActivity!!,
                                        "com.galvovio.navmobile.provider",
                                        file
                                    ),
                                    type
                                )
                                // Assigning flags replaces any earlier ones, so it must come
                                // before the `addFlags` calls. The read grant lets the receiving
                                // app open the content URI.
                                intent.flags = Intent.FLAG_ACTIVITY_NO_HISTORY
                                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                // `oCurrentApp` is an application context, not an activity, so
                                // Android requires `FLAG_ACTIVITY_NEW_TASK`, added above, for this
                                // call.
                                oCurrentApp.startActivity(intent)

                            }
                            } catch (openErr: Exception) {
                                LogManager.error(openErr.message)
                            }

                            error = null
                            break
                        } catch (e: Exception) {
                            error = e
                        }

                        tries++
                    }

                    if (error != null) {
                        val message = error.message
                        val className = error.javaClass.toString()

                        mainActivity!!.runOnUiThread {
                            if (message != null) {
                                oCurrentApp.appManager.execErrorJSCallback(owebview, commandUId, message)
                            } else {
                                oCurrentApp.appManager.execErrorJSCallback(owebview, commandUId, className)
                            }
                        }

                    }

                }
                thisTh.start()
            }

        } catch (oErr: Exception) {
            val errMsg = oErr.message
            mainActivity!!.runOnUiThread {
                oCurrentApp.appManager.execErrorJSCallback(owebview, commandUId, errMsg)
            }
        }
    }

    private fun llPostFileToCloud(
        commandUId: String, commandName: String, commandStr: String,
        owebview: IWebViewWrapper, oCurrentApp: NAVmobileApplication
    ) {
        try {

            val json = JSONObject(commandStr)

            val jobj = json.getJSONObject("options")
            val localUrl = json.getString("localUrl")
            val mime = json.getString("mime")

            // Both arguments must be at least three characters long; for example "" or "ab" is
            // rejected with an error callback, and nothing is copied.
            if (localUrl.length < 3) {
                oCurrentApp.appManager.execErrorJSCallback(
                    owebview,
                    commandUId,
                    "llPostFileToCloud requires argument localUrl!"
                )
                return
            }
            if (mime.length < 3) {
                oCurrentApp.appManager.execErrorJSCallback(
                    owebview,
                    commandUId,
                    "llPostFileToCloud requires argument mime!"
                )
                return
            }

            // `getJSONObject("options")` and `getString("fileName")` throw when missing, which
            // ends in the outer catch's error callback.
            var fileName = jobj.getString("fileName")

            var localUrlNew = localUrl.replace("file://", "")
            val file = File(localUrlNew)
            if (file.exists()) {

                // Validated before any folder is created or any byte is written; an invalid name
                // throws, and the outer catch reports "Invalid fileName".
                val targetFile = resolveInPendingFolder(fileName)

                var folder = ""
                // The subfolder is everything before the last slash: "photos/2024/a.jpg" gives
                // "photos/2024", created under the pending folder, while "a.jpg" gives "" and only
                // the pending folder itself.
                if (fileName.isNotEmpty() && fileName.contains("/"))
                    folder = fileName.substring(0, fileName.lastIndexOf("/"))
                val createFolder = File(ConfigurationManager.CLOUD_BINARY_PENDING_FOLDER + "/" + folder)
                if (!createFolder.exists())
                    createFolder.mkdirs()

                // `inStream.use` closes the input even when opening the output fails; `out.use`
                // closes the output. The copy uses 1024-byte chunks until `read` returns -1.
                val inStream: InputStream = FileInputStream(file.path)
                try {
                    inStream.use {
                        val out: OutputStream = FileOutputStream(targetFile)
                        out.use {
                            val buffer = ByteArray(1024)
                            while (true) {
                                val length = inStream.read(buffer)
                                if (length == -1) break
                                out.write(buffer, 0, length)
                            }

                            out.flush()
                        }
                    }
                } catch (copyErr: Exception) {
                    // A failed copy removes the partial target so no truncated file waits in the
                    // pending folder. The error is rethrown to the outer catch.
                    targetFile.delete()
                    throw copyErr
                }

                // No busy flag guards this thread, so each call starts its own uploader even when
                // another is still draining the folder.
                val thisTh = Thread {
                    try {
                        val oSrvClient = ServerClientFactory.createClient(NAVmobileApplication.DMSApplication)

                        // up to three attempts; a negative result means try again
                        var tries = 0
                        while (tries < 3) {
                            try {
                                // Fixed 2000 ms pause after each negative result. A thrown
                                // exception skips the pause, so up to three attempts take at most
                                // about 6 s of sleeping.
                                val wait = 2000

                                val jobNo = oSrvClient.processPendingBinaryFilesToCloud()

                                if (jobNo >= 0)
                                    break

                                Thread.sleep(wait.toLong())
                            } catch (bex: Exception) {
                                LogManager.error(bex.message.toString())
                                bex.printStackTrace()
                            }

                            tries++
                        }

                    } catch (ex: Exception) {
                        Log.e("ERROR", ex.message.toString())
                    }
                }
                thisTh.start()

                oCurrentApp.appManager.execSuccessJSCallback(owebview, commandUId, "'dms://$fileName'")
            } else {
                oCurrentApp.appManager.execErrorJSCallback(owebview, commandUId, "File does not exists")
            }
        } catch (ex: Exception) {
            oCurrentApp.appManager.execErrorJSCallback(owebview, commandUId, ex.message)
        }
    }

    /**
     * Requires "where", "order" and "entity"; "company" is optional. The server answer is then
     * checked on the UI thread for a `{"success": false}` payload, the same way `llExecCmd` does.
     */
    private fun llFetchEntity(
        commandUId: String, commandName: String, commandStr: String,
        owebview: IWebViewWrapper, oCurrentApp: NAVmobileApplication
    ) {
        try {

            val json = JSONObject(commandStr)
            val where = json.getString("where")
            val order = json.getString("order")

            val module = oCurrentApp.appManager.moduleCode
            val entity = json.getString("entity")
            var company = ""

            if (json.has("company"))
                company = json.getString("company")


            if (!oCurrentApp.networkManager.isNetworkOnline) {
                throw Exception(
                    oCurrentApp.resources.getString(R.string.err_msg_no_internet_coverage)
                )
            } else {

                val thisTh = Thread {
                    var tries = 0
                    var error: Exception? = null
                    while (tries < 3) {
                        try {
                            val oSrvClient = ServerClientFactory.createClient(oCurrentApp)
                            val rawResult = oSrvClient.liveLinkFetchEntity(where, order, module, company, entity)

                            // As in `llExecCmd`, this check runs after the retry loop has ended,
                            // so a reported failure is passed to JavaScript but never retried.
                            mainActivity!!.runOnUiThread {
                                var isError = false
                                try {
                                    // drop the enclosing first and last characters before parsing
                                    val msg = rawResult.substring(1, rawResult.length - 1)
                                    // A missing "success" key, a true value, or any parse error
                                    // all lead to the success callback with the untrimmed
                                    // rawResult.
                                    val oRezObj = JSONObject(msg)
                                    if (oRezObj.has("success")) {
                                        val succesCmd = oRezObj.getBoolean("success")
                                        if (!succesCmd) {
                                            val msgError = oRezObj.getString("message")
                                            oCurrentApp.appManager.execErrorJSCallback(
                                                owebview,
                                                commandUId,
                                                msgError
                                            )
                                            isError = true
                                        }
                                    }
                                } catch (ex: Exception) {
                                    LogManager.error(ex.message)
                                }

                                if (!isError)
                                    oCurrentApp.appManager.execSuccessJSCallback(owebview, commandUId, rawResult)
                            }
                            error = null
                            break
                        } catch (e: Exception) {
                            error = e
                        }

                        tries++
                    }

                    if (error != null) {
                        val message = error.message
                        val className = error.javaClass.toString()

                        mainActivity!!.runOnUiThread {
                            if (message != null) {
                                oCurrentApp.appManager.execErrorJSCallback(owebview, commandUId, message)
                            } else {
                                oCurrentApp.appManager.execErrorJSCallback(owebview, commandUId, className)
                            }
                        }

                    }

                }
                thisTh.start()

            }
        } catch (oErr: Exception) {
            val errMsg = oErr.message
            mainActivity!!.runOnUiThread {
                oCurrentApp.appManager.execErrorJSCallback(owebview, commandUId, errMsg)
            }
        }
    }

    /**
     * Returns the canonical target inside the pending folder, or throws "Invalid fileName" when
     * the name resolves to the folder itself or to anywhere outside it.
     */
    private fun resolveInPendingFolder(fileName: String): File {
        // `canonicalFile` resolves "..", "." and symbolic links without the path having to exist.
        // For example, "../x.jpg" ends up outside the base and is rejected.
        val baseDir = File(ConfigurationManager.CLOUD_BINARY_PENDING_FOLDER + "/").canonicalFile
        val target = File(ConfigurationManager.CLOUD_BINARY_PENDING_FOLDER + "/" + fileName).canonicalFile
        val basePath = baseDir.path
        // The trailing separator makes the prefix test compare whole path components: for a base
        // of /p, "/p2/x" fails the startsWith check against "/p/".
        val prefix = if (basePath.endsWith(File.separator)) basePath else basePath + File.separator
        // An empty name or "." resolves to the base folder itself, which cannot be a file target,
        // so it is rejected as well.
        if (target.path == basePath || !target.path.startsWith(prefix)) {
            throw Exception("Invalid fileName")
        }
        return target
    }

    /**
     * Returns true for every command name, including null, without requesting anything.
     */
    override fun checkAndRequestDevicePermissions(commandName: String?): Boolean {
        return true
    }

    /**
     * Dispatches by exact name match. `llPostToSyncLog` takes a nullable context but receives this
     * non-null one here.
     */
    override fun processCommand(
        commandId: String, commandName: String, arguments: String,
        view: IWebViewWrapper, context: NAVmobileApplication
    ): Boolean {

        if (commandName == DMS_LL_EXEC_SQL) {
            llExecSql(commandId, commandName, arguments, view, context)
            return true
        }
        if (commandName == DMS_LL_EXEC_CMD) {
            llExecCmd(commandId, commandName, arguments, view, context)
            return true
        }
        if (commandName == DMS_LL_GET_STORAGE_ITEM) {
            llGetStorageItem(commandId, commandName, arguments, view, context)
            return true
        }
        if (commandName == DMS_LL_FETCH_ENTITY) {
            llFetchEntity(commandId, commandName, arguments, view, context)
            return true
        }
        if (commandName == DMS_LL_SELECT_SQL) {
            llSelectSql(commandId, commandName, arguments, view, context)
            return true
        }
        if (commandName == DMS_LL_POST_CLOUD_FILES) {
            llPostFileToCloud(commandId, commandName, arguments, view, context)
            return true
        }
        if (commandName == DMS_LL_GET_ERP_ATTACHMENT) {
            llGetERPAttachment(commandId, commandName, arguments, view, context)
            return true
        }

        if (commandName == DMS_LL_POST_SYNCLOG) {
            llPostToSyncLog(commandId, commandName, arguments, view, context)
            return true
        }

        // Returned for any name not in `getCommandNames`, without calling any handler or callback.
        return false
    }
}
