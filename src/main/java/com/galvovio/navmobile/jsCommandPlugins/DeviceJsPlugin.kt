/*
 * Receives device-related commands from a web view's JavaScript layer and answers most of them
 * through appManager's success and error callbacks, keyed by the command's commandId.
 * getCommandNames lists the accepted names, and processCommand compares the incoming name against
 * the constants one at a time, then routes it to a private handler or straight to appManager. It
 * returns false when no branch matches. Most handlers read application state (security,
 * configuration, web module settings, default shared preferences) and reply on the calling thread.
 * Sign-up, login and silent sync instead pass a DevicePlugInAsyncHandler to a background thread,
 * which replies later. The shared preference keys server_protocol and server_url are written by
 * deploy, while last_username and last_passw are read by login and rollout state.
 */
package com.galvovio.navmobile.jsCommandPlugins

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import android.view.View
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.preference.PreferenceManager
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager

import com.galvovio.navmobile.NAVmobileApplication
import com.galvovio.navmobile.R
import com.galvovio.navmobile.SyncThread
import com.galvovio.navmobile.UserLoginThread
import com.galvovio.navmobile.UserSignUpThread
import com.galvovio.navmobile.activities.MainActivity
import com.galvovio.navmobile.activities.PreferenceWindow
import com.galvovio.navmobile.backgroundWork.DMAgent
import com.galvovio.navmobile.handlers.DevicePlugInAsyncHandler
import com.galvovio.navmobile.handlers.IPluginAsyncHandler
import com.galvovio.navmobile.managers.ConfigurationManager
import com.galvovio.navmobile.managers.LogManager
import com.galvovio.navmobile.managers.NAVmobileLocationManager
import com.galvovio.navmobile.serverclient.ServerClientFactory
import com.galvovio.navmobile.utils.Hex
import com.galvovio.navmobile.webViewWrapper.IWebViewWrapper

import java.io.File
import java.nio.charset.Charset
import java.nio.charset.StandardCharsets

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Holds no mutable fields of its own. Every handler gets the application object and the web view
 * wrapper as arguments, so the reply always goes to the wrapper that sent the command.
 */
class DeviceJsPlugin : JsCommandPlugInBase() {

    /**
     * Command names exactly as the web layer sends them. processCommand compares with ==, so
     * matching is case-sensitive and "GetDeviceInfo" would not match.
     */
    private val DMS_READNFCTAG = "readNFCTag"
    private val DMS_GETDEVICEINFO = "getDeviceInfo"
    private val DMS_LOGINFO = "logInfo"
    private val DMS_LOGDEBUG = "logDebug"
    private val DMS_LOGERROR = "logError"


    private val DMS_REQUEST_FOCUS = "requestFocus"

    private val DMS_GETSESSIONKEY = "getSessionKey"
    private val DMS_GET_USERNAME = "getUserName"
    private val DMS_GET_APPAREA = "getApparea"

    private val DMS_GET_SECURITY_TOKEN = "getDMSSecurityToken"
    private val DMS_GET_FULL_SERVER_URL = "getFullServerUrl"
    private val DMS_GET_AGENT_ID = "getAgentId"

    private val DMS_CONVERT_TEXT = "convertText"

    private val DMS_VIBRATE = "vibrate"
    private val DMS_CHANGE_PASSWORD = "changePassword"
    private val DMS_LOG_OUT = "logOut"
    private val DMS_SEND_EMAIL = "email"
    private val DMS_GET_LOCATION = "getLocation"
    /**
     * The silent* and run* names are all lowercase, unlike the camelCase names above, and the web
     * layer must send them that way.
     */
    private val DMS_DEPLOY_USER = "silentdeployuser"
    private val DMS_LOGIN_USER = "silentloginuser"
    private val DMS_SILENT_SYNC = "silentsync"
    private val DMS_WIPEOUT = "silentwipeout"
    private val DMS_GET_APP_ROLLOUT_STATE = "getapprolloutstate"
    private val DMS_SHOW_APP_PREFERENCES = "runappsettings"
    private val DMS_LOGIN_SUCCEEDED = "runloginsucceeded"
    private val DMS_RUN_DEFAULT_APP = "rundefaultapp"
    private val DMS_HIDE_PULLTOSYNC = "hidepulltosync"
    private val DMS_SHOW_PULLTOSYNC = "showpulltosync"

    /**
     * Turns any value into a quoted JSON string literal, so callbacks receive a valid JS string.
     * jsQuote("a\"b") yields "a\"b" with the inner quote escaped, and a null value becomes the
     * quoted text "null" because null.toString() is "null".
     */
    private fun jsQuote(value: Any?): String = JSONObject.quote(value.toString())

    /**
     * Advertises the names this plugin accepts; processCommand still returns false for a listed
     * name that has no branch there.
     */
    override fun getCommandNames(): Array<String> {
        return arrayOf(
            DMS_READNFCTAG,
            DMS_GETDEVICEINFO,
            DMS_LOGINFO,
            DMS_LOGDEBUG,
            DMS_LOGERROR,
            DMS_GETSESSIONKEY,
            DMS_REQUEST_FOCUS,
            DMS_GET_USERNAME,
            DMS_GET_APPAREA,
            DMS_GET_SECURITY_TOKEN,
            DMS_GET_FULL_SERVER_URL,
            DMS_GET_AGENT_ID,
            DMS_CONVERT_TEXT,

            DMS_HIDE_PULLTOSYNC,
            DMS_SHOW_PULLTOSYNC,

            DMS_DEPLOY_USER,
            DMS_LOGIN_USER,
            DMS_SILENT_SYNC,
            DMS_WIPEOUT,
            DMS_GET_APP_ROLLOUT_STATE,
            DMS_SHOW_APP_PREFERENCES,
            DMS_LOGIN_SUCCEEDED,
            DMS_RUN_DEFAULT_APP,
            DMS_LOG_OUT,
            DMS_GET_LOCATION,
            DMS_SEND_EMAIL,
            DMS_CHANGE_PASSWORD,
            DMS_VIBRATE
        )
    }

