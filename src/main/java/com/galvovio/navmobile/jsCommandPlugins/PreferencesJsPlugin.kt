/*
 * Stores, reads and removes entries in the app's default SharedPreferences for the page.
 * setPreference takes a JSON object with "key", "value" and an optional "type", writes the value
 * with the matching editor method, applies it asynchronously and answers "{}". getPreference and
 * removePreference take the key as the raw argument string, with at most one double quote stripped
 * from each end. Reading answers with a JSON object of type, value and key wrapped as a
 * single-quoted JavaScript string literal, or with an error callback when the key is absent.
 * Unknown command names return false, and JSON errors in setPreference propagate to the caller.
 */
package com.galvovio.navmobile.jsCommandPlugins

import androidx.preference.PreferenceManager

import com.galvovio.navmobile.NAVmobileApplication
import com.galvovio.navmobile.webViewWrapper.IWebViewWrapper

import org.json.JSONObject

class PreferencesJsPlugin: JsCommandPlugInBase() {

    private val DMS_SET_PREFERENCE = "setPreference"
    private val DMS_GET_PREFERENCE = "getPreference"
    private val DMS_REMOVE_PREFERENCE = "removePreference"

    override fun processCommand(commandId: String, commandName: String, argumentsString: String, currentAppView: IWebViewWrapper, DMSApplication: NAVmobileApplication) : Boolean
    {
        // This local shadows the DMSApplication parameter, so callbacks go through the static
        // application instance, not the one passed in.
        val DMSApplication = NAVmobileApplication.dMSApplication
        val appContext = NAVmobileApplication.appContext
        if (commandName == DMS_SET_PREFERENCE) {
            val editor: android.content.SharedPreferences.Editor = PreferenceManager.getDefaultSharedPreferences(appContext).edit()
            val args = JSONObject(argumentsString)
            // isNull is true both for a missing "type" and for an explicit JSON null, and both
            // fall through to the plain string write.
            val type = if (args.isNull("type")) null else args.getString("type")
            val key = args.getString("key")
            type?.let { typeKeyword ->
                when (typeKeyword) {
                    "boolean" -> {
                        args.getString("key")
                        editor.putBoolean(
                            key,
                            args.getBoolean("value")
                        )
                    }
                    "number" -> {
                        // "number" is stored with putInt, so a fractional value is truncated, e.g.
                        // 2.7 is saved as 2.
                        editor.putInt(
                            key,
                            args.getInt("value")
                        )
                    }
                    "string" -> {
                        editor.putString(
                            key,
                            args.getString("value")
                        )
                    }
                    else -> {
                        // Any other type keyword, e.g. "date", is stored the same way as "string".
                        editor.putString(
                            key,
                            args.getString("value")
                        )
                    }
                }
            } ?: run {
                editor.putString(
                    key,
                    args.getString("value")
                )
            }

            editor.apply()
            DMSApplication.appManager.execSuccessJSCallback(currentAppView, commandId, "{}")
        } else if (commandName == DMS_GET_PREFERENCE) {
            val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(appContext)
            // For example, the argument "\"theme\"" gives the key theme, while an unquoted
            // argument is used as is.
            val key = argumentsString.removePrefix("\"").removeSuffix("\"")
            if(sharedPreferences.contains(key)) {
                val sharedPreference = sharedPreferences.all.getValue(key)

                // Long, Float and string-set values are reported as "Any", though the value itself
                // is still put in the answer.
                val sType = when(sharedPreference) {
                    is String -> "string"
                    is Boolean -> "boolean"
                    is Int -> "number"
                    else -> "Any"
                }

                val answer = JSONObject()
                answer.put("type", sType)
                answer.put("value", sharedPreference)
                answer.put("key", key)
                // Backslashes are doubled before quotes are escaped, so the added escape is not
                // doubled again; {"key":"it's"} is sent as '{"key":"it\'s"}' for the page to read
                // as a JavaScript string.
                DMSApplication.appManager.execSuccessJSCallback(
                    currentAppView,
                    commandId,
                    "'${answer.toString().replace("\\", "\\\\").replace("'", "\\'")}'"
                )
            } else {
                DMSApplication.appManager.execErrorJSCallback(currentAppView, commandId, "Preference not found")
            }
        } else if(commandName == DMS_REMOVE_PREFERENCE) {
            val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(appContext)
            // Removing a key that does not exist still answers with success "{}".
            val key = argumentsString.removePrefix("\"").removeSuffix("\"")
            val editor = sharedPreferences.edit()
            editor.remove(key)
            editor.apply()
            DMSApplication.appManager.execSuccessJSCallback(currentAppView, commandId, "{}")
        } else {
            return false
        }

        return true
    }

    /**
     * Names must match those compared in processCommand exactly, or the command is never routed
     * here.
     */
    override fun getCommandNames() = arrayOf(DMS_SET_PREFERENCE, DMS_GET_PREFERENCE, DMS_REMOVE_PREFERENCE)

    override fun checkAndRequestDevicePermissions(commandName:String?): Boolean = true

}
