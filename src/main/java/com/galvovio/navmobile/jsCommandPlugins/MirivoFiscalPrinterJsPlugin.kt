/*
 * Bridges fiscal-printer commands from a web view to printer managers that are loaded at run time.
 * processCommand matches the command name, including alias names, to a private handler. Each
 * handler parses the JSON arguments and reads printData.type. It looks up a class name and an
 * enabling preference for that type, and only when the preference is true does it create a new
 * manager with Class.forName(...).newInstance() and call one method on it. Handlers reply through
 * the app manager, with execSuccessJSCallback carrying a result string or "", or with
 * execErrorJSCallback carrying the exception message. Nothing but constant strings is kept between
 * calls, so each command builds its own manager instance.
 */
package com.galvovio.navmobile.jsCommandPlugins

import android.content.Context
import android.util.Log

import androidx.preference.PreferenceManager

import com.galvovio.navmobile.NAVmobileApplication
import com.galvovio.navmobile.R
import com.galvovio.navmobile.managers.LogManager
import com.galvovio.navmobile.printer.MirivoBulgariaPrinter.PrintManagerBGN18Base
import com.galvovio.navmobile.printer.MirivoMalawiPrinter.PrintManager_FMP350_MW
import com.galvovio.navmobile.webViewWrapper.IWebViewWrapper

import org.json.JSONObject

/**
 * Routes the Mirivo fiscal-printer commands from the web view to a printer manager chosen by
 * printData.type: "N18" uses PrintManagerBGN18Base and "MW" uses PrintManager_FMP350_MW. Both
 * managers are created by reflection from a class name, so this class does not depend on their
 * implementation at compile time.
 */
class MirivoFiscalPrinterJsPlugin : JsCommandPlugInBase() {

    /**
     * Command names the web layer sends. Several pairs, such as printZReport and
     * printZReportMirivo, are aliases that processCommand routes to the same handler, so changing
     * any value changes which JS call reaches that handler.
     */
    private val DMS_PRINT_RETURN_RECEIPT = "printReturnReceiptMirivo"
    private val DMS_PRINT_FISCAL_INVOICE = "printFiscalInvoice"
    private val DMS_PRINT_FISCAL_INVOICE_MIRIVO = "printFiscalInvoiceMirivo"
    private val DMS_PRINT_FISCAL_RECEIPT = "printFiscalReceiptMirivo"
    private val DMS_PRINT_NONFISCAL_RECEIPT = "printNonFiscalReceiptMirivo"
    private val DMS_SET_CUSTOM_PAYMENT_MODE = "setFiscalPrinterCustomPaymentModeMirivo"
    private val DMS_SET_PRINTER_DATE_TIME = "setPrinterDateAndTimeMirivo"
    private val DMS_SET_FISCAL_PRINTER_DATE_TIME = "setFiscalPrinterDateAndTimeMirivo"
    /**
     * Three names reach setPrinterDateAndTime: this one, DMS_SET_PRINTER_DATE_TIME and
     * DMS_SET_FISCAL_PRINTER_DATE_TIME.
     */
    private val DMS_SET_FISCAL_PRINTER_DATE_TIME_LEGACY = "setFiscalPrinterDateAndTime"
    private val DMS_GET_PRINTER_DATE_TIME = "getPrinterDateAndTimeMirivo"
    private val DMS_PRINT_EXTENDED_FISCAL_RECEIPT = "printExtendedFiscalReceiptMirivo"
    private val DMS_PRINT_ZREPORT_LEGACY = "printZReport"
    private val DMS_PRINT_ZREPORT = "printZReportMirivo"
    private val DMS_PRINT_MONTHLY_ZREPORT_LEGACY = "printMonthlyReport"
    private val DMS_PRINT_MONTHLY_ZREPORT = "printMonthlyReportMirivo"
    private val DMS_CANCEL_LAST_FISCAL_RECEIPT_LEGACY = "cancelLastFiscalReceipt"
    private val DMS_CANCEL_LAST_FISCAL_RECEIPT = "cancelLastFiscalReceiptMirivo"
    private val DMS_PRINT_FISCAL_COPY = "printDuplicateFiscalReceiptMirivo"
    private val DMS_GET_PRINTER_DOC_SERIE = "getPrinterDocSeriesMirivo"
    /**
     * This constant and the next one both reach setFiscalPrinterDocSerie. The reading counterpart,
     * DMS_GET_PRINTER_DOC_SERIE, goes to getFiscalPrinterInvoiceNoDetailed.
     */
    private val DMS_SET_PRINTER_DOC_SERIE = "setFiscalPrinterDocSerie"
    private val DMS_SET_PRINTER_DOC_SERIE_LEGACY = "setPrinterDocSeriesMirivo"
    /**
     * Handled by checkForPrinterErrors, whose result is always sent wrapped in single quotes.
     */
    private val DMS_CHECK_FOR_PRINTER_ERROR = "checkForPrinterErrorMirivo"

    /**
     * Keys of the map built by getDynamicFeatureValuesFromType. The preference entry names a
     * boolean shared preference that must be true before the class named by the className entry is
     * loaded.
     */
    private val DYN_FEATURE_PREFERENCE_SETTING = "preference"
    private val DYN_FEATURE_CLASSNAME_SETTING = "className"


