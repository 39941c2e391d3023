/*
 * Screen where the user enters an emailed code and a new password twice. onCreate loads the layout
 * and configures Amplify with the Cognito auth plugin once per process, using a flag shared
 * through ConfigurationManager. Each onResume clears the fields and starts an IO coroutine that
 * runs execInitPasswordChange for the current user. DoChangePass checks the configuration, shows a
 * progress dialog and starts ChangePasswordThread, which validates the input and calls the
 * security manager. The UIProgressHandler built there is given this activity, whose UpdateProgress
 * either shows an error dialog or returns to MainActivity.
 */
package com.galvovio.navmobile.activities

import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.app.ProgressDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.Window
import android.widget.EditText
import android.widget.Toast
import com.amplifyframework.auth.cognito.AWSCognitoAuthPlugin
import com.amplifyframework.core.Amplify
import com.amplifyframework.core.AmplifyConfiguration
import com.galvovio.navmobile.handlers.UIProgressHandler
import com.galvovio.navmobile.managers.ConfigurationManager
import com.galvovio.navmobile.NAVmobileApplication
import com.galvovio.navmobile.R
import com.galvovio.navmobile.serverclient.AwsAmplifyConfrmPasswordChangeTask
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ChangePasswordActivity : Activity(), INAVmobileLongJobActivity {

    /**
     * Null until the first DoChangePass call, then reused.
     */
    private var progressDialog: ProgressDialog? = null
    /**
     * Replaced with a new task on every onResume.
     */
    private var confirmPasswordTask: AwsAmplifyConfrmPasswordChangeTask? = null
    /**
     * The three fields are bound in onResume, not onCreate, and the worker thread reads them.
     */
    private lateinit var tbCurrentPass:EditText
    private lateinit var tbNewPass:EditText
    private lateinit var  tbCode:EditText

    public override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)

        // Window features must be requested before setContentView, or Android throws.
        this.window.requestFeature(Window.FEATURE_PROGRESS)
        this.window.requestFeature(Window.FEATURE_NO_TITLE)

        setContentView(R.layout.changepass)

         /////initialize AWS Amplify
         try {
             if (!ConfigurationManager.awsAmplifyConfifgured) {// make sure we configure only once
                 Amplify.addPlugin(AWSCognitoAuthPlugin())

                 val config = AmplifyConfiguration
                     .builder(applicationContext)
                     .devMenuEnabled(false)
                     .build()
                 Amplify.configure(config, applicationContext)
                 // The flag is set only after configure succeeds, so a failed attempt is retried
                 // on the next onCreate.
                 ConfigurationManager.awsAmplifyConfifgured = true
             }
         }
         catch (ex:Exception)
         {
             // A failure is only logged, and the screen still opens.
             Log.d("amplify init: ",ex.message!!)
         }
    }

    /**
     * The fields are cleared on every resume, so returning to the screen always starts with empty
     * inputs and the code field focused.
     */
    override fun onResume() {
        tbCurrentPass = findViewById(R.id.tbPassword)
        tbNewPass=  findViewById(R.id.tbConfirmPassword)
        tbCode = findViewById(R.id.tbChangePasswordCode)
        tbCode.setText("")
        tbNewPass.setText("")
        tbCurrentPass.setText("")
        tbCode.isFocusable = true
        tbCode.requestFocus()
        super.onResume()

        //send reset password code
        var app = this.applicationContext as NAVmobileApplication
        this.confirmPasswordTask = AwsAmplifyConfrmPasswordChangeTask()
        val task = confirmPasswordTask!!
        // This runs in a new CoroutineScope that is not tied to the activity lifecycle, and each
        // resume sends the request again.
        CoroutineScope(Dispatchers.IO).launch { task.execInitPasswordChange(app,(app.securityManager).currentUser) }


    }

    fun DoChangePass(view: View)
    {

        var app = this.application as NAVmobileApplication
        //set configuration manager
        app.configManager.initialize()
        // The server URL check applies only when there is no local database and no cloud token. A
        // null URL and an empty URL give the same toast and abort.
        if (!app.databaseManager.checkDataBase() && app.configManager.cloudToken == null) {
            //we must have server url set
            if (app.configManager.serverUrl == null) {
                val messageError =
                    app.getString(R.string.err_msg_missing_url_or_cloud_token)
                Toast.makeText(
                    app,
                    messageError,
                    Toast.LENGTH_LONG
                ).show()
                return
            } else {
                if (app.configManager.serverUrl.isEmpty()) {
                    val messageError =
                        app.getString(R.string.err_msg_missing_url_or_cloud_token)
                    Toast.makeText(
                        app,
                        messageError,
                        Toast.LENGTH_LONG
                    ).show()
                    return
                }
            }
        }

        // The dialog is created once. A maximum of 100 matches the total passed to
        // UIProgressHandler.
        if (progressDialog == null) {
            progressDialog = ProgressDialog(this@ChangePasswordActivity)
            progressDialog!!.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
            progressDialog!!.setMessage("")
            progressDialog!!.setTitle("")
            progressDialog!!.max = 100
            progressDialog!!.setMessage("Change password")
            progressDialog!!.show()
        }
        val mActivity = this
        //show current progress
        val mHandler = UIProgressHandler(100, mActivity.progressDialog, mActivity)
        // The work runs on its own thread, so DoChangePass returns at once and the UI stays
        // responsive.
        val archWorker = ChangePasswordThread(mHandler, this.packageName, app )
        archWorker.start()


    }

    /**
     * Only close and isError are read here; caption, progress and increase are ignored. When both
     * are true, the dialog is dismissed and the description is shown in an alert. When only close
     * is true, the screen returns to MainActivity. Otherwise nothing happens.
     */
    override fun UpdateProgress(isError:Boolean?, close:Boolean?, caption:String?, description:String?, progress:Int, increase:Int) {
        if (close == true && isError == true)
        {
            progressDialog?.dismiss()
            val dialog = AlertDialog.Builder(this).create()
            dialog.setTitle(this.application.getString(R.string.app_name))
            dialog.setMessage(description)
            dialog.setButton(
                this.application.getString(R.string.button_close),
                DialogInterface.OnClickListener { dialog, _ ->
                    dialog.dismiss()
                    return@OnClickListener
                })
            dialog.show()




        }
        else
        {
            if (close == true) {
                progressDialog?.dismiss()
                val intent: Intent? = this.intent
                var backIntent: Intent? = null
                // When the caller set isCalledFromSyncActivity, MainActivity is started plainly.
                // Otherwise FLAG_ACTIVITY_CLEAR_TOP brings back an existing MainActivity and
                // finishes the activities above it.
                if (intent?.getBooleanExtra("isCalledFromSyncActivity", false) == true) {
                    backIntent = Intent(applicationContext, MainActivity::class.java)
                }
                else
                {
                    backIntent = Intent(applicationContext, MainActivity::class.java).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)

                }
                startActivity(backIntent)
                this.finish()
            }
        }
    }








    /**
     * Declared inner so it can read the activity's EditText fields.
     */
    private inner class ChangePasswordThread(private val mHandler: UIProgressHandler, pName: String, ctx: Application) : Thread()
    {
        private val appContext: NAVmobileApplication = ctx as NAVmobileApplication

        override fun run()
        {

            try {
                val message = appContext.getString(R.string.msg_authenticating)
                // Progress is set to 50 and then raised by 5 before validation starts.
                mHandler.setProgress(50, message)
                mHandler.increaseProgress(5, message)
                val code = tbCode.text.toString()
                val currentPass = tbCurrentPass.text.toString()
                val confirmPass = tbNewPass.text.toString()


                // The checks run in this order: code of at least 3 characters, first password
                // filled, confirmation filled, both equal, length of at least 8. For example, code
                // "12" fails first whatever the passwords are, while code "123456" with "Abcdef1!"
                // in both fields passes.
                if (code.length < 3)
                    throw Exception("Code is required! We sent password change code on your e-mail.")
                if (currentPass.isNullOrEmpty())
                    throw Exception("New password is required!")
                if (confirmPass.isNullOrEmpty())
                    throw Exception("Password confirmation is required")
                if (currentPass != confirmPass)
                    throw Exception("Password confirmation is wrong!")
                // Only length is enforced here; the letter and special-character rules in the
                // message are not checked.
                if (currentPass.length < 8)
                    throw Exception("Password must be at least 8 characters -  upper and lower letters, one special character ")


                val securityManager = appContext.securityManager
                // The confirmation field's text is sent, which equals tbCurrentPass after the
                // equality check above.
                if ((securityManager.changePassword(tbCode.text.toString(),tbNewPass.text.toString()))) {

                    mHandler.closeProgress("Success",false)


                } else {
                    // An error containing "forbidden" is replaced with a hint about credentials
                    // and deploy restrictions. Any other error is shown as is.
                    val errMsg: String? = if (appContext.securityManager.lastError!!.contains("forbidden")) {
                        "Double check your username and password.\nContact your system administrator to check if your username is not RESTRICTED for deploy."
                    } else {
                        appContext.securityManager.lastError
                    }
                    mHandler.closeProgress("Error!\n" + errMsg,true)
                    return

                }

            } catch (ex: Exception) {
                // Validation failures end here too, for example "Error: Password confirmation is
                // wrong!".
                mHandler.closeProgress("Error: " + ex.message,true)

            }
        }
    }



}
