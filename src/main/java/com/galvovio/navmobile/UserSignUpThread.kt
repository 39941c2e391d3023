/*
 * Signs a user and device up to the server on its own thread and reports back only through
 * mHandler. It picks a server mode from the sign-up code and gets a server client from the
 * factory. If that client is a HavanaCloudClient and Amplify is not configured yet, it fetches
 * that configuration first. It then runs the roll-out call, which fills a DeviceRollOutResponse,
 * and saves the mode, token, app area and user to the default shared preferences. Success resolves
 * with an empty JSON object; any exception rejects with the message quoted as JSON.
 */
package com.galvovio.navmobile

import android.os.Build
import androidx.preference.PreferenceManager
import com.galvovio.navmobile.handlers.IPluginAsyncHandler
import com.galvovio.navmobile.managers.ConfigurationManager
import com.galvovio.navmobile.serverclient.HavanaCloudClient
import com.galvovio.navmobile.serverclient.ServerClientFactory
import java.util.Locale
import org.json.JSONObject

class UserSignUpThread(
    private val mHandler: IPluginAsyncHandler,
    private val _signUpCode: String,
    private val userName: String,
    private val password: String,
    private val confirmPassword: String,
    private val isDemo: Boolean,
    private val ctx: NAVmobileApplication
) : Thread() {

    override fun run() {

        try {
            /* determine the server mode/type */
            var signUpCode = _signUpCode.uppercase(Locale.getDefault()).trim()
            // The code is uppercased and trimmed first, so " hav-dev01x" matches here. The longer
            // "HAV-DEV01" prefix must be tested before "HAV-", because every code with it also
            // starts with "HAV-". Any other non-empty code also ends in the havana mode; only an
            // empty or all-blank code sets the mode to null.
            if(signUpCode.startsWith("HAV-DEV01")){
                ctx.configManager.setServerMode("server.mode.havana.dev01")
            }
            else if(signUpCode.startsWith("HAV-")) {
                ctx.configManager.setServerMode("server.mode.havana")
            }
            else if(signUpCode.startsWith("2")) {
                ctx.configManager.setServerMode("server.mode.havana")
            }
            else if(signUpCode.isNotEmpty()){
                ctx.configManager.setServerMode("server.mode.havana")
            } else {
                ctx.configManager.setServerMode(null)
            }
            // Passed into cloudRollOutUser and read back afterwards for token and appArea, so the
            // call is expected to fill this object in place.
            var response = DeviceRollOutResponse()
            val serverClient = ServerClientFactory.createClient(ctx)
            if (serverClient is HavanaCloudClient && !ConfigurationManager.awsAmplifyConfifgured) {
                serverClient.obtainAmplifyConfiguration(
                    userName.trim(),
                    signUpCode
                )
            }
            /* do the device roll-out authentication/user sign up */
            serverClient.cloudRollOutUser(
                userName.uppercase(Locale.getDefault())
                    .trim(),
                password.trim(),
                confirmPassword.trim(),
                _signUpCode.trim(),
                "Android",
                Build.VERSION.RELEASE,
                response
            )
            /* store the authType in settings for future use */
            val editor = PreferenceManager.getDefaultSharedPreferences(
                ctx
            ).edit()
            editor.putString("server.mode", ctx.configManager.getServerMode())
            editor.putString("server_token", response.token)
            editor.putString("appArea", response.appArea)
            // Uses the raw code length, so "HAV-1234" (8 > 3) or "2" both store authType "2",
            // while "AB" stores nothing and leaves any earlier value in place.
            if (_signUpCode.trim { it <= ' ' }.startsWith("2") || _signUpCode.length > 3) {
                editor.putString("authType", "2")
            }
            editor.putString("last_username", userName.uppercase(Locale.getDefault()).trim())
            if (isDemo) {
                editor.putBoolean("demo_mode", true)
                // The demo password is stored as given, without the trim applied to the value sent
                // to the server.
                editor.putString("last_passw", confirmPassword)
            } else {
                editor.putBoolean("demo_mode", false)
            }
            // commit writes synchronously, so the values are saved before resolve tells the caller
            // that sign-up succeeded.
            editor.commit()
            mHandler.resolve("{}")

        } catch (e: Exception) {
            mHandler.reject("{\"message\":" + JSONObject.quote(e.message) + "}")
        }

    }

}
