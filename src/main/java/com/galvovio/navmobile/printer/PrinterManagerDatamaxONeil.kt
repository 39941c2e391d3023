/*
 * Declares image printing to a named printer; implementations may throw any Exception.
 */
package com.galvovio.navmobile.printer

import org.json.JSONObject

abstract class PrinterManagerDatamaxONeil {

    @Throws(Exception::class)
    abstract fun printImage(printerName: String, text: String, imageOptions: JSONObject?)
}
