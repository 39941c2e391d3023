/*
 * Bridges the web app running in the WebView to native Android features. JavaScript calls
 * execCommand with a command id, a command name and a JSON argument string. The name is looked up
 * in a map that initialize fills from the command plugins, and the chosen plugin handles the
 * command on the UI thread. Results go back through execSuccessJSCallback or execErrorJSCallback,
 * which post a script that calls $ma.device.invokeCallback or invokeErrorCallback with the same
 * command id. The other (webView, commandId, args) methods are handlers that parse args, do one
 * file, device, printing or intent task and answer through those two callbacks; mainActivity must
 * be assigned before initialize or any handler that uses it.
 */
package com.galvovio.navmobile

import android.app.ProgressDialog
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.nfc.NfcAdapter
import android.os.Environment
import android.os.Vibrator
import android.util.Log
import android.webkit.JavascriptInterface
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.text.HtmlCompat
import androidx.preference.PreferenceManager

import com.galvovio.navmobile.activities.MainActivity
import com.galvovio.navmobile.jsCommandPlugins.AppLanguageJsPlugin
import com.galvovio.navmobile.jsCommandPlugins.BarcodeJsPlugin
import com.galvovio.navmobile.jsCommandPlugins.ConfigurationJsPlugin
import com.galvovio.navmobile.jsCommandPlugins.MirivoFiscalPrinterJsPlugin
import com.galvovio.navmobile.jsCommandPlugins.MirivoLabelPrinterJsPlugin
import com.galvovio.navmobile.jsCommandPlugins.DeviceJsPlugin
import com.galvovio.navmobile.jsCommandPlugins.DocumentSeriesJsPlugin
import com.galvovio.navmobile.jsCommandPlugins.DynamicFeaturesJsPlugin
import com.galvovio.navmobile.jsCommandPlugins.FileJsPlugin
import com.galvovio.navmobile.jsCommandPlugins.FiscalPrinterJSPlugin
import com.galvovio.navmobile.jsCommandPlugins.JsCommandPlugInBase
import com.galvovio.navmobile.jsCommandPlugins.LiveLinkJsPlugin
import com.galvovio.navmobile.jsCommandPlugins.MobileDbJsPlugin
import com.galvovio.navmobile.jsCommandPlugins.NetworkJSPlugin
import com.galvovio.navmobile.jsCommandPlugins.PaymentJsPlugin
import com.galvovio.navmobile.jsCommandPlugins.PhoneContactsJsPlugin
import com.galvovio.navmobile.jsCommandPlugins.PreferencesJsPlugin
import com.galvovio.navmobile.jsCommandPlugins.PrinterJsPlugin
import com.galvovio.navmobile.jsCommandPlugins.SnapshotJsPlugin
import com.galvovio.navmobile.jsCommandPlugins.SoundJsPlugin
import com.galvovio.navmobile.jsCommandPlugins.SynchronizeJsPlugin
import com.galvovio.navmobile.jsCommandPlugins.TaskContextJsPlugin
import com.galvovio.navmobile.jsCommandPlugins.ToolsJsPlugin
import com.galvovio.navmobile.jsCommandPlugins.TremolFiscalPrintJsPlugin
import com.galvovio.navmobile.jsCommandPlugins.UserInterfaceJsPlugin
import com.galvovio.navmobile.jsCommandPlugins.WiFiDirectJSPlugin
import com.galvovio.navmobile.jsCommandPlugins.ZebraPrinterJsPlugin
import com.galvovio.navmobile.managers.ConfigurationManager
import com.galvovio.navmobile.managers.FileManager
import com.galvovio.navmobile.managers.LogManager
import com.galvovio.navmobile.printer.MirivoBulgariaPrinter.PrintManagerDPP255
import com.galvovio.navmobile.printer.PrintManager
import com.galvovio.navmobile.printer.PrintManagerDPP250
import com.galvovio.navmobile.providers.SingleShotLocationProvider
import com.galvovio.navmobile.serverclient.ServerClientFactory
import com.galvovio.navmobile.utils.Utils
import com.galvovio.navmobile.webViewWrapper.IWebViewWrapper

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashMap
import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.json.JSONException
import org.json.JSONObject

/**
 * Holds the bridge state that the handlers share: the command-to-plugin map, the current module
 * code, and the activity and WebView that callbacks and plugins work through.
 */
class AppManager {
    /**
     * Reading this before it is assigned throws UninitializedPropertyAccessException;
     * registerPlugin copies it into every plugin, so it must be set before initialize.
     */
    lateinit var mainActivity: MainActivity
    var isProgressDisplayed: Boolean = false
    @JvmField
    var moduleCode: String = ""
    /**
     * Taken once when the object is constructed, so the application object must already exist by
     * then; it supplies system services, string resources and the file, config and security
     * managers.
     */
    val context: NAVmobileApplication = NAVmobileApplication.getDMSApplication()

    private var progressDialog: ProgressDialog? = null
    /**
     * execCommand hands this view to every plugin and to the error callback, so it must be
     * assigned before the first command arrives from JavaScript.
     */
    lateinit var mWebView: IWebViewWrapper


