package com.galvovio.navmobile.printer.MirivoBulgariaPrinter

import org.json.JSONObject

/**
 * Contract for the label printer module, loaded by class name.
 */
abstract class PrintManagerDPP255 {
    /**
     * Implementations report any print failure by throwing.
     */
    @Throws(Exception::class)
    abstract fun PrintLabel(data: JSONObject)
}
