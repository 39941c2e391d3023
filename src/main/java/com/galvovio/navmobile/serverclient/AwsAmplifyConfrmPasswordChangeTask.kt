/*
 * Changes the signed-in user's password through Amplify Auth on the IO dispatcher and returns
 * whether it worked. Any failure message is left in lastError for the caller. lastError is reset
 * at the start of each call, so it is only meaningful after a call returns false. An offline
 * device fails before Amplify is contacted.
 */
package com.galvovio.navmobile.serverclient

import com.amazonaws.AmazonServiceException
import com.amplifyframework.auth.AuthException
import com.amplifyframework.kotlin.core.Amplify
import com.galvovio.navmobile.NAVmobileApplication
import com.galvovio.navmobile.R
import com.galvovio.navmobile.managers.LogManager
import java.util.concurrent.ExecutionException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class AwsAmplifyConfrmPasswordChangeTask {
    /**
     * Stays null until the first call. It is set to an empty string while a call runs and keeps
     * that value when the call succeeds.
     */
    var lastError: String? = null

    suspend fun execInitPasswordChange (context: NAVmobileApplication, username: String): Boolean = withContext(Dispatchers.IO) {
        return@withContext false
    }

    suspend fun execConfirmPasswordChange(app: NAVmobileApplication, oldPass: String, newPassword: String): Boolean = withContext(Dispatchers.IO){
        try {
            lastError = ""
            if (app.networkManager.isNetworkOnline()) {
                Amplify.Auth.updatePassword(oldPass, newPassword)
                LogManager.info("AuthQuickstart - Updated password successfully")
                return@withContext true
            }else{
                // The generic catch at the end handles this, so lastError becomes the localized
                // no-network text.
                throw (Exception(app.getString(R.string.err_msg_no_network)))
            }
        } catch (error: AuthException) {
            // The failure is logged and its message lands in lastError.
            lastError = error.message
            LogManager.error("AuthQuickstart - Password update failed")
            LogManager.error(error)
            return@withContext false
        }catch(error1: ExecutionException){
            (error1.cause as? AmazonServiceException).let {

                // If the wrapped cause is an AmazonServiceException, its service message is used;
                // otherwise the wrapper's own message is used.
                lastError = if (it != null) it.errorMessage else error1.message
            }
            return@withContext false
        } catch (error: Exception){
            lastError = error.message
            return@withContext false
        }
    }
}
