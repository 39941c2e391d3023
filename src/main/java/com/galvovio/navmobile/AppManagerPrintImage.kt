/*
 * Helpers that print a base64 image on a label printer. One path forwards to a supplied Datamax
 * O'Neil manager, and the other builds a TSC manager by class name at runtime. A small error
 * helper logs and rethrows.
 */
package com.galvovio.navmobile

import com.example.tscdll.TSCActivity
import com.galvovio.navmobile.managers.LogManager
import com.galvovio.navmobile.printer.PrinterManagerDatamaxONeil
import com.galvovio.navmobile.printer.PrinterManagerTSCAplha
import org.json.JSONObject

internal suspend fun printImageDatamax(
    printerManager: PrinterManagerDatamaxONeil,
    printerAddress: String,
    printerBase64Image: String,
    printOptions: JSONObject?,
) {
    printerManager.printImage(
        printerAddress,
        printerBase64Image,
        printOptions
    )
}

internal suspend fun AppManager.printImageTsc(
    installedTSC: Boolean,
    printerAlphaClassName: String,
    printerAddress: String,
    printerBase64Image: String,
    printOptions: JSONObject?,
) {

    // Check the installed modules
    if (!installedTSC) {
        throw Exception(context.getString(R.string.err_msg_datamax_dynamic_feature_missing))
    }

    // The named class must have a no-argument constructor and implement PrinterManagerTSCAplha, or
    // reflection or the cast throws. Unlike the Datamax path, printOptions must be non-null here.
    val printerManagerActivity = TSCActivity()

    (Class.forName(printerAlphaClassName).newInstance() as PrinterManagerTSCAplha).printImage(
        printerManagerActivity,
        printerAddress,
        printerBase64Image,
        printOptions!!
    )
}

/**
 * Rethrows the same exception after logging, so the caller still sees the failure.
 */
internal fun logPrintAlphaError(ex: Exception) {
    LogManager.error("Print Alpha", ex.message.toString())
    throw ex
}
