/*
 * Routes five fiscal-printer commands from the web page to a printer implementation that is loaded
 * by class name at run time. Each command first checks the TremolFiscalPrinter boolean in the
 * default shared preferences. When it is set, the command creates TremolPrintManagerImpl by
 * reflection and passes it the raw argument string. Each outcome is reported to the page through
 * the app manager's success or error JS callback, keyed by commandId. Four of the commands run on
 * their own background thread, and the cancel command runs on the calling thread.
 */
package com.galvovio.navmobile.jsCommandPlugins

import android.util.Log

import androidx.preference.PreferenceManager

import com.galvovio.navmobile.NAVmobileApplication
import com.galvovio.navmobile.R
import com.galvovio.navmobile.managers.LogManager
import com.galvovio.navmobile.printer.TremolZFP.TremolPrintManager
import com.galvovio.navmobile.webViewWrapper.IWebViewWrapper

class TremolFiscalPrintJsPlugin : JsCommandPlugInBase() {

    /**
     * These names are compared by exact string equality with the name the page sends, and
     * getCommandNames returns all five, so renaming one changes the name that pages must use.
     */
    private val DMS_PRINT_NONFISCAL_INVOICE = "printNonFiscalInvoiceTremol"
    private val DMS_PRINT_FISCAL_INVOICE = "printFiscalInvoiceTremol"
    private val DMS_PRINT_ZREPORT = "printZReportTremol"
    private val DMS_PRINT_REPORT = "printReportTremol"
    private val DMS_CANCEL_LAST_FISCAL_RECEIPT = "cancelLastFiscalReceiptTremol"

    override fun getCommandNames(): Array<String> {
        return arrayOf(
                DMS_PRINT_NONFISCAL_INVOICE,
                DMS_PRINT_FISCAL_INVOICE,
                DMS_PRINT_ZREPORT,
                DMS_PRINT_REPORT,
                DMS_CANCEL_LAST_FISCAL_RECEIPT
        )
    }

    /**
     * Each matched branch sends exactly one callback: an empty string on success or the exception
     * message on failure. The method returns true for any name, even one it does not match, and in
     * that case no callback is sent.
     */
    override fun processCommand(commandId: String, commandName: String, arguments: String,
                                view: IWebViewWrapper, context: NAVmobileApplication): Boolean {
        if (commandName == DMS_PRINT_NONFISCAL_INVOICE) {
            // A new thread is started on every call, so processCommand returns before the printer
            // answers, two calls can overlap, and the callback is sent from that background
            // thread.
            Thread {
                try {
                    printNonFiscalInvoice(context,arguments)

                    // Call Success Callback
                    context.appManager.execSuccessJSCallback(view, commandId, "")
                } catch (e: Exception) {
                    //Error
                    context.appManager.execErrorJSCallback(view, commandId, e.message)
                    Log.e("ERROR", e.message.toString())
                }
            }.start()
        }else if (commandName == DMS_PRINT_FISCAL_INVOICE) {
            Thread {
                try {
                    printFiscalInvoice(context,arguments)

                    // Call Success Callback
                    context.appManager.execSuccessJSCallback(view, commandId, "")
                } catch (e: Exception) {
                    //Error
                    context.appManager.execErrorJSCallback(view, commandId, e.message)
                    LogManager.error("ERROR", e.message.toString())
                }
            }.start()
        }else if (commandName == DMS_PRINT_ZREPORT) {
            Thread {
                try {
                    printZReport(context,arguments)

                    // Call Success Callback
                    context.appManager.execSuccessJSCallback(view, commandId, "")
                } catch (e: Exception) {
                    //Error
                    context.appManager.execErrorJSCallback(view, commandId, e.message)
                    LogManager.error(DMS_PRINT_ZREPORT, e.message.toString())
                }
            }.start()
        }else if (commandName == DMS_PRINT_REPORT) {
            Thread {
                try {
                    printReport(context,arguments)

                    // Call Success Callback
                    context.appManager.execSuccessJSCallback(view, commandId, "")
                } catch (e: Exception) {
                    //Error
                    context.appManager.execErrorJSCallback(view, commandId, e.message)
                    Log.e("ERROR", e.message.toString())
                }
            }.start()
        }else if (commandName == DMS_CANCEL_LAST_FISCAL_RECEIPT) {
            // Unlike the other four commands, cancelling runs on the thread that called
            // processCommand, so that call blocks until the printer call returns or throws.
            try {
                cancelLastFiscalReceipt(context,arguments)

                // Call Success Callback
                context.appManager.execSuccessJSCallback(view, commandId, "")
            } catch (e: java.lang.Exception) {
                //Error
                context.appManager.execErrorJSCallback(view, commandId, e.message)
            }
        }
        return true
    }