    /**
     * Hides the swipe-refresh layout of the main activity. A missing view is skipped silently and
     * the call still reports success with an empty object.
     */
    private fun cmdHidePullToSyncHandle(commandId: String, commandName: String, args: String, view: IWebViewWrapper, context: NAVmobileApplication) {
        try {
            val v: View? = context.appManager.mainActivity.findViewById(R.id.activity_main_swipe_refresh_layout)
            if (v != null) {
                v.visibility = View.GONE
            }
            context.appManager.execSuccessJSCallback(
                view,
                commandId,
                "{}"
            )
        } catch (e: Exception) {
            context.appManager.execErrorJSCallback(
                view,
                commandId,
                e.message
            )
        }
    }

    /**
     * Same lookup as the hide handler, but makes the swipe-refresh layout visible. Any exception,
     * for example from reaching mainActivity, goes to the error callback with the exception
     * message.
     */
    private fun cmdShowPullToSyncHandle(commandId: String, commandName: String, args: String, view: IWebViewWrapper, context: NAVmobileApplication) {
        try {
            val v: View? = context.appManager.mainActivity.findViewById(R.id.activity_main_swipe_refresh_layout)
            if (v != null) {
                v.visibility = View.VISIBLE
            }
            context.appManager.execSuccessJSCallback(
                view,
                commandId,
                "{}"
            )
        } catch (e: Exception) {
            context.appManager.execErrorJSCallback(
                view,
                commandId,
                e.message
            )
        }
    }

    /**
     * Replies with platform, OS release, shell version and web view version in one object literal.
     */
    private fun getDeviceInfo(commandId: String, commandName: String, args: String, view: IWebViewWrapper, context: NAVmobileApplication) {
        var version: String
        try {
            // The shell version is this package's versionName. Any failure in the lookup is logged
            // and replaced by "1", so the reply is still sent.
            version = context.packageManager.getPackageInfo(context.packageName, 0).versionName
        } catch (e: Exception) {
            Log.e("ERROR", e.message.toString())
            version = "1"
        }
        val webViewVersion = view.getWebViewVersion(true)
        // Built by string concatenation with unquoted keys, so the text is a JavaScript object
        // literal rather than strict JSON, and the values are inserted without escaping.
        val deviceInfoJson = (
                "{" +
                        "platform:\"Android\"," +
                        "version:\"" + Build.VERSION.RELEASE + "\"," +
                        "isDevice:true," +
                        "shellver:\"" + version + "\"," +
                        "webViewVersion:\"" + webViewVersion + "\"" +
                        "}"

                )
        context.appManager.execSuccessJSCallback(
            view,
            commandId,
            deviceInfoJson
        )
    }

    /**
     * Parses args as JSON and logs its message field; optString gives an empty string when message
     * is absent, so an empty line is logged rather than an error.
     */
    private fun cmdLogInfo(commandId: String, commandName: String, args: String, view: IWebViewWrapper, context: NAVmobileApplication) {
        LogManager.info(JSONObject(args).optString("message"))
        context.appManager.execSuccessJSCallback(
            view,
            commandId,
            "{}"
        )
    }

    private fun cmdLogError(commandId: String, commandName: String, args: String, view: IWebViewWrapper, context: NAVmobileApplication) {
        // Same pattern as cmdLogInfo but at error level with a "WEB" tag and an empty third
        // argument; the JS call always gets an empty-object success once logging returns.
        LogManager.error("WEB", JSONObject(args).optString("message"), "")
        context.appManager.execSuccessJSCallback(
            view,
            commandId,
            "{}"
        )
    }

    private fun cmdLogDebug(commandId: String, commandName: String, args: String, view: IWebViewWrapper, context: NAVmobileApplication) {
        LogManager.debug("WEB", JSONObject(args).optString("message"))
        context.appManager.execSuccessJSCallback(
            view,
            commandId,
            "{}"
        )
    }

    /**
     * Shows the raw args text as a long toast, then returns whatever MainActivity.NFCTagData
     * currently holds. It reads a value set elsewhere and does not scan a tag here.
     */
    fun cmdReadNFCTag(commandId: String, commandName: String?, args: String, view: IWebViewWrapper, context: NAVmobileApplication) {
        try {
            Toast.makeText(
                context,
                args,
                Toast.LENGTH_LONG
            ).show()
            // org.json drops a key whose value is null, so when no tag data is stored the reply is
            // {} rather than {"data":null}.
            val jsonResult = JSONObject().put("data", MainActivity.NFCTagData).toString()
            context.appManager.execSuccessJSCallback(
                view,
                commandId,
                jsonResult
            )
        } catch (e: Exception) {
            context.appManager.execErrorJSCallback(
                view,
                commandId,
                e.message
            )
        }
    }

