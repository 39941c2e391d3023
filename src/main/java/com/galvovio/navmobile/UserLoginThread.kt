/*
 * Performs an interactive login on a background thread and settles the async handler with either
 * "{}" or a JSON object holding a message. Before the login, a cloud client that lacks Amplify
 * configuration fetches it when the network is online, using the trimmed user name and the
 * configured app area. On success the credentials are saved to the default shared preferences. Any
 * exception from either step rejects with its message.
 */
package com.galvovio.navmobile

import androidx.preference.PreferenceManager

import com.galvovio.navmobile.handlers.IPluginAsyncHandler
import com.galvovio.navmobile.managers.ConfigurationManager
import com.galvovio.navmobile.managers.LogManager
import com.galvovio.navmobile.serverclient.HavanaCloudClient
import com.galvovio.navmobile.serverclient.ServerClientFactory

import java.util.Locale
import org.json.JSONObject

class UserLoginThread(private val mHandler: IPluginAsyncHandler,
                      private val userName: String,
                      private val password: String,
                      private val ctx: NAVmobileApplication): Thread(){

    override fun run() {
        try {

            val serverClient = ServerClientFactory.createClient(ctx)

            if(serverClient is HavanaCloudClient) {
                if (!ConfigurationManager.awsAmplifyConfifgured) {
                    // When offline the fetch is skipped and the login below is still attempted.
                    if(ctx.networkManager.isNetworkOnline) {
                        serverClient.obtainAmplifyConfiguration(
                            userName.trim { it <= ' ' },
                            ctx.configManager.appArea)
                    }
                }
            }

            // The user name is uppercased with the default locale, and the same uppercased form is
            // saved on success.
            if (ctx.securityManager.logIn(userName.uppercase(Locale.getDefault()), password)) {
                val defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(ctx.applicationContext).edit()
                defaultSharedPreferences.putString("last_username", userName.uppercase(Locale.getDefault()))
                defaultSharedPreferences.putString("last_passw", password.trim { it <= ' ' })
                defaultSharedPreferences.apply()

                LogManager.debug("Interactive login completed successfully")

                mHandler.resolve("{}")
            } else {
                var error = "login failed"

                // A null lastError keeps "login failed". Any text without "forbidden", the empty
                // string included, is used as it is. Text containing it, such as "403 forbidden",
                // is replaced by the fixed hint.
                if (ctx.securityManager.lastError == null || ctx.securityManager.lastError!!.isEmpty() || !ctx.securityManager.lastError!!.contains("forbidden")) {
                    if (ctx.securityManager.lastError != null) error = ctx.securityManager.lastError!!
                } else {
                    error = "Double check your username and password.\nContact your system administrator to check if your username is not RESTRICTED for deploy."
                }

                LogManager.error("Interactive login error (2)", error)

                // JSONObject.quote adds the surrounding quotes and escapes, so the hint's newline
                // becomes \n inside the JSON string.
                mHandler.reject("{\"message\":${JSONObject.quote(error)}}")
            }
        } catch (e: Exception) {
            LogManager.error("Interactive login error", e.message.toString())
            mHandler.reject("{\"message\":${JSONObject.quote(e.message)}}")
        }
    }
}