    /**
     * Lists all 22 constants above, and each one has a branch in processCommand. A new command
     * therefore needs a constant, an entry here and a dispatch branch; a name listed here without
     * a branch would make processCommand return false.
     */
    override fun getCommandNames(): Array<String> {
        return arrayOf(
            DMS_PRINT_RETURN_RECEIPT,
            DMS_PRINT_FISCAL_INVOICE,
            DMS_PRINT_FISCAL_INVOICE_MIRIVO,
            DMS_PRINT_FISCAL_RECEIPT,
            DMS_PRINT_NONFISCAL_RECEIPT,
            DMS_SET_CUSTOM_PAYMENT_MODE,
            DMS_SET_PRINTER_DATE_TIME,
            DMS_SET_FISCAL_PRINTER_DATE_TIME,
            DMS_SET_FISCAL_PRINTER_DATE_TIME_LEGACY,
            DMS_GET_PRINTER_DATE_TIME,
            DMS_PRINT_EXTENDED_FISCAL_RECEIPT,
            DMS_PRINT_ZREPORT,
            DMS_PRINT_ZREPORT_LEGACY,
            DMS_PRINT_MONTHLY_ZREPORT,
            DMS_PRINT_MONTHLY_ZREPORT_LEGACY,
            DMS_CANCEL_LAST_FISCAL_RECEIPT,
            DMS_CANCEL_LAST_FISCAL_RECEIPT_LEGACY,
            DMS_PRINT_FISCAL_COPY,
            DMS_GET_PRINTER_DOC_SERIE,
            DMS_SET_PRINTER_DOC_SERIE,
            DMS_SET_PRINTER_DOC_SERIE_LEGACY,
            DMS_CHECK_FOR_PRINTER_ERROR
        )
    }

    /**
     * Dispatches by exact, case-sensitive string comparison, and the first matching branch calls
     * its handler synchronously. The result reaches the page only through the JS callbacks the
     * handler fires, so the Boolean only says whether the name belongs to this plugin. For
     * example, "printMonthlyReport" and "printMonthlyReportMirivo" both run printMonthlyZReport
     * and return true.
     */
    override fun processCommand(commandId: String, commandName: String, arguments: String, view: IWebViewWrapper, context: NAVmobileApplication): Boolean {
        if (commandName == DMS_PRINT_RETURN_RECEIPT) {
            this.printReturnReceipt(view, commandId, arguments, context)
        }
        else if (commandName == DMS_PRINT_FISCAL_INVOICE_MIRIVO || commandName == DMS_PRINT_FISCAL_INVOICE) {
            this.printFiscalInvoice(view, commandId, arguments, context)
        }
        else if (commandName == DMS_PRINT_FISCAL_RECEIPT) {
            this.printFiscalReceipt(view, commandId, arguments, context)
        }
        else if (commandName == DMS_PRINT_NONFISCAL_RECEIPT) {
            this.printNonFiscalReceipt(view, commandId, arguments, context)
        }
        else if (commandName == DMS_SET_CUSTOM_PAYMENT_MODE) {
            this.setFiscalPrinterCustomPaymentModeMirivo(view, commandId, arguments, context)
        }
        else if (commandName == DMS_SET_FISCAL_PRINTER_DATE_TIME_LEGACY || commandName == DMS_SET_PRINTER_DATE_TIME || commandName == DMS_SET_FISCAL_PRINTER_DATE_TIME) {
            this.setPrinterDateAndTime(view, commandId, arguments, context)
        }
        else if (commandName == DMS_GET_PRINTER_DATE_TIME) {
            this.getPrinterDateAndTime(view, commandId, arguments, context)
        }
        else if (commandName == DMS_PRINT_EXTENDED_FISCAL_RECEIPT) {
            this.printExtendedReceipt(view, commandId, arguments, context)
        }
        else if (commandName == DMS_PRINT_ZREPORT_LEGACY || commandName == DMS_PRINT_ZREPORT) {
            this.printZReport(view, commandId, arguments, context)
        }
        else if (commandName == DMS_PRINT_MONTHLY_ZREPORT_LEGACY || commandName == DMS_PRINT_MONTHLY_ZREPORT) {
            this.printMonthlyZReport(view, commandId, arguments, context)
        }
        else if (commandName == DMS_CANCEL_LAST_FISCAL_RECEIPT || commandName == DMS_CANCEL_LAST_FISCAL_RECEIPT_LEGACY) {
            this.cancelLastFiscalReceipt(view, commandId, arguments, context)
        }
        else if (commandName == DMS_PRINT_FISCAL_COPY) {
            this.printDuplicateFiscalReceiptMirivo(view, commandId, arguments, context)
        }
        else if (commandName == DMS_GET_PRINTER_DOC_SERIE) {
            this.getFiscalPrinterInvoiceNoDetailed(view, commandId, arguments, context)
        }
        else if (commandName == DMS_SET_PRINTER_DOC_SERIE || commandName == DMS_SET_PRINTER_DOC_SERIE_LEGACY) {
            this.setFiscalPrinterDocSerie(view, commandId, arguments, context)
        }
        else if (commandName == DMS_CHECK_FOR_PRINTER_ERROR) {
            this.checkForPrinterErrors(view, commandId, arguments, context)
        }
        else
        {
            // Unmatched name: no handler runs and no JS callback is fired here.
            return false
        }
        // Reached after any handler, whether it replied with success or with error, because each
        // handler catches Exception itself.
        return true
    }

    /**
     * Maps a printer type to a fully qualified manager class name and the preference key that
     * guards it. Only "N18" and "MW" fill the map, and any other type returns an empty map.
     * Callers then get the text "null" from get(...).toString(), but they never pass it to
     * Class.forName, because every reflection call sits inside an N18 or MW branch.
     */
    private fun getDynamicFeatureValuesFromType(type: String): Map<String, String>
    {
        val returnValue: MutableMap<String, String> = HashMap<String, String>()
        if(type == "N18")
        {
            // Callers cast the N18 instance to PrintManagerBGN18Base, so this class must be a
            // subtype of it and have an accessible no-argument constructor for newInstance.
            returnValue.put(DYN_FEATURE_CLASSNAME_SETTING, "com.galvovio.navmobile.datecsfmp10_bg_n18_printersupport.PrintManagerFMP10_BG_N18")
            returnValue.put(DYN_FEATURE_PREFERENCE_SETTING, "MirivoFMP10_BG_N18_PrinterSupport")
        }
        else if(type == "MW")
        {
            // Likewise, callers cast the MW instance to PrintManager_FMP350_MW, with the same
            // constructor requirement.
            returnValue.put(DYN_FEATURE_CLASSNAME_SETTING, "com.galvovio.datecsfmp350_mw_printersupport.PrintManager_FMP350")
            returnValue.put(DYN_FEATURE_PREFERENCE_SETTING, "MirivoFMP350_MW_PrinterSupport")
        }
        // Callers never check whether the map is empty; their own comparisons on type decide what
        // happens next.
        return returnValue
    }