    /**
     * Keys are command names, and one plugin instance may sit under several keys. Because a put
     * overwrites, a name claimed by two plugins goes to whichever was registered later.
     */
    private val registeredJsCommandPlugins: HashMap<String, JsCommandPlugInBase> = HashMap()
    /**
     * Set only at the very end of initialize, so if a plugin constructor throws, the next call
     * registers everything again.
     */
    private var initialized: Boolean = false

    /**
     * Gives the plugin the activity before its names are mapped, so no plugin can be reached
     * through the map without an activity.
     */
    private fun registerPlugin(plugin: JsCommandPlugInBase) {
        plugin.mainActivity = mainActivity
        for (abv in plugin.getCommandNames()) {
            registeredJsCommandPlugins[abv] = plugin
        }
    }

    /**
     * Runs at most once per instance. Plugins are registered in the listed order, and a later
     * plugin takes over any command name it shares with an earlier one. The activity's pending
     * command ids are then cleared, so the first command after start-up is never dropped by the
     * duplicate check in execCommand.
     */
    fun initialize() {
        if (initialized) {
            return
        }
        registerPlugin(TaskContextJsPlugin())
        registerPlugin(DeviceJsPlugin())
        registerPlugin(ConfigurationJsPlugin())
        registerPlugin(BarcodeJsPlugin())
        registerPlugin(SnapshotJsPlugin())
        registerPlugin(FileJsPlugin())
        registerPlugin(SoundJsPlugin())
        registerPlugin((WiFiDirectJSPlugin()))
        registerPlugin(PrinterJsPlugin())
        registerPlugin(MobileDbJsPlugin())
        registerPlugin((LiveLinkJsPlugin()))
        registerPlugin(SynchronizeJsPlugin())
        registerPlugin((UserInterfaceJsPlugin()))
        registerPlugin((TremolFiscalPrintJsPlugin()))
        registerPlugin(MirivoFiscalPrinterJsPlugin())
        registerPlugin((ZebraPrinterJsPlugin()))
        registerPlugin(DocumentSeriesJsPlugin())
        registerPlugin(PhoneContactsJsPlugin())
        registerPlugin(FiscalPrinterJSPlugin())
        registerPlugin(NetworkJSPlugin())
        registerPlugin(MirivoLabelPrinterJsPlugin())
        registerPlugin((ToolsJsPlugin()))
        registerPlugin((ConfigurationJsPlugin()))
        registerPlugin(PreferencesJsPlugin())
        registerPlugin(DynamicFeaturesJsPlugin())
        registerPlugin(PaymentJsPlugin())
        registerPlugin(AppLanguageJsPlugin())
        // execCommand ignores any call whose id equals lastCommandId, so a stale value here could
        // swallow a new command.
        mainActivity.lastCommandId = ""
        mainActivity.lastBarcodeCommandId = ""
        mainActivity.selectPictureCommandId = ""
        mainActivity.takePictureCommandId = ""

        initialized = true
    }


    /**
     * Walks the map keys, which are command names rather than plugins, so a plugin registered
     * under several names is asked once per name. It stops at the first plugin that returns false,
     * and the remaining plugins are not asked in that call. It returns true when every plugin
     * agrees or when the map is still empty before initialize. HashMap order is unspecified, so
     * which plugin is asked first is not fixed.
     */
    fun checkAndRequestAllDevicePermissions(): Boolean {
        for (plugin in registeredJsCommandPlugins.keys) {
            val jsPlugin = registeredJsCommandPlugins[plugin]!!
            // Clear callback parameters.
            mainActivity.lastCommandId = ""
            mainActivity.lastBarcodeCommandId = ""
            mainActivity.selectPictureCommandId = ""
            mainActivity.takePictureCommandId = ""

            // The ids were reset just before this call, so any callback the permission request
            // triggers starts from blank ids.
            if (!jsPlugin.checkAndRequestDevicePermissions()) {
                return false
            }

        }
        return true
    }

    fun getContentResolver(): ContentResolver {
        return context.contentResolver;
    }

    @JavascriptInterface
    fun execCommand(commandId: String, commandName: String, commandArgs: String) {
        if (mainActivity.lastCommandId == commandId) // Skip double callback
            return
        mainActivity.lastCommandId = commandId

        // Lookup and processing run on the UI thread, where plugins can touch views. An unknown
        // name and a plugin returning false are handled the same way: "Unknown command" is logged
        // and the raw argument text is sent as the error message.
        mainActivity.runOnUiThread {
            var executed = false;
            val plugin = registeredJsCommandPlugins[commandName]
            if (plugin != null) {
                executed = plugin.processCommand(commandId, commandName, commandArgs, this.mWebView, context)
            }
            if (!executed) {
                try {
                    LogManager.error("Unknown command (" + commandName + ")")
                    context.getAppManager().execErrorJSCallback(this.mWebView, commandId, commandArgs)
                } catch (e: Exception) {
                    // A failure while reporting the error is only logged, so JavaScript gets no
                    // reply in that case.
                    LogManager.error(e.message)
                }

            }

        }
    }

    fun getPackageManager(): PackageManager {
        return context.packageManager;
    }