    /**
     * The five helpers follow the same steps: read the preference (false when unset), load the
     * class, create it through its no-argument constructor, then call the matching
     * TremolPrintManager method. A new instance is made on every call, so no state carries over
     * between jobs.
     */
    @Throws(Exception::class)
    fun printNonFiscalInvoice(context: NAVmobileApplication, args: String) {
        try {
            if(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("TremolFiscalPrinter", false)){
                // If the class is absent, ClassNotFoundException is thrown, and if it does not
                // implement TremolPrintManager, the cast fails with ClassCastException; the catch
                // below handles both.
                val c: Class<*> = Class.forName("com.galvovio.navmobile.tremolfiscalprinter.TremolPrintManagerImpl")
                val instance = c.newInstance()
                (instance as TremolPrintManager).PrintNonFiscalInvoice(args)
            }
            else{
                throw java.lang.Exception(context.getString(R.string.err_msg_tremol_fiscal_printer_dynamic_feature_missing))
            }
        } catch (e: java.lang.Exception) {
            // The exception is logged and then rethrown so that processCommand still turns it into
            // an error callback. For example, printNonFiscalInvoiceTremol with the preference off
            // logs the string-resource message under that command name, and the page then receives
            // the same message.
            LogManager.error(DMS_PRINT_NONFISCAL_INVOICE, e.message.toString())
            throw e
        }
    }

    @Throws(Exception::class)
    fun printFiscalInvoice(context: NAVmobileApplication, args: String) {
        try {
            if(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("TremolFiscalPrinter", false)){
                val c: Class<*> = Class.forName("com.galvovio.navmobile.tremolfiscalprinter.TremolPrintManagerImpl")
                val instance = c.newInstance()
                (instance as TremolPrintManager).PrintFiscalInvoice(args)
            }
            else{
                throw java.lang.Exception(context.getString(R.string.err_msg_tremol_fiscal_printer_dynamic_feature_missing))
            }
        } catch (e: java.lang.Exception) {
            LogManager.error(DMS_PRINT_FISCAL_INVOICE, e.message.toString())
            throw e
        }
    }

    @Throws(Exception::class)
    fun printZReport(context: NAVmobileApplication, args: String) {
        try {
            if(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("TremolFiscalPrinter", false)){
                val c: Class<*> = Class.forName("com.galvovio.navmobile.tremolfiscalprinter.TremolPrintManagerImpl")
                val instance = c.newInstance()
                (instance as TremolPrintManager).PrintZReport(args)
            }
            else{
                throw java.lang.Exception(context.getString(R.string.err_msg_tremol_fiscal_printer_dynamic_feature_missing))
            }
        } catch (e: java.lang.Exception) {
            LogManager.error(DMS_PRINT_ZREPORT, e.message.toString())
            throw e
        }
    }

    @Throws(Exception::class)
    fun printReport(context: NAVmobileApplication, args: String) {
        try {
            if(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("TremolFiscalPrinter", false)){
                val c: Class<*> = Class.forName("com.galvovio.navmobile.tremolfiscalprinter.TremolPrintManagerImpl")
                val instance = c.newInstance()
                (instance as TremolPrintManager).PrintReport(args)
            }
            else{
                // This helper and cancelLastFiscalReceipt use a different string resource for the
                // disabled-preference case than the three helpers above.
                throw java.lang.Exception(context.getString(R.string.err_msg_tremol_dynamic_feature_missing))
            }
        } catch (e: java.lang.Exception) {
            LogManager.error(DMS_PRINT_REPORT, e.message.toString())
            throw e
        }
    }

    @Throws(Exception::class)
    fun cancelLastFiscalReceipt(context: NAVmobileApplication, args: String) {
        try {
            if(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("TremolFiscalPrinter", false)){
                val c: Class<*> = Class.forName("com.galvovio.navmobile.tremolfiscalprinter.TremolPrintManagerImpl")
                val instance = c.newInstance()
                (instance as TremolPrintManager).CancelLastFiscalReceipt(args)
            }
            else{
                throw java.lang.Exception(context.getString(R.string.err_msg_tremol_dynamic_feature_missing))
            }
        } catch (e: java.lang.Exception) {
            LogManager.error(DMS_CANCEL_LAST_FISCAL_RECEIPT, e.message.toString())
            throw e
        }
    }

    /**
     * Returns true for every command name without checking or requesting any permission.
     */
    override fun checkAndRequestDevicePermissions(commandName: String?): Boolean {
        return true
    }

}
