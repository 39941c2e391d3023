/*
 * Forwards six utility commands from the web view to the app manager, which produces the callback
 * for each. This class only matches the command name and passes along the view, the command id
 * and, for some commands, the raw argument string. Any exception thrown while forwarding is
 * reported through the error callback.
 */
package com.galvovio.navmobile.jsCommandPlugins

import com.galvovio.navmobile.NAVmobileApplication
import com.galvovio.navmobile.webViewWrapper.IWebViewWrapper

class ToolsJsPlugin : JsCommandPlugInBase() {
    private val DMS_SET_MODULE_CODE = "setModuleCode";
    private val DMS_GET_MODULE_CODE = "getModuleCode";
    private val DMS_GET_SERVER_DATA_PENDING = "getServerDataPending";
    private val DMS_GET_DEVICE_DATA_PENDING = "getDeviceDataPending";
    private val DMS_SET_LAST_ACTIVE_ID = "setLastActiveViewId";
    private val DMS_IS_NFC_SUPPORTED = "isNFCsupported";



    override fun getCommandNames(): Array<String> {
        return arrayOf(
            DMS_SET_MODULE_CODE,
            DMS_GET_MODULE_CODE,
            DMS_GET_SERVER_DATA_PENDING,
            DMS_GET_DEVICE_DATA_PENDING,
            DMS_SET_LAST_ACTIVE_ID,
            DMS_IS_NFC_SUPPORTED
        )
    }

    override fun processCommand(commandId: String, commandName: String, arguments: String, view: IWebViewWrapper, context: NAVmobileApplication) : Boolean {

        // One try covers every branch, so an exception from any app manager call ends in the error
        // callback below.
        try {
            if(commandName == DMS_GET_MODULE_CODE) {
                // The raw argument string is passed on unparsed.
                context.appManager.getModuleCode(view, commandId, arguments);
                return true; // prevent further command processing
            }

            if(commandName == DMS_GET_SERVER_DATA_PENDING) {
                // The server and device pending queries take no arguments, only the view and
                // command id.
                context.appManager.getServerDataPending(view, commandId);
                return true; // cancel further command processing
            }

            if(commandName == DMS_GET_DEVICE_DATA_PENDING) {
                context.appManager.getDeviceDataPending(view, commandId);
                return true; // cancel further command processing
            }

            if(commandName == DMS_SET_MODULE_CODE) {
                context.appManager.setModuleCode(view, commandId, arguments);
                return true; // prevent further command processing
            }

            if(commandName == DMS_SET_LAST_ACTIVE_ID) {
                context.appManager.setLastActiveViewId(view, commandId, arguments);
                return true; // prevent further command processing
            }

            if(commandName == DMS_IS_NFC_SUPPORTED) {
                // The NFC check always receives an empty argument string, whatever the page sent.
                context.appManager.checkNFCSupport(view, commandId, "");
                return true; // prevent further command processing
            }

        }catch (ex : Exception) {
                context.appManager.execErrorJSCallback(view, commandId, ex.message.toString())
        }

        // Reached for unknown names and also after a caught exception, so a command that already
        // got an error callback still returns false.
        return false;
    }

    override fun checkAndRequestDevicePermissions(commandName: String?) : Boolean {
        //no device permission check required
        return true;
    }


}
