/*
 * Forwards the single printLabelMirivo command with its raw argument string to
 * context.appManager.printLabelMirivo. This plugin sends no callback itself; view and commandId
 * are passed on for the reply.
 */
package com.galvovio.navmobile.jsCommandPlugins

import com.galvovio.navmobile.NAVmobileApplication
import com.galvovio.navmobile.webViewWrapper.IWebViewWrapper

class MirivoLabelPrinterJsPlugin: JsCommandPlugInBase() {

    private val DMS_PRINT_LABEL = "printLabelMirivo"

    override fun getCommandNames(): Array<String> {
        return arrayOf(DMS_PRINT_LABEL)
    }

    override fun processCommand(commandId: String, commandName: String, arguments: String, view: IWebViewWrapper, context: NAVmobileApplication): Boolean {
        when (commandName) {
            DMS_PRINT_LABEL -> {
                context.appManager.printLabelMirivo(
                    view, commandId,
                    arguments
                )
                return true
            }
        }
        return false
    }

    /**
     * Returns false for every command name, unlike the other plugins here, which return true.
     */
    override fun checkAndRequestDevicePermissions(commandName: String?): Boolean {
        return false
    }

}
