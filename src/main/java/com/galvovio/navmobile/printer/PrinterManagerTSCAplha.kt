package com.galvovio.navmobile.printer

import com.example.tscdll.TSCActivity
import org.json.JSONObject

/**
 * Contract for printers driven through a TSCActivity connection object.
 */
abstract class PrinterManagerTSCAplha {
    /**
     * To print the image and other elements
     */
    abstract fun printImage(tscActivity: TSCActivity, deviceName: String, textContent: String, options: JSONObject)
}
