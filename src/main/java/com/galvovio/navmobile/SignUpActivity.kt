/*
 * Runs the sign-up screen. On creation it sets up the Amplify Cognito auth plugin once per
 * process. On each resume it wires the form, and on submit it validates the sign-up code, username
 * and passwords before handing them to a UserSignUpThread. The thread reports through an
 * IPluginAsyncHandler whose callbacks move to the UI thread, dismiss the progress dialog and call
 * UpdateProgress. That call either shows the error and re-enables the buttons, or opens
 * MainActivity and finishes. While resumed, the activity registers itself in the application's
 * signUpActivityIntance, and it clears that entry on back or destroy.
 */
package com.galvovio.navmobile

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.app.ProgressDialog
import android.content.ActivityNotFoundException
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.text.HtmlCompat
import androidx.preference.PreferenceManager
import com.amplifyframework.auth.cognito.AWSCognitoAuthPlugin
import com.amplifyframework.core.Amplify
import com.amplifyframework.core.AmplifyConfiguration
import com.galvovio.navmobile.Managers.BarcodeManager
import com.galvovio.navmobile.Managers.ConfigurationManager
import com.galvovio.navmobile.Managers.LogManager

/**
 * Implements INAVmobileLongJobActivity so a long-running job can report its end through
 * UpdateProgress.
 */
class SignUpActivity : Activity(), INAVmobileLongJobActivity {

    /**
     * Assigned in onResume and read again by onBackPressed and onDestroy to clear the
     * application's reference to this activity.
     */
    private lateinit var ctx: NAVmobileApplication
    /**
     * Set in onPrepareDialog, so it refers to a dialog only after showDialog(0) has run; both
     * thread callbacks dismiss it.
     */
    private lateinit var progDialog: ProgressDialog
    private lateinit var btnSettings:ImageButton
    private lateinit var btnSignUp:Button
    private lateinit var tbSingUpCode: EditText
    private lateinit var tbUsername: EditText
    private lateinit var tbPassword: EditText
    /**
     * Replaced with a new thread on every submit that passes validation.
     */
    private var progThread: UserSignUpThread? = null
    private lateinit var swLicenseAgreement: CheckBox
    private lateinit var agreement1:TextView
    private lateinit var tbConfirmPassword: EditText
    private lateinit var licensePanel:LinearLayout
    private lateinit var labelNewPassword:TextView
    private lateinit var labelConfirmPassword:TextView


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Window features must be requested before setContentView, so these two calls have to stay
        // above it.
        window.requestFeature(Window.FEATURE_PROGRESS); // turn on feature
        window.requestFeature(Window.FEATURE_NO_TITLE)

        setContentView(R.layout.signup)

