/*
 * Exposes two Zebra printer commands to the web page, both carried out by a PrintManagerZebraIMZ
 * implementation loaded by class name on each call. For saving, processCommand first decodes an
 * image file into a Bitmap and then passes it, with the printer name and an optional file name, to
 * SaveImage. The file check asks CheckFilesInMemory for stored files of one extension and returns
 * them as an array literal. If the implementation cannot be loaded or fails, the command reports
 * an error, shows a toast and logs the message.
 */
package com.galvovio.navmobile.jsCommandPlugins

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.widget.Toast

import com.galvovio.navmobile.NAVmobileApplication
import com.galvovio.navmobile.R
import com.galvovio.navmobile.managers.LogManager
import com.galvovio.navmobile.printer.ZebraPrinter.PrintManagerZebraIMZ
import com.galvovio.navmobile.webViewWrapper.IWebViewWrapper

import java.io.File

import org.json.JSONObject

/**
 * Zebra Printer JSCommand Plugin
 */
class ZebraPrinterJsPlugin : JsCommandPlugInBase() {
    /**
     * Command names matched exactly in processCommand.
     */
    private val DMS_SAVE_IMAGE_TO_PRINTER = "saveImageToPrinterZebra"
    private val DMS_CHECK_PRINTER_FILES = "getPrinterFilesZebra"
    /**
     * Loaded by reflection with Class.forName, so this plugin compiles without that class. If the
     * class is absent, ClassNotFoundException lands in the inner catch of each command.
     */
    private val zebraClassName = "com.galvovio.navmobile.zebraprinterimageprintingsupport.PrinterManagerZebraIMZImpl"

    override fun getCommandNames(): Array<String> {
        return arrayOf<String>(
            DMS_SAVE_IMAGE_TO_PRINTER,
            DMS_CHECK_PRINTER_FILES
        )
    }

    override fun processCommand(commandId: String, commandName: String, arguments: String, view: IWebViewWrapper, context: NAVmobileApplication): Boolean {
        if (commandName == DMS_SAVE_IMAGE_TO_PRINTER) {
            try {
                // filePath names the local image file. The fileName key read later is a separate
                // argument used on the printer side.
                val filePath: String = JSONObject(arguments).getString("filePath")
                val uri: Uri = Uri.fromFile(File(filePath))
                // decodeStream returns null for data it cannot decode. A null stream or bitmap
                // makes !! throw, and the catch turns that into an error callback.
                val bitmap = context.appManager.getContentResolver().openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }!!
                this.saveImageToPrinterZebra(view, commandId, arguments, bitmap, context)
                return true
            } catch (e: Exception) {
                e.printStackTrace()
                context.appManager.execErrorJSCallback(view, commandId, e.message)
                // The command counts as handled even when it fails, so both paths return true.
                return true
            }
        }
        if (commandName == DMS_CHECK_PRINTER_FILES) {
            this.checkPrinterFilesZebra(view, commandId, arguments, context)
            return true
        }
        return false
    }

    private fun saveImageToPrinterZebra(view: IWebViewWrapper, commandId: String, args: String, bitmap: Bitmap, context: NAVmobileApplication) {
        try {
            val json = JSONObject(args)
            val printerName = json.getString("printerName")
            val filePath = json.getString("fileName")
            try {
                // newInstance needs a public no-argument constructor. A failed cast to
                // PrintManagerZebraIMZ also lands in the catch below.
                val instance: Any? = Class.forName(zebraClassName).newInstance()
                (instance as PrintManagerZebraIMZ).run {
                    // An empty fileName selects the two-argument SaveImage overload; any other
                    // value is passed as the third argument.
                    if (filePath == "")
                        SaveImage(printerName, bitmap)
                    else
                        SaveImage(printerName, bitmap,filePath)
                }
                // Blocks the calling thread for 3000 ms after SaveImage returns, then reports
                // success with an empty result.
                Thread.sleep(3000)
                context.appManager.execSuccessJSCallback(view, commandId, "")
            } catch (e: Exception) {
                context.appManager.execErrorJSCallback(view, commandId, e.message)
                // Only this inner catch shows the toast. JSON errors from the outer block produce
                // just the error callback.
                Toast.makeText(
                    context,
                    context.getString(R.string.err_msg_zebra_dynamic_feature_missing),
                    Toast.LENGTH_LONG
                )
                    .show()
                LogManager.error("PrintSaveImagetoZebra", e.message.toString())
            }
        } catch (e: Exception) {
            context.appManager.execErrorJSCallback(view, commandId, e.message)
        }
    }
    fun checkPrinterFilesZebra(view: IWebViewWrapper, commandId: String, args: String, context: NAVmobileApplication) {
        try {
            val json = JSONObject(args)
            val printerName = json.getString("printerName")
            val extension = json.getString("extension")
            try {
                val instance: Any? = Class.forName(zebraClassName).newInstance()
                // The element type allows null, and a null entry is written as 'null' by the
                // template below.
                val arry: Array<String?> = (instance as PrintManagerZebraIMZ).CheckFilesInMemory(printerName, extension)
                // Builds a single-quoted list. For example, entries a.prn and b.prn give
                // ['a.prn','b.prn'], and an empty array gives [].
                var stringArray: String = "["
                for (i in arry.indices) {
                    stringArray += "'${arry[i]}'"
                    if (i < arry.size - 1) {
                        stringArray += ","
                    }
                }
                stringArray += "]"
                context.appManager.execSuccessJSCallback(view, commandId, stringArray)
            } catch (e: Exception) {
                context.appManager.execErrorJSCallback(view, commandId, e.message)
                Toast.makeText(
                    context,
                    context.getString(R.string.err_msg_zebra_dynamic_feature_missing),
                    Toast.LENGTH_LONG
                )
                    .show()
                LogManager.error("checkPrinterFileZebra", e.message.toString())
            }
        } catch (e: Exception) {
            context.appManager.execErrorJSCallback(view, commandId, e.message)
        }
    }

    /**
     * Always returns true, because neither command requests device permissions.
     */
    override fun checkAndRequestDevicePermissions(commandName: String?): Boolean {
        //No request device permissions.
        return true
    }
}