    /**
     * Supports N18 only, and the manager's printReturnReceipt result is sent unchanged as the
     * success value. A missing printData.type, or any other type including MW, replies success
     * with "" and prints nothing.
     */
    private fun printReturnReceipt(view: IWebViewWrapper, commandId: String, args: String, context: NAVmobileApplication) {
    // Print a return receipt
        try {
            // A JSONException from parsing, or from getJSONObject("printData") when printData is
            // missing or not an object, falls through to the outer catch and becomes the error
            // callback's message.
            val json = JSONObject(args)
            // has("type") gates the whole printer path: without it, no preference is read and no
            // class is loaded.
            if (json.getJSONObject("printData").has("type")) {
                val type = json.getJSONObject("printData").getString("type")
                val dynamicFeatureValues = this.getDynamicFeatureValuesFromType(type)
                // For a type the map does not know, get returns null and toString() turns it into
                // the text "null". The value is used only inside the N18 branch.
                var className = dynamicFeatureValues.get(DYN_FEATURE_CLASSNAME_SETTING).toString()
                val preference = dynamicFeatureValues.get(DYN_FEATURE_PREFERENCE_SETTING).toString()
                // The flag is read before the type is checked. Because the default is false, an
                // absent preference counts as disabled. NAVmobileApplication is cast to Context to
                // reach the default SharedPreferences.
                val isBgPrintEnabled =  PreferenceManager.getDefaultSharedPreferences(context as Context).getBoolean(preference, false)

                if (type == "N18") { // ----->For Bulgarian Fiscal Printer
                    try {
                        // The preference is checked before reflection, so a disabled feature fails
                        // with the localized message rather than with a ClassNotFoundException.
                        if (isBgPrintEnabled)
                        {
                            // Class.forName throws ClassNotFoundException when the class cannot be
                            // found, and the cast throws ClassCastException when the object has
                            // the wrong type. Both are logged below and end in the error callback.
                            val inst = Class.forName(className).newInstance()
                            val mirivoBulgariaPrinter = inst as PrintManagerBGN18Base
                            // The manager's return value is passed unquoted, unlike the results of
                            // getPrinterDateAndTime and checkForPrinterErrors.
                            val returnReceiptRef = mirivoBulgariaPrinter.printReturnReceipt(json)
                            context.getAppManager().execSuccessJSCallback(view, commandId, returnReceiptRef)

                        }else{
                            // The localized resource text becomes ex.message, which is what the
                            // page receives through the error callback.
                            throw Exception(context.getString(R.string.err_msg_mirivo_fmp10_n18_dynamic_feature_missing))
                        }
                    }catch (ex: Exception)
                    {
                        LogManager.error("PrintReturnR", ex.message.toString())
                        throw ex
                    }
                } else{
                    // Types other than N18, MW included, reply success with "" and do nothing.
                    context.getAppManager().execSuccessJSCallback(view, commandId, "")
                }
            }else {
                context.getAppManager().execSuccessJSCallback(view, commandId, "")
            }
        }
        catch (ex: Exception) {
            // ex.message may be null for an exception created without a message, and it is passed
            // on as it is.
            context.getAppManager().execErrorJSCallback(view, commandId, ex.message)
        }
    }

    /**
     * Prints an invoice on N18 or MW and replies with an empty result. There is no else branch for
     * other types, so an unrecognized type falls through to the success callback without printing,
     * unlike printNonFiscalReceipt.
     */
    private fun printFiscalInvoice(view: IWebViewWrapper, commandId: String, args: String, context: NAVmobileApplication) {
        try {
            val json = JSONObject(args)
            if (json.getJSONObject("printData").has("type")) {
                val type = json.getJSONObject("printData").getString("type")
                val dynamicFeatureValues = this.getDynamicFeatureValuesFromType(type)
                var className = dynamicFeatureValues.get(DYN_FEATURE_CLASSNAME_SETTING).toString()
                val preference = dynamicFeatureValues.get(DYN_FEATURE_PREFERENCE_SETTING).toString()
                val isBgPrintEnabled =  PreferenceManager.getDefaultSharedPreferences(context as Context).getBoolean(preference, false)

                if (type == "N18") // ----->For Bulgarian Fiscal Printer
                {
                    try {
                        if (isBgPrintEnabled){
                            val inst = Class.forName(className).newInstance()
                            val mirivoBulgariaPrinter = inst as PrintManagerBGN18Base
                            mirivoBulgariaPrinter.printInvoice(json)
                        }else{
                            throw Exception(context.getString(R.string.err_msg_mirivo_fmp10_n18_dynamic_feature_missing))
                        }
                    }catch (ex: Exception)
                    {
                        LogManager.error("PrintFiscalInvoice", ex.message.toString())
                        throw ex
                    }
                }
                else if(type == "MW")
                {
                    // isBgPrintEnabled here holds the MW preference,
                    // MirivoFMP350_MW_PrinterSupport, because the key was chosen by type. This
                    // branch has no inner catch, so its failures reach the outer error callback
                    // without being logged.
                    if (isBgPrintEnabled){
                        val inst = Class.forName(className).newInstance()
                        val printerFMP350 = inst as PrintManager_FMP350_MW
                        printerFMP350.printInvoice(json)
                    }else{
                        throw Exception(context.getString(R.string.err_msg_mirivo_fmp350_mw_dynamic_feature_missing))
                    }                }

            }
            // The only success callback in this handler, reached only when neither branch threw.
            context.getAppManager().execSuccessJSCallback(view, commandId, "")
        }catch (ex: Exception)
        {
            context.getAppManager().execErrorJSCallback(view, commandId, ex.message)
        }
    }

