package com.galvovio.navmobile.printer.ZebraPrinter

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.graphics.Bitmap

/**
 * Contract for the Zebra image printing module, loaded by class name.
 */
abstract class PrintManagerZebraIMZ {
    /** Names of the files in the printer's memory with the given extension, or null on failure. */
    abstract fun CheckFilesInMemory(printerName: String, fileName: String): Array<String?>
    @Throws(Exception::class) abstract fun CheckFiles(printerAddress: String, fileName: String): Array<String?>
    abstract fun SaveImage(printerName: String, image: Bitmap)
    abstract fun SaveImage(printerName: String, image: Bitmap, fileName: String)
    @Throws(Exception::class) abstract fun checkPrinterReady(printerName: String): BluetoothAdapter
    abstract fun getPrinterByName(bluetoothAdapter: BluetoothAdapter, printerName: String): BluetoothDevice?
}
