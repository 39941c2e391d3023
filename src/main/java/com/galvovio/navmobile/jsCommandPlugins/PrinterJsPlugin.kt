/*
 * Runs printing commands that arrive from the web layer by command name and reports each outcome
 * to the caller through success or error callbacks keyed by the command id. processCommand
 * dispatches each name to a handler or to an app-manager method. The main print command parses
 * JSON arguments, checks Bluetooth permissions and optionally Base64-decodes the text. It then
 * picks one of three routes: the system print dialog through a temporary WebView, PrintManager for
 * a named printer, or an IPP job built from a converted PDF. Most routes first assign the shared
 * static PrintManager.ctx before printing.
 */
package com.galvovio.navmobile.jsCommandPlugins

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.print.PdfPrint
import android.util.Base64
import android.webkit.WebView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import com.amazonaws.mobile.auth.core.internal.util.ThreadUtils
import com.galvovio.navmobile.NAVmobileApplication
import com.galvovio.navmobile.activities.PrintActivity
import com.galvovio.navmobile.managers.FileManager
import com.galvovio.navmobile.managers.LogManager
import com.galvovio.navmobile.printer.PrintManager
import com.galvovio.navmobile.webViewWrapper.IWebViewWrapper
import de.gmuth.ipp.client.IppColorMode
import de.gmuth.ipp.client.IppConfig
import de.gmuth.ipp.client.IppPrinter
import de.gmuth.ipp.client.IppTemplateAttributes
import java.io.File
import java.nio.charset.StandardCharsets
import java.util.Locale
import kotlin.concurrent.thread
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class PrinterJsPlugin: JsCommandPlugInBase() {
    private val PRINTER_CONNECT = "printerConnect"
    private val PRINTER_DISCONNECT = "printerDisconnect"
    private val PRINTER_PRINT_FILE = "printerCustomFile"
    private val PRINTER_PRINT = "print"
    private val DMS_PRINT_IMAGE = "printImage"
    private val DMS_CUSTOM_PRINT = "dmAdvancedPrint"
    private val DMS_CHECK_PRINTER_CONNECTION = "checkPrinterConnection"
    private val DMS_GET_BLUETOOTH_DEVICE_LIST = "getbtdevices"
    private val DMS_PRINT_SERVICE = "printService"
    /**
     * Lists the names this plugin answers to; processCommand compares incoming names to these
     * strings exactly and case-sensitively.
     */
    override fun getCommandNames(): Array<String> {
        return arrayOf(PRINTER_CONNECT,
            PRINTER_DISCONNECT,
            PRINTER_PRINT,
            DMS_PRINT_IMAGE,
            DMS_CUSTOM_PRINT,
            DMS_CHECK_PRINTER_CONNECTION,
            DMS_GET_BLUETOOTH_DEVICE_LIST,
            DMS_PRINT_SERVICE)

    }

    /**
     * Returns true when a required Bluetooth permission is missing, so callers abort the command,
     * and false when all are granted. On API level S and above both CONNECT and SCAN must be
     * granted; below that only BLUETOOTH is checked. The commandName parameter is not read.
     */
    override fun checkAndRequestDevicePermissions(commandName: String?): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val permissionBT = ContextCompat.checkSelfPermission(NAVmobileApplication.DMSApplication.appManager.mainActivity as Context, "android.permission.BLUETOOTH_CONNECT")
            val permissionBTADM = ContextCompat.checkSelfPermission(NAVmobileApplication.DMSApplication.appManager.mainActivity as Context, "android.permission.BLUETOOTH_SCAN")

            if (permissionBT != PackageManager.PERMISSION_GRANTED || permissionBTADM != PackageManager.PERMISSION_GRANTED) {
                // A permission prompt is launched only once the activity has reached at least
                // CREATED; otherwise no prompt appears, yet true is still returned and the command
                // still aborts.
                if(mainActivity!=null && mainActivity!!.lifecycle != null && mainActivity!!.lifecycle.currentState != null && mainActivity!!.lifecycle.currentState.isAtLeast(Lifecycle.State.CREATED)) {
                    mainActivity!!.bluetoothPersmissionRequestLauncher.launch(
                        arrayOf(
                            "android.permission.BLUETOOTH_CONNECT",
                            "android.permission.BLUETOOTH_SCAN"
                        )
                    )
                }
                // Returning true right after launching the request means the current command
                // fails, and the caller must retry after the user responds.
                return true
            }
        }
        else {
            val permission = ContextCompat.checkSelfPermission(NAVmobileApplication.DMSApplication.appManager.mainActivity as Context, "android.permission.BLUETOOTH")
            if (permission != PackageManager.PERMISSION_GRANTED) {
                if(mainActivity!=null && mainActivity!!.lifecycle != null && mainActivity!!.lifecycle.currentState != null && mainActivity!!.lifecycle.currentState.isAtLeast(Lifecycle.State.CREATED)) {
                    mainActivity?.bluetoothPersmissionRequestLauncher_LegacyDevices?.launch("android.permission.BLUETOOTH")
                }
                return true
            }
        }

        return false
    }

    /**
     * Runs on the IO dispatcher and suspends until PrintManager.print returns. Page sizes that
     * fail to parse fall back to 0: for example "58" gives 58, while "" or "58mm" gives 0.
     */
    internal suspend fun internalPrint(ctx: NAVmobileApplication, printerName: String,linesToPrint: String, pageWidth: String, pageHeight: String, textEncoding: String, isConnectionSecure: Boolean) {
        withContext(Dispatchers.IO) {
            var numberWidth = 0
            var numberHeight = 0

            try {
                numberWidth = pageWidth.toInt()
            } catch (e: Exception) {
            }
            try {
                numberHeight = pageHeight.toInt()
            } catch (e: Exception) {
            }

            // Sets the shared static context before printing, the same way the other print paths
            // do.
            PrintManager.ctx = ctx
            PrintManager.print(printerName, linesToPrint, numberWidth, numberHeight, textEncoding, isConnectionSecure)
        }
    }

    /**
     * Returns at once and finishes on an IO coroutine, so the result reaches the caller later
     * through a callback. The protocol defaults to "Bluetooth"; "IPP" selects the network path.
     */
    private fun cmdPrint(
        commandId: String,
        commandName: String,
        args: String,
        view: IWebViewWrapper,
        context: NAVmobileApplication
    ) {
        CoroutineScope(Dispatchers.IO).launch {
            // A missing permission ends the command with an error callback; the permission request
            // itself is started inside the check.
            if(checkAndRequestDevicePermissions()) {
                withContext(Dispatchers.Main) {
                    context.appManager.execErrorJSCallback(view, commandId,"Bluetooth permissions are not granted!")
                }
                return@launch
            }
            try {
                // getString throws when a required key is absent (printerName, textToPrint,
                // pageWidth, pageHeight or encoding). The outer catch turns that into an error
                // callback.
                val argsJSON = JSONObject(args)
                val printerName = argsJSON.getString("printerName")

                var isConnectionSecure = false
                val textToPrint = argsJSON.getString("textToPrint")
                val pageWidth = argsJSON.getString("pageWidth")
                val pageHeight = argsJSON.getString("pageHeight")
                val encoding = argsJSON.getString("encoding")
                val protocol = argsJSON.optString("protocol", "Bluetooth")
                // Under org.json, getBoolean accepts a real boolean or the strings "true" and
                // "false"; any other value throws and goes to the outer catch.
                val isBase64Encoded = if(argsJSON.has("isBase64Encoded")) argsJSON.getBoolean("isBase64Encoded") else false

                if (argsJSON.has("insecure")) {
                    // The value "1", or "true" in any letter case, sets the flag; every other
                    // value leaves it false.
                    isConnectionSecure = (argsJSON.getString("insecure") == "1") or (argsJSON.getString("insecure").lowercase(Locale.getDefault()) == "true")
                }
                var decodedText = textToPrint
                if(isBase64Encoded) {
                    // The decoded bytes are read as UTF-8; for example "SGk=" becomes "Hi".
                    decodedText = Base64.decode(textToPrint, Base64.DEFAULT).toString(StandardCharsets.UTF_8)
                }
                if (protocol == "Bluetooth") {
                    try {
                        withContext(Dispatchers.IO) {

                            // This reserved printer name sends the text, treated as HTML, to the
                            // Android system print dialog instead of to a device.
                            if (printerName == "OS PRINT API") {
                                // loadData reads its content as a data URL, where a bare '#' would
                                // begin a fragment and cut off the rest of the document.
                                decodedText = decodedText.replace("#", "%23")
                                val printManager = mainActivity!!.getSystemService(Context.PRINT_SERVICE) as android.print.PrintManager

                                // Creating the WebView and starting the print job must happen on
                                // the main thread.
                                withContext(Dispatchers.Main) {

                                    // Create a WebView holding the document to print
                                    val webView = WebView(context)
                                    webView.loadData(decodedText, "text/html", "UTF-8")

                                    // Get a print adapter instance
                                    val printAdapter = webView.createPrintDocumentAdapter("Dynamics Mobile")

                                    // Create a print job with name and adapter instance
                                    val printJob = printManager.print("Dynamics Mobile", printAdapter, null)

                                    context.appManager.execSuccessJSCallback(
                                        view,
                                        commandId,
                                        "{}"
                                    )
                                    LogManager.info(printJob.info.label)
                                }
                            }
                            else {
                                // Every other printer name goes to PrintManager together with the
                                // page size, the encoding and the connection flag.
                                internalPrint(context, printerName, decodedText, pageWidth, pageHeight, encoding, isConnectionSecure)
                            }
                        }

                        // Runs after the IO block returns; any exception thrown inside that block
                        // skips this call and reaches the catch below.
                        withContext(Dispatchers.Main) {
                            context.appManager.execSuccessJSCallback(
                                view,
                                commandId,
                                "{}"
                            )
                        }
                    } catch (e: Exception) {
                        withContext(Dispatchers.Main) {
                            context.appManager.execErrorJSCallback(view, commandId, e.message)
                        }
                        CoroutineScope(Dispatchers.Main).cancel()
                    }

                    // Returning here keeps the IPP check from running for Bluetooth requests.
                    return@launch
                }

                if (protocol == "IPP") {
                    // A plain thread is used because waitForTermination blocks until the printer
                    // finishes the job.
                    thread {
                        try {
                            val ipAddress = argsJSON.optString("uri")
                            // Every IPP print writes the same local file name, so each job
                            // replaces the previous PDF.
                            val file = FileManager().getLocalFilePath("print.pdf")

                            decodedText = decodedText.replace("#", "%23")
                            // The safe call skips conversion when getInstance returns null;
                            // printing then reads whatever is already at that path.
                            PdfPrint.getInstance()?.convert(context.applicationContext, decodedText, File(file))
                            val pdfFile = File(file)
                            val printer = IppPrinter("ipp://${ipAddress}", IppConfig())
                            printer.logDetails()
                            // Sends the PDF in monochrome, using the file name as the job name.
                            val job = printer.printJob(pdfFile, IppTemplateAttributes.jobName(pdfFile.name), IppColorMode.Monochrome)
                            job.waitForTermination()
                            job.logDetails()
                            // The success callback is posted to the UI thread, the same thread the
                            // other routes use.
                            ThreadUtils.runOnUiThread {
                                context.appManager.execSuccessJSCallback(view, commandId, "{}")
                            }
                        } catch (e: Exception) {
                            LogManager.error("IPP Printer error: ${e.message}")
                            context.appManager.execErrorJSCallback(view, commandId, e.message)
                        }
                    }
                }
            } catch (e: Exception) {
                // Reached by JSON errors, decode errors and any other failure outside the inner
                // Bluetooth catch; it reports the exception message.
                withContext(Dispatchers.Main) {
                    context.appManager.execErrorJSCallback(view, commandId, e.message)
                }
                CoroutineScope(Dispatchers.Main).cancel()
            }
        }
    }

    /**
     * Returns true when the name matches a handled command. It returns false for unknown names and
     * when the print-service arguments fail to parse.
     */
    override fun processCommand(commandId: String, commandName: String, arguments: String, view: IWebViewWrapper, context: NAVmobileApplication): Boolean {

        if (commandName == PRINTER_CONNECT) {
            cmdPrinterConnect(commandId, commandName, arguments, view, context)
            return true
        }
        if (commandName == PRINTER_DISCONNECT) {
            cmdPrinterDisconnect(commandId, commandName, arguments, view, context)
            return true
        }
        else if (commandName == PRINTER_PRINT) {
            cmdPrint(commandId, commandName, arguments, view, context)
            return true
        }
        else if (commandName == DMS_PRINT_IMAGE) {
                // The image and advanced print commands delegate entirely to the app manager after
                // setting the shared context.
                PrintManager.ctx = context
                context.appManager.printImage(view, commandId, arguments)
            return true
        }
        else if (commandName == DMS_CUSTOM_PRINT) {
                PrintManager.ctx = context
                context.appManager.dmCustomPrint(view, commandId, arguments)
            return true
        }
        else if (commandName == DMS_CHECK_PRINTER_CONNECTION) {
            // If a permission is missing, this branch makes no call for the command id; only the
            // permission request is started.
            if(checkAndRequestDevicePermissions() != true) {
                PrintManager.ctx = context
                context.appManager.checkPrinterConnected(view, commandId, arguments)
            }
            return true
        }
        else if (commandName == DMS_GET_BLUETOOTH_DEVICE_LIST) {
            if(checkAndRequestDevicePermissions() != true) {
                context.appManager.getBTDevicesNames(view, commandId, arguments)
            }
            return true
        }
        else if (commandName == DMS_PRINT_SERVICE) {

                PrintManager.ctx = context
                try {
                    // For the print-service command, textToPrint is required; a missing key throws
                    // and skips the activity start.
                    val argsJSON = JSONObject(arguments)
                    val printerName = argsJSON.optString("printerName", "")
                    val textToPrint = argsJSON.getString("textToPrint")

                    // The text reaches PrintActivity through the "TEXT" extra, and the main
                    // activity starts it with request code 0.
                    val newActivityIntent = Intent(context.applicationContext, PrintActivity::class.java)
                    newActivityIntent.putExtra("TEXT", textToPrint)

                    context.appManager.mainActivity.startActivityForResult(newActivityIntent,0)
                    return true
                } catch (e: Exception) {
                    // After logging, execution falls through to return false.
                    LogManager.error(e.message)
                }
        }

        return false
    }

    /**
     * Parses arguments and connects on an IO coroutine, then reports the connect result as a
     * string on the main thread. The whole argument object is also passed to connectPrinter along
     * with the printer name and connection flag.
     */
    private fun cmdPrinterConnect(
        commandId: String,
        commandName: String,
        args: String,
        view: IWebViewWrapper,
        context: NAVmobileApplication
    ) {
        CoroutineScope(Dispatchers.IO).launch {
            val argsJSON = JSONObject(args)
            var isConnectionSecure = false
            if (argsJSON.has("insecure")) {
                isConnectionSecure = (argsJSON.getString("insecure") == "1") or (argsJSON.getString("insecure").lowercase(Locale.getDefault()) == "true")
            }
            val isConnected = PrintManager(context).connectPrinter(argsJSON.optString("printerName"), isConnectionSecure, argsJSON)
            withContext(Dispatchers.Main) {
                context.appManager.execSuccessJSCallback(view, commandId, isConnected.toString())
            }
        }
    }

    private fun cmdPrinterDisconnect(
        commandId: String,
        commandName: String,
        args: String,
        view: IWebViewWrapper,
        context: NAVmobileApplication
    ) {
        // Runs synchronously on the calling thread, using a new PrintManager, and returns the
        // result's string form as the success payload.
        context.appManager.execSuccessJSCallback(view, commandId, PrintManager(context).disconnectPrinter().toString())
    }
}
