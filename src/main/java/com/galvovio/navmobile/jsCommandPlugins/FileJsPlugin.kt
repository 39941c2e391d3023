/*
 * Routes named file commands from a web view to handlers and answers each call through the
 * application's success or error JS callbacks, keyed by the caller's callback id. Many commands
 * pass the raw JSON argument string straight to the app manager. The public-storage, PDF and share
 * commands instead parse "fileName", "content" and "options" themselves, screen the name through
 * checkedFileName and work through a FileManager. Storage and media permission requests go through
 * launchers on mainActivity, and only while that activity is at least STARTED. The vault and
 * local-file resets clear stored data, reinitialize configuration and restart MainActivity.
 */
package com.galvovio.navmobile.jsCommandPlugins

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import androidx.core.app.ActivityCompat
import androidx.core.content.FileProvider
import androidx.lifecycle.Lifecycle
import com.galvovio.navmobile.NAVmobileApplication
import com.galvovio.navmobile.activities.MainActivity
import com.galvovio.navmobile.managers.FileManager
import com.galvovio.navmobile.webViewWrapper.IWebViewWrapper
import java.io.File
import java.io.IOException
import org.json.JSONObject

/**
 * Each command name below is matched by exact string equality in processCommand, so the literal
 * values must stay in step with the names the web code sends.
 */
class FileJsPlugin : JsCommandPlugInBase() {

    private val DMS_SAVEFILE = "saveFile"
    private val DMS_LOADFILE = "loadFile"
    private val DMS_EXISTSFILE = "fileExists"
    private val DMS_FILEDELETE = "fileDelete"
    private val DMS_FILELIST = "filesList"
    private val DMS_FILEURL = "fileUrl"
    private val DMS_SELECTFILE = "selectFile"
    private val DMS_SELECT_MULTIPLE_FILES = "selectMultipleFiles"
    private val DMS_SAVEFILEPUBLIC = "saveFilePublic"
    private val DMS_LOADFILEPUBLIC = "loadFilePublic"
    private val DMS_DELETEFULEPUBLIC = "deleteFilePublic"
    private val DMS_EXISTSFILEPUBLIC = "fileExistsPublic"
    private val DMS_GETFILEVAULTPATH = "getFileVaultPath"
    private val DMS_DELETEFILEVAULT = "deleteFileVault"
    private val DMS_DELETELOCALAPPFILES = "deleteAppLocalFiles"
    private val DMS_EXPORT_PACKETS = "exportPendingPackets"
    private val DMS_SHARE_FILE = "shareFile"
    private val DMS_SAVE_FILE_PDF = "savePdfFile"

    /**
     * Lists all eighteen names this plugin claims, and processCommand has one branch for each of
     * them.
     */
    override fun getCommandNames(): Array<String> {
        return arrayOf(
                DMS_SAVEFILE,
                DMS_LOADFILE,
                DMS_SAVEFILEPUBLIC,
                DMS_LOADFILEPUBLIC,
                DMS_DELETEFULEPUBLIC,
                DMS_EXISTSFILEPUBLIC,
                DMS_EXISTSFILE,
                DMS_FILEDELETE,
                DMS_FILELIST,
                DMS_FILEURL,
                DMS_SELECTFILE,
                DMS_SELECT_MULTIPLE_FILES,
                DMS_GETFILEVAULTPATH,
                DMS_DELETEFILEVAULT,
                DMS_DELETELOCALAPPFILES,
                DMS_EXPORT_PACKETS,
                DMS_SHARE_FILE,
                DMS_SAVE_FILE_PDF
        )
    }

    /**
     * The thin delegates below pass the unparsed arguments string to the app manager, which must
     * parse it and invoke the JS callback itself; nothing is reported from here.
     */
    private fun cmdExportPendingPackets(callbackId: String, method: String, arguments: String, webView: IWebViewWrapper, app: NAVmobileApplication) {
        app.appManager.exportPendingPackets(webView, callbackId, arguments)
    }

    private fun cmdSaveFile(callbackId: String, method: String, arguments: String, webView: IWebViewWrapper, app: NAVmobileApplication) {
        app.appManager.saveFile(webView, callbackId, arguments)
    }

    private fun cmdLoadFile(callbackId: String, method: String, arguments: String, webView: IWebViewWrapper, app: NAVmobileApplication){
        app.appManager.loadFile(webView, callbackId, arguments)
    }

    private fun cmdDeleteFile(callbackId: String, method: String, arguments: String, webView: IWebViewWrapper, app: NAVmobileApplication){
        app.appManager.fileDelete(webView, callbackId, arguments)
    }

