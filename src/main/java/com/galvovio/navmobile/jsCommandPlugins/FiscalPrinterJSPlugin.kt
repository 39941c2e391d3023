/*
 * Routes fiscal-printer commands from a web view's JavaScript to a FiscalPrintManager and returns
 * each outcome through success or error callbacks keyed by commandId. The init command parses
 * country, brand, model and an optional type from "printData", then stores a FiscalDevice in the
 * plugin's only mutable field. Every other command checks that field first, so init must succeed
 * before anything else can run. Each of those commands starts a new thread that parses the
 * arguments, builds a fresh FiscalPrintManager from the context and the stored device, calls one
 * method on it, and reports back. On Android 12 and above, the permission hook asks for Bluetooth
 * connect and scan access.
 */
package com.galvovio.navmobile.jsCommandPlugins

import android.Manifest
import android.os.Build
import androidx.lifecycle.Lifecycle
import com.galvovio.navmobile.NAVmobileApplication
import com.galvovio.navmobile.R
import com.galvovio.navmobile.fiscalprinters.FiscalDevice
import com.galvovio.navmobile.fiscalprinters.FiscalPrintManager
import com.galvovio.navmobile.managers.LogManager
import com.galvovio.navmobile.webViewWrapper.IWebViewWrapper
import kotlin.concurrent.thread
import org.json.JSONException
import org.json.JSONObject

/**
 * One plugin instance holds the device for all commands it serves, so a later init changes the
 * target printer for every command that follows.
 */
class FiscalPrinterJSPlugin : JsCommandPlugInBase() {

    /**
     * Null until the init command parses its arguments without error. Each successful init
     * replaces it. Worker threads read it with !! when they run, not when the null check happens.
     */
    var fiscalDevice: FiscalDevice? = null
    /**
     * These strings are the command names JavaScript sends. Each has one branch in processCommand
     * and one entry in getCommandNames.
     */
    private val DMS_INIT_FISCAL_DEVICE = "initFiscalPrinter"
    val DMS_FISCAL_PRINT_RETURN_RECEIPT = "fiscalDevicePrintReturnReceipt"
    /**
     * This name is matched in processCommand but calls printExtendedReceipt, not an invoice
     * method.
     */
    val DMS_FISCAL_PRINT_ADVANCED_INVOICE = "fiscalDevicePrintAdvancedInvoice"
    val DMS_FISCAL_PRINT_INVOICE = "fiscalDevicePrintInvoice"
    val DMS_FISCAL_PRINT_DUPLICATE_INVOICE = "fiscalDevicePrintInvoiceCopy"
    val DMS_FISCAL_PRINT_RECEIPT = "fiscalDevicePrintReceipt"

    val DMS_FISCAL_PRINT_NONFISCAL_TEXT = "fiscalDevicePrintNonFiscalText"
    val DMS_FISCAL_PRINT_ZREPORT = "fiscalDevicePrintZReport"
    /**
     * This name is matched in processCommand but calls printMonthlyReport.
     */
    val DMS_FISCAL_PRINT_REPORT = "fiscalDevicePrintReport"
    val DMS_FISCAL_CANCEL_LAST_RECEIPT = "fiscalDeviceCancelLastReceipt"
    val DMS_FISCAL_SET_PRINTER_DATE_TIME = "fiscalDeviceSetDateTime"
    val DMS_FISCAL_GET_PRINTER_DATE_TIME = "fiscalDeviceGetDateTime"
    val DMS_FISCAL_GET_DATA = "fiscalDeviceGetData"

    /**
     * Lists all 13 constants above. A name left out here but handled in processCommand would not
     * be matched through this list.
     */
    override fun getCommandNames(): Array<String> {
        return arrayOf(
            DMS_INIT_FISCAL_DEVICE,
            DMS_FISCAL_PRINT_RETURN_RECEIPT,
            DMS_FISCAL_PRINT_INVOICE,
            DMS_FISCAL_SET_PRINTER_DATE_TIME,
            DMS_FISCAL_GET_PRINTER_DATE_TIME,
            DMS_FISCAL_CANCEL_LAST_RECEIPT,
            DMS_FISCAL_PRINT_DUPLICATE_INVOICE,
            DMS_FISCAL_PRINT_RECEIPT,
            DMS_FISCAL_PRINT_NONFISCAL_TEXT,
            DMS_FISCAL_PRINT_ADVANCED_INVOICE,
            DMS_FISCAL_PRINT_ZREPORT,
            DMS_FISCAL_PRINT_REPORT,
            DMS_FISCAL_GET_DATA
        )
    }

