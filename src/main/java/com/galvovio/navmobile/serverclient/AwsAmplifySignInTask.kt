/*
 * Signs a user in to Cognito and returns a DeviceRollOutResponse holding the session token and app
 * area. Amplify is first configured from a stored JSON file, or from
 * HavanaCloudClient.obtainAmplifyConfiguration when no file exists, and the result is recorded in
 * ConfigurationManager.awsAmplifyConfifgured. Sign-in then goes through the plugin's
 * AWSMobileClient escape hatch. On success, appArea and the session key are written into the app's
 * managers. Failures return null with a message in lastError, except
 * PasswordResetRequiredException, which is rethrown.
 */
package com.galvovio.navmobile.serverclient

import android.app.Activity
import android.content.Intent
import android.util.Log
import com.amazonaws.AmazonServiceException
import com.amazonaws.mobile.client.AWSMobileClient
import com.amazonaws.services.cognitoidentityprovider.model.InvalidPasswordException
import com.amazonaws.services.cognitoidentityprovider.model.NotAuthorizedException
import com.amazonaws.services.cognitoidentityprovider.model.PasswordResetRequiredException
import com.amplifyframework.auth.cognito.AWSCognitoAuthPlugin
import com.amplifyframework.core.Amplify
import com.amplifyframework.core.AmplifyConfiguration
import com.galvovio.navmobile.DeviceRollOutResponse
import com.galvovio.navmobile.NAVmobileApplication
import com.galvovio.navmobile.R
import com.galvovio.navmobile.activities.ChangePasswordActivity
import com.galvovio.navmobile.managers.ConfigurationManager
import com.galvovio.navmobile.managers.FileManager
import com.galvovio.navmobile.managers.LogManager
import java.util.HashMap
import java.util.Locale
import java.util.concurrent.ExecutionException
import org.json.JSONObject

@Deprecated("not used anymore")
class AwsAmplifySignInTask() {
    var lastError: String? = null

    fun logOut() {
        var plugin = Amplify.Auth.getPlugin("awsCognitoAuthPlugin")

            // If the escape hatch is null, logOut does nothing. Otherwise any pending sign-in wait
            // is released before signing out.
            var impl = plugin.escapeHatch as AWSMobileClient?

        if (impl != null) {
            impl.releaseSignInWait()
            impl.signOut()
        }
    }

