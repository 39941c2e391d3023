/*
 * Starts barcode scans and toggles the DataWedge scanner input plugin for web-page commands.
 * processCommand sends "barcodescan" and "signUpBarcodeScan" to cmdScanBarcode, with the latter
 * setting isDeployBarcodeScanned so the deploy launcher or deploy request code is used. The two
 * DataWedge commands become broadcasts. cmdScanBarcode only starts a scan and stores the commandId
 * on the activity beforehand, because the outcome of a started scan is reported outside this call.
 * The DataWedge commands reply with an empty success right after broadcasting.
 */
package com.galvovio.navmobile.jsCommandPlugins

import android.Manifest
import android.content.Intent

import androidx.lifecycle.Lifecycle

import com.galvovio.navmobile.Constants
import com.galvovio.navmobile.NAVmobileApplication
import com.galvovio.navmobile.managers.BarcodeManager
import com.galvovio.navmobile.managers.LogManager
import com.galvovio.navmobile.webViewWrapper.IWebViewWrapper

class BarcodeJsPlugin : JsCommandPlugInBase() {

    private val DMS_BARCODESCANWITHCAMERA = "barcodescan"
    private val DMS_ENABLE_DATAWEDGE = "enableDataWedge"
    private val DMS_DISABLE_DATAWEDGE = "disableDataWedge"
    private val DMS_SIGN_UP_SCAN = "signUpBarcodeScan"

    override fun getCommandNames(): Array<String> {
        return arrayOf(
            DMS_BARCODESCANWITHCAMERA, DMS_ENABLE_DATAWEDGE, DMS_DISABLE_DATAWEDGE, DMS_SIGN_UP_SCAN
        )
    }

    @Suppress("DEPRECATION")
    private fun cmdScanBarcode(
        commandId: String,
        view: IWebViewWrapper,
        context: NAVmobileApplication,
        isDeployBarcodeScanned: Boolean = false
    ) {
        // The commandId is stored before any launch so the later scan result can be matched to
        // this command; mainActivity is the plugin's own nullable field, and if it is null nothing
        // is stored by these two lines.
        mainActivity?.lastBarcodeCommandId = commandId
        mainActivity?.lastCommandId = commandId

        // The native path launches an activity launcher with the CAMERA permission string; the
        // other path starts an external app through the zxing SCAN intent.
        if (BarcodeManager.useNativeBarcodeScanner) {
            // Below STARTED nothing is launched and an error callback is sent instead.
            if (context.appManager.mainActivity.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
                // The deploy flag only selects which launcher is used; both receive the same
                // CAMERA permission.
                if (isDeployBarcodeScanned) {
                    context.appManager.mainActivity.barcodeDeployRequestLauncher.launch(Manifest.permission.CAMERA)
                } else {
                    context.appManager.mainActivity.barcodeScanRequestLauncher.launch(Manifest.permission.CAMERA)
                }
            } else {
                context.appManager.execErrorJSCallback(
                    view,
                    commandId,
                    "'Barcode scanner can not be started now!'"
                )
            }
        } else {
            try {
                // Set through context.appManager.mainActivity, which, unlike the plugin field, is
                // used without a null check.
                context.appManager.mainActivity.lastBarcodeCommandId = commandId
                val i: Intent = Intent("com.google.zxing.client.android.SCAN")
                // When no app resolves the SCAN intent, the page gets a success callback carrying
                // {"success":false} in single quotes rather than an error, a download prompt is
                // shown, and nothing is launched.
                if (BarcodeManager().findTargetAppPackage(i) == null) {
                    context.appManager.execSuccessJSCallback(
                        view,
                        commandId,
                        "'{\"success\":false}'"
                    )
                    // show download barcode scanner app dialog
                    context.appManager.mainActivity.showDownloadDialog()
                    return
                }
                // The inner catch covers startActivityForResult failing; the outer catch covers
                // building the intent or looking up the target package; both log and send the same
                // error text with the exception message appended.
                try {
                    @Suppress("DEPRECATION")
                    if (isDeployBarcodeScanned) {
                        context.appManager.mainActivity.startActivityForResult(i, Constants.BARCODE_SCAN_DEVICE_DEPLOY_CODE)
                    } else {
                        context.appManager.mainActivity.startActivityForResult(i, Constants.BARCODE_SCAN_REQUEST_CODE)
                    }

                } catch (e: Exception) {
                    LogManager.error("camera barcode scan error", e.message.toString())
                    context.appManager.execErrorJSCallback(
                        view,
                        commandId,
                        "'Can not find barcode scanner application! " + e.message + "'"
                    )
                }
            } catch (e: Exception) {
                LogManager.error("camera barcode scan error", e.message.toString())
                context.appManager.execErrorJSCallback(
                    view,
                    commandId,
                    "'Can not find barcode scanner application! " + e.message + "'"
                )
            }
        }
    }

    /**
     * Always true; the camera permission is requested inside the native scan path instead.
     */
    override fun checkAndRequestDevicePermissions(commandName: String?): Boolean {
        return true
    }

    override fun processCommand(
        commandId: String,
        commandName: String,
        arguments: String,
        view: IWebViewWrapper,
        context: NAVmobileApplication
    ): Boolean {
        // Both scan commands share cmdScanBarcode, and only signUpBarcodeScan passes true for the
        // deploy flag.
        when (commandName) {
            DMS_BARCODESCANWITHCAMERA -> {
                cmdScanBarcode(commandId, view, context)
                return true
            }
            DMS_ENABLE_DATAWEDGE -> {
                cmdEnableDataWedge(context, view, commandId)
                return true
            }
            DMS_DISABLE_DATAWEDGE -> {
                cmdDisableDataWedge(context, view, commandId)
                return true
            }
            DMS_SIGN_UP_SCAN -> {
                cmdScanBarcode(commandId, view, context, true)
                return true
            }
        }
        return false
    }

    private fun cmdDisableDataWedge(
        context: NAVmobileApplication,
        view: IWebViewWrapper,
        commandId: String
    ) {
        // Sends the DataWedge API ACTION broadcast with SCANNER_INPUT_PLUGIN set to
        // DISABLE_PLUGIN; success is reported once the broadcast is sent, not when DataWedge
        // applies it, and mainActivity!! throws if the field was never set.
        val i = Intent()
        i.action = "com.symbol.datawedge.api.ACTION"
        i.putExtra("com.symbol.datawedge.api.SCANNER_INPUT_PLUGIN", "DISABLE_PLUGIN")
        mainActivity!!.sendBroadcast(i)
        context.appManager.execSuccessJSCallback(view, commandId ,"");
    }

    private fun cmdEnableDataWedge(
        context: NAVmobileApplication,
        view: IWebViewWrapper,
        commandId: String
    ) {
        // Same as cmdDisableDataWedge but with ENABLE_PLUGIN.
        val i = Intent()
        i.action = "com.symbol.datawedge.api.ACTION"
        i.putExtra("com.symbol.datawedge.api.SCANNER_INPUT_PLUGIN", "ENABLE_PLUGIN")
        mainActivity!!.sendBroadcast(i)
        context.appManager.execSuccessJSCallback(view, commandId ,"");

    }
}