    /**
     * SingleShotLocationProvider receives the view and the command id and sends the answer itself.
     * Only an exception thrown during the request call is reported here, quoted as a string. args
     * is not read.
     */
    fun getLocation(webView: IWebViewWrapper, commandId: String, args: String) {
        try {
            SingleShotLocationProvider.requestSingleUpdate(
                context,
                webView,
                commandId,
                mainActivity
            )
        } catch (ex: Exception) {
            execErrorJSCallback(webView, commandId, "'" + ex.message + "'")
        }

    }


    /**
     * Expects {"moduleCode":"..."}. A missing key or bad JSON throws before the assignment, so the
     * old code is kept and the exception text goes to the error callback.
     */
    fun setModuleCode(webView: IWebViewWrapper, commandId: String, args: String) {
        try {

            var json = JSONObject(args);
            var moduleCode = json.getString("moduleCode");
            this.moduleCode = moduleCode;
            execSuccessJSCallback(webView, commandId, "{}");
        } catch (ex: Exception) {
            execErrorJSCallback(webView, commandId, ex.message);
        }
    }

    fun getModuleCode(webView: IWebViewWrapper, commandId: String, args: String) {

        // The value is wrapped in single quotes so that it arrives as a JS string: a code of SALES
        // produces invokeCallback('id','SALES').
        execSuccessJSCallback(webView, commandId, "'" + this.moduleCode + "'");
    }

    /**
     * The success callback is queued first, while the page is still loaded. Then the module code
     * is cleared, the security manager logs out, the current app code becomes "SYS" and the hosted
     * web app is reloaded. A null view skips only the callback.
     */
    fun logOut(webView: IWebViewWrapper?, commandId: String, args: String) {
        if (webView != null) {
            execSuccessJSCallback(webView, commandId, "{}");
        }
        this.moduleCode = "";
        context.getSecurityManager().logOut();
        context.getConfigManager().setCurrentAppCode("SYS");
        mainActivity.loadHostedWebApp();

    }

    /**
     * The arguments are parsed on the calling thread. The password change runs on a new thread,
     * and both outcomes are sent back through runOnUiThread. currentPass is replaced only when the
     * change succeeds. A false result reports a localized message, and a thrown exception reports
     * its own text.
     */
    fun changePassword(webView: IWebViewWrapper, commandId: String, args: String) {
        try {
            var json = JSONObject(args)
            var oldPass = json.getString("oldPassword");
            var newPass = json.getString("newPassword");

            val handler =
                Thread(Runnable {
                    try {

                        var changed = context.getSecurityManager().changePassword(oldPass, newPass)
                        mainActivity.runOnUiThread(Runnable {
                            if (changed) {
                                context.getSecurityManager().currentPass = newPass;
                                execSuccessJSCallback(webView, commandId, "{}")
                            } else {
                                execErrorJSCallback(
                                    webView, commandId,
                                    context.getString(R.string.err_msg_password_change_failed)
                                )
                            }
                        })

                    } catch (ex: Exception) {
                        // The message is copied into a local value so the UI-thread runnable can
                        // report it after this catch block has ended.
                        var errorMessage = ex.message;
                        mainActivity.runOnUiThread(Runnable {

                            execErrorJSCallback(webView, commandId, errorMessage)

                        })


                    }
                });

            handler.start()

        } catch (ex: Exception) {
            // Reached only when parsing the arguments or starting the thread fails, and the
            // message sent in that case is the literal text "{}".
            execErrorJSCallback(webView, commandId, "{}")
        }
    }

    /**
     * args is inserted into the script as a JS expression, so callers pass valid JS: a quoted
     * string such as 'x', true or false, or object text. A null or empty value becomes undefined.
     * Posting to the view lets callers on any thread, such as the IO coroutine in printImage, use
     * it. The guard makes the call a no-op when the page has not defined
     * $ma.device.invokeCallback.
     */
    fun execSuccessJSCallback(webView: IWebViewWrapper, commandId: String, args: String?) {
        webView.post {
            var data = args;
            if (data == null || data == "") {
                data = "undefined"
            }
            // Line breaks and tabs are encoded so the script stays valid
            data = data!!.replace("\n".toRegex(), "<#NL>")
            // After these replacements, 'a\nb' becomes 'a<#NL>b', so the page script must turn the
            // markers back into real characters.
            data = data!!.replace("\r".toRegex(), "<#CR>")
            data = data!!.replace("\t".toRegex(), "<#T>")

            webView.evaluateJavascript(
                "if(typeof(\$ma)!= 'undefined' && \$ma!=undefined && \$ma.device!=undefined && \$ma.device.invokeCallback!=undefined)" +
                        "\$ma.device.invokeCallback('" + commandId + "'," + data + ")", { }
            )
        }
    }