    /**
     * Prints a fiscal receipt. N18 and MW each send the manager's returned reference as the
     * success value from inside their branch, while any other type or a missing type gets success
     * with "".
     */
    private fun printFiscalReceipt(view: IWebViewWrapper, commandId: String, args: String, context: NAVmobileApplication) {
        try {
            val json = JSONObject(args)
            if (json.getJSONObject("printData").has("type")) {
                val type = json.getJSONObject("printData").getString("type")
                val dynamicFeatureValues = this.getDynamicFeatureValuesFromType(type)
                var className = dynamicFeatureValues.get(DYN_FEATURE_CLASSNAME_SETTING).toString()
                val preference = dynamicFeatureValues.get(DYN_FEATURE_PREFERENCE_SETTING).toString()
                val isBgPrintEnabled =  PreferenceManager.getDefaultSharedPreferences(context as Context).getBoolean(preference, false)

                if (type == "N18") // ----->For Bulgarian Fiscal Printer
                {
                    try {
                        if (isBgPrintEnabled) {
                            val inst = Class.forName(className).newInstance()
                            val mirivoBulgariaPrinter = inst as PrintManagerBGN18Base
                            val fiscalReceiptRef = mirivoBulgariaPrinter.printReceipt(json)
                            context.getAppManager().execSuccessJSCallback(view, commandId, fiscalReceiptRef)
                        }else{
                            throw Exception(context.getString(R.string.err_msg_mirivo_fmp10_n18_dynamic_feature_missing))
                        }
                    }catch (ex: Exception)
                    {
                        LogManager.error("PrintFiscalR-N18", ex.message.toString())
                        throw ex
                    }
                }
                else if (type == "MW")
                {
                    try {
                        if (isBgPrintEnabled){
                            val inst = Class.forName(className).newInstance()
                            val printerFMP350 = inst as PrintManager_FMP350_MW
                            val fiscalReceiptRef =  printerFMP350.printFiscalReceipt(json)

                            context.getAppManager().execSuccessJSCallback(view, commandId, fiscalReceiptRef)
                        }else{
                            throw Exception(context.getString(R.string.err_msg_mirivo_fmp350_mw_dynamic_feature_missing))
                        }
                    }catch (ex: Exception)
                    {
                        LogManager.error("PrintFiscalR-MW", ex.message.toString())
                        throw ex
                    }
                }
                else{
                    // Types other than N18 and MW still reply success with an empty value, so
                    // nothing is printed.
                    context.getAppManager().execSuccessJSCallback(view, commandId, "")
                }
            }else{
                context.getAppManager().execSuccessJSCallback(view, commandId, "")
            }
        } catch (ex: Exception) {
            context.getAppManager().execErrorJSCallback(view, commandId, ex.message)
        }
    }

    /**
     * Prints a non-fiscal document on N18 or MW. Here an unknown type is an error, while a missing
     * type is still success with "".
     */
    private fun printNonFiscalReceipt(view: IWebViewWrapper, commandId: String, args: String, context: NAVmobileApplication) {
        try {
            val json = JSONObject(args)
            if (json.getJSONObject("printData").has("type")) {
                val type = json.getJSONObject("printData").getString("type")
                val dynamicFeatureValues = this.getDynamicFeatureValuesFromType(type)
                var className = dynamicFeatureValues.get(DYN_FEATURE_CLASSNAME_SETTING).toString()
                val preference = dynamicFeatureValues.get(DYN_FEATURE_PREFERENCE_SETTING).toString()
                val isBgPrintEnabled =  PreferenceManager.getDefaultSharedPreferences(context as Context).getBoolean(preference, false)

                // when(type) compares with equals, the same exact matching the other handlers use
                // with ==.
                when (type) {
                    "N18" -> {
                        try {
                            if (isBgPrintEnabled) {

                                val inst = Class.forName(className).newInstance()
                                val mirivoBulgariaPrinter = inst as PrintManagerBGN18Base
                                mirivoBulgariaPrinter.printNonFiscal(json)
                            }else {
                                throw Exception(context.getString(R.string.err_msg_mirivo_fmp10_n18_dynamic_feature_missing))
                            }
                        } catch (ex: Exception) {
                            LogManager.error("PrintNonFiscal", ex.message.toString())
                            throw ex
                        }
                    }
                    "MW" -> {
                        if (isBgPrintEnabled) {
                            val inst = Class.forName(className).newInstance()
                            val printerFMP350 = inst as PrintManager_FMP350_MW
                            printerFMP350.printNonFiscal(json)
                        }else {
                            throw Exception(context.getString(R.string.err_msg_mirivo_fmp350_mw_dynamic_feature_missing))
                        }
                    }
                    else -> {
                        // Thrown outside any inner try, so it is not logged. The outer catch
                        // reports the localized unknown-type message.
                        throw Exception(context.getString(R.string.err_msg_unknown_printer_type))
                    }
                }
            }
            context.getAppManager().execSuccessJSCallback(view, commandId, "")
        } catch (ex: Exception) {
            context.getAppManager().execErrorJSCallback(view, commandId, ex.message)
        }
    }

