/*
 * Exposes the application's context storage to the web view as a key-value store. Commands can
 * read one key, set or remove one key, or clear every key. Each handler parses its JSON arguments
 * where needed and calls the storage held by the application. It then answers with the app
 * manager's success callback, or with the error callback carrying the message of any exception,
 * such as a missing "key". ctxRemove and ctxRemoveItem share one handler.
 */
package com.galvovio.navmobile.jsCommandPlugins

import com.galvovio.navmobile.NAVmobileApplication
import com.galvovio.navmobile.webViewWrapper.IWebViewWrapper

import org.json.JSONObject

class TaskContextJsPlugin : JsCommandPlugInBase() {

    private val CMD_CTXGETITEM = "ctxGetItem";
    private val CMD_CTXSETITEM = "ctxSetItem";
    private val CMD_CTXCLEAR = "ctxClear";
    private val CMD_CTXREMOVEITEM = "ctxRemoveItem";
    private val CMD_CTXREMOVE = "ctxRemove";

    override fun getCommandNames(): Array<String> {
        return arrayOf(CMD_CTXGETITEM, CMD_CTXSETITEM, CMD_CTXCLEAR, CMD_CTXREMOVEITEM, CMD_CTXREMOVE)
    }

    private fun cmdGetContext(commandId: String, commandName: String, args: String, view: IWebViewWrapper, context : NAVmobileApplication) {
        try {
            val jsonObject = JSONObject(args);

            // getString throws when "key" is absent, so the error callback is sent before storage
            // is read.
            val key : String = jsonObject.getString("key");

            val contextStorage = context.contextStorage;

            val valueStr = contextStorage.getItem(key);

            // The value goes back as a single-quoted JavaScript string. Backslashes are doubled
            // first and quotes escaped second, so a'b\c becomes 'a\'b\\c'; escaping quotes first
            // would then double the backslash just added. A missing key yields the bare literal
            // null.
            context.appManager.execSuccessJSCallback(view, commandId, if (valueStr == null) "null" else "'${valueStr.replace("\\", "\\\\").replace("'", "\\'")}'")
        }catch (ex : Exception) {
            context.appManager.execErrorJSCallback(view, commandId, ex.message)
        }
    }

    private fun cmdSetContext(commandId: String, commandName: String, args: String, view: IWebViewWrapper, context : NAVmobileApplication) {
        try {
            val jsonObject = JSONObject(args);

            val key = jsonObject.getString("key");

            // Without a "value" field the call acts as removal, so ctxSetItem with only a key
            // behaves like ctxRemoveItem.
            if(jsonObject.has("value")) {
                val valueJson : String = jsonObject.getString("value");
                val contextStorage = context.contextStorage;
                contextStorage.setItem(key, valueJson)
            }else {
                //remove item
                val contextStorage = context.contextStorage;
                contextStorage.removeItem(key)
            }


            // Sent after both setting and removing, with an empty JSON object as the result.
            context.appManager.execSuccessJSCallback(view, commandId, "{}")
        }catch (ex : Exception) {
            context.appManager.execErrorJSCallback(view, commandId, ex.message)
        }
    }

    private fun cmdClearContext(commandId: String, commandName: String, args: String, view: IWebViewWrapper, context : NAVmobileApplication) {
        try {
            val contextStorage = context.contextStorage;
            // Removes every stored item; args are not read.
            contextStorage.removeAllItems();
            context.appManager.execSuccessJSCallback(view, commandId, "{}")
        }catch (ex : Exception) {
            context.appManager.execErrorJSCallback(view, commandId, ex.message)
        }
    }

    private fun cmfRemoveContextItem(commandId: String, commandName: String, args: String, view: IWebViewWrapper, context : NAVmobileApplication) {
        try {
            val jsonObject = JSONObject(args);

            val key : String = jsonObject.getString("key");

            val contextStorage = context.contextStorage;

            contextStorage.removeItem(key);

            context.appManager.execSuccessJSCallback(view, commandId, "{}")
        }catch (ex : Exception) {
            context.appManager.execErrorJSCallback(view, commandId, ex.message)
        }
    }

    /**
     * Unknown names return false. Each matched name returns true whether its handler succeeded or
     * sent an error callback.
     */
    override fun processCommand(commandId: String, commandName: String, arguments: String, view: IWebViewWrapper, context: NAVmobileApplication) : Boolean {
        if( commandName == CMD_CTXGETITEM) {
            cmdGetContext(commandId, commandName, arguments, view, context);
            return true; // prevent further command processing
        }
        if(commandName == CMD_CTXSETITEM) {
            cmdSetContext(commandId, commandName, arguments, view, context);
            return true; // prevent further command processing
        }
        if(commandName == CMD_CTXCLEAR) {
            cmdClearContext(commandId, commandName, arguments, view, context);
            return true; // prevent further command processing
        }

        // Two command names share one behavior: both remove the single item named by "key".
        if( commandName == CMD_CTXREMOVE ||
            commandName == CMD_CTXREMOVEITEM
        ) {
            cmfRemoveContextItem(commandId, commandName, arguments, view, context);
            return true;
        }

        return false;

    }

    override fun checkAndRequestDevicePermissions(commandName: String?) : Boolean {
        //no device permission check required
        return true;
    }


}
