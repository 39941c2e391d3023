/*
 * Bridges two web-page commands to AppLanguageManager.language. processCommand either reads the
 * current value into a JSON object under the key "language", or writes the "language" field parsed
 * from the arguments. In both cases it answers through execSuccessJSCallback with the caller's
 * commandId. Any other command name returns false, meaning this plugin did not handle it.
 */
package com.galvovio.navmobile.jsCommandPlugins

import com.galvovio.navmobile.NAVmobileApplication
import com.galvovio.navmobile.managers.AppLanguageManager
import com.galvovio.navmobile.webViewWrapper.IWebViewWrapper

import org.json.JSONObject

class AppLanguageJsPlugin: JsCommandPlugInBase() {

    private val DMS_GET_APP_LANGUAGE = "getAppLanguage"
    private val DMS_SET_APP_LANGUAGE = "setAppLanguage"

    override fun getCommandNames(): Array<String> = arrayOf(DMS_GET_APP_LANGUAGE, DMS_SET_APP_LANGUAGE)

    override fun processCommand(
        commandId: String,
        commandName: String,
        arguments: String,
        view: IWebViewWrapper,
        context: NAVmobileApplication
    ): Boolean {
        when (commandName) {
            DMS_GET_APP_LANGUAGE -> {
                val jsonResult = JSONObject()
                jsonResult.put("language", AppLanguageManager.language)
                context.appManager.execSuccessJSCallback(view, commandId, jsonResult.toString())
                return true
            }
            DMS_SET_APP_LANGUAGE -> {
                val arg = JSONObject(arguments)
                // optString yields an empty string when "language" is absent, so a missing field
                // still overwrites the stored language; JSONObject(arguments) throws on malformed
                // JSON, and then no callback is sent from here.
                AppLanguageManager.language = arg.optString("language")
                context.appManager.execSuccessJSCallback(view, commandId, "")
                return true
            }
        }
        return false
    }

    /**
     * Always true because neither command needs a device permission.
     */
    override fun checkAndRequestDevicePermissions(commandName: String?): Boolean {
        return true
    }


}