    /**
     * Returns true when commandName matches a branch, even if that branch failed or is still
     * running on its worker thread. Returns false when the name is unknown or an exception escapes
     * the synchronous code. For threaded commands, the callback arrives after this method has
     * returned.
     */
    override fun processCommand( commandId: String,
                                 commandName: String,
                                 arguments: String,
                                 view: IWebViewWrapper,
                                 context: NAVmobileApplication
    ): Boolean {
        // Catches only failures in the synchronous part, such as looking up a string resource.
        // JSON parsing for the threaded commands happens inside their own threads and is caught
        // there.
        try {
            // Logs the name of every command that reaches this plugin, including names it does not
            // handle.
            LogManager.info("check for command: ${commandName} ")
            when (commandName) {

                DMS_INIT_FISCAL_DEVICE -> {
                    try {
                        LogManager.info("command ${DMS_INIT_FISCAL_DEVICE} called")
                        // Init parses on the calling thread. A malformed argument string, or a
                        // missing "printData", "country", "brand" or "model", throws a
                        // JSONException that is handled just below.
                        val jsonData = JSONObject(arguments)
                        val country = jsonData.getJSONObject("printData").getString("country")
                        val brand = jsonData.getJSONObject("printData").getString("brand")
                        val model = jsonData.getJSONObject("printData").getString("model")
                        // optString returns an empty string when "type" is absent, so the profile
                        // falls back to brand_model_country. For example, brand "B", model "M" and
                        // country "C" with no type give the profile "B_M_C".
                        val profile = jsonData.getJSONObject("printData").optString("type").let {
                            if (it.isEmpty()) {
                                "${brand}_${model}_${country}"
                            }
                            else it
                        }

                        // Success is reported as soon as the FiscalDevice object is built, with an
                        // empty payload. A previous device, if any, is replaced.
                        fiscalDevice = FiscalDevice(country, brand, model, profile)
                        context.appManager.execSuccessJSCallback(view, commandId, "")
                    }
                    catch (e: JSONException) {
                        LogManager.error("command ${DMS_INIT_FISCAL_DEVICE} error", e.message.toString())
                        context.appManager.execErrorJSCallback(view, commandId, "Fiscal printer initialisation was unsuccessful. ${e.message}")
                    }
                    // Returns true even when parsing failed, because the error has already been
                    // sent through the callback.
                    return true
                }

                DMS_FISCAL_GET_DATA ->  {
                    // Threaded commands fail at once with a localized "not initialised" message
                    // when init has not succeeded yet. No thread is started in that case.
                    if (fiscalDevice != null ) {
                        // kotlin.concurrent.thread starts the thread immediately. Both callbacks
                        // are therefore called from this worker thread, not from the thread that
                        // called processCommand.
                        thread {
                            try {
                                val jsonData = JSONObject(arguments)
                                // The manager returns a string, which is parsed as a JSON object
                                // before "success": true is added to it. A result that is not a
                                // JSON object throws here and becomes an error callback.
                                val result = JSONObject(FiscalPrintManager(context, fiscalDevice!!).getFiscalPrinterDeviceData(jsonData))
                                result.put("success", true)
                                context.appManager.execSuccessJSCallback(view, commandId, result.toString())
                            }
                            catch (e: Exception) {
                                LogManager.error("command ${DMS_FISCAL_GET_DATA} error", e.message.toString())
                                // e.message is passed as is and may be null. Several later
                                // branches pass e.message.toString(), which turns a null message
                                // into the text "null".
                                context.appManager.execErrorJSCallback(view, commandId, e.message)
                            }
                        }
                    }
                    else {
                        // The resource string is formatted with "fiscalDevice" as its argument.
                        val msg = context.getString(R.string.err_msg_command_not_initialised, "fiscalDevice")
                        context.appManager.execErrorJSCallback(view, commandId, msg)
                    }
                    return true
                }

                DMS_FISCAL_PRINT_RETURN_RECEIPT ->  {
                    if (fiscalDevice != null ) {
                        thread {
                            try {
                                val jsonData = JSONObject(arguments)
                                FiscalPrintManager(context, fiscalDevice!!).printReturnReceipt(jsonData)
                                // The manager's return value, if any, is not used. The payload is
                                // always {"success":true}.
                                val result = JSONObject()
                                result.put("success", true)
                                context.appManager.execSuccessJSCallback(view, commandId, result.toString())
                            }
                            catch (e: Exception) {
                                LogManager.error("command $DMS_FISCAL_PRINT_RETURN_RECEIPT error", e.message.toString())
                                context.appManager.execErrorJSCallback(view, commandId, e.message)
                            }
                        }
                    }
                    else {
                        val msg = context.getString(R.string.err_msg_command_not_initialised, "fiscalDevice")
                        context.appManager.execErrorJSCallback(view, commandId, msg)
                    }
                    return true
                }

                DMS_FISCAL_PRINT_ADVANCED_INVOICE ->  {
                    if (fiscalDevice != null ) {
                        thread {
                            try {
                                val jsonData = JSONObject(arguments)
                                // The advanced-invoice command is served by printExtendedReceipt.
                                FiscalPrintManager(context, fiscalDevice!!).printExtendedReceipt(jsonData)
                                val result = JSONObject()
                                result.put("success", true)
                                context.appManager.execSuccessJSCallback(view, commandId, result.toString())
                            }
                            catch (e: Exception) {
                                LogManager.error("command $DMS_FISCAL_PRINT_ADVANCED_INVOICE error", e.message.toString())
                                context.appManager.execErrorJSCallback(view, commandId, e.message)
                            }
                        }
                    }
                    else {
                        val msg = context.getString(R.string.err_msg_command_not_initialised, "fiscalDevice")
                        context.appManager.execErrorJSCallback(view, commandId, msg)
                    }
                    return true
                }

                DMS_FISCAL_PRINT_INVOICE -> {
                    if (fiscalDevice != null) {
                        thread {
                            try {
                                val jsonData = JSONObject(arguments)
                                FiscalPrintManager(context, fiscalDevice!!).printInvoice(jsonData)
                                // Invoice success sends an empty payload, unlike the other print
                                // commands, which send {"success":true}.
                                context.appManager.execSuccessJSCallback(view, commandId, "")
                            }
                            catch (e: Exception) {
                                LogManager.error("command $DMS_FISCAL_PRINT_INVOICE error", e.message.toString())
                                context.appManager.execErrorJSCallback(view, commandId, e.message)
                            }
                        }
                    }
                    else {
                        val msg = context.getString(R.string.err_msg_command_not_initialised, "fiscalDevice")
                        context.appManager.execErrorJSCallback(view, commandId, msg)
                    }
                    return true
                }

                DMS_FISCAL_PRINT_DUPLICATE_INVOICE ->  {
                    if (fiscalDevice != null ) {
                        thread {
                            try {
                                val jsonData = JSONObject(arguments)
                                // Duplicate-invoice requests are handled by
                                // printDuplicateFiscalReceipt.
                                FiscalPrintManager(context, fiscalDevice!!).printDuplicateFiscalReceipt(jsonData)
                                val result = JSONObject()
                                result.put("success", true)
                                context.appManager.execSuccessJSCallback(view, commandId, result.toString())
                            }
                            catch (e: Exception) {
                                LogManager.error("command $DMS_FISCAL_PRINT_DUPLICATE_INVOICE error", e.message.toString())
                                context.appManager.execErrorJSCallback(view, commandId, e.message)
                            }
                        }
                    }
                    else {
                        val msg = context.getString(R.string.err_msg_command_not_initialised, "fiscalDevice")
                        context.appManager.execErrorJSCallback(view, commandId, msg)
                    }
                    return true
                }

                DMS_FISCAL_PRINT_RECEIPT -> {
                    if (fiscalDevice != null) {
                        thread {
                            try {
                                val jsonData = JSONObject(arguments)
                                // Receipt printing follows the same pattern: parse, print, then
                                // answer {"success":true} or the exception text.
                                FiscalPrintManager(context, fiscalDevice!!).printReceipt(jsonData)
                                val result = JSONObject()
                                result.put("success", true)
                                context.appManager.execSuccessJSCallback(view, commandId, result.toString())
                            }
                            catch (e: Exception) {
                                LogManager.error("command $DMS_FISCAL_PRINT_RECEIPT error", e.message.toString())
                                context.appManager.execErrorJSCallback(view, commandId, e.message.toString())
                            }
                        }
                    }
                    else {
                        val msg = context.getString(R.string.err_msg_command_not_initialised, "fiscalDevice")
                        context.appManager.execErrorJSCallback(view, commandId, msg)
                    }
                    return true
                }

                DMS_FISCAL_PRINT_NONFISCAL_TEXT ->  {
                    if (fiscalDevice != null ) {
                        thread {
                            try {
                                val jsonData = JSONObject(arguments)
                                // Non-fiscal text is sent through printNonFiscal with the whole
                                // parsed argument object.
                                FiscalPrintManager(context, fiscalDevice!!).printNonFiscal(jsonData)
                                val result = JSONObject()
                                result.put("success", true)
                                context.appManager.execSuccessJSCallback(view, commandId, result.toString())
                            }
                            catch (e: Exception) {
                                LogManager.error("command $DMS_FISCAL_PRINT_NONFISCAL_TEXT error", e.message.toString())
                                context.appManager.execErrorJSCallback(view, commandId, e.message.toString())
                            }
                        }
                    }
                    else {
                        val msg = context.getString(R.string.err_msg_command_not_initialised, "fiscalDevice")
                        context.appManager.execErrorJSCallback(view, commandId, msg)
                    }
                    return true
                }

                DMS_FISCAL_PRINT_ZREPORT -> {
                    // Logged before the null check, so the entry appears even when the device is
                    // missing.
                    LogManager.info("Fiscal command ${DMS_FISCAL_PRINT_ZREPORT} called")
                    if (fiscalDevice != null) {
                        thread {
                            try {
                                LogManager.info("Fiscal device is initialised")
                                // Errors from parsing or from building the manager reach the outer
                                // catch, which logs them before reporting.
                                val jsonData = JSONObject(arguments)
                                val printerManager = FiscalPrintManager(context, fiscalDevice!!)
                                LogManager.info("Fiscal command ${DMS_FISCAL_PRINT_ZREPORT} execution started")

                                // The inner try separates failures of printZReport itself. Those
                                // are reported to JavaScript without an error log entry.
                                try {
                                    printerManager.printZReport(jsonData)
                                    LogManager.info("Fiscal command ${DMS_FISCAL_PRINT_ZREPORT} execution completed")
                                    val result = JSONObject()
                                    result.put("success", true)
                                    context.appManager.execSuccessJSCallback(
                                        view,
                                        commandId,
                                        result.toString()
                                    )

                                }
                                catch (e: Exception) {
                                    // The outer catch below is not reached for these errors, so
                                    // only the info logs written before the failure remain.
                                    context.appManager.execErrorJSCallback(view, commandId, e.message.toString())
                                }
                            }
                            catch (e: Exception) {
                                LogManager.error(
                                    "Fiscal command $DMS_FISCAL_PRINT_ZREPORT error",
                                    e.message.toString()
                                )
                                context.appManager.execErrorJSCallback(view, commandId, e.message.toString())
                            }
                        }
                    }
                    else  {
                        LogManager.info("SY46 device is not initialised")
                        // The error text is built with the argument "SY46 fiscalDevice", which
                        // differs from the argument the other branches use.
                        val msg = context.getString(R.string.err_msg_command_not_initialised, "SY46 fiscalDevice")
                        context.appManager.execErrorJSCallback(view, commandId, msg)
                    }
                    return true
                }

                DMS_FISCAL_PRINT_REPORT ->  {
                    if (fiscalDevice != null ) {
                        thread {
                            try {
                                val jsonData = JSONObject(arguments)
                                // The report command is served by printMonthlyReport.
                                FiscalPrintManager(context, fiscalDevice!!).printMonthlyReport(jsonData)
                                val result = JSONObject()
                                result.put("success", true)
                                context.appManager.execSuccessJSCallback(view, commandId, result.toString())
                            }
                            catch (e: Exception) {
                                LogManager.error("command $DMS_FISCAL_PRINT_REPORT error", e.message.toString())
                                context.appManager.execErrorJSCallback(view, commandId, e.message.toString())
                            }
                        }
                    }
                    else {
                        // From this branch on, the uninitialised case sends a fixed English
                        // message instead of the string resource.
                        context.appManager.execErrorJSCallback(view, commandId, "Printer is not initialised!")
                    }
                    return true
                }

                DMS_FISCAL_SET_PRINTER_DATE_TIME -> {
                    if (fiscalDevice != null) {
                        thread {
                            try {
                                val jsonData = JSONObject(arguments)
                                // The whole argument object is passed on. Any reading of date or
                                // time fields happens inside the manager.
                                FiscalPrintManager(context, fiscalDevice!!).setPrinterDateAndTime(jsonData)
                                val result = JSONObject()
                                result.put("success", true)
                                context.appManager.execSuccessJSCallback(view, commandId, result.toString())
                            }
                            catch (e: Exception) {
                                LogManager.error("command $DMS_FISCAL_SET_PRINTER_DATE_TIME error", e.message.toString())
                                context.appManager.execErrorJSCallback(view, commandId, e.message.toString())
                            }
                        }
                    }
                    else {
                        context.appManager.execErrorJSCallback(view, commandId, "Printer is not initialised!")
                    }
                    return true
                }

                DMS_FISCAL_GET_PRINTER_DATE_TIME ->  {

                    if (fiscalDevice != null) {
                        thread {
                            try {
                                val jsonData = JSONObject(arguments)
                                // The returned date and time are wrapped in single quotes, so a
                                // result X is delivered as 'X'. The payload is not a JSON object,
                                // unlike most other branches.
                                val dt = "'" + FiscalPrintManager(context, fiscalDevice!!).getPrinterDateAndTime(jsonData) + "'"
                                context.appManager.execSuccessJSCallback(view, commandId, dt)
                            }
                            catch (e: Exception) {
                                LogManager.error("command $DMS_FISCAL_GET_PRINTER_DATE_TIME error", e.message.toString())
                                context.appManager.execErrorJSCallback(view, commandId, e.message.toString())
                            }
                        }
                    }
                    else {
                        context.appManager.execErrorJSCallback(view, commandId, "Printer is not initialised!")
                    }
                    return true
                }

                DMS_FISCAL_CANCEL_LAST_RECEIPT ->  {
                    if (fiscalDevice != null ) {
                        thread {
                            try {
                                val jsonData = JSONObject(arguments)
                                // Cancelling also goes through a new FiscalPrintManager, so no
                                // manager state from earlier prints carries over into this call.
                                FiscalPrintManager(context, fiscalDevice!!).cancelLastFiscalReceipt(jsonData)
                                val result = JSONObject()
                                result.put("success", true)
                                context.appManager.execSuccessJSCallback(view, commandId, result.toString())
                            }
                            catch (e: Exception) {
                                LogManager.error("command $DMS_FISCAL_CANCEL_LAST_RECEIPT error", e.message.toString())
                                context.appManager.execErrorJSCallback(view, commandId, e.message.toString())
                            }
                        }
                    }
                    else {
                        context.appManager.execErrorJSCallback(view, commandId, "Printer is not initialised!")
                    }
                    return true
                }
            }
            // Reached only when no branch matched, because every branch returns on its own.
            LogManager.info("command: ${commandName} not found")
            return false
        }
        catch (ex :Exception)
        {
            // Errors from the synchronous part still reach JavaScript through the error callback.
            // Execution then falls through to return false.
            context.appManager.execErrorJSCallback(view, commandId, ex.message.toString())
        }
        return false
    }

    /**
     * Ignores commandName and returns true on every path, whether or not a request was launched or
     * permission was granted.
     */
    override fun checkAndRequestDevicePermissions(commandName: String?): Boolean {

        // Android 11 (API 30) and below need no runtime request here, because BLUETOOTH_CONNECT
        // and BLUETOOTH_SCAN are runtime permissions only from API 31.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) return true

        // The launcher is used only when the activity exists and is at least STARTED. Otherwise
        // nothing is requested. The result is handled by whatever callback the activity registered
        // for this launcher.
        if (this.mainActivity?.lifecycle?.currentState?.isAtLeast(Lifecycle.State.STARTED) == true) {
            // request permission with Android S & above

            this.mainActivity!!.bluetoothPersmissionRequestLauncher.launch( arrayOf(
                Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN )
            )
            // Returns before the user has answered the request, so callers cannot learn from this
            // value whether access was granted.
            return true
        }

        return true
    }
}
