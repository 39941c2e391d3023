/*
 * Forwards every printer operation to a class loaded at run time, chosen by the device type. Each
 * public method takes the same steps. It looks up a string map for fiscalDevice.type through Utils
 * and checks that the shared preference named by the map's "preference" entry is true. It then
 * reflectively creates the class named by "className", casts it to IFiscalPrintManager and passes
 * the JSONObject through unchanged. No state is kept between calls: the map is fetched again at
 * each use and a new delegate instance is built per call. Every failure is logged under a
 * per-method tag and rethrown as it was.
 */
package com.galvovio.navmobile.fiscalprinters

import android.content.Context
import androidx.preference.PreferenceManager
import com.galvovio.navmobile.R
import com.galvovio.navmobile.managers.LogManager
import com.galvovio.navmobile.utils.Utils
import org.json.JSONObject

/** Delegates each call to the printer class of the installed dynamic feature module for the device type. */
class FiscalPrintManager(private val ctx: Context, private val fiscalDevice: FiscalDevice) : IFiscalPrintManager {

    /**
     * Not cached, so one public call queries Utils twice. The first query gets the preference key.
     * The second gets either the class name or, on failure, the module name for the message. This
     * class reads only the "preference", "name" and "className" keys.
     */
    private inline fun getDynamicFeatureValues(): Map<String, String> {
        return Utils.getDynamicFeatureValuesFromDevice(fiscalDevice.type)
    }

    private inline fun checkForInstalledDynamicModule(): Boolean {
        // A missing "preference" entry becomes an empty key instead of a null. The check then
        // depends only on whatever boolean is stored under that key.
        val prefKey = getDynamicFeatureValues()["preference"] ?: ""

        val sharedPrefs = PreferenceManager.getDefaultSharedPreferences(ctx)
        // The default is false, so a module never marked in preferences counts as missing. In that
        // case every public method throws before any reflection happens.
        return sharedPrefs.getBoolean(prefKey,false)
    }

    /**
     * Unlike the other forwarding methods, this one ignores the delegate's result and always
     * returns an empty string.
     */
    @Deprecated("Not used")
    override fun printFiscalReceipt(data: JSONObject): String {
        try {

            if (!checkForInstalledDynamicModule()) {
                // The message is the localized text, a space, then the module name. If the map has
                // no "name" entry, the string template inserts the text "null".
                throw Exception("${ctx.getString(R.string.err_msg_dynamic_feature_missing)} ${getDynamicFeatureValues()["name"]}")
            }

            // A missing "className" makes Class.forName fail with ClassNotFoundException.
            // newInstance needs an accessible no-argument constructor. The cast on the next line
            // throws ClassCastException if the loaded class does not implement
            // IFiscalPrintManager. All of these land in the catch below.
            val fiscalPrinterClass = Class.forName(getDynamicFeatureValues()["className"] ?: "").newInstance()
            (fiscalPrinterClass as IFiscalPrintManager).printFiscalReceipt(data)
            return ""

        }catch (e: Exception) {
            // When the exception has no message, toString on the null message logs the word
            // "null".
            LogManager.error("Fisc_Error PrintFiscalReceipt",  e.message.toString())
            // The same exception object is rethrown, so callers can still catch it by its original
            // type. Logging is only a side effect.
            throw e
        }
    }

    /**
     * The delegate's string is returned unchanged. A new delegate is created just for this call,
     * so no printer state from earlier calls carries over.
     */
    override fun printExtendedReceipt(data: JSONObject): String {
        try {

            if (!checkForInstalledDynamicModule()) {
                throw Exception("${ctx.getString(R.string.err_msg_dynamic_feature_missing)} ${getDynamicFeatureValues()["name"]}")
            }

            val fiscalPrinterClass = Class.forName(getDynamicFeatureValues()["className"] ?: "").newInstance()
            return (fiscalPrinterClass as IFiscalPrintManager).printExtendedReceipt(data)

        }catch (e: Exception) {
            LogManager.error("Fisc_Error PrintExtendedReceipt",  e.message.toString())
            throw e
        }
    }

    /**
     * Same check-load-forward steps. The returned string comes straight from the delegate's
     * printReturnReceipt.
     */
    override fun printReturnReceipt(data: JSONObject): String {
        try {

            if (!checkForInstalledDynamicModule()) {
                throw Exception("${ctx.getString(R.string.err_msg_dynamic_feature_missing)} ${getDynamicFeatureValues()["name"]}")
            }

            val fiscalPrinterClass = Class.forName(getDynamicFeatureValues()["className"] ?: "").newInstance()
            return (fiscalPrinterClass as IFiscalPrintManager).printReturnReceipt(data)

        }catch (e: Exception) {
            LogManager.error("Fisc_Error PrintReturnReceipt",  e.message.toString())
            throw e
        }
    }

