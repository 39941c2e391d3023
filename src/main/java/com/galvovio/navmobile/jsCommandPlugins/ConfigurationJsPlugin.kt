/*
 * Lets the web page write, read and list module settings held by context.webModuleSettings. Each
 * command parses its JSON arguments, calls the settings object and replies through
 * execSuccessJSCallback. Any exception, including a missing "settingName" or malformed JSON,
 * becomes execErrorJSCallback with the exception message. Writes are persisted with
 * saveLocalSettings before the success reply, so a set is saved by the time the page is answered.
 */
package com.galvovio.navmobile.jsCommandPlugins

import com.galvovio.navmobile.NAVmobileApplication
import com.galvovio.navmobile.webViewWrapper.IWebViewWrapper

import org.json.JSONObject

class ConfigurationJsPlugin : JsCommandPlugInBase() {
    private val DMS_SETSETTING = "setSetting"
    private val DMS_GETSETTING = "getSetting"
    private val DMS_RETREIVESETTINGS = "retreiveSettings"

    override fun getCommandNames(): Array<String> {
        return arrayOf(DMS_SETSETTING, DMS_GETSETTING, DMS_RETREIVESETTINGS)
    }

    private fun cmdSetSetting(
        commandId: String, commandName: String, args: String,
        view: IWebViewWrapper, context: NAVmobileApplication
    ) {
        try {
            // getString throws when "settingName" is missing, which lands in the catch as an error
            // callback.
            val json = JSONObject(args)
            val settingName = json.getString("settingName")
            // A missing "value" key stores an empty string rather than removing the setting.
            if (json.has("value")) {
                val value = json.getString("value")
                context.webModuleSettings.setLocalSetting(settingName, value)
            } else {
                context.webModuleSettings.setLocalSetting(settingName, "")
            }
            context.webModuleSettings.saveLocalSettings()
            // The success payload for a set is the text "undefined", not an empty string.
            context.appManager.execSuccessJSCallback(view, commandId, "undefined")
        } catch (ex: Exception) {
            context.appManager.execErrorJSCallback(view, commandId, ex.message)
        }
    }

    private fun cmdGetSetting(
        commandId: String, commandName: String, args: String,
        view: IWebViewWrapper, context: NAVmobileApplication
    ) {
        try {
            val json = JSONObject(args)
            val settingName = json.getString("settingName")
            val value = context.webModuleSettings.getSetting(settingName)
            // Null and empty are both answered with a null payload, so the page cannot tell an
            // unset setting from one stored as "", which is what a set without "value" writes.
            if (value == null || value == "") {
                context.appManager.execSuccessJSCallback(view, commandId, null)
            } else {
                // JSONObject.quote wraps and escapes the value; for example, ab"c becomes "ab\"c",
                // so the page receives a JSON string literal.
                context.appManager.execSuccessJSCallback(view, commandId, JSONObject.quote(value))
            }
        } catch (ex: Exception) {
            context.appManager.execErrorJSCallback(view, commandId, ex.message)
        }
    }

    private fun cmdRetrieveAllSettings(
        commandId: String, commandName: String, args: String,
        view: IWebViewWrapper, context: NAVmobileApplication
    ) {
        try {
            // The settings object builds the whole JSON text, which is passed through unchanged.
            val settings: String = context.webModuleSettings.retrieveAllSetitngsAsJSON()
            context.appManager.execSuccessJSCallback(view, commandId, settings)
        } catch (ex: Exception) {
            context.appManager.execErrorJSCallback(view, commandId, ex.message)
        }
    }

    override fun processCommand(
        commandId: String,
        commandName: String,
        arguments: String,
        view: IWebViewWrapper,
        context: NAVmobileApplication
    ): Boolean {
        // Command names other than the three constants fall through to return false.
        when (commandName) {
            DMS_SETSETTING -> {
                cmdSetSetting(commandId, commandName, arguments, view, context)
                return true
            }
            DMS_GETSETTING -> {
                cmdGetSetting(commandId, commandName, arguments, view, context)
                return true
            }
            DMS_RETREIVESETTINGS -> {
                cmdRetrieveAllSettings(commandId, commandName, arguments, view, context)
                return true
            }
        }
        return false
    }

    override fun checkAndRequestDevicePermissions(commandName: String?): Boolean {
        return true
    }
}