    /**
     * Returns the cached session key, fetching and caching one from the server first when the
     * cache is null or empty.
     */
    private fun cmdGetSessionKey(commandId: String, commandName: String, args: String, view: IWebViewWrapper, context: NAVmobileApplication) {
        try {
            var sessionKey = context.securityManager.sessionKey

            // if it doesn't exist an sesssion key then obtain it from the server
            if (sessionKey == null || sessionKey == "") {
                // Runs on the calling thread with the current user and password, then rereads the
                // key from securityManager rather than using a return value. If the fetch still
                // leaves it null, jsQuote sends the quoted text "null".
                ServerClientFactory.createClient(context).obtainAndCacheSessionKey(
                    context.securityManager.currentUser,
                    context.securityManager.currentPass
                )
                sessionKey = context.securityManager.sessionKey
            }

            context.appManager.execSuccessJSCallback(
                view,
                commandId,
                jsQuote(sessionKey)
            )
        } catch (e: Exception) {
            context.appManager.execErrorJSCallback(
                view,
                commandId,
                e.message
            )
        }
    }

    /**
     * Passes args to uiManager.requestFocus and then always reports an empty-object success,
     * whatever requestFocus did.
     */
    private fun cmdRequestFocus(commandId: String, commandName: String, args: String, view: IWebViewWrapper, context: NAVmobileApplication) {
        context.uiManager.requestFocus(
            view,
            commandId,
            args
        )
        context.appManager.execSuccessJSCallback(
            view,
            commandId,
            "{}"
        )
    }

    /**
     * Sends the current user name as a quoted string; a null user arrives in JS as the quoted text
     * "null".
     */
    private fun cmdGetUserName(commandId: String, commandName: String, args: String, view: IWebViewWrapper, context: NAVmobileApplication) {
        try {
            val userName = context.securityManager.currentUser
            context.appManager.execSuccessJSCallback(
                view,
                commandId,
                jsQuote(userName)
            )
        } catch (e: Exception) {
            // The error text is quoted once here and passed already quoted to the logs and to the
            // error callback, so JS receives a JSON string literal.
            val errMsg = jsQuote("GetUserName err: " + e.message)
            LogManager.error(errMsg)
            Log.e("ERROR", errMsg)
            context.appManager.execErrorJSCallback(
                view,
                commandId,
                errMsg
            )
        }
    }

    /**
     * Resolves the app area, letting the appArea key in default shared preferences override the
     * web module setting of the same name.
     */
    private fun cmdGetAppArea(commandId: String, commandName: String, args: String, view: IWebViewWrapper, context: NAVmobileApplication) {
        try {
            var appArea = PreferenceManager.getDefaultSharedPreferences(context).getString("appArea", "")
            // Both null and empty count as unset, so an empty stored value falls through to
            // webModuleSettings.
            appArea = if (appArea.isNullOrEmpty()) {
                context.webModuleSettings.getSetting("appArea")
            } else {
                appArea
            }
            context.appManager.execSuccessJSCallback(
                view,
                commandId,
                jsQuote(appArea)
            )
        } catch (e: Exception) {
            val errMsg = jsQuote("GetAppArea err: " + e.message)
            LogManager.error(errMsg)
            Log.e("ERROR", errMsg)
            context.appManager.execErrorJSCallback(
                view,
                commandId,
                errMsg
            )
        }
    }

    /**
     * Expects args like {"url":"..."} and returns the security string that securityManager
     * calculates for that endpoint.
     */
    private fun cmdGetDmsSecurityToken(commandId: String, commandName: String, args: String, view: IWebViewWrapper, context: NAVmobileApplication) {
        try {
            // Shadows the String parameter with the parsed object. A missing url key makes
            // getString throw JSONException, which the catch below reports as "GetDmsSecurityToken
            // err: ...".
            val args = JSONObject(args)
            val endpointUrl = args.getString("url")

            val dmsSecurityToken = context.securityManager.calculateSecurityString(endpointUrl)
            context.appManager.execSuccessJSCallback(
                view,
                commandId,
                jsQuote(dmsSecurityToken)
            )
        } catch (e: Exception) {
            val errMsg = jsQuote("GetDmsSecurityToken err: " + e.message)
            LogManager.error(errMsg)
            Log.e("ERROR", errMsg)
            context.appManager.execErrorJSCallback(
                view,
                commandId,
                errMsg
            )
        }
    }

    /**
     * Returns configManager.baseServerUrl as a quoted string. On failure the prefixed text is only
     * logged, and JS receives just the quoted exception message.
     */
    private fun cmdGetFullServerUrl(commandId: String, commandName: String, args: String, view: IWebViewWrapper, context: NAVmobileApplication) {
        try {
            context.appManager.execSuccessJSCallback(
                view,
                commandId,
                jsQuote(context.configManager.baseServerUrl)
            )
        } catch (e: Exception) {
            val errMsg = "GetFullServerUrl err: " + e.message
            LogManager.error(errMsg)
            context.appManager.execErrorJSCallback(
                view,
                commandId,
                jsQuote(e.message)
            )
        }
    }

    /**
     * Returns configManager.deviceId as the agent id, with the same error handling as
     * cmdGetFullServerUrl.
     */
    private fun cmdGetAgentId(commandId: String, commandName: String, args: String, view: IWebViewWrapper, context: NAVmobileApplication) {
        try {
            context.appManager.execSuccessJSCallback(
                view,
                commandId,
                jsQuote(context.configManager.deviceId)
            )
        } catch (e: Exception) {
            val errMsg = "GetAgentId err: " + e.message
            LogManager.error(errMsg)
            context.appManager.execErrorJSCallback(
                view,
                commandId,
                jsQuote(e.message)
            )
        }
    }