    /**
     * This function returns Unit, so the return on the delegate call only ends the method. No
     * value reaches the caller.
     */
    override fun printDuplicateFiscalReceipt(data: JSONObject) {
        try {

            if (!checkForInstalledDynamicModule()) {
                throw Exception("${ctx.getString(R.string.err_msg_dynamic_feature_missing)} ${getDynamicFeatureValues()["name"]}")
            }

            val fiscalPrinterClass = Class.forName(getDynamicFeatureValues()["className"] ?: "").newInstance()
            return (fiscalPrinterClass as IFiscalPrintManager).printDuplicateFiscalReceipt(data)

        }catch (e: Exception) {
            LogManager.error("Fisc_Error PrintDuplicateFiscalReceipt",  e.message.toString())
            throw e
        }
    }

    /**
     * Forwards to the delegate's cancelLastFiscalReceipt. Which receipt counts as "last" is
     * decided entirely by the loaded class.
     */
    override fun cancelLastFiscalReceipt(data: JSONObject) {
        try {

            if (!checkForInstalledDynamicModule()) {
                throw Exception("${ctx.getString(R.string.err_msg_dynamic_feature_missing)} ${getDynamicFeatureValues()["name"]}")
            }

            val fiscalPrinterClass = Class.forName(getDynamicFeatureValues()["className"] ?: "").newInstance()
            return (fiscalPrinterClass as IFiscalPrintManager).cancelLastFiscalReceipt(data)

        }catch (e: Exception) {
            LogManager.error("Fisc_Error CancelLastFiscalReceipt",  e.message.toString())
            throw e
        }
    }

    /**
     * Returns the delegate's printReceipt string. An exception is logged under the PrintReceipt
     * tag before it is rethrown.
     */
    override fun printReceipt(data: JSONObject): String {
        try {

            if (!checkForInstalledDynamicModule()) {
                throw Exception("${ctx.getString(R.string.err_msg_dynamic_feature_missing)} ${getDynamicFeatureValues()["name"]}")
            }

            val fiscalPrinterClass = Class.forName(getDynamicFeatureValues()["className"] ?: "").newInstance()
            return (fiscalPrinterClass as IFiscalPrintManager).printReceipt(data)

        }catch (e: Exception) {
            LogManager.error("Fisc_Error PrintReceipt",  e.message.toString())
            throw e
        }
    }

    /**
     * A Unit forwarder. Any failure inside the delegate reaches the caller only as a thrown
     * exception.
     */
    override fun printInvoice(data: JSONObject) {
        try {

            if (!checkForInstalledDynamicModule()) {
                throw Exception("${ctx.getString(R.string.err_msg_dynamic_feature_missing)} ${getDynamicFeatureValues()["name"]}")
            }

            val fiscalPrinterClass = Class.forName(getDynamicFeatureValues()["className"] ?: "").newInstance()
            return (fiscalPrinterClass as IFiscalPrintManager).printInvoice(data)

        }catch (e: Exception) {
            LogManager.error("Fisc_Error PrintInvoice",  e.message.toString())
            throw e
        }
    }

    /**
     * A Unit forwarder to printNonFiscal, with the same module check and the same per-call
     * delegate creation.
     */
    override fun printNonFiscal(data: JSONObject) {
        try {

            if (!checkForInstalledDynamicModule()) {
                throw Exception("${ctx.getString(R.string.err_msg_dynamic_feature_missing)} ${getDynamicFeatureValues()["name"]}")
            }

            val fiscalPrinterClass = Class.forName(getDynamicFeatureValues()["className"] ?: "").newInstance()
            return (fiscalPrinterClass as IFiscalPrintManager).printNonFiscal(data)

        }catch (e: Exception) {
            LogManager.error("Fisc_Error PrintNonFiscal",  e.message.toString())
            throw e
        }
    }

    /**
     * A Unit forwarder. The JSON payload is passed to printZReport as received, without
     * validation.
     */
    override fun printZReport(data: JSONObject) {
        try {

            if (!checkForInstalledDynamicModule()) {
                throw Exception("${ctx.getString(R.string.err_msg_dynamic_feature_missing)} ${getDynamicFeatureValues()["name"]}")
            }

            val fiscalPrinterClass = Class.forName(getDynamicFeatureValues()["className"] ?: "").newInstance()
            return (fiscalPrinterClass as IFiscalPrintManager).printZReport(data)

        }catch (e: Exception) {
            LogManager.error("Fisc_Error PrintZReport",  e.message.toString())
            throw e
        }
    }

    /**
     * A Unit forwarder to printMonthlyReport. Log entries use the PrintMonthlyReport tag.
     */
    override fun printMonthlyReport(data: JSONObject) {
        try {

            if (!checkForInstalledDynamicModule()) {
                throw Exception("${ctx.getString(R.string.err_msg_dynamic_feature_missing)} ${getDynamicFeatureValues()["name"]}")
            }

            val fiscalPrinterClass = Class.forName(getDynamicFeatureValues()["className"] ?: "").newInstance()
            return (fiscalPrinterClass as IFiscalPrintManager).printMonthlyReport(data)

        }catch (e: Exception) {
            LogManager.error("Fisc_Error PrintMonthlyReport",  e.message.toString())
            throw e
        }
    }