    /**
     * Sets a custom payment mode on N18 only. Any other type, and a missing type, reply success
     * with "" without creating a manager.
     */
    private fun setFiscalPrinterCustomPaymentModeMirivo(view: IWebViewWrapper, commandId: String, args: String, context: NAVmobileApplication) {
        try {
            val json = JSONObject(args)
            if (json.getJSONObject("printData").has("type")) {
                val type = json.getJSONObject("printData").getString("type")
                val dynamicFeatureValues = this.getDynamicFeatureValuesFromType(type)
                var className = dynamicFeatureValues.get(DYN_FEATURE_CLASSNAME_SETTING).toString()
                val preference = dynamicFeatureValues.get(DYN_FEATURE_PREFERENCE_SETTING).toString()
                val isBgPrintEnabled =  PreferenceManager.getDefaultSharedPreferences(context as Context).getBoolean(preference, false)
                if (type == "N18") // ----->For Bulgarian Fiscal Printer
                {
                    try {
                        if (isBgPrintEnabled) {
                            val inst = Class.forName(className).newInstance()
                            val mirivoBulgariaPrinter = inst as PrintManagerBGN18Base
                            mirivoBulgariaPrinter.setFiscalPrinterCustomPaymentMode(json)
                        }else{
                            throw Exception(context.getString(R.string.err_msg_mirivo_fmp10_n18_dynamic_feature_missing))
                        }
                    }catch (ex: Exception)
                    {
                        // Uses android.util.Log with the tag ERROR instead of LogManager.error.
                        // The rethrow still produces the JS error callback.
                        Log.e("ERROR", ex.message.toString())
                        throw ex
                    }

                }
            }
            context.getAppManager().execSuccessJSCallback(view, commandId, "")
        } catch (ex: Exception) {
            context.getAppManager().execErrorJSCallback(view, commandId, ex.message)
        }
    }

    /**
     * Sets the printer clock on N18 or MW from the JSON, and success always carries "". Unknown
     * types fail, and a missing type succeeds without doing anything.
     */
    fun setPrinterDateAndTime(view: IWebViewWrapper, commandId: String, args: String, context: NAVmobileApplication) {
        try {
            val json = JSONObject(args)
            if (json.getJSONObject("printData").has("type")) {
                val type = json.getJSONObject("printData").getString("type")
                val dynamicFeatureValues = this.getDynamicFeatureValuesFromType(type)
                var className = dynamicFeatureValues.get(DYN_FEATURE_CLASSNAME_SETTING).toString()
                val preference = dynamicFeatureValues.get(DYN_FEATURE_PREFERENCE_SETTING).toString()
                val isBgPrintEnabled =  PreferenceManager.getDefaultSharedPreferences(context as Context).getBoolean(preference, false)

                if (type == "N18") {
                    try {
                        if (isBgPrintEnabled) {
                            val inst = Class.forName(className).newInstance()
                            val mirivoBulgariaPrinter = inst as PrintManagerBGN18Base
                            mirivoBulgariaPrinter.setPrinterDateAndTime(json)
                        }else{
                            throw Exception(context.getString(R.string.err_msg_mirivo_fmp10_n18_dynamic_feature_missing))
                        }
                    }catch (ex: Exception)
                    {
                        LogManager.error("PrintSetDateDime-N18", ex.message.toString())
                        throw ex
                    }
                }
                else if (type == "MW")
                {
                    if (isBgPrintEnabled) {
                        val inst = Class.forName(className).newInstance()
                        val printerFMP350 = inst as PrintManager_FMP350_MW
                        printerFMP350.setPrinterDateAndTime(json)
                    }else {
                        throw Exception(context.getString(R.string.err_msg_mirivo_fmp350_mw_dynamic_feature_missing))
                    }
                }else{
                    // Unlike printFiscalInvoice, a type other than N18 or MW is rejected here.
                    throw Exception(context.getString(R.string.err_msg_unknown_printer_type))
                }
            }
            context.getAppManager().execSuccessJSCallback(view, commandId, "")
        } catch (ex: Exception) {
            context.getAppManager().execErrorJSCallback(view, commandId, ex.message)
        }
    }

    /**
     * Reads the printer clock on N18 or MW. Each branch sends its own success callback with the
     * manager's value wrapped in single quotes. A missing type gets an unquoted "" and an unknown
     * type fails.
     */
    fun getPrinterDateAndTime(view: IWebViewWrapper, commandId: String, args: String, context: NAVmobileApplication) {
        try {
            val json = JSONObject(args)
            if (json.getJSONObject("printData").has("type")) {
                val type = json.getJSONObject("printData").getString("type")
                val dynamicFeatureValues = this.getDynamicFeatureValuesFromType(type)
                var className = dynamicFeatureValues.get(DYN_FEATURE_CLASSNAME_SETTING).toString()
                val preference = dynamicFeatureValues.get(DYN_FEATURE_PREFERENCE_SETTING).toString()
                val isBgPrintEnabled =  PreferenceManager.getDefaultSharedPreferences(context as Context).getBoolean(preference, false)
                // Holds the quoted value, which is sent only from inside the two branches below.
                var dateTimeRef:String = ""

                if (type == "N18") {
                    try {
                        if (isBgPrintEnabled) {
                            val inst = Class.forName(className).newInstance()
                            val mirivoBulgariaPrinter = inst as PrintManagerBGN18Base
                            var dateVal = mirivoBulgariaPrinter.getPrinterDateAndTime(json)
                            // Example: a manager value of 12:30 gives the text '12:30', so what is
                            // passed on starts and ends with a single quote character.
                            dateTimeRef = "'$dateVal'"

                            context.getAppManager().execSuccessJSCallback(view, commandId, dateTimeRef)
                        }else{
                            throw Exception(context.getString(R.string.err_msg_mirivo_fmp10_n18_dynamic_feature_missing))
                        }
                    }catch (ex: Exception)
                    {
                        LogManager.error("GetPrinterDate-N18", ex.message.toString())
                        throw ex
                    }
                }
                else if (type == "MW")
                {
                    try {
                        if (isBgPrintEnabled) {
                            val inst = Class.forName(className).newInstance()
                            val printerFMP350 = inst as PrintManager_FMP350_MW
                            var dateVal = printerFMP350.getPrinterDateAndTime(json)
                            dateTimeRef = "'$dateVal'"

                            context.getAppManager().execSuccessJSCallback(view, commandId, dateTimeRef)
                        }else{
                            throw Exception(context.getString(R.string.err_msg_mirivo_fmp350_mw_dynamic_feature_missing))
                        }
                    }catch (ex: Exception)
                    {
                        LogManager.error("GetPrinterDate-MW", ex.message.toString())
                        throw ex
                    }
                }else{
                    throw Exception(context.getString(R.string.err_msg_unknown_printer_type))
                }
            }else{
                // Without a type there is nothing to read, and the reply is success with an
                // unquoted "".
                context.getAppManager().execSuccessJSCallback(view, commandId, "")
            }
        } catch (ex: Exception) {
            context.getAppManager().execErrorJSCallback(view, commandId, ex.message)
        }
    }