    private fun cmdExistsFile(callbackId: String, method: String, arguments: String, webView: IWebViewWrapper, app: NAVmobileApplication){
        app.appManager.fileExists(webView, callbackId, arguments)
    }

    private fun cmdFileList(callbackId: String, method: String, arguments: String, webView: IWebViewWrapper, app: NAVmobileApplication){
        app.appManager.fileList(webView, callbackId, arguments)
    }

    /**
     * Does the same as cmdSelectMultipleFiles: it only requests a read permission and sends no JS
     * callback from here, so any result has to come from the activity's launcher.
     */
    @Deprecated("Replaced by cmdSelectMultipleFiles")
    private fun cmdSelectFile(callbackId: String, method: String, arguments: String?, webView: IWebViewWrapper, app: NAVmobileApplication){

        // From Android 13 (TIRAMISU) on, image access is requested with READ_MEDIA_IMAGES. Earlier
        // releases use READ_EXTERNAL_STORAGE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Launching while the activity is below STARTED, or while mainActivity is null, is
            // skipped silently; the web caller then gets no response.
            if (mainActivity?.lifecycle?.currentState?.isAtLeast(Lifecycle.State.STARTED) == true) {
                mainActivity?.selectFilePermissionLauncher?.launch(Manifest.permission.READ_MEDIA_IMAGES)
            }
        } else {
            if (mainActivity?.lifecycle?.currentState?.isAtLeast(Lifecycle.State.STARTED) == true) {
                mainActivity?.selectFilePermissionLauncher?.launch(Manifest.permission.READ_EXTERNAL_STORAGE)
            }
        }
    }

    private fun cmdSelectMultipleFiles(callbackId: String, method: String, arguments: String?, webView: IWebViewWrapper, app: NAVmobileApplication){

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (mainActivity?.lifecycle?.currentState?.isAtLeast(Lifecycle.State.STARTED) == true) {
                mainActivity?.selectFilePermissionLauncher?.launch(Manifest.permission.READ_MEDIA_IMAGES)
            }
        } else {
            if (mainActivity?.lifecycle?.currentState?.isAtLeast(Lifecycle.State.STARTED) == true) {
                mainActivity?.selectFilePermissionLauncher?.launch(Manifest.permission.READ_EXTERNAL_STORAGE)
            }
        }
    }

    private fun cmdFileUrl(callbackId: String, method: String, arguments: String, webView: IWebViewWrapper, app: NAVmobileApplication){
        app.appManager.fileUrl(webView, callbackId, arguments)
    }

    /**
     * The permission check runs before any file work. Errors from JSON parsing, a rejected name or
     * the delete itself are all reported as the exception message.
     */
    private fun cmdDeleteFilePublic(callbackId: String, method: String, arguments: String, webView: IWebViewWrapper, app: NAVmobileApplication) {
        if (!checkAndRequestDevicePermissions(method)) {
            app.appManager.execErrorJSCallback(webView, callbackId, "Delete File permissions are not granted!")
            return
        }
        try {
            val jArgs = JSONObject(arguments)
            val fileName = jArgs.getString("fileName")
            val fileManager = FileManager()
            val pathToFile = fileManager.getExternalFilePath(checkedFileName(fileName))
            fileManager.delete(pathToFile)
            // The literal "undefined" is passed as the result value for a successful delete.
            app.appManager.execSuccessJSCallback(webView, callbackId, "undefined")
        } catch (e: Exception) {
            app.appManager.execErrorJSCallback(webView, callbackId, e.message)
        }
    }

    /**
     * Unlike the other public-storage commands, this one requests no permission before touching
     * the external path.
     */
    private fun cmdExistsFilePublic(callbackId: String, method: String, arguments: String, webView: IWebViewWrapper, app: NAVmobileApplication) {
        try {
            val jArgs = JSONObject(arguments)
            val fileName = jArgs.getString("fileName")
            val fileManager = FileManager()

            val pathToFile = fileManager.getExternalFilePath(checkedFileName(fileName))
            val exists = fileManager.exists(pathToFile)

            // Answers with the literal strings "true" or "false", not a JSON object.
            if (exists) app.appManager.execSuccessJSCallback(webView, callbackId, "true")
            else app.appManager.execSuccessJSCallback(webView, callbackId, "false")

        } catch (e: Exception) {
            app.appManager.execErrorJSCallback(webView, callbackId, e.message)
        }
    }

    /**
     * Needs both "fileName" and "content" as strings; JSONObject.getString throws if either key is
     * missing, and that lands in the error callback.
     */
    private fun cmdSaveFilePublic(callbackId: String, method: String, arguments: String, webView: IWebViewWrapper, app: NAVmobileApplication) {

        if (!checkAndRequestDevicePermissions(method)) {
            app.appManager.execErrorJSCallback(webView, callbackId, "Save File permissions are not granted!")
            return
        }
        try {
            val jArgs = JSONObject(arguments)
            val fileName = jArgs.getString("fileName")
            val dataToSave = jArgs.getString("content")
            val fileManager = FileManager()

            val pathToFile = fileManager.getExternalFilePath(checkedFileName(fileName))
            fileManager.save(pathToFile, dataToSave)
            app.appManager.execSuccessJSCallback(webView, callbackId, "{}")

        } catch (e: Exception) {
            app.appManager.execErrorJSCallback(webView, callbackId, e.message)
        }
    }

    private fun cmdLoadFilePublic(callbackId: String, method: String, arguments: String, webView: IWebViewWrapper, app: NAVmobileApplication){
        // No command name is passed here, so the launcher branch for loadFilePublic inside
        // checkAndRequestDevicePermissions is not selected by this call.
        if (!checkAndRequestDevicePermissions()) {
            app.appManager.execErrorJSCallback(webView, callbackId, "Save File permissions are not granted!")
            return
        }
        try {
            val jArgs = JSONObject(arguments)
            val fileName = jArgs.getString("fileName")
            val fileManager = FileManager()

            val pathToFile = fileManager.getExternalFilePath(checkedFileName(fileName))
            // The inner try tells a read failure (IOException, reported as "undefined") apart from
            // bad arguments or a rejected name, which the outer catch reports with the exception
            // message.
            try {
                val fileContent = fileManager.load(pathToFile)
                // Wraps the content as a single-quoted JS string literal. Backslashes are doubled
                // first, so the backslashes added before quotes are not doubled again. For
                // example, it's becomes 'it\'s', and a\b becomes 'a\\b'.
                app.appManager.execSuccessJSCallback(webView, callbackId, "'" + fileContent.replace("\\", "\\\\").replace("'", "\\'") + "'")
            } catch (e: IOException) {
                app.appManager.execErrorJSCallback(webView, callbackId, "undefined")
            }
        } catch (e: Exception) {
            app.appManager.execErrorJSCallback(webView, callbackId, e.message)
        }
    }


    fun cmdGetFileVaultPath(commandId: String, commandName: String?, args: String, view: IWebViewWrapper, context: NAVmobileApplication) {
        context.appManager.getFileVaultPath(view, commandId, args)
    }


    /**
     * Returns true once a branch has run, even if that handler reported an error to JS. It returns
     * false only for names with no branch here.
     */
    override fun processCommand(commandId: String, commandName: String, arguments: String, view: IWebViewWrapper, context: NAVmobileApplication): Boolean {
        when {
            commandName == DMS_SAVEFILE -> {
                cmdSaveFile(commandId, commandName, arguments, view, context)
            }
            commandName == DMS_LOADFILE -> {
                cmdLoadFile(commandId, commandName, arguments, view, context)
            }
            commandName == DMS_EXISTSFILE -> {
                cmdExistsFile(commandId, commandName, arguments, view, context)
            }
            commandName == DMS_FILEDELETE -> {
                cmdDeleteFile(commandId, commandName, arguments, view, context)
            }
            commandName == DMS_FILELIST -> {
                cmdFileList(commandId, commandName, arguments, view, context)
            }
            commandName == DMS_FILEURL -> {
                cmdFileUrl(commandId, commandName, arguments, view, context)
            }
            commandName == DMS_SELECTFILE -> {
                cmdSelectFile(commandId, commandName, arguments, view, context)
            }
            commandName == DMS_SELECT_MULTIPLE_FILES -> {
                cmdSelectMultipleFiles(commandId, commandName, arguments, view, context)
            }
            commandName == DMS_SAVEFILEPUBLIC -> {
                cmdSaveFilePublic(commandId, commandName, arguments, view, context)
            }
            commandName == DMS_LOADFILEPUBLIC -> {
                cmdLoadFilePublic(commandId, commandName, arguments, view, context)
            }
            commandName == DMS_DELETEFULEPUBLIC -> {
                cmdDeleteFilePublic(commandId, commandName, arguments, view, context)
            }
            commandName == DMS_EXISTSFILEPUBLIC -> {
                cmdExistsFilePublic(commandId, commandName, arguments, view, context)
            }
            commandName == DMS_GETFILEVAULTPATH -> {
                cmdGetFileVaultPath(commandId, commandName, arguments, view, context)
            }
            commandName == DMS_DELETEFILEVAULT -> {
                cmdDeleteFileVault(commandId, commandName, arguments, view, context)
            }
            commandName == DMS_DELETELOCALAPPFILES -> {
                cmdDeleteLocalAppFiles(commandId, commandName, arguments, view, context)
            }
            commandName == DMS_EXPORT_PACKETS -> {
                cmdExportPendingPackets(commandId, commandName, arguments, view, context)
            }
            commandName == DMS_SHARE_FILE -> {
                cmdShareFile(commandId, commandName, arguments, view, context)
            }
            commandName == DMS_SAVE_FILE_PDF -> {
                cmdSaveFileAsPdf(commandId, commandName, arguments, view, context)
            }
            else -> return false
        }
        return true
    }

    /**
     * Writes "content" to a local file named by "fileName", reads the same path back, and hands
     * that text with the "options" string to pdfManager.createPdf under the "dms/" directory.
     */
    private fun cmdSaveFileAsPdf(callbackId: String, method: String, arguments: String, webView: IWebViewWrapper, app: NAVmobileApplication) {
        try {
            val jArgs = JSONObject(arguments)
            val filename = checkedFileName(jArgs.getString("fileName"))
            val tempFileName = jArgs.getString("content")
            val properties = jArgs.getString("options")
            var directory = "dms/"
            val fileManager = app.fileManager
            // The write and the later read use the same local path, because both come from
            // getLocalFilePath(filename).
            val pathToTempFile = fileManager.getLocalFilePath(filename)

            app.fileManager.save(pathToTempFile, tempFileName)
            val pathToFile = app.fileManager.getLocalFilePath(filename)
            val fileContent = app.fileManager.load(pathToFile)

            // The path createPdf returns is not used here, unlike in cmdShareFile. JS gets an
            // empty object once createPdf returns without throwing.
            app.pdfManager.createPdf(fileContent, properties, app, directory, filename)
            app.appManager.execSuccessJSCallback(webView, callbackId, "{}")
        } catch (e: Exception) {
            app.appManager.execErrorJSCallback(webView, callbackId, e.message)
        }
    }

    /**
     * Follows the same write, read-back and createPdf steps as cmdSaveFileAsPdf, then offers the
     * PDF at the returned path to other apps through a system chooser.
     */
    private fun cmdShareFile(callbackId: String, method: String, arguments: String, webView: IWebViewWrapper, app: NAVmobileApplication) {
        try {
            val jArgs = JSONObject(arguments)
            val filename = checkedFileName(jArgs.getString("fileName"))
            val tempFileName = jArgs.getString("content")
            val properties = jArgs.getString("options")
            var directory = "dms/"
            val fileManager = app.fileManager
            val pathToTempFile = fileManager.getLocalFilePath(filename)

            app.fileManager.save(pathToTempFile, tempFileName)
            val pathToFile = app.fileManager.getLocalFilePath(filename)
            val fileContent = app.fileManager.load(pathToFile)

            val path= app.pdfManager.createPdf(fileContent, properties, app, directory, filename)
            val file = File(path)
            // A content URI from FileProvider lets the receiving app read the file through the
            // granted read permission instead of a raw file path. The authority string must match
            // the provider the app declares.
            val uri = try {
                FileProvider.getUriForFile(
                        (app.appManager.mainActivity as Context),
                        "com.galvovio.navmobile.provider",
                        file)
            } catch (e: IllegalArgumentException) {
                // If the file lies outside the provider's configured paths, getUriForFile throws
                // IllegalArgumentException. The error is only logged and uri becomes null, and the
                // intent below is still built with it.
                Log.e("File Selector",
                        "The selected file can't be shared: $file")
                null
            }
            val shareIntent = Intent().apply {
                action = Intent.ACTION_SEND
                // FLAG_GRANT_READ_URI_PERMISSION gives the chosen target read access to the
                // content URI for this share only.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                setDataAndType(uri, "application/pdf")
                putExtra(Intent.EXTRA_STREAM, uri)
            }
            val openInChooser = Intent.createChooser(shareIntent, null)
            // FLAG_ACTIVITY_NEW_TASK is added to the chooser intent before startActivity on
            // mainActivity.
            openInChooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            app.appManager.mainActivity.startActivity(openInChooser)
            // Success is reported once the chooser has been started, not after the user completes
            // or cancels the share.
            app.appManager.execSuccessJSCallback(webView, callbackId, "{}")
        } catch (e: Exception) {
            app.appManager.execErrorJSCallback(webView, callbackId, e.message)
        }
    }

    /**
     * The steps run in this order: wipe the app's local files, rebuild configuration from the
     * cleared state, reload the hosted web app, and then restart MainActivity. The callback is
     * sent last, to the web view passed in.
     */
    private fun cmdDeleteLocalAppFiles(callbackId: String, method: String?, arguments: String?, webView: IWebViewWrapper, app: NAVmobileApplication) {
        app.fileManager.deleteLocalAppFiles()
        app.configManager.initialize()
        app.appManager.mainActivity.loadHostedWebApp()
        val lintentRestart = Intent(app.applicationContext, MainActivity::class.java)
        // FLAG_ACTIVITY_CLEAR_TOP means that if a MainActivity is already in the task, the
        // activities above it are finished instead of stacking a second copy on top.
        lintentRestart.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        // Request code 0 is passed to startActivityForResult, and nothing in this class handles
        // that result.
        ActivityCompat.startActivityForResult(app.appManager.mainActivity as Activity, lintentRestart, 0, null)
        app.appManager.execSuccessJSCallback(webView, callbackId, "{}")
    }

    /**
     * Mirrors cmdDeleteLocalAppFiles, but clears the large-files vault through configManager
     * instead of the local app files, then reinitializes and restarts the same way.
     */
    fun cmdDeleteFileVault(commandId: String, commandName: String?, args: String?, view: IWebViewWrapper, context: NAVmobileApplication) {
        context.configManager.deleteLargeFilesVault()
        context.configManager.initialize()
        context.appManager.mainActivity.loadHostedWebApp()
        val lintentRestart = Intent(context.applicationContext, MainActivity::class.java)
        lintentRestart.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        ActivityCompat.startActivityForResult(context.appManager.mainActivity as Activity, lintentRestart, 0, null)
        context.appManager.execSuccessJSCallback(view, commandId, "{}")
    }

    /**
     * Rejects any name with a path segment equal to "..", splitting on both slash and backslash.
     * For example, "a/../b" splits into a, .., b and throws. "a..b" and "../" are different cases:
     * "a..b" stays one segment and passes, while "../" yields ".." and fails. Absolute paths and
     * empty names are not rejected here.
     */
    private fun checkedFileName(fileName: String): String {
        if (fileName.split('/', '\\').any { it == ".." }) {
            throw IllegalArgumentException("Invalid file name: $fileName")
        }
        return fileName
    }

    /**
     * A null command name returns true at once. Otherwise it launches at most the requests for the
     * matching command and then returns true on every path, without waiting for the user's answer.
     */
    override fun checkAndRequestDevicePermissions(commandName: String?): Boolean {
        if(commandName == null) return true
        if (commandName == DMS_LOADFILEPUBLIC){
            if (mainActivity?.lifecycle?.currentState?.isAtLeast(Lifecycle.State.STARTED) == true) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    mainActivity!!.readExtStoragePermissionLauncher.launch(Manifest.permission.READ_MEDIA_IMAGES)
                } else {
                    mainActivity!!.readExtStoragePermissionLauncher.launch(Manifest.permission.READ_EXTERNAL_STORAGE)
                }
            }
        }else if (commandName == DMS_SELECTFILE) {
            if (mainActivity?.lifecycle?.currentState?.isAtLeast(Lifecycle.State.STARTED) == true) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    mainActivity!!.readGalleryPermissionLauncher.launch(Manifest.permission.READ_MEDIA_IMAGES)
                } else {
                    mainActivity!!.readGalleryPermissionLauncher.launch(Manifest.permission.READ_EXTERNAL_STORAGE)
                }
            }
        }else if (commandName == DMS_SAVEFILEPUBLIC || commandName == DMS_EXPORT_PACKETS) {
            // Save and packet export ask for write access first and then start a second, read
            // request on the same activity right after.
            if (mainActivity?.lifecycle?.currentState?.isAtLeast(Lifecycle.State.STARTED) == true) {
                mainActivity!!.writeExtStoragePermissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    mainActivity!!.readExtStoragePermissionLauncher.launch(Manifest.permission.READ_MEDIA_IMAGES)
                } else {
                    mainActivity!!.readExtStoragePermissionLauncher.launch(Manifest.permission.READ_EXTERNAL_STORAGE)
                }

            }
        }
        return true
    }

}