    /**
     * A null message becomes "error". Quotes, tabs and line breaks become spaces and slashes
     * become '|', so the text can sit inside both a JSON string and a single-quoted JS literal.
     * For example, Can't open /a/b is sent as '{"success":false, "message":"Can t open |a|b"}'.
     * The error callback therefore receives a JSON string, not an object.
     */
    fun execErrorJSCallback(webView: IWebViewWrapper, commandId: String, args: String?) {
        var error = args
        if (error == null)
            error = "error"
        // Runs on the calling thread before the post, so the loading message is hidden on every
        // error path, even when the page has no error handler.
        context.uiManager.hideLoadingMsg();
        val result = error
        webView.post {
            var message: String = result
            message = message.replace("\"".toRegex(), " ")
            message = message.replace("/".toRegex(), "|")
            message = message.replace("'".toRegex(), " ")
            message = message.replace("\t".toRegex(), " ")
            message = message.replace("\n".toRegex(), " ")
            message = message.replace("\r".toRegex(), " ")
            // The error is logged after sanitizing, so the log shows exactly the text that is sent
            // to the page.
            LogManager.error("native-app-error", message)
            val handledMessage = "{\"success\":false, \"message\":\"" + message + "\"}"
            webView.evaluateJavascript(
                "if(typeof(\$ma)!= 'undefined' && \$ma!=undefined && \$ma.device && \$ma.device.invokeErrorCallback)" +
                        "\$ma.device.invokeErrorCallback('" + commandId + "','" + handledMessage + "')", { }
            )
        }
    }

    /**
     * Every key is optional, and mime defaults to text/html. A file value is used as given when it
     * exists; otherwise FileManager resolves it as a local file name, and a missing file ends in
     * the error callback. Success is reported once the send intent starts, not when any mail is
     * sent.
     */
    fun composeEmail(webView: IWebViewWrapper, commandId: String, args: String) {
        try {
            val json = JSONObject(args)
            var email = ""
            if (json.has("email"))
                email = json.getString("email")

            var subject = ""
            if (json.has("subject"))
                subject = json.getString("subject")

            var body = ""
            if (json.has("body"))
                body = json.getString("body")


            var fileName = ""
            if (json.has("file"))
                fileName = json.getString("file")

            var mime = "text/html"
            if (json.has("mime"))
                mime = json.getString("mime")
            // The existence check comes before building the intent, so a bad attachment stops the
            // whole command before any app opens.
            if (fileName.length > 0) {
                val f: File = File(fileName);
                if (!f.exists()) {
                    val fileManager = FileManager();
                    fileName = fileManager.getLocalFilePath(fileName)
                    if (!fileManager.exists(fileName))
                        throw Exception("File does not exist!");
                }
            }
            val intent = Intent(Intent.ACTION_SEND)

            intent.type = mime
            if (email.length > 0)
                intent.putExtra(Intent.EXTRA_EMAIL, arrayOf(email))
            if (subject.length > 0) intent.putExtra(Intent.EXTRA_SUBJECT, subject)
            if (body.length > 0) {
                // For HTML types the body is converted to a Spanned, so that receiving apps get
                // styled text; flag 0 is the legacy HTML mode.
                if (mime.contains("html"))
                    intent.putExtra(Intent.EXTRA_TEXT, HtmlCompat.fromHtml(body, 0))
                else
                    intent.putExtra(Intent.EXTRA_TEXT, body)
            }
            if (fileName.length > 0) {
                // Copy the attachment into the shared external folder
                var file = File(fileName);
                // Index 0 is the app's directory on primary shared storage. The attachment is
                // copied there because the provider shares files from that tree, and a copy with
                // the same name is overwritten.
                val externalStorages = ContextCompat.getExternalFilesDirs(context, null);
                var tempDir = externalStorages[0];
                val folderFile = File(tempDir.absolutePath + "/files/localfs");
                folderFile.mkdirs();
                var newFile = File(tempDir.absolutePath + "/files/localfs/" + file.name);
                Utils.copyFile(file, newFile);

                // A content URI from FileProvider lets another app read the copy. Newer Android
                // versions reject plain file URIs passed between apps, and the authority must
                // match a provider declared for it.
                intent.putExtra(
                    Intent.EXTRA_STREAM,
                    FileProvider.getUriForFile(
                        this.mainActivity,
                        "com.galvovio.navmobile.provider",
                        newFile
                    )
                )
            }

            // The intent is started from the application context rather than an activity, and that
            // requires FLAG_ACTIVITY_NEW_TASK.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)

            execSuccessJSCallback(webView, commandId, "{}")
        } catch (ex: Exception) {
            var errorMessage = ex.message;
            // Errors are reported through the UI thread, the same as in changePassword.
            mainActivity.runOnUiThread(Runnable {
                execErrorJSCallback(webView, commandId, errorMessage)
            });
        }
    }


    fun setLastActiveViewId(id: String) {

        context.getConfigManager().setLastActiveViewId(id)

    }

    /**
     * The stored value is read through the config manager, and a null value is returned as "".
     */
    fun getLastActiveViewId(): String {
        val viewId = context.getConfigManager().getLastActiveViewId()
        return if (viewId == null) "" else viewId
    }

    /**
     * The JSON text is passed through unquoted, so the page receives it as an object literal.
     */
    fun getBTDevicesNames(webView: IWebViewWrapper, commandId: String, args: String) {
        try {
            val jsonString = PrintManager.getBTDevicesNamesAsJSON()
            this.execSuccessJSCallback(webView, commandId, jsonString)
        } catch (e: Exception) {
            this.execErrorJSCallback(webView, commandId, e.message)
        }

    }