    /**
     * Prints an extended receipt on N18 only and replies with the manager's reference unquoted.
     * The when has a single branch, so MW, unknown types and a missing type all reply success with
     * the initial "".
     */
    fun printExtendedReceipt(view: IWebViewWrapper, commandId: String, args: String, context: NAVmobileApplication) {
        try {
            val json = JSONObject(args)
            // Declared before the type check so that the one success callback after the if can
            // send it on every path.
            var extendedReceiptRef: String = ""
            if (json.getJSONObject("printData").has("type")) {
                val type = json.getJSONObject("printData").getString("type")
                val dynamicFeatureValues = this.getDynamicFeatureValuesFromType(type)
                var className = dynamicFeatureValues.get(DYN_FEATURE_CLASSNAME_SETTING).toString()
                val preference = dynamicFeatureValues.get(DYN_FEATURE_PREFERENCE_SETTING).toString()
                val isBgPrintEnabled =  PreferenceManager.getDefaultSharedPreferences(context as Context).getBoolean(preference, false)

                // A when with no else branch and no subject. Conditions that do not match are
                // skipped silently rather than raising the unknown-type error.
                when {
                    type == "N18" -> {
                        try {
                            if (isBgPrintEnabled) {
                                val inst = Class.forName(className).newInstance()
                                val mirivoBulgariaPrinter = inst as PrintManagerBGN18Base
                                extendedReceiptRef = mirivoBulgariaPrinter.printExtendedReceipt(json)
                            }else{
                                throw Exception(context.getString(R.string.err_msg_mirivo_fmp10_n18_dynamic_feature_missing))
                            }
                        } catch (ex: Exception) {
                            LogManager.error("PrintExtendedReceipt", ex.message.toString())
                            throw ex
                        }
                    }
                }
            }
            context.getAppManager().execSuccessJSCallback(view, commandId, extendedReceiptRef)
        } catch (ex: Exception) {
            context.getAppManager().execErrorJSCallback(view, commandId, ex.message)
        }
    }

    /**
     * Prints a Z report on N18 or MW. Unknown types fail, and a missing type succeeds with "".
     */
    fun printZReport(view: IWebViewWrapper, commandId: String, args: String, context: NAVmobileApplication) {
        try {
            val json = JSONObject(args)
            if (json.getJSONObject("printData").has("type")) {
                val type = json.getJSONObject("printData").getString("type")
                val dynamicFeatureValues = this.getDynamicFeatureValuesFromType(type)
                var className = dynamicFeatureValues.get(DYN_FEATURE_CLASSNAME_SETTING).toString()
                val preference = dynamicFeatureValues.get(DYN_FEATURE_PREFERENCE_SETTING).toString()
                val isBgPrintEnabled =  PreferenceManager.getDefaultSharedPreferences(context as Context).getBoolean(preference, false)
                // A when without a subject tests each condition in order. The else branch turns
                // any type other than N18 and MW into an error.
                when {
                    type == "N18" -> { // ----->For Bulgarian Fiscal Printer
                    try {
                        if(isBgPrintEnabled)
                        {
                            val inst = Class.forName(className).newInstance()
                            val mirivoBulgariaPrinter = inst as PrintManagerBGN18Base
                            mirivoBulgariaPrinter.printZReport(json)
                        }else{
                            throw Exception(context.getString(R.string.err_msg_mirivo_fmp10_n18_dynamic_feature_missing))
                        }
                    }catch (ex: Exception)
                    {
                        LogManager.error("PrintZReport-N18", ex.message.toString())
                        throw ex
                    }
                    }
                    type == "MW" -> {
                    try {
                        if(isBgPrintEnabled)
                        {
                            val inst = Class.forName(className).newInstance()
                            val fmp350Model = inst as PrintManager_FMP350_MW
                            fmp350Model.printZReport(json)
                            context.getAppManager().execSuccessJSCallback(view, commandId, "")
                            // MW replies here and returns at once, which skips the shared success
                            // callback after the when. Without this return the page would receive
                            // two success callbacks for MW. N18 has no early return and relies on
                            // the shared callback.
                            return

                        }else{
                            throw Exception(context.getString(R.string.err_msg_mirivo_fmp350_mw_dynamic_feature_missing))
                        }
                    }catch (ex: Exception)
                    {
                        LogManager.error("PrintReturnR-MW", ex.message.toString())
                        throw ex
                    }
                    }else->
                    {
                        throw Exception(context.getString(R.string.err_msg_unknown_printer_type))
                    }
                }
            }
            // Reached for N18 and for a missing type, but not for MW, which has already returned.
            context.getAppManager().execSuccessJSCallback(view, commandId, "")
        } catch (ex: Exception) {
            context.getAppManager().execErrorJSCallback(view, commandId, ex.message)
        }
    }