    /**
     * Passes the caller's JSON straight to the delegate. This class does not read or format any
     * date or time.
     */
    override fun setPrinterDateAndTime(data: JSONObject) {
        try {

            if (!checkForInstalledDynamicModule()) {
                throw Exception("${ctx.getString(R.string.err_msg_dynamic_feature_missing)} ${getDynamicFeatureValues()["name"]}")
            }

            val fiscalPrinterClass = Class.forName(getDynamicFeatureValues()["className"] ?: "").newInstance()
            return (fiscalPrinterClass as IFiscalPrintManager).setPrinterDateAndTime(data)

        }catch (e: Exception) {
            LogManager.error("Fisc_Error SetPrinterDateAndTime",  e.message.toString())
            throw e
        }
    }

    /**
     * Returns the delegate's string exactly as produced. No parsing happens here.
     */
    override fun getPrinterDateAndTime(data: JSONObject): String {
        try {

            if (!checkForInstalledDynamicModule()) {
                throw Exception("${ctx.getString(R.string.err_msg_dynamic_feature_missing)} ${getDynamicFeatureValues()["name"]}")
            }

            val fiscalPrinterClass = Class.forName(getDynamicFeatureValues()["className"] ?: "").newInstance()
            return (fiscalPrinterClass as IFiscalPrintManager).getPrinterDateAndTime(data)

        }catch (e: Exception) {
            LogManager.error("Fisc_Error GetPrinterDateAndTime",  e.message.toString())
            throw e
        }
    }

    /**
     * A Unit forwarder. The payment-mode payload is passed on untouched.
     */
    override fun setFiscalPrinterCustomPaymentMode(data: JSONObject) {
        try {

            if (!checkForInstalledDynamicModule()) {
                throw Exception("${ctx.getString(R.string.err_msg_dynamic_feature_missing)} ${getDynamicFeatureValues()["name"]}")
            }

            val fiscalPrinterClass = Class.forName(getDynamicFeatureValues()["className"] ?: "").newInstance()
            return (fiscalPrinterClass as IFiscalPrintManager).setFiscalPrinterCustomPaymentMode(data)

        }catch (e: Exception) {
            LogManager.error("Fisc_Error SetFiscalPrinterCustomPaymentMode",  e.message.toString())
            throw e
        }
    }

    /**
     * Returns the delegate's string. The log tag written in the catch below is the one to search
     * for when this call fails.
     */
    override fun getFiscalPrinterDocumentSerieDetailed(data: JSONObject): String {
        try {

            if (!checkForInstalledDynamicModule()) {
                throw Exception("${ctx.getString(R.string.err_msg_dynamic_feature_missing)} ${getDynamicFeatureValues()["name"]}")
            }

            val fiscalPrinterClass = Class.forName(getDynamicFeatureValues()["className"] ?: "").newInstance()
            return (fiscalPrinterClass as IFiscalPrintManager).getFiscalPrinterDocumentSerieDetailed(data)

        }catch (e: Exception) {
            LogManager.error("Fisc_Error GetFiscalPrinterInvoiceNoDetailed",  e.message.toString())
            throw e
        }
    }

    /**
     * Returns the delegate's result string after the same installed-module check.
     */
    override fun setFiscalPrinterDocumentSerie(data: JSONObject): String {
        try {

            if (!checkForInstalledDynamicModule()) {
                throw Exception("${ctx.getString(R.string.err_msg_dynamic_feature_missing)} ${getDynamicFeatureValues()["name"]}")
            }

            val fiscalPrinterClass = Class.forName(getDynamicFeatureValues()["className"] ?: "").newInstance()
            return (fiscalPrinterClass as IFiscalPrintManager).setFiscalPrinterDocumentSerie(data)

        }catch (e: Exception) {
            LogManager.error("Fisc_Error SetFiscalPrinterDocSerie",  e.message.toString())
            throw e
        }
    }

    /**
     * Returns whatever device data string the delegate builds. Errors are logged with the tag
     * shown in the catch below, then rethrown.
     */
    override fun getFiscalPrinterDeviceData(data: JSONObject): String {
        try {

            if (!checkForInstalledDynamicModule()) {
                throw Exception("${ctx.getString(R.string.err_msg_dynamic_feature_missing)} ${getDynamicFeatureValues()["name"]}")
            }

            val fiscalPrinterClass = Class.forName(getDynamicFeatureValues()["className"] ?: "").newInstance()
            return (fiscalPrinterClass as IFiscalPrintManager).getFiscalPrinterDeviceData(data)

        }catch (e: Exception) {
            LogManager.error("Fisc_Error SetFiscalPrinterDocSerie",  e.message.toString())
            throw e
        }
    }
}