    /**
     * Checks commandName against each constant in order and returns true once a branch has run. A
     * branch returns true even when its handler replied with an error, so true means "claimed",
     * not "succeeded"; no match returns false.
     */
    override fun processCommand(commandId: String, commandName: String, arguments: String, view: IWebViewWrapper, context: NAVmobileApplication): Boolean {
        if (commandName == DMS_GETDEVICEINFO) {
            this.getDeviceInfo(
                commandId,
                commandName,
                arguments,
                view,
                context
            )
            return true
        }

        if (commandName == DMS_LOGINFO) {
            this.cmdLogInfo(
                commandId,
                commandName,
                arguments,
                view,
                context
            )
            return true
        }

        if (commandName == DMS_LOGDEBUG) {
            this.cmdLogDebug(
                commandId,
                commandName,
                arguments,
                view,
                context
            )
            return true
        }

        if (commandName == DMS_LOGERROR) {
            this.cmdLogError(
                commandId,
                commandName,
                arguments,
                view,
                context
            )
            return true
        }

        if (commandName == DMS_READNFCTAG) {
            this.cmdReadNFCTag(
                commandId,
                commandName,
                arguments,
                view,
                context
            )
            return true
        }

        if (commandName == DMS_GETSESSIONKEY) {
            this.cmdGetSessionKey(
                commandId,
                commandName,
                arguments,
                view,
                context
            )
            return true
        }

        if (commandName == DMS_REQUEST_FOCUS) {
            this.cmdRequestFocus(
                commandId,
                commandName,
                arguments,
                view,
                context
            )
            return true
        }

        if (commandName == DMS_GET_USERNAME) {
            this.cmdGetUserName(
                commandId,
                commandName,
                arguments,
                view,
                context
            )
            return true
        }

        if (commandName == DMS_GET_APPAREA) {
            this.cmdGetAppArea(
                commandId,
                commandName,
                arguments,
                view,
                context
            )
            return true
        }

        if (commandName == DMS_GET_SECURITY_TOKEN) {
            this.cmdGetDmsSecurityToken(
                commandId,
                commandName,
                arguments,
                view,
                context
            )
            return true
        }

        if (commandName == DMS_GET_FULL_SERVER_URL) {
            this.cmdGetFullServerUrl(
                commandId,
                commandName,
                arguments,
                view,
                context
            )
            return true
        }

        if (commandName == DMS_GET_AGENT_ID) {
            this.cmdGetAgentId(
                commandId,
                commandName,
                arguments,
                view,
                context
            )
            return true
        }

        if (commandName == DMS_CONVERT_TEXT) {
            this.cmdConvertText(
                commandId,
                commandName,
                arguments,
                view,
                context
            )
            return true
        }

        // vibrate, changePassword and logOut go straight to appManager with the raw argument text,
        // and those calls are left to send their own replies.
        if (commandName == DMS_VIBRATE) {
            context.appManager.vibrate(
                view,
                commandId,
                arguments
            )
            return true
        }

        if (commandName == DMS_CHANGE_PASSWORD) {
            context.appManager.changePassword(view, commandId, arguments)
            return true
        }

        if (commandName == DMS_LOG_OUT) {
            context.appManager.logOut(view, commandId, arguments)
            return true
        }

        // Email needs the storage permission before composeEmail runs.
        if (commandName == DMS_SEND_EMAIL) {

            // ContextCompat.checkSelfPermission returns either PERMISSION_GRANTED or
            // PERMISSION_DENIED, so any state other than granted takes the request path.
            val permissionState = ContextCompat.checkSelfPermission(context,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
            // If the permission is not granted, request it.
            if (permissionState != PackageManager.PERMISSION_GRANTED) {

                // remember the command waiting for the permission result
                context.appManager.mainActivity.lastCommandId = commandId

                // Stores commandId on mainActivity first so the permission result can be tied back
                // to this command, then asks the user for WRITE_EXTERNAL_STORAGE with request code
                // 700.
                ActivityCompat.requestPermissions(
                    context.appManager.mainActivity,
                    arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                    700
                )
                // The JS call fails at once with "Missing Storage Permissions" while the dialog is
                // still open, so the web layer must retry after the user grants it.
                context.appManager.execErrorJSCallback(view, commandId, "Missing Storage Permissions")
            } else {
                context.appManager.composeEmail(view, commandId, arguments)
            }
            return true
        }

        // Location first asks for location permissions, then checks whether location services are
        // on; only when statusCheck passes does appManager.getLocation run.
        if (commandName == DMS_GET_LOCATION) {
            // The Boolean result is ignored here, so a request that could not be launched does not
            // stop the status check below.
            checkAndRequestDevicePermissions()
            // When location services are off, the reply is the localized
            // err_msg_location_services_disabled text.
            if (!NAVmobileLocationManager.statusCheck(context.appManager.mainActivity)) {
                context.appManager.execErrorJSCallback(
                    view,
                    commandId,
                    context.getString(R.string.err_msg_location_services_disabled)
                )
            } else {
                context.appManager.getLocation(view, commandId, arguments)
            }
            return true
        }

        if (commandName == DMS_DEPLOY_USER) {
            this.cmdDeployUser(
                commandId,
                commandName,
                arguments,
                view,
                context
            )
            return true
        }

        if (commandName == DMS_LOGIN_USER) {
            this.cmdLoginUser(
                commandId,
                commandName,
                arguments,
                view,
                context
            )
            return true
        }

        // Extra guard so that an exception escaping cmdSilentSync still reaches the error callback
        // instead of leaving the JS call unanswered.
        if (commandName == DMS_SILENT_SYNC) {
            try {
                this.cmdSilentSync(
                    commandId,
                    commandName,
                    arguments,
                    view,
                    context
                )
            } catch (e: Exception) {
                context.appManager.execErrorJSCallback(
                    view,
                    commandId,
                    e.message
                )
            }
            return true
        }

        if (commandName == DMS_WIPEOUT) {
            this.cmdWipeOut(
                commandId,
                commandName,
                arguments,
                view,
                context
            )
            return true
        }

        if (commandName == DMS_GET_APP_ROLLOUT_STATE) {
            this.cmdGetAppRolloutState(
                commandId,
                commandName,
                arguments,
                view,
                context
            )
            return true
        }

        if (commandName == DMS_SHOW_APP_PREFERENCES) {
            this.cmdShowPreferences(
                commandId,
                commandName,
                arguments,
                view,
                context
            )
            return true
        }

        if (commandName == DMS_RUN_DEFAULT_APP) {
            this.cmdRunDefaultApp(
                commandId,
                commandName,
                arguments,
                view,
                context
            )
            return true
        }


        // Unmatched names return false, leaving the command to whatever tries next.
        return false
    }

    /**
     * Deploys a user: reads the credentials and server options from JSON, records the server
     * settings in default shared preferences, then starts UserSignUpThread, which replies through
     * the handler.
     */
    private fun cmdDeployUser(commandId: String, commandName: String, arguments: String, view: IWebViewWrapper, context: NAVmobileApplication) {
        try {
            // userName, currentPassword, newPassword and isDemo are required; a missing one throws
            // JSONException, which is reported quoted to JS. isDemo may be a JSON boolean or the
            // strings "true" or "false".
            val argsToConfigure = JSONObject(arguments)
            val tmpUser = argsToConfigure.getString("userName")
            val tmpOldPassword = argsToConfigure.getString("currentPassword")
            val tmpNewPassword = argsToConfigure.getString("newPassword")
            val isDemoMode = argsToConfigure.getBoolean("isDemo")
            val signUpCode: String
            var serverUrl = ""

            // signUpCode is optional and falls back to a fixed literal when absent.
            if (argsToConfigure.has("signUpCode")) {
                signUpCode = argsToConfigure.getString("signUpCode")
            } else {
                // default sign-up code when none is given
                signUpCode = "1234567"
            }

            if (argsToConfigure.has("legacyServerUrl")) {
                serverUrl = argsToConfigure.getString("legacyServerUrl")
            }

            //Check ssl
            if (argsToConfigure.has("legacyServerUrlSSL")) {
                // Only the exact text "on" enables SSL. For example "on" stores true, while
                // "true", "ON" or "yes" store false.
                var useSSL = argsToConfigure.getString("legacyServerUrlSSL")
                if (useSSL == "on") {
                    useSSL = true.toString()
                } else {
                    useSSL = false.toString()
                }

                //Store in preferences
                var prefs = PreferenceManager.getDefaultSharedPreferences(context)
                var editor = prefs.edit()
                // server_protocol is written on every deploy, to the parsed flag or to false when
                // legacyServerUrlSSL is absent, so a setting from an earlier deploy never
                // survives.
                editor.putBoolean("server_protocol", useSSL == "true")
                editor.apply()
            } else {
                // reset value to false
                var prefs = PreferenceManager.getDefaultSharedPreferences(context)
                var editor = prefs.edit()
                editor.putBoolean("server_protocol", false)
                editor.apply()
            }

            // A non-empty legacyServerUrl replaces server_url; otherwise the key is removed. These
            // writes use apply(), which updates the in-memory preferences at once and saves to
            // disk in the background.
            if (!serverUrl.isNullOrEmpty()) {
                var prefs = PreferenceManager.getDefaultSharedPreferences(context)
                var editor = prefs.edit()
                editor.putString("server_url", serverUrl)
                editor.apply()
            } else {
                var prefs = PreferenceManager.getDefaultSharedPreferences(context)
                var editor = prefs.edit()
                editor.remove("server_url")
                editor.apply()
            }

            // The handler carries context, view and commandId so the background thread can resolve
            // or reject this exact JS call later.
            val handler: IPluginAsyncHandler = DevicePlugInAsyncHandler(
                context,
                view,
                commandId
            )
            val task = UserSignUpThread(
                handler, signUpCode, tmpUser, tmpOldPassword, tmpNewPassword,
                isDemoMode, context
            )
            // Returns right after starting the thread; no reply is sent here on the success path.
            task.start()
        } catch (json: JSONException) {
            // Only JSON errors are caught here. Other exceptions leave this method and the JS call
            // gets no reply from this handler.
            context.appManager.execErrorJSCallback(
                view,
                commandId,
                jsQuote(json.message)
            )
            json.printStackTrace()
        }
    }

    /**
     * Logs a user in on a background UserLoginThread, first putting the remembered password in
     * place of the masked placeholder when that is allowed.
     */
    private fun cmdLoginUser(commandId: String, commandName: String, arguments: String, view: IWebViewWrapper, context: NAVmobileApplication) {
        try {
            val args = JSONObject(arguments)
            var username = args.getString("userName")
            var password = args.getString("password")

            val handler: IPluginAsyncHandler = DevicePlugInAsyncHandler(
                context,
                view,
                commandId
            )
            // Check if password assistance must be used for this app
            val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
            // All three must hold: a remembered last_passw exists, the disablePasswordAssistance
            // setting is not "true", and the password sent is the literal asterisk string. Any
            // other password is used exactly as typed.
            if (sharedPreferences.contains("last_passw") && context.webModuleSettings.getSetting("disablePasswordAssistance") != "true" && password == "******") {
                // contains() was checked just above, so getString returns the stored value; !!
                // turns a stored null into an exception.
                password = sharedPreferences.getString("last_passw", password)!!
            }

            // The reply comes later from UserLoginThread through the handler; this method sends
            // nothing on success.
            val task = UserLoginThread(handler, username, password, context)
            task.start()

        } catch (e: JSONException) {
            // failed to extract JSON data from the encoded parameter
            context.appManager.execErrorJSCallback(
                view,
                commandId,
                jsQuote(e.message)
            )
            e.printStackTrace()
        }
    }

    //Load main settings via pref activity
    private fun cmdShowPreferences(commandId: String, commandName: String, arguments: String, view: IWebViewWrapper, context: NAVmobileApplication) {
        // Opens PreferenceWindow for result with request code 0. No success callback is sent here,
        // only an error callback if starting the activity throws.
        try {
            val intent = Intent(context, PreferenceWindow::class.java)
            context.appManager.mainActivity.startActivityForResult(intent, 0)
        } catch (e: Exception) {
            context.appManager.execErrorJSCallback(
                view,
                commandId,
                jsQuote(e.message)
            )
            e.printStackTrace()
        }
    }

    /**
     * Reloads the default web module: when its folder has neither the home nor the index file, the
     * system sync task runs instead of a hosted app.
     */
    private fun cmdRunDefaultApp(commandId: String, commandName: String, arguments: String, view: IWebViewWrapper, context: NAVmobileApplication) {
        try {
            // Clearing lastLoadedUrl before either load keeps the main activity from reopening the
            // previous page.
            context.configManager.lastLoadedUrl = null
            val defaultWebModuleFolder = context.fileManager.retrieveDefaultWebModuleFolderPath()
            //Check whether there is a default web module: home or index page
            val defaultHomePage =
                File(defaultWebModuleFolder + "/" + ConfigurationManager.ROOT_WEB_HOME_FILE_NAME)
            val defaultIndexPage =
                File(defaultWebModuleFolder + "/" + ConfigurationManager.ROOT_WEB_INDEX_FILE_NAME)

            // Either file alone is enough to count as a default module.
            if (!defaultHomePage.exists() && !defaultIndexPage.exists()) {
                context.appManager.mainActivity.loadSystemSyncTask()
            } else {
                // The app code is resolved and stored as currentAppCode before loadHostedWebApp,
                // which runs with that code already set. Neither path sends a success callback.
                val appCode = context.configManager.retrieveAppCode()
                context.configManager.currentAppCode = appCode
                context.appManager.mainActivity.loadHostedWebApp()
            }
        } catch (e: Exception) {
            context.appManager.execErrorJSCallback(
                view,
                commandId,
                jsQuote(e.message)
            )
            e.printStackTrace()
        }
    }

    /**
     * Starts a full sync. On success the reply comes from SyncThread through the handler; any
     * failure before that is rejected with a JSON error object.
     */
    private fun cmdSilentSync(commandId: String, commandName: String, arguments: String, view: IWebViewWrapper, context: NAVmobileApplication) {
        // Created outside the try so the catch block can reject through the same handler.
        val handler = DevicePlugInAsyncHandler(
            context,
            view,
            commandId
        )

        try {
            // Fails fast when offline, using the localized no-coverage text as the error message.
            if (!context.networkManager.isNetworkOnline()) {
                throw Exception(context.getString(R.string.err_msg_no_internet_coverage))
            }
            // clear the web view cache
            view.clearCache()

            // Marks sync as started. Then it queues a one-time DMAgent work request with input
            // syncType "full", which WorkManager runs only on a connected network, and starts
            // SyncThread. Both are started on every successful pass.
            context.synchronizationStatus.setStartedState()
            // Setup the synctype to be full by default
            var syncType = "full"

            // QUEUE WORK

            // Create the Data object passing the sync type to the worker
            val data = Data.Builder().putString("syncType", syncType).build()

            // Constraints
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()

            // ...then create a OneTimeWorkRequest that uses those constraints
            val runDialogAgent = OneTimeWorkRequest.Builder(DMAgent::class.java)
                .setInputData(data)
                .setConstraints(constraints)
                .build()

            // ENQUEUE WORK
            val instance = WorkManager.getInstance(context)
                .enqueue(runDialogAgent)

            // Start a new thread to sync with server
            val syncThread = SyncThread(handler, context)
            syncThread.start()
        } catch (e: Exception) {
            // The message goes inside a JSON object, for example {"message":"<no internet text>"}.
            // org.json drops a null value, so an exception without a message yields {}.
            val jsonError = JSONObject()
            jsonError.put("message", e.message)
            val errMsg = jsonError.toString()
            // Inform JS of error
            handler.reject(errMsg)
            e.printStackTrace()
        }
    }

    /**
     * Wipes configuration, prepares the system app, reports success, then relaunches MainActivity
     * in a fresh task and ends the process.
     */
    private fun cmdWipeOut(commandId: String, commandName: String, arguments: String, view: IWebViewWrapper, context: NAVmobileApplication) {
        try {
            var isForce = false
            if (arguments != null) { // read the force flag
                var args = JSONObject(arguments)
                // optBoolean gives false when force is absent or not boolean-like. Text that is
                // not a JSON object makes JSONObject throw JSONException, which is reported
                // quoted.
                isForce = args.optBoolean("force", false)
            }

            // wipeOut runs before prepareSysApp, and both get the same force flag.
            context.configManager.wipeOut(isForce)
            context.configManager.prepareSysApp(isForce)

            // Success is reported before the relaunch because the process exits right after, so no
            // later callback could run.
            context.appManager.execSuccessJSCallback(
                view,
                commandId,
                "{}"
            )

            context.configManager.lastLoadedUrl = null
            // Switches to the "SYS" app code with no last URL before the new MainActivity starts.
            context.configManager.currentAppCode = "SYS"

            val sysAppHomeIntent =
                Intent(
                    context,
                    MainActivity::class.java
                )
            // NEW_TASK is required when starting an activity from a non-activity context such as
            // the application, and CLEAR_TASK discards the existing task so the app restarts from
            // MainActivity.
            sysAppHomeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(sysAppHomeIntent)

            //Quit this app
            Runtime.getRuntime().exit(0)
            context.appManager.mainActivity.loadHostedWebApp()
        } catch (e: JSONException) {
            context.appManager.execErrorJSCallback(
                view,
                commandId,
                jsQuote(e.message)
            )
            e.printStackTrace()
        }
    }

    /**
     * Tells the web layer which startup flow to run: deploy, login or demo login, plus whether the
     * password can be filled in, whether live link is forced and the last user name.
     */
    private fun cmdGetAppRolloutState(commandId: String, commandName: String, arguments: String, view: IWebViewWrapper, context: NAVmobileApplication) {
        try {
            var lastUserName = ""
            var automaticPassword = false
            var mustStartDeployProcess = false
            var mustStartLoginProcess = false
            var mustStartDemoLoginProcess = false

            // Deploy is forced only when the server URL is null, empty or starts with a colon, for
            // example ":8080", and the server.mode preference is also null or empty.
            val currentServerUrl = context.configManager.serverUrl
            val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
            val serverMode = sharedPreferences.getString("server.mode", "")

            val forceLiveLink: Boolean
            val tmpString = context.webModuleSettings.getSetting("ForceLiveLink")
            // Only the exact setting "true" turns forceLiveLink on; null, "TRUE" or "1" give
            // false.
            forceLiveLink = if (tmpString == "true") {
                true
            } else {
                false
            }

            // check if deploy should be forced
            if ((currentServerUrl.isNullOrEmpty() || currentServerUrl.startsWith(":")) && serverMode.isNullOrEmpty()) {
                // a server url hasn't been defined
                mustStartDeployProcess = true
            } else if (context.configManager.isDemoMode) {
                // Outside the deploy case, demo mode always selects demo login. A non-demo device
                // selects login when checkDataBase returns true.
                mustStartDemoLoginProcess = true
            } else if (!(context.configManager.isDemoMode) && context.databaseManager.checkDataBase()) {
                mustStartLoginProcess = true
            }

            // if none of the deploy, login or forced login conditions were matched then check if there is an authenticated user at this moment
            if (!mustStartDeployProcess && !mustStartDemoLoginProcess && !mustStartLoginProcess && !context.securityManager.isAuthenticated) {
                // Fallback when no branch above chose a flow and nobody is authenticated. For
                // example, a non-demo device with a server URL, no database and no signed-in user
                // still gets mustStartLoginProcess true; if the user is authenticated, all three
                // flags stay false.
                if (context.configManager.isDemoMode) {
                    mustStartDemoLoginProcess = true
                } else {
                    mustStartLoginProcess = true
                }
            }

            // lastUserName stays empty without last_username. automaticPassword also needs a
            // stored last_passw and assistance not disabled, the same test cmdLoginUser uses to
            // swap in the stored password.
            if (sharedPreferences.contains("last_username")) {
                lastUserName = sharedPreferences.getString("last_username", "").toString()
                if (sharedPreferences.contains("last_passw") && context.webModuleSettings.getSetting("disablePasswordAssistance") != "true") {
                    automaticPassword = true
                }
            }

            // Keys are always present and flags are JSON booleans, for example
            // {"mustStartDeployProcess":true,"mustStartLoginProcess":false,...,"lastUserName":""}.
            val responseJson = JSONObject()
            responseJson.put("mustStartDeployProcess", mustStartDeployProcess)
            responseJson.put("mustStartLoginProcess", mustStartLoginProcess)
            responseJson.put("mustStartDemoLoginProcess", mustStartDemoLoginProcess)
            responseJson.put("automaticPassword", automaticPassword)
            responseJson.put("forceLiveLink", forceLiveLink)
            responseJson.put("lastUserName", lastUserName)

            context.appManager.execSuccessJSCallback(
                view,
                commandId,
                responseJson.toString()
            )
        } catch (e: JSONException) {
            context.appManager.execErrorJSCallback(
                view,
                commandId,
                jsQuote(e.message)
            )
            e.printStackTrace()
        }
    }

    // LOCATION MANAGEMENT

    override fun checkAndRequestDevicePermissions(commandName: String?): Boolean {
        // Returns false without asking when mainActivity is null.
        if (mainActivity == null) {
            return false
        }
        var currLifeCycle = NAVmobileApplication.dMSApplication.appManager.mainActivity
            .lifecycle
        // The permission launcher is used only while the main activity is at least STARTED.
        // Otherwise nothing is requested, but the method still returns true.
        if (currLifeCycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
            // Asks for fine and coarse location together; the outcome arrives through the
            // launcher's callback on the activity, not through this method.
            NAVmobileApplication.dMSApplication.appManager.mainActivity.getGPSLocationRequestLauncher
                .launch(
                    arrayOf(
                        android.Manifest.permission.ACCESS_FINE_LOCATION,
                        android.Manifest.permission.ACCESS_COARSE_LOCATION
                    )
                )
        }
        return true
    }

    /**
     * Encodes text into bytes in a named charset. The input key holds either one object or an
     * array of objects, and the reply is always a JSON array of results.
     */
    private fun cmdConvertText(commandId: String, commandName: String, args: String, view: IWebViewWrapper, context: NAVmobileApplication) {
        try {
            val jsonArgs = JSONObject(args)
            // optJSONObject returns null when input is an array, and optJSONArray returns null
            // when it is an object, so exactly one branch below can run. If input is missing or of
            // another type, the reply is [].
            val jsonBlockOpt = jsonArgs.optJSONObject("input")
            val jsonArrayOpt = jsonArgs.optJSONArray("input")
            val resultArray = JSONArray()

            // process the JSON input as an JSON array
            if (jsonBlockOpt != null) { // JSON block input
                val convertedBlock = convertText(jsonBlockOpt)
                resultArray.put(convertedBlock)
            } else if (jsonArrayOpt != null) { // JSON array input
                val jsonDataLen = jsonArrayOpt.length()
                for (ix in 0 until jsonDataLen) {
                    // Array entries that are not objects are skipped, so the result can be shorter
                    // than the input. For example [ {..}, 5, {..} ] yields two results.
                    val jsonBlock = jsonArrayOpt.optJSONObject(ix)
                    if (jsonBlock != null) {
                        val convertedBlock = convertText(jsonBlock)
                        resultArray.put(convertedBlock)
                    }
                }
            }

            context.appManager.execSuccessJSCallback(
                view,
                commandId,
                resultArray.toString()
            )
        } catch (e: JSONException) {
            // A result block missing encoding or value makes convertText throw JSONException, and
            // the whole command fails instead of returning the results already converted.
            context.appManager.execErrorJSCallback(
                view,
                commandId,
                jsQuote(e.message)
            )
            e.printStackTrace()
        }
    }

    /**
     * Returns {"value": <Hex.encodeHexString of the bytes>, "byteLength": <byte count>} for one
     * block. For example "hé" in utf-8 gives the three bytes 68 C3 A9 and byteLength 3.
     */
    private fun convertText(inputData: JSONObject): JSONObject {
        // Both encoding and value are required; getString throws JSONException when either is
        // absent.
        val encodingTag: String = inputData.getString("encoding")
        val value: String = inputData.getString("value")
        var hexValue: String = ""
        var outBytes: ByteArray = value.toByteArray()
        val result = JSONObject()

        // The listed spellings are matched exactly, so a variant such as "Utf-8" goes to the else
        // branch, where Charset.forName resolves names regardless of case.
        when (encodingTag) {
            "UTF-8", "utf-8" -> {
                outBytes = value.toByteArray(StandardCharsets.UTF_8)
                hexValue = Hex.encodeHexString(outBytes)
            }

            "UTF-16", "utf-16" -> {
                // Java's UTF-16 encoder writes a big-endian byte-order mark first, so "A" becomes
                // FE FF 00 41 and byteLength is 4, not 2.
                outBytes = value.toByteArray(StandardCharsets.UTF_16)
                hexValue = Hex.encodeHexString(outBytes)
            }

            "ASCII", "ascii" -> {
                // Characters outside US-ASCII are encoded as '?', so "é" gives one byte, 3F.
                outBytes = value.toByteArray(StandardCharsets.US_ASCII)
                hexValue = Hex.encodeHexString(outBytes)
            }

            else -> {
                // Charset.forName throws IllegalArgumentException subclasses for both malformed
                // and unsupported names, so one catch covers both.
                try {
                    val charset: Charset = Charset.forName(encodingTag)
                    outBytes = value.toByteArray(charset)
                    hexValue = Hex.encodeHexString(outBytes)
                } catch (e: IllegalArgumentException) {
                    // unknown or invalid charset name: fall back to an empty value
                    e.printStackTrace()
                    // On an unknown charset the value is empty, but byteLength still counts the
                    // UTF-8 bytes. For example encoding "bogus" with value "abc" gives
                    // {"value":"","byteLength":3}.
                    hexValue = ""
                    outBytes = value.toByteArray(StandardCharsets.UTF_8)

                }
            }
        }

        result.put("value", hexValue)
        // byteLength is taken from the bytes actually encoded, so it matches the hex value in
        // every branch except the unknown-charset fallback.
        result.put("byteLength", outBytes.size)

        return result
    }
}
