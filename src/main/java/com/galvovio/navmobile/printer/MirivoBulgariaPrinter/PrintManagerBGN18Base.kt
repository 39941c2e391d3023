package com.galvovio.navmobile.printer.MirivoBulgariaPrinter

import com.galvovio.navmobile.fiscalprinters.FiscalPrintManagerBase
import org.json.JSONObject

/**
 * Base of the Bulgarian (N18) fiscal printer module, loaded by class name.
 */
abstract class PrintManagerBGN18Base : FiscalPrintManagerBase() {
    /**
     * Returns the printer's pending error text, or "" when it reports none.
     */
    @Throws(Exception::class)
    abstract fun CheckForPrinterErrors(data: JSONObject): String
}