        try {

            // The shared ConfigurationManager flag keeps the plugin add and configure from
            // repeating when this activity is created again in the same process.
            if(!ConfigurationManager.isAwsAmplifyConfifgured) {
                Amplify.addPlugin(AWSCognitoAuthPlugin())
                val configuration = AmplifyConfiguration
                    .builder(applicationContext)
                    .devMenuEnabled(false)
                    .build()

                Amplify.configure(configuration, applicationContext)
                ConfigurationManager.isAwsAmplifyConfifgured = true
            }

        } catch (ex:Exception) {
            // A failed Amplify setup is only logged, and the screen still loads.
            LogManager.error("Amplify init in SignUp Error",ex.message!!)
        }
    }

    /**
     * A code beginning with "2" turns the two fields into temporary password then new password.
     * Any other code, including the empty string, gives new password plus confirmation. For
     * example, "2ABC" selects the temporary labels and "ABC" the defaults.
     */
    private fun setPasswordHints(code: String) {
        if(code.startsWith("2")) {
            labelNewPassword.setText(R.string.lbl_temp_password)
            labelConfirmPassword.setText(R.string.lbl_new_password)
            tbPassword.setHint(R.string.msg_enter_temp_password)
            tbConfirmPassword.setHint(R.string.msg_enter_new_password)
        }
        else {
            labelNewPassword.setText(R.string.lbl_new_password)
            labelConfirmPassword.setText(R.string.lbl_confirm_pass)
            tbPassword.setHint(R.string.msg_enter_new_password)
            tbConfirmPassword.setHint(R.string.lbl_confirm_pass_hint)
        }
    }

    override fun onResume() {
        super.onResume()

        LogManager.debug("SignUp screen displayed")

        // Fetched on each resume so the application's reference points at this instance whenever
        // the screen is visible.
        ctx = this.applicationContext as NAVmobileApplication
        ctx.signUpActivityIntance = this

        ctx.configManager.Init()

        // FLAG_SECURE blocks screenshots of this window. Clearing it in the other branch undoes a
        // flag left by an earlier resume after the setting changes.
        if(!ctx.securutyManager.isAppScreenshotEnabled()) {
            this.window.addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
        else {
            this.window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }

        // The link target is fixed and only the anchor text comes from string resources;
        // LinkMovementMethod makes the link tappable.
        agreement1  = this.findViewById(R.id.agreement1)
        agreement1.setText(HtmlCompat.fromHtml("<a href=\"http://cloud.vendor.example/dmagreement.html\">"+ctx.getString(R.string.msg_accept_license_agreement)+"</a>", HtmlCompat.FROM_HTML_MODE_LEGACY))
        agreement1.setMovementMethod(LinkMovementMethod.getInstance())

        val agreement2  = this.findViewById(R.id.agreement2) as TextView
        agreement2.setText(HtmlCompat.fromHtml("<a href=\"http://cloud.vendor.example/dmagreement.html\">"+ctx.getString(R.string.lbl_license_agreement)+"</a>", HtmlCompat.FROM_HTML_MODE_LEGACY))
        agreement2.setMovementMethod(LinkMovementMethod.getInstance())

        val about  = this.findViewById(R.id.about) as TextView
        about.setText(HtmlCompat.fromHtml("<a href=\"http://cloud.vendor.example/dmabout.html\">"+ctx.getString(R.string.lbl_about)+"</a>", HtmlCompat.FROM_HTML_MODE_LEGACY))
        about.setMovementMethod(LinkMovementMethod.getInstance())

        licensePanel = this.findViewById(R.id.panelAcceptLicense)
        tbSingUpCode = this.findViewById(R.id.tbSingUpCode) as EditText
        tbUsername = this.findViewById(R.id.tbUsername) as EditText
        tbPassword = this.findViewById(R.id.tbPassword) as EditText
        btnSignUp = this.findViewById(R.id.btnSignUp) as Button
        btnSettings = this.findViewById(R.id.btnSettings) as ImageButton
        tbConfirmPassword = this.findViewById(R.id.tbConfirmPassword) as EditText
        swLicenseAgreement  = this.findViewById(R.id.swLicenseAgreement)
        labelNewPassword = this.findViewById(R.id.tbNewPasswordLabel)
        labelConfirmPassword = this.findViewById(R.id.tbConfirmPasswordLabel)

        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(applicationContext)
        // Acceptance is stored by DoSignUp. When it is set, INVISIBLE hides the panel but keeps
        // its layout space, and the box is pre-checked so the check in DoSignUp passes.
        val isLicAgreementAccepted = sharedPreferences.getBoolean("licagreementaccepted", false)

        if(isLicAgreementAccepted == true) {
            licensePanel.visibility = View.INVISIBLE
            swLicenseAgreement.setChecked(true);
        }
        else {
            licensePanel.visibility = View.VISIBLE
            swLicenseAgreement.setChecked(false);
        }

        tbSingUpCode.setFocusable(true);
        tbSingUpCode.requestFocus();

        // Resets labels and hints to the non-"2" form before any extras are applied.
        setPasswordHints("")

        val intent = this.getIntent()

        // Extras cfgUsername and cfgToken prefill the username and code, and focus then moves to
        // the password because those two may already be supplied.
        if (intent != null && intent.extras != null) {
            val extras = intent.extras

            val username = extras!!.getString("cfgUsername")
            val singUpCode = extras!!.getString("cfgToken")
            if( username  != null) {
                tbUsername.setText(username)
            }
            if( singUpCode  != null) {
                tbSingUpCode.setText(singUpCode)
            }

            tbPassword.requestFocus();
        }

        // The watcher is added after the extras are applied, so only later edits of the code field
        // re-run setPasswordHints.
        tbSingUpCode.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                val newCode = s.toString()
                setPasswordHints(newCode)
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            }
        })


    }

    /**
     * Clears the registration and sends the whole task to the background instead of finishing this
     * activity.
     */
    override fun onBackPressed() {
        ctx.signUpActivityIntance = null
        moveTaskToBack(true)
    }

    /**
     * Fills the code and username, stripping leading and trailing whitespace and control
     * characters. It then selects the password text so that typing replaces it.
     */
    fun autoEnroll(signUpCode: String, user: String) {
        tbSingUpCode.setText(signUpCode.trim { it <= ' ' })
        tbUsername.setText(user.trim { it <= ' ' })
        tbPassword.requestFocus()
        tbPassword.selectAll()

        Toast.makeText(this,"Configuration was received vis SMS. Please enter your password.", Toast.LENGTH_SHORT).show()
    }

    /**
     * Checks run in a fixed order: license, code length, username, password, then confirmation.
     * The first failure focuses the field, shows a toast and returns before any thread starts.
     */
    fun DoSignUp(btn: View?) {
        val ctxl = this.application as NAVmobileApplication
        ctxl.configManager.Init()

        if(!swLicenseAgreement.isChecked()) {
            // Colours the first agreement link red to point at what blocked the submit.
            agreement1.setBackgroundColor(Color.RED)
            Toast.makeText(ctxl, ctxl.getString(R.string.err_msg_license_agreement_not_accepted), Toast.LENGTH_LONG).show()
            return
        }
        else if(swLicenseAgreement.isChecked()) {
            // commit writes the flag synchronously, so the next onResume hides the license panel.
            val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(ctxl)
            val editor = sharedPreferences.edit()
            editor.putBoolean("licagreementaccepted", true)
            editor.commit()
        }


        // The length is measured on the raw text. For example, "  1" passes with length 3, while
        // the trimmed code used later is just "1".
        if(tbSingUpCode.text.length < 3) {
            tbSingUpCode.setFocusable(true)
            tbSingUpCode.requestFocus();
            Toast.makeText(ctxl, ctxl.getString(R.string.err_msg_no_sign_up_code), Toast.LENGTH_LONG).show()
            return
        }

        val username = tbUsername.text.toString().trim { it <= ' ' }

        if(username.isEmpty()) {
            tbUsername.setFocusable(true);
            tbUsername.requestFocus();
            Toast.makeText(ctxl, ctxl.getString(R.string.err_msg_no_username), Toast.LENGTH_LONG).show()
            return
        }

        // The trimmed password goes to the thread, while the confirmation is passed untrimmed.
        val password = tbPassword.text.toString().trim { it <= ' ' }
        if(password.isEmpty()) {
            tbPassword.setFocusable(true)
            tbPassword.requestFocus();
            Toast.makeText(ctxl, ctxl.getString(R.string.err_msg_no_new_password), Toast.LENGTH_LONG).show()
            return
        }

        val signUpCode = tbSingUpCode.text.toString().trim { it <= ' ' }
        // For codes not starting with "2", the trimmed password must equal the raw confirmation
        // text. For example, "abc" typed as "abc " in both fields compares "abc" with "abc " and
        // is rejected. Codes starting with "2" put the new password in the confirmation field, so
        // no match is required.
        if(! signUpCode.startsWith("2")) {
            val pass1 = tbPassword.text.toString().trim { it <= ' ' }
            val pass2 = tbConfirmPassword.text.toString()
            if (pass1 != pass2) {
                tbConfirmPassword.setFocusable(true)
                tbConfirmPassword.requestFocus();
                Toast.makeText(
                    ctxl,
                    ctxl.getString(R.string.err_msg_confirmed_password_is_wrong),
                    Toast.LENGTH_LONG
                ).show()
                return
            }
        }

        // The first call builds the dialog through onCreateDialog. Every call then runs
        // onPrepareDialog, which sets progDialog before either callback can dismiss it.
        this.showDialog(0)

        // Both buttons stay disabled until UpdateProgress re-enables them, so a second submit
        // cannot start a parallel thread.
        btnSignUp.isEnabled = false
        btnSettings.isEnabled = false

        // The sign-up runs off the UI thread; its handler closes the dialog and reports the end to
        // UpdateProgress on the UI thread.
        progThread = UserSignUpThread(object : IPluginAsyncHandler {
            override fun resolve(resultAsJson: String) = runOnUiThread {
                progDialog.dismiss()
                UpdateProgress(false, true, null, null, 100, 0)
            }
            override fun reject(errorAsJson: String) = runOnUiThread {
                progDialog.dismiss()
                UpdateProgress(true, true, null, errorAsJson, 0, 0)
            }
        }, signUpCode, username, password, tbConfirmPassword.text.toString(), false, ctxl)
        // start runs the sign-up off the UI thread; its results arrive only through the handler
        // above.
        progThread!!.start()
    }


    /**
     * The id is not read; DoSignUp uses only id 0, so this always builds a horizontal progress bar
     * with a maximum of 100.
     */
    override fun onCreateDialog(id: Int): Dialog {

        val dialog = ProgressDialog(this)
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
        dialog.setMessage("")
        dialog.setTitle("")
        dialog.max = 100


        return dialog
    }
    /**
     * Captures the dialog each time it is shown and sets the signing-in message.
     */
    override fun onPrepareDialog(id: Int, dlg: Dialog) {

        progDialog = dlg as ProgressDialog
        progDialog.setMessage(application.getString(R.string.msg_signing_in))

    }

    /**
     * A PIN prompt guards the settings screen only when $agnt.enablemdm is exactly "true" and
     * $agnt.unlockpin is non-empty. Otherwise settings open directly.
     */
    fun DoOpenSettings(btn: View?) {


        val prefScreen = (applicationContext as NAVmobileApplication).configManager.getServerSetting("\$agnt.enablemdm")
        val pin = (applicationContext as NAVmobileApplication).configManager.getServerSetting("\$agnt.unlockpin")

        var openPin = false
        if(pin != null && pin.isNotEmpty()) {
            if(prefScreen != null && prefScreen == "true") {
                openPin = true
            }
        }

        if(openPin) {
            val input = EditText(this)
            AlertDialog.Builder(this)
                .setTitle(this.applicationContext.getString(R.string.msg_enter_pin))
                .setMessage(applicationContext.getString(R.string.err_msg_pin_not_entered))

                .setView(input)
                .setPositiveButton(this.applicationContext.getString(R.string.button_ok), DialogInterface.OnClickListener { dialog, whichButton ->
                    val pinText = input.text.toString()
                    // The comparison is exact and untrimmed. A mismatch just closes the prompt
                    // without opening settings or showing any message.
                    if (pin != pinText) {
                        dialog.cancel()
                        return@OnClickListener
                    }

                    dialog.cancel()
                    val settingIntent = Intent(applicationContext, PreferenceWindow::class.java)
                    startActivityForResult(settingIntent, 0)
                })

                .setNegativeButton(this.applicationContext.getString(R.string.button_cancel), DialogInterface.OnClickListener { dialog, whichButton ->
                    dialog.cancel()
                }).show()
        }
        else {
            val settingIntent = Intent(applicationContext, PreferenceWindow::class.java)
            startActivityForResult(settingIntent, 0)
        }

    }

    /**
     * Sends the SCAN action only if BarcodeManager finds an app to handle it, and otherwise offers
     * a download. Request code 2000 is the one onActivityResult matches.
     */
    fun DoBarcodeCfg(btn: View?) {
        val intent = Intent("com.google.zxing.client.android.SCAN")

        val barcodeManager = BarcodeManager()
        val installedAppPackage = barcodeManager.findTargetAppPackage(intent)

        if (installedAppPackage == null) {
            showDownloadDialog()
        } else {
            startActivityForResult(intent, 2000)
        }
    }

    private fun showDownloadDialog(): AlertDialog {
        val ctxl = this.application as NAVmobileApplication
        val downloadDialog = AlertDialog.Builder(this)
        downloadDialog.setTitle(ctxl.getString(R.string.msg_missing_barcode_scanner_app_title))
        downloadDialog.setMessage(ctxl.getString(R.string.msg_missing_barcode_scanner_app_content))
        downloadDialog.setPositiveButton(ctxl.getString(R.string.button_yes)) { _, _ ->
            val packageName = BarcodeManager.TARGET_ALL_KNOWN.get(2)
            // The market: URI needs a store app. Without one, startActivity throws
            // ActivityNotFoundException, which is only logged.
            val uri = Uri.parse("market://details?id=$packageName")
            val intent = Intent("android.intent.action.VIEW", uri)
            try {
                startActivity(intent)
            } catch (ex: ActivityNotFoundException) {
                LogManager.warn("Google Play is not installed; cannot install $packageName")
            }
        }
        downloadDialog.setNegativeButton(ctxl.getString(R.string.button_no)) { _, _ -> }
        return downloadDialog.show()
    }

    /**
     * Only a successful result for request 2000 is handled, and the settings request (code 0) is
     * ignored. The SCAN_RESULT extra is passed to ConfigureFromBarcode.
     */
    public override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {

        val ctxl = this.application as NAVmobileApplication

        if (requestCode == 2000) {
            if (resultCode == Activity.RESULT_OK) {
                val contents = intent!!.getStringExtra("SCAN_RESULT")
                BarcodeManager.ConfigureFromBarcode(ctxl, contents!!)
            }
        }
    }

    /**
     * Acts only when close is true, and it ignores caption and both progress numbers. With isError
     * true it re-enables the buttons and shows description, which holds the reject JSON. Otherwise
     * it opens MainActivity and finishes.
     */
    override fun UpdateProgress(isError: Boolean?, close: Boolean?, caption: String?, description: String?, currentProgress: Int, increaseProgressAmount: Int) {
        if (close == true && isError == true) {
            btnSignUp.isEnabled = true
            btnSettings.isEnabled = true

            val alertBuilder = AlertDialog.Builder(this).create()
            alertBuilder.setTitle(getString(R.string.app_name))
            alertBuilder.setMessage(description)
            alertBuilder.setButton(getString(R.string.button_cancel)) { dialog, which ->
                    dialog.dismiss()
                }
            alertBuilder.show()
        }
        else if(close == true) {
            btnSettings.isEnabled = true
            btnSignUp.isEnabled = true


            val intent = Intent(this.applicationContext, MainActivity::class.java)
            // CLEAR_TOP brings an existing MainActivity forward and removes the activities above
            // it in the task.
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            this.startActivity(intent)
            this.finish()
        }
    }

    override fun onDestroy() {
        // Drops the application's reference so it no longer points at this destroyed activity.
        ctx.signUpActivityIntance = null
        super.onDestroy()
    }

}
