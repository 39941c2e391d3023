/*
 * Prints an image requested by the web page as JSON and reports the outcome to the same page
 * through a success or error JS callback keyed by callbackId. printImage reads the printer name
 * and the nested data object, then picks a print path by printerModel. Two models use printer
 * classes loaded by name, gated by preference flags and run on the IO dispatcher; every other
 * model goes to PrintManager. Any Exception from parsing or printing ends up as an error callback
 * carrying its message.
 */
package com.galvovio.navmobile

import androidx.preference.PreferenceManager

import com.galvovio.navmobile.managers.LogManager
import com.galvovio.navmobile.printer.PrintManager
import com.galvovio.navmobile.printer.PrinterManagerDatamaxONeil
import com.galvovio.navmobile.webViewWrapper.IWebViewWrapper

import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

/**
 * As an extension on AppManager it can reach context and the JS callback helpers, and because it
 * is suspend it must run inside a coroutine.
 */
suspend fun AppManager.printImage(
    requestData: String, view: IWebViewWrapper,
    callbackId: String
) {
    try {
        // getString and getJSONObject throw when a key is missing, so printerName, data, command
        // and commandData are required, while options, secureConnection, printerModel and
        // printOptions are optional.
        val data = JSONObject(requestData)

        // Dynamics printer name
        val printerName = data.getString("printerName")
        // Printer settings
        val json = data.getJSONObject("data")
        // Print manager command
        val command = json.getString("command")
        // Image raw data
        val rawData = json.getString("commandData")
        // Print manager command options
        val options = if (json.has("options")) json.getJSONObject("options") else JSONObject()
        // TLS/HTTPS limit
        val secureConnection =
            if (data.has("secureConnection")
            )
                (data.getString("secureConnection")
                    .toString() == "1"
                        || data.getString("secureConnection")
                    .lowercase(Locale.getDefault()) == "true")
            else
                false
        // secureConnection, computed above, is true only for "1" or any casing of "true": "TRUE"
        // gives true, while "yes" gives false. A missing printerModel becomes "", which falls
        // through to the else branch.
        val printerModel = if (json.has("printerModel"))
            json.getString("printerModel")
        else
            ""
        when (printerModel) {

            "Alpha-3R" -> {
                val printOptions = if (json.has("printOptions"))
                    json.getJSONObject("printOptions")
                else
                    null
                // The feature flag is not checked here; it is passed to printImageTsc together
                // with the implementation class name.
                try {
                    val preferences =
                        PreferenceManager.getDefaultSharedPreferences(context)
                    val tscPrinterSupportDynamicFeatureEnabled = preferences.getBoolean(
                        "TSC_Aplha3R_PrinterSupport",
                        false
                    )
                    withContext(Dispatchers.IO) {
                        printImageTsc(
                            tscPrinterSupportDynamicFeatureEnabled,
                            "com.galvovio.navmobile.tsc_aplha3r_printersupport.PrinterManagerTSCAplhaImpl",
                            printerName,
                            rawData,
                            printOptions
                        )
                    }
                } catch (ex: Exception) {
                    // Rethrowing inside withContext still propagates the exception to the outer
                    // catch, which turns it into an error callback.
                    withContext(Dispatchers.Main) {
                        throw ex
                    }
                }


            }

            "Apex3" -> {
                val printOptions = if (json.has("printOptions"))
                    json.getJSONObject("printOptions")
                else
                    null
                try {
                    val preferences =
                        PreferenceManager.getDefaultSharedPreferences(context)
                    val dataMaxPrinterSupportDynamicFeatureEnabled =
                        preferences.getBoolean("DataMaxPrinterSupport", false)

                    //throw exception when Datamax dynamic feature missing
                    if (!dataMaxPrinterSupportDynamicFeatureEnabled) {
                        throw java.lang.Exception(context.getString(R.string.err_msg_datamax_dynamic_feature_missing))
                    }

                    // A missing class or a failed cast throws an Exception, so it is caught just
                    // below.
                    val newPrinterInstance =
                        (Class.forName("com.galvovio.navmobile.datamaxprintersupport.PrinterManagerDatamaxONeilImpl").newInstance() as PrinterManagerDatamaxONeil)

                    withContext(Dispatchers.IO) {
                        printImageDatamax(
                            newPrinterInstance,
                            printerName,
                            rawData,
                            printOptions
                        )
                    }
                } catch (ex: Exception) {
                    // Log and pass the error on to the error callback
                    LogManager.error("Print apex", "Unknown printer")
                    // Rethrown after logging so the outer catch still sends the error callback.
                    throw ex
                }

            }

            "MIP480" ->
                PrintManager.printImage(printerName, secureConnection, command, rawData, options)
            else -> {
                // Unknown models are logged but still printed with the same arguments as MIP480.
                LogManager.error("Print", "Unknown printer")

                PrintManager.printImage(printerName, secureConnection, command, rawData, options)
            }
        }

        // Reached only if the chosen branch returned without throwing.
        execSuccessJSCallback(
            view,
            callbackId,
            Constants.EMPTY_JS_OBJECT
        )
    } catch (ex: Exception) {
        // ex.message can be null when an exception was thrown without a message.
        execErrorJSCallback(view, callbackId, ex.message)
    }
}