    /**
     * Reads "duration" in milliseconds and uses 500 when the key is absent. args must still be a
     * JSON object, even "{}", or parsing fails and the error callback runs.
     */
    fun vibrate(webView: IWebViewWrapper, commandId: String, args: String) {
        try {
            val json = JSONObject(args)
            (context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator).vibrate(json.optLong("duration", 500))
            this.execSuccessJSCallback(webView, commandId, "{}")
        } catch (e: Exception) {
            this.execErrorJSCallback(webView, commandId, e.message)
        }

    }

    /**
     * Only type "DPP250" prints anything; any other type, or no type, still gets the "{}" success
     * reply. The implementation is loaded by reflection only when the matching preference is true.
     * It needs a public no-argument constructor, and a missing class ends in the error callback.
     */
    fun dmCustomPrint(webView: IWebViewWrapper, commandId: String, args: String) {
        try {
            var json = JSONObject(args)
            if (json.has("type") && json.getString("type") == "DPP250") {

                try {
                    val printManagerDPP250 = if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean(
                            "MirivoDPP250_PrinterSupport",
                            false
                        )
                    )
                        Class.forName("com.galvovio.navmobile.datecsdpp250_printersupport.PrintManagerDPP250Impl").newInstance() as PrintManagerDPP250
                     else
                        throw Exception(context.getString(R.string.err_msg_mirivo_dpp250_dynamic_feature_missing))
                    printManagerDPP250.printText(json)
                } catch (ex: Exception) {
                    // The exception is logged and rethrown, so the outer catch still sends the
                    // error callback.
                    Log.e("ERROR",ex.message.toString())
                    throw ex
                }
            }
            this.execSuccessJSCallback(webView, commandId, "{}")
        } catch (e: Exception) {
            this.execErrorJSCallback(webView, commandId, e.message)
        }
    }

    /**
     * printerName is required. insecure counts as true for "1" or "true" in any letter case, and
     * `or` evaluates both tests: "TRUE" gives false or true, which is true. The connection result
     * is sent as a bare JS boolean.
     */
    fun checkPrinterConnected(webView: IWebViewWrapper, commandId: String, args: String) {
        try {
            val json = JSONObject(args)
            val printerName = json.getString("printerName")

            var insecure = false
            if (json.has("insecure"))
                insecure = (json.getString("insecure") == "1") or (json.getString("insecure").lowercase(Locale.getDefault()) == "true")


            val iconnected = PrintManager.checkPrinterIsConnected(printerName, insecure)

            if (iconnected) {
                this.execSuccessJSCallback(webView, commandId, "true")
            } else {
                this.execSuccessJSCallback(webView, commandId, "false")
            }
        } catch (e: Exception) {
            this.execErrorJSCallback(webView, commandId, e.message)
        }
    }

    /**
     * Launches the printImage overload that takes args first on the IO dispatcher and returns at
     * once, and that overload must send the reply. The scope is created per call and is not tied
     * to any lifecycle, so closing the activity does not cancel the work.
     */
    fun printImage(webView: IWebViewWrapper, commandId: String, args: String) {
        CoroutineScope(Dispatchers.IO).launch {
            printImage(args, webView, commandId)
        }
    }

    /**
     * Returns the large-vault root as a quoted JS string, whatever args contains.
     */
    fun getFileVaultPath(webView: IWebViewWrapper, commandId: String, args: String) {
        this.execSuccessJSCallback(webView, commandId, 
            "'"+ ConfigurationManager.ROOT_LARGEVAULT_FOLDER+"'")
    }

    /**
     * Writes the pending and cloud pending packet folders into one zip at
     * Documents/dms/packets-yyyyMMdd-HHmmss.zip on public storage. Locale.US keeps the digits
     * ASCII. Two exports in the same second share a name.
     */
    fun exportPendingPackets(webView: IWebViewWrapper, commandId: String, args: String) {
        try {
            // Validates the arguments
            JSONObject(args)
            val baseDir = File(Environment.getExternalStoragePublicDirectory
                (Environment.DIRECTORY_DOCUMENTS),"dms")
            if (!baseDir.exists())
                baseDir.mkdirs()
            val df = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US)
            val endDateString = df.format(Date())
            val exportZipFile: File = File(baseDir,"packets-"+endDateString+".zip")
            context.getFileManager()
                .createZipFile(
                    context.getFileManager()
                        .getFolderContent(ConfigurationManager.PENDING_PACKETS_FOLDER),
                    context.getFileManager()
                        .getFolderContent(ConfigurationManager.CLOUD_PENDING_PACKETS_FOLDER),
                    exportZipFile.absolutePath);

            this.execSuccessJSCallback(webView, commandId, "{}")
        } catch (e: Exception) {
            this.execErrorJSCallback(webView, commandId, e.message)
        }
    }

    /**
     * Both keys are required, and the file name is resolved by the file manager before saving, so
     * callers pass names relative to its local area.
     */
    fun saveFile(webView: IWebViewWrapper, commandId: String, args: String) {
        try {
            val json = JSONObject(args)
            var fileName = json.getString("fileName")
            val content = json.getString("content")
            fileName = context.getFileManager().getLocalFilePath(fileName)
            context.getFileManager().save(fileName, content)
            this.execSuccessJSCallback(webView, commandId, "{}")
        } catch (e: Exception) {
            this.execErrorJSCallback(webView, commandId, e.message)
        }
    }

    /**
     * Single quotes in the content become <#SQ> so the text can be wrapped in a JS single-quoted
     * literal: it's is sent as 'it<#SQ>s'. Line breaks are then encoded by execSuccessJSCallback,
     * and the page must reverse both.
     */
    fun loadFile(webView: IWebViewWrapper, commandId: String, args: String) {
        try {
            val json = JSONObject(args)
            var fileName = json.getString("fileName")
            fileName = context.getFileManager().getLocalFilePath(fileName)

            val fileContent =
                context.getFileManager().load(fileName).replace("'", "<#SQ>")
            this.execSuccessJSCallback(webView, commandId, "'$fileContent'")
        } catch (ex: Exception) {


            this.execErrorJSCallback(webView, commandId, ex.message)
        }

    }

    /**
     * The localfs folder is created first, even for resource paths. A "res:" prefix is stripped
     * after 4 characters and the rest is placed under the web root: "res:img/a.png" becomes
     * ROOT_WEB_FOLDER + "/img/a.png". Any other name goes under filesDir/localfs.
     */
    private fun internalGetLocalFilePath(fileName: String): String {

        val localFSFolder = AsureLocalFSFolders()
        if (fileName.startsWith("res:")) {
            val pathInRes = ConfigurationManager.ROOT_WEB_FOLDER + "/" + fileName.substring(4, fileName.length);
            return pathInRes
        }
        return "$localFSFolder/$fileName"
    }

    fun setLastActiveViewId(webView: IWebViewWrapper, commandId: String, args: String) {
        try {
            setLastActiveViewId(JSONObject(args).getString("id"))
            // The empty argument becomes undefined in execSuccessJSCallback.
            this.execSuccessJSCallback(webView, commandId, "")
        } catch (e: Exception) {
            this.execErrorJSCallback(webView, commandId, e.message)
        }
    }

    /**
     * A new FileManager resolves the name, the same way fileDelete and composeEmail do. The answer
     * is a bare true or false.
     */
    fun fileExists(webView: IWebViewWrapper, commandId: String, args: String) {
        try {
            val json = JSONObject(args)
            var fileName = json.getString("fileName")
            val fileManager = FileManager()
            fileName = fileManager.getLocalFilePath(fileName)
            if (fileManager.exists(fileName)) {
                this.execSuccessJSCallback(webView, commandId, "true")
            } else {
                this.execSuccessJSCallback(webView, commandId, "false")
            }
        } catch (e: Exception) {


            this.execErrorJSCallback(webView, commandId, e.message)
        }
    }

    fun fileDelete(webView: IWebViewWrapper, commandId: String, args: String) {
        try {
            val fileManager = FileManager()
            val json = JSONObject(args)
            var fileName = json.getString("fileName")
            fileName = fileManager.getLocalFilePath(fileName)
            fileManager.delete(fileName)
            // The literal "undefined" is sent, which is the same result an empty string would
            // produce.
            this.execSuccessJSCallback(webView, commandId, "undefined")
        } catch (e: Exception) {
            this.execErrorJSCallback(webView, commandId, e.message)
        }

    }

    /**
     * Returns the path only; nothing here creates the folder.
     */
    fun GetLocalFSFolder() : String
    {
        return context.getFilesDir().path + "/localfs"
    }

    /**
     * For "res:a.js" this returns the full path ROOT_WEB_FOLDER/a.js, but for "a.js" it returns
     * only the localfs folder, without the file name.
     */
    fun GetLocalFSFolder(fileName: String): String
    {
        if (fileName.startsWith("res:")) {
            return ConfigurationManager.ROOT_WEB_FOLDER + "/" + fileName.substring(4, fileName.length);
        }

        return context.getFilesDir().path + "/localfs"
    }


    /**
     * Creates the folder, including parents, when it is missing. The result of mkdirs is ignored,
     * so the path is returned whether or not creation worked.
     */
    fun AsureLocalFSFolders(): String
    {
        val fil = File(GetLocalFSFolder())
        if (!fil.exists())
            fil.mkdirs()

        return GetLocalFSFolder()
    }

    private fun AsureLocalFSFolders(fileName: String): String
    {
        // Unlike the public overload, this creates no folder.
        return GetLocalFSFolder(fileName)
    }

    /**
     * Launches the fileList overload that takes args first on the Default dispatcher; the reply
     * comes from that overload, not from this method.
     */
    fun fileList(webView: IWebViewWrapper, commandId: String, args: String) {
        CoroutineScope(Dispatchers.Default).launch {
            fileList(args, webView, commandId)
        }
    }

    fun fileUrl(webView: IWebViewWrapper, commandId: String, args: String) {
        try {
            val json = JSONObject(args)
            if (json.getString("fileName").startsWith("res:"))
            {
                this.execSuccessJSCallback(webView, commandId, "\'file://" +
                            internalGetLocalFilePath( json.getString("fileName")) + "'"
                )
            } else {
                this.execSuccessJSCallback(webView, commandId, "\'file://" + AsureLocalFSFolders() + "/" + json.getString("fileName") + "'")
            }
        } catch (e: Exception) {
            this.execErrorJSCallback(webView, commandId, e.message)
        }
    }

    /**
     * Returns the public Pictures directory with a trailing slash as a quoted string; the method
     * has no args parameter.
     */
    fun getGalleryPath(webView: IWebViewWrapper, commandId: String) {
        var FileName =
                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString() +
                    "/"
        this.execSuccessJSCallback(webView, commandId, "\'" + FileName + "'")
    }

    fun getIPAddress(webView: IWebViewWrapper, commandId: String, args: String) {
        try {
            // Any exception thrown while reading the address goes to the error callback.
            this.execSuccessJSCallback(webView, commandId, "'" + Utils.getIPAddress(true) + "'")
        } catch (e: Exception) {
            this.execErrorJSCallback(webView, commandId, e.message)
        }
    }

    fun openWebBrowser(webView: IWebViewWrapper, commandId: String, args: String) {
        try {
            val json = JSONObject(args)
            val url = json.getString("url")
            if (url.startsWith("tel://")) {
                val phoneNumber = url.substring(6)
                val u = Uri.parse("tel:$phoneNumber")
                val i = Intent(Intent.ACTION_DIAL, u)
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                this.context.startActivity(i)
            } else if (url.startsWith("tel:")) {
                val phoneNumber = url.substring(4)
                val u = Uri.parse("tel:$phoneNumber")
                val i = Intent(Intent.ACTION_DIAL, u)
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                this.context.startActivity(i)
            } else if (url.contains("maps.google.com"))
            {
                // open Google Maps
                val i = Intent(Intent.ACTION_VIEW, Uri.parse(url))

                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                this.context.startActivity(i)

            } else {
                this.internalOpenWebBrowser(url)

            }

            this.execSuccessJSCallback(webView, commandId, "")
        } catch (e: Exception) {
            this.execErrorJSCallback(webView, commandId, e.message)
        }

    }


    private fun internalOpenWebBrowser(url: String) {
        try {
            var myUrl: String = url
            if (!myUrl.contains(":"))
            {
                myUrl = "http://$myUrl"
            }


            val browserIntent = Intent(Intent.ACTION_VIEW)
            browserIntent.data = Uri.parse(myUrl)
            browserIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            this.context.startActivity(browserIntent)

        } catch (ex: Exception) {
            LogManager.error(ex.message)
            throw ex
        }
    }

    @Throws(Exception::class)
    fun shareFile(webView: IWebViewWrapper, commandId: String, args: String) {
        val json = JSONObject(args)
        val file = json.getString("url")
        val path = Uri.parse(file)
        val intent = Intent(Intent.ACTION_VIEW)
        if (file.contains(".doc") || file.contains(".docx")) {
            // Word document
            intent.setDataAndType(path, "application/msword")
        } else if (file.contains(".pdf")) {
            // PDF file
            intent.setDataAndType(path, "application/pdf")
        } else if (file.contains(".ppt") || file.contains(".pptx")) {
            // Powerpoint file
            intent.setDataAndType(path, "application/vnd.ms-powerpoint")
        } else if (file.contains(".xls") || file.contains(".xlsx")) {
            // Excel file
            intent.setDataAndType(path, "application/vnd.ms-excel")
        } else if (file.contains(".zip") || file.contains(".rar")) {
            // Archive file
            intent.setDataAndType(path, "application/octet-stream")
        } else if (file.contains(".rtf")) {
            // RTF file
            intent.setDataAndType(path, "application/rtf")
        } else if (file.contains(".wav") || file.contains(".mp3")) {
            // WAV audio file
            intent.setDataAndType(path, "audio/x-wav")
        } else if (file.contains(".gif")) {
            // GIF file
            intent.setDataAndType(path, "image/gif")
        } else if (file.contains(".jpg") || file.contains(".jpeg")) {
            // JPG file
            intent.setDataAndType(path, "image/jpeg")
        } else if (file.contains(".png")) {
            // PNG file
            intent.setDataAndType(path, "image/png")
        } else if (file.contains(".txt")) {
            // Text file
            intent.setDataAndType(path, "text/plain")
        } else if (file.contains(".3gp") || file.contains(".mpg") || file.contains(".mpeg") || file.contains(
                ".mpe"
            ) || file.contains(".mp4") || file.contains(".avi")
        ) {
            // Video files
            intent.setDataAndType(path, "video/*")
        } else {
            intent.setDataAndType(path, "*/*")
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        this.context.startActivity(intent)


    }

    /**
     * Any exception is reported as a successful false, never through the error callback.
     */
    fun getServerDataPending(webView: IWebViewWrapper, commandId: String) {


        try {
            if (context.getConfigManager().getServerDataPendingNotification())
                this.execSuccessJSCallback(webView, commandId, "true")
            else
                this.execSuccessJSCallback(webView, commandId, "false")
        } catch (e: Exception) {
            this.execSuccessJSCallback(webView, commandId, "false")
        }
    }

    /**
     * Sends the three pending counts as an object literal; 3, 0 and 2 give
     * {"dmsPackets":3,"cloudBinaryFiles":0,"cloudPackets":2,}. The trailing comma is valid in JS
     * object literals. A null list or any other failure is answered with a successful "{}".
     */
    fun getDeviceDataPending(webView: IWebViewWrapper, commandId: String) {


        try {
            val server = ServerClientFactory.createClient(context)
                    this.execSuccessJSCallback(webView, commandId, "{\"dmsPackets\":" + server.getPendingPackets()!!.size
                            + ",\"cloudBinaryFiles\":" + server.getDrPendingFiles()!!.size +
                            ",\"cloudPackets\":" + server.getDrPendingPackets()!!.size +
                            ",}")
        } catch (e: Exception) {
            this.execSuccessJSCallback(webView, commandId, "{}")
        }
    }

    /**
     * The implementation class is loaded by reflection only when the matching preference is true;
     * otherwise a localized error is thrown and reported.
     */
    fun printLabelMirivo(webView: IWebViewWrapper, commandId: String, args: String) {
        try {
            val json = JSONObject(args)
            val printManagerDPP255 = if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean(
                    "DatecsDPP255PrinterSupport",
                    false
                )
            )
                Class.forName("com.galvovio.navmobile.datecsdpp255printersupport.PrintManagerDPP255Impl").newInstance() as PrintManagerDPP255
            else
                throw Exception(context.getString(R.string.err_msg_mirivo_dpp255_dynamic_feature_missing))

            printManagerDPP255.PrintLabel(json)


            this.execSuccessJSCallback(webView, commandId, "")

        } catch (ex: JSONException) {
            LogManager.error("PrintLabel-N18", ex.message.toString())

            this.execErrorJSCallback(webView, commandId, ex.message + " Please check the data passed to the printer")
        } catch (ex: Exception) {

            LogManager.error("PrintLabel-N18", ex.message.toString())

            this.execErrorJSCallback(webView, commandId, ex.message.toString())
        }
    }

    /**
     * A null adapter means the device has no NFC. Each of the three outcomes shows a long toast
     * and sends an object with both flags; only a thrown exception goes to the error callback.
     */
    fun checkNFCSupport(webView: IWebViewWrapper, commandId: String, args: String) {
        try {
            val adapter = NfcAdapter.getDefaultAdapter(this.context)

            if (adapter == null) {
                Toast.makeText(this.context, this.context.getString(R.string.err_msg_nfc_not_supported), Toast.LENGTH_LONG).show()
                this.execSuccessJSCallback(webView, commandId, "{\"isNFCSupported\":false,\"isNFCEnabled\":false}")
                return
            }

            if (!adapter.isEnabled) {
                Toast.makeText(this.context, this.context.getString(R.string.msg_nfc_disabled), Toast.LENGTH_LONG).show()
                this.execSuccessJSCallback(webView, commandId, "{\"isNFCSupported\":true,\"isNFCEnabled\":false}")

            } else {
                Toast.makeText(this.context, this.context.getString(R.string.msg_nfc_enabled), Toast.LENGTH_LONG).show()

                this.execSuccessJSCallback(webView, commandId, "{\"isNFCSupported\":true,\"isNFCEnabled\":true}")
            }
        } catch (e: Exception) {
            this.execErrorJSCallback(webView, commandId, e.message)
        }
    }


    /**
     * Always answers with an error; args and ctx are not read.
     */
    fun findContact(webView: IWebViewWrapper, commandId: String, args: String,
                    ctx : Context) {

        this.execErrorJSCallback(webView, commandId, "findContact command is not supported")
    }

    /**
     * Always answers with an error, in the same way as findContact.
     */
    fun addContact(webView: IWebViewWrapper, commandId: String, args: String,
                   ctx : Context) {

            this.execErrorJSCallback(webView, commandId, "addContact command is not supported")
    }


    /**
     * On success the path is put in a single-quoted JS string inside an object: "/x/p.jpg" gives
     * {"url":'/x/p.jpg'}. On error, args itself becomes the message.
     */
    fun completeTakePicture(webView: IWebViewWrapper, commandId: String, args: String, isError: Boolean) {

        if (!isError)
            this.execSuccessJSCallback(webView, commandId, "{\"url\":'" + args + "'}")
        else this.execErrorJSCallback(webView, commandId, args)
    }

    /**
     * Same pattern as completeTakePicture, with the value under the "data" key.
     */
    fun getPictureByURL(webView: IWebViewWrapper, commandId: String, args: String, isError : Boolean) {
        if (!isError)
            this.execSuccessJSCallback(webView, commandId, "{\"data\":'" + args + "'}")
        else this.execErrorJSCallback(webView, commandId, args)
    }
     /**
      * Returns the same moduleCode that getModuleCode sends to JavaScript, without quoting it.
      */
     fun getAppCode():String{
         return this.moduleCode;
     }
}