    /**
     * Prints a monthly report on N18 or MW with the same reply rules as printZReport. Here both
     * types share the single success callback after the when.
     */
    private fun printMonthlyZReport(view: IWebViewWrapper, commandId: String, args: String, context: NAVmobileApplication) {
        try {
            val json = JSONObject(args)
            if (json.getJSONObject("printData").has("type")) {
                val type = json.getJSONObject("printData").getString("type")
                val dynamicFeatureValues = this.getDynamicFeatureValuesFromType(type)
                var className = dynamicFeatureValues.get(DYN_FEATURE_CLASSNAME_SETTING).toString()
                val preference = dynamicFeatureValues.get(DYN_FEATURE_PREFERENCE_SETTING).toString()
                val isBgPrintEnabled =  PreferenceManager.getDefaultSharedPreferences(context as Context).getBoolean(preference, false)


                when {
                    type == "N18" -> {
                        try {
                            if (isBgPrintEnabled) {
                                val inst = Class.forName(className).newInstance()
                                val mirivoBulgariaPrinter = inst as PrintManagerBGN18Base
                                mirivoBulgariaPrinter.printMonthlyReport(json)
                            }else{
                                throw Exception(context.getString(R.string.err_msg_mirivo_fmp10_n18_dynamic_feature_missing))
                            }
                        }catch (ex: Exception)
                        {
                            LogManager.error("PrintMonthlyZReport", ex.message.toString())
                            throw ex
                        }
                    }
                    type == "MW" -> {
                    if(isBgPrintEnabled)
                    {
                        val inst = Class.forName(className).newInstance()
                        val fmp350Model = inst as PrintManager_FMP350_MW
                        fmp350Model.printMonthlyReport((json))
                    }else{
                        throw Exception(context.getString(R.string.err_msg_mirivo_fmp350_mw_dynamic_feature_missing))
                    }
                    }else->
                    {
                        throw Exception(context.getString(R.string.err_msg_unknown_printer_type))
                    }
                }
            }
            context.getAppManager().execSuccessJSCallback(view, commandId, "")
        } catch (ex: Exception) {
            context.getAppManager().execErrorJSCallback(view, commandId, ex.message)
        }
    }

    /**
     * Cancels the last fiscal receipt on N18 or MW. An unknown type fails and a missing type
     * succeeds. An N18 failure is logged through Log.e, while an MW failure reaches the error
     * callback unlogged.
     */
    fun cancelLastFiscalReceipt(view: IWebViewWrapper, commandId: String, args: String, context: NAVmobileApplication) {
        try {
            val json = JSONObject(args)
            if (json.getJSONObject("printData").has("type")) {
                val type = json.getJSONObject("printData").getString("type")
                val dynamicFeatureValues = this.getDynamicFeatureValuesFromType(type)
                var className = dynamicFeatureValues.get(DYN_FEATURE_CLASSNAME_SETTING).toString()
                val preference = dynamicFeatureValues.get(DYN_FEATURE_PREFERENCE_SETTING).toString()
                val isBgPrintEnabled =  PreferenceManager.getDefaultSharedPreferences(context as Context).getBoolean(preference, false)

                when {
                    type == "N18" -> { // ----->For Bulgarian Fiscal Printer
                    try {
                        if (isBgPrintEnabled)
                        {
                            val inst = Class.forName(className).newInstance()
                            val mirivoBulgariaPrinter = inst as PrintManagerBGN18Base
                            mirivoBulgariaPrinter.cancelLastFiscalReceipt(json)
                        }else{
                            throw Exception(context.getString(R.string.err_msg_mirivo_fmp10_n18_dynamic_feature_missing))
                        }
                    }catch (ex: Exception)
                    {
                        Log.e("ERROR", ex.message.toString())
                        throw ex
                    }

                }
                    type == "MW" -> {
                    if (isBgPrintEnabled)
                    {
                        val inst = Class.forName(className).newInstance()
                        val fmp350Model = inst as PrintManager_FMP350_MW
                        fmp350Model.cancelLastFiscalReceipt(json)
                    }else{
                        throw Exception(context.getString(R.string.err_msg_mirivo_fmp350_mw_dynamic_feature_missing))
                    }
                }else->
                {
                    throw Exception(context.getString(R.string.err_msg_unknown_printer_type))
                }
                }
            }
            context.getAppManager().execSuccessJSCallback(view, commandId, "")
        } catch (ex: Exception) {
            context.getAppManager().execErrorJSCallback(view, commandId, ex.message)
        }
    }

    /**
     * Prints a duplicate of the last fiscal receipt for "N18" and "MW". Unknown types are rejected,
     * and a missing "type" reports success.
     */
    private fun printDuplicateFiscalReceiptMirivo(view: IWebViewWrapper, commandId: String, args: String, context: NAVmobileApplication) {
        try {
            val json = JSONObject(args)
            if (json.getJSONObject("printData").has("type")) {
                val type = json.getJSONObject("printData").getString("type")
                val dynamicFeatureValues = this.getDynamicFeatureValuesFromType(type)
                var className = dynamicFeatureValues.get(DYN_FEATURE_CLASSNAME_SETTING).toString()
                val preference = dynamicFeatureValues.get(DYN_FEATURE_PREFERENCE_SETTING).toString()
                val isBgPrintEnabled =  PreferenceManager.getDefaultSharedPreferences(context as Context).getBoolean(preference, false)

                when {
                    type == "N18" -> { // ----->For Bulgarian Fiscal Printer
                        try {
                            if (isBgPrintEnabled)
                            {
                                // A new manager object is created for each command, and this
                                // plugin keeps no reference to it after the call returns.
                                val inst = Class.forName(className).newInstance()
                                val mirivoBulgariaPrinter = inst as PrintManagerBGN18Base
                                mirivoBulgariaPrinter.printDuplicateFiscalReceipt(json)
                            }else{
                                throw Exception(context.getString(R.string.err_msg_mirivo_fmp10_n18_dynamic_feature_missing))
                            }
                        }catch (ex: Exception)
                        {
                            LogManager.error("PrintCopy-N18", ex.message.toString())
                            throw ex
                        }

                    }
                    type == "MW" -> {
                        if (isBgPrintEnabled)
                        {
                            val inst = Class.forName(className).newInstance()
                            val fmp350Model = inst as PrintManager_FMP350_MW
                            fmp350Model.printDuplicateFiscalReceipt(json)
                        }else{
                            throw Exception(context.getString(R.string.err_msg_mirivo_fmp350_mw_dynamic_feature_missing))
                        }
                    }else->
                {
                    throw Exception(context.getString(R.string.err_msg_unknown_printer_type))
                }
                }
            }
            context.getAppManager().execSuccessJSCallback(view, commandId, "")
        } catch (ex: Exception) {
            context.getAppManager().execErrorJSCallback(view, commandId, ex.message)
        }
    }