    fun signIn(
        app: NAVmobileApplication,
        username: String,
        password: String,
        newPassword: String,
        activity: Activity?
    ): DeviceRollOutResponse? {
        var dmsApp = NAVmobileApplication.getDMSApplication()
        val fileManager = FileManager()

        if (fileManager.exists(ConfigurationManager.AWS_AMPLIFY_CONFIG_FILE)){
            try{
                val awsPluginConfig = fileManager.load(ConfigurationManager.AWS_AMPLIFY_CONFIG_FILE)
                val json = JSONObject(awsPluginConfig)
                val awsPlugin = AWSCognitoAuthPlugin()
                Amplify.removePlugin(awsPlugin)
                Amplify.addPlugin(awsPlugin)
                val config = AmplifyConfiguration.builder(json).devMenuEnabled(false).build()
                Amplify.configure(config,dmsApp)
                ConfigurationManager.awsAmplifyConfifgured = true
            }catch(error: Amplify.AlreadyConfiguredException){
                ConfigurationManager.awsAmplifyConfifgured = true
            } catch (error: Exception){
                ConfigurationManager.awsAmplifyConfifgured = false
            }
        }else {
            try {
                // A client of another type fails this cast. The generic catch then records Amplify
                // as not configured.
                val client = ServerClientFactory.createClient(dmsApp) as HavanaCloudClient
                // Locale.ROOT keeps the lowercasing independent of the device language; for
                // example, Turkish rules would map "I" differently.
                client.obtainAmplifyConfiguration(
                    username.lowercase(
                        Locale.ROOT
                    ), dmsApp.configManager.appArea
                )

            } catch (error: Amplify.AlreadyConfiguredException) {
                ConfigurationManager.awsAmplifyConfifgured = true
            } catch (error: Exception) {
                ConfigurationManager.awsAmplifyConfifgured = false
            }
        }
        var plugin = Amplify.Auth.getPlugin("awsCognitoAuthPlugin")
        var impl = plugin.escapeHatch as AWSMobileClient?

        var rollOut: DeviceRollOutResponse? = null
        try {
            lastError = ""
            if (app.networkManager.isNetworkOnline()) {
                // If the escape hatch was null, this throws. The generic catch then puts the
                // exception message in lastError, and the result stays null.
                var result = impl!!.signIn(username, password,  HashMap<String, String>())
                var state = result.signInState
                // For a first login with a temporary password, the new password is confirmed. The
                // code then signs in again with it, so the tokens read below belong to the new
                // credentials.
                if (state.name == "NEW_PASSWORD_REQUIRED"){
                    var confirmSignInResult = impl.confirmSignIn(newPassword)
                    Log.i("DMS AWS Confirm SignIn", confirmSignInResult.toString())
                    result = impl.signIn(username, newPassword, HashMap<String, String>())
                    Log.i("DMS AWS SignIn", result.toString())
                }
                // This runs asynchronously. A failure here is only logged and does not change the
                // sign-in result.
                Amplify.Auth.rememberDevice(
                    {
                    },
                    { error ->
                        LogManager.error(error)
                        Log.e("DMS Amplify", "Remember device failed with error $error")
                    }
                )

                var tokens = impl.tokens
                val tk = tokens.accessToken

                val newRollOut = DeviceRollOutResponse()
                newRollOut.token = tk.tokenString
                // appArea comes from a claim in the ID token, not the access token. A missing
                // claim makes getString throw, so rollOut stays null.
                val idToken = tokens.idToken.tokenString
                val body = JWTUtils.getBody(idToken)
                // If getBody returned null, this parses the text "null". JSONObject rejects that,
                // so the generic catch handles it.
                val json = JSONObject(body.toString())
                newRollOut.appArea = json.getString("appArea")


                app.configManager.appArea = newRollOut.appArea.toString()
                // The access token string becomes the session key used by the security manager.
                app.securityManager.sessionKey = newRollOut.token
                // Only handed back once every step above succeeded
                rollOut = newRollOut
            } else {
                throw(Exception(app.getString(R.string.err_msg_no_network)))
            }
        } catch(error1: ExecutionException){
            (error1.cause as? AmazonServiceException).let {
                // When the service reports a required reset, the app opens ChangePasswordActivity
                // as a new task and finishes the calling activity. lastError stays empty on this
                // path.
                if (it != null && it.errorCode == "PasswordResetRequiredException"){
                    val passWordResetRequired = Intent(app.applicationContext, ChangePasswordActivity::class.java)
                    passWordResetRequired.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    app.configManager.lastLoadedUrl = null
                    app.startActivity(passWordResetRequired)
                    activity?.finish()
                } else{
                    lastError = it?.errorMessage ?: "Amplify Password Reset error"
                }
            }

        } catch(error2: InvalidPasswordException){
            lastError = error2.errorMessage
        } catch(error3: NotAuthorizedException){
            lastError = "Unable to login. Please check your username and password and try again."
        } catch( error4: Amplify.AlreadyConfiguredException){
            lastError = "Amplify was already configured"
        } catch(error5: PasswordResetRequiredException){
            lastError = "Unable to login. Password reset is required."
            // This is the only failure passed on to the caller; every other failure is absorbed
            // into lastError.
            throw(PasswordResetRequiredException(lastError))
        } catch(error6: Exception){
            lastError = error6.message
        }
        // Non-null only when every step in the try block completed.
        return rollOut

    }
}
