/*
 * Declares JSON-driven text printing whose implementations may throw any Exception.
 */
package com.galvovio.navmobile.printer

import org.json.JSONObject

abstract class PrintManagerDPP250 {

    @Throws(Exception::class)
    abstract fun printText(data: JSONObject)
}