    /**
     * Returns the N18 manager's getFiscalPrinterDocumentSerieDetailed result, unquoted, as the
     * success value. Other types, MW included, and a missing type reply success with "".
     */
    private fun getFiscalPrinterInvoiceNoDetailed(view: IWebViewWrapper, commandId: String, args: String, context: NAVmobileApplication) {
        try {
            val json = JSONObject(args)
            // Starts empty, so every path except a successful N18 call replies with this initial
            // value.
            var returnValue = ""
            if (json.getJSONObject("printData").has("type")) {
                val type = json.getJSONObject("printData").getString("type")
                val dynamicFeatureValues = this.getDynamicFeatureValuesFromType(type)
                var className = dynamicFeatureValues.get(DYN_FEATURE_CLASSNAME_SETTING).toString()
                val preference = dynamicFeatureValues.get(DYN_FEATURE_PREFERENCE_SETTING).toString()
                val isBgPrintEnabled =  PreferenceManager.getDefaultSharedPreferences(context as Context).getBoolean(preference, false)

                if (type == "N18") // ----->For Bulgarian Fiscal Printer
                {
                    try {
                        if (isBgPrintEnabled) {
                            val inst = Class.forName(className).newInstance()
                            val printerBulgaria = inst as PrintManagerBGN18Base
                            returnValue = printerBulgaria.getFiscalPrinterDocumentSerieDetailed(json)
                        }else {
                            throw Exception(context.getString(R.string.err_msg_mirivo_fmp10_n18_dynamic_feature_missing))
                        }
                    }catch (ex: Exception)
                    {
                        Log.e("ERROR", ex.message.toString())
                        throw ex
                    }
                }
            }
            context.getAppManager().execSuccessJSCallback(view, commandId, returnValue)
        } catch (ex: Exception) {
            context.getAppManager().execErrorJSCallback(view, commandId, ex.message)
        }
    }

    /**
     * Sets the document series on N18 and sends the manager's returned string, unquoted, as the
     * success value. Other types and a missing type succeed with "" without loading a class.
     */
    private fun setFiscalPrinterDocSerie(view: IWebViewWrapper, commandId: String, args: String, context: NAVmobileApplication) {
        // NOTE: For legacy purpose this function also must be used as implementation for already
        //  existing command name - setPrinterDocSeriesMirivo
        try {
            val json = JSONObject(args)
            var returnValue = ""
            if (json.getJSONObject("printData").has("type")) {
                val type = json.getJSONObject("printData").getString("type")
                val dynamicFeatureValues = this.getDynamicFeatureValuesFromType(type)
                var className = dynamicFeatureValues.get(DYN_FEATURE_CLASSNAME_SETTING).toString()
                val preference = dynamicFeatureValues.get(DYN_FEATURE_PREFERENCE_SETTING).toString()
                val isBgPrintEnabled =  PreferenceManager.getDefaultSharedPreferences(context as Context).getBoolean(preference, false)

                if (type == "N18") // ----->For Bulgarian Fiscal Printer
                {
                    try {
                        if (isBgPrintEnabled) {
                            val inst = Class.forName(className).newInstance()
                            val mirivoBulgariaPrinter = inst as PrintManagerBGN18Base
                            // The manager's return value is the reply, so a thrown error here
                            // skips the success callback and goes to the error path instead.
                            returnValue = mirivoBulgariaPrinter.setFiscalPrinterDocumentSerie(json)
                        }
                        else
                        {
                            throw Exception(context.getString(R.string.err_msg_mirivo_fmp10_n18_dynamic_feature_missing))
                        }
                    }catch (ex: Exception)
                    {
                        Log.e("ERROR", ex.message.toString())
                        throw ex
                    }
                }
            }
            context.getAppManager().execSuccessJSCallback(view, commandId, returnValue)
        } catch (ex: Exception) {
            context.getAppManager().execErrorJSCallback(view, commandId, ex.message)
        }
    }

    /**
     * Asks an N18 manager about printer errors and always replies with the result wrapped in
     * single quotes.
     */
    private fun checkForPrinterErrors(view: IWebViewWrapper, commandId: String, args: String, context: NAVmobileApplication) {
        try {
            val json = JSONObject(args)
            var returnValue = ""
            if (json.getJSONObject("printData").has("type")) {
                val type = json.getJSONObject("printData").getString("type")
                val dynamicFeatureValues = this.getDynamicFeatureValuesFromType(type)
                var className = dynamicFeatureValues.get(DYN_FEATURE_CLASSNAME_SETTING).toString()
                val preference = dynamicFeatureValues.get(DYN_FEATURE_PREFERENCE_SETTING).toString()
                val isBgPrintEnabled =  PreferenceManager.getDefaultSharedPreferences(context as Context).getBoolean(preference, false)

                if (type == "N18") // ----->For Bulgarian Fiscal Printer
                {
                    try {
                        if (isBgPrintEnabled) {
                            val inst = Class.forName(className).newInstance()
                            val mirivoBulgariaPrinter = inst as PrintManagerBGN18Base
                            // The method name is called with a capital C exactly as
                            // PrintManagerBGN18Base declares it.
                            returnValue = mirivoBulgariaPrinter.CheckForPrinterErrors(json)
                        }
                        else
                        {
                            throw Exception(context.getString(R.string.err_msg_mirivo_fmp10_n18_dynamic_feature_missing))
                        }
                    }catch (ex: Exception)
                    {
                        Log.e("ERROR", ex.message.toString())
                        throw ex
                    }
                }
            }
            // Example: a manager result of E1 gives the page 'E1'. For MW, other types or a
            // missing type, returnValue keeps its initial value and the reply is just the two
            // quote characters.
            context.getAppManager().execSuccessJSCallback(view, commandId, "'$returnValue'")
        } catch (ex: Exception) {
            context.getAppManager().execErrorJSCallback(view, commandId, ex.message)
        }
    }

    /**
     * Returns true for every command name, including null, without requesting any runtime
     * permission.
     */
    override fun checkAndRequestDevicePermissions(commandName: String?): Boolean {
        return true
    }
}
