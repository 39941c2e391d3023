package com.galvovio.navmobile.printer.MirivoBulgariaPrinter

import com.galvovio.navmobile.fiscalprinters.FiscalPrintManagerBase
import org.json.JSONObject

/**
 * Base of the Bulgarian (N18) fiscal printer module, loaded by class name.
 */
abstract class PrintManagerBGN18Base : FiscalPrintManagerBase() {
    /**
     * Returns the printer's pending error text; a module that can read it overrides this, so the
     * base reports none.
     */
    @Throws(Exception::class)
    open fun CheckForPrinterErrors(data: JSONObject): String = ""
}
