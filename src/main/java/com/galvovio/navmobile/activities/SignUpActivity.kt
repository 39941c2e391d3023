/*
 * Runs a sign-up screen: it collects a sign-up code, a username and a password, starts a
 * UserSignUpThread, and moves on to MainActivity when that thread resolves. Views are looked up in
 * onResume, not onCreate, so autoEnroll, DoSignUp and UpdateProgress only work after a resume. The
 * thread's callbacks go back to the UI thread and into UpdateProgress, which either shows the
 * error or opens MainActivity and finishes. The screen also offers barcode configuration through
 * an external scanner app, whose result comes back in onActivityResult, and a settings screen that
 * may sit behind an unlock PIN.
 */
package com.galvovio.navmobile.activities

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

import com.galvovio.navmobile.Constants
import com.galvovio.navmobile.NAVmobileApplication
import com.galvovio.navmobile.R
import com.galvovio.navmobile.UserSignUpThread
import com.galvovio.navmobile.handlers.IPluginAsyncHandler
import com.galvovio.navmobile.managers.BarcodeManager
import com.galvovio.navmobile.managers.LogManager

import org.json.JSONObject

@Deprecated(message = "Not used since system app")
class SignUpActivity: Activity(), INAVmobileLongJobActivity {

    /**
     * Set in onResume and read by onBackPressed and onDestroy, so those depend on at least one
     * resume having happened.
     */
    private lateinit var ctx: NAVmobileApplication
    /**
     * Holds the most recently started sign-up thread; each DoSignUp call replaces it.
     */
    private var progThread : UserSignUpThread? = null

    private lateinit var tbSingUpCode: EditText
    private lateinit var tbUsername: EditText
    private lateinit var tbPassword: EditText
    private lateinit var tbConfirmPassword: EditText
    private lateinit var btnSignUp: Button
    private lateinit var btnSettings: ImageButton
    private lateinit var swLicenseAgreement: CheckBox
    /**
     * Set only in onPrepareDialog. The thread callbacks dismiss it, so showDialog(0) must run
     * before the thread starts, as DoSignUp does.
     */
    private lateinit var progDialog : ProgressDialog
    private lateinit var licensePanel : LinearLayout
    private lateinit var agreement1 : TextView
    private lateinit var labelNewPassword : TextView
    private lateinit var labelConfirmPassword : TextView

    /** Called when the activity is first created. */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Android only accepts window features before content is set, so both requests must come
        // before setContentView.
        this.window.requestFeature(Window.FEATURE_PROGRESS)
        this.window.requestFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.signup)
    }

    /**
     * Relabels the two password fields from the sign-up code. A code such as "2AB" gets the
     * temporary-password and new-password wording; anything else, including an empty code, gets
     * the new-password and confirm wording.
     */
    private fun setPasswordHints(signUpCode : String)
    {
        if(signUpCode.startsWith("2")) {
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

    override fun onResume()
    {
        super.onResume()
        LogManager.debug("SignUp screen displayed")
        ctx = this.applicationContext as NAVmobileApplication
        // Publishes this instance on the application object, so code holding the application can
        // reach the screen. onDestroy clears it again.
        ctx.signUpActivityIntance  = this
        ctx.configManager.initialize()

        // Checked on every resume, so a change to the screenshot setting takes effect when the
        // user returns. FLAG_SECURE blocks screenshots and screen recording of this window.
        if(!ctx.securityManager.isAppScreenshotEnabled)
            this.window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        else
            this.window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)

        // Hyperlink
        agreement1  = this.findViewById(R.id.agreement1)
        var agmtTxt1 = "<a href=\"http://cloud.example/agreement.html\">${ctx.getString(R.string.msg_accept_license_agreement)}</a>"
        // Flag 0 parses in legacy mode. LinkMovementMethod is what makes the anchor respond to
        // taps.
        agreement1.text = HtmlCompat.fromHtml(agmtTxt1, 0)
        agreement1.movementMethod = LinkMovementMethod.getInstance()
        var agreement2 = this.findViewById<TextView>(R.id.agreement2)
        var agmtTxt2 = "<a href=\"http://cloud.example/agreement.html\">${ctx.getString(R.string.lbl_license_agreement)}</a>"
        agreement2.text = HtmlCompat.fromHtml(agmtTxt2, 0)
        agreement2.movementMethod = LinkMovementMethod.getInstance()
        var about = findViewById<TextView>(R.id.about)
        var abtTxt = "<a href=\"http://cloud.example/about.html\">${ctx.getString(R.string.lbl_about)}</a>"
        about.text = HtmlCompat.fromHtml(abtTxt, 0)
        about.movementMethod = LinkMovementMethod.getInstance()

        // License Agreement
        licensePanel = this.findViewById<LinearLayout>(R.id.panelAcceptLicense)

        tbSingUpCode = this.findViewById<EditText>(R.id.tbSingUpCode)
        tbUsername = this.findViewById<EditText>(R.id.tbUsername)
        tbPassword = this.findViewById<EditText>(R.id.tbPassword)
        btnSignUp = this.findViewById<Button>(R.id.btnSignUp)
        btnSettings =  this.findViewById<ImageButton>(R.id.btnSettings)
        tbConfirmPassword = this.findViewById<EditText>(R.id.tbConfirmPassword)
        swLicenseAgreement = this.findViewById<CheckBox>(R.id.swLicenseAgreement)
        labelNewPassword = this.findViewById<TextView>(R.id.tbNewPasswordLabel)
        labelConfirmPassword = this.findViewById<TextView>(R.id.tbConfirmPasswordLabel)

        // License flag
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(this.applicationContext)
        var licAgreementAccepted =  sharedPref.getBoolean("licagreementaccepted", false)
        // A stored acceptance pre-checks the box, so DoSignUp's agreement check passes without the
        // user touching it again.
        if(licAgreementAccepted)
        {
            // INVISIBLE hides the panel but keeps its space in the layout.
            licensePanel.setVisibility(View.INVISIBLE)
            swLicenseAgreement.setChecked(true)
        }
        else {
            licensePanel.setVisibility(View.VISIBLE)
            swLicenseAgreement.setChecked(false)
        }

        // Focus
        tbSingUpCode.setFocusable(true)
        tbSingUpCode.requestFocus()
        // The labels follow the code already in the field; an empty one selects the default wording.
        setPasswordHints(tbSingUpCode.text.toString())

        // Binded configuration
        var bundle : Bundle? = null
        var intent = intent // The intent this activity was started with

        if(intent != null)
            bundle = intent.extras

        // Extras named "cfgUsername" and "cfgToken" pre-fill the form; a missing key leaves that
        // field as it is.
        if(bundle != null)
        {
            var username = bundle.getString("cfgUsername")
            var singupCode = bundle.getString("cfgToken")

            if(username != null)
                tbUsername.setText(username)
            if(singupCode != null)
                tbSingUpCode.setText(singupCode)
            // Needed here because the text watcher is attached only further down, so the setText
            // calls above do not trigger it.
            setPasswordHints(tbSingUpCode.text.toString())

            // With the code and username supplied, focus moves straight to the password field.
            tbPassword.requestFocus()
        }

        // From here on, every edit to the code field relabels the password fields at once.
        tbSingUpCode.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                setPasswordHints(s.toString())
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

            }
        })

    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {

        ctx.signUpActivityIntance

        // Back does not finish the activity; it moves the whole task to the background, so the
        // form keeps its contents.
        this@SignUpActivity.moveTaskToBack(true)

    }

    /**
     * Fills the code and username from a received configuration and selects the password field for
     * typing. It uses the lateinit views, so it needs onResume to have run first.
     */
    fun autoEnroll(signUpCode : String, user: String)
    {
        // The trim lambda strips leading and trailing characters up to and including space,
        // control characters too, so " 2AB\n" becomes "2AB".
        tbSingUpCode.setText(signUpCode.trim { it <= ' ' });
        tbUsername.setText(user.trim { it <= ' ' });

        tbPassword.requestFocus();
        tbPassword.selectAll();

        Toast.makeText(this, "Configuration was received vis SMS. Please enter your password.",
                Toast.LENGTH_SHORT).show()
    }

    /**
     * Validates the form in a fixed order and stops at the first failure, focusing the bad field
     * and showing a toast: agreement, code length, username, password, then confirmation. Only
     * when all pass does it show the progress dialog and start the thread.
     */
    fun DoSignUp(view: View)
    {

       var ctx = this@SignUpActivity.getApplication() as NAVmobileApplication
        ctx.configManager.initialize()

        // License agreement check
        if(!swLicenseAgreement.isChecked())
        {
            // The red background is not reset anywhere in this class, so it stays after the box is
            // later checked.
            agreement1.setBackgroundColor(Color.RED)

            Toast.makeText(ctx, ctx.getString(R.string.err_msg_license_agreement_not_accepted), Toast.LENGTH_LONG).show()
            return
        }

        if (swLicenseAgreement.isChecked()) {
            // save term acceptance
            val preferencesEditor = PreferenceManager.getDefaultSharedPreferences(ctx).edit()
            preferencesEditor.putBoolean("licagreementaccepted", true)
            // commit writes synchronously. Acceptance is saved before the other fields are
            // checked, so it persists even if a later check fails.
            preferencesEditor.commit()
        }

        // Checks the untrimmed length: "12" is rejected, while "  1" passes with three characters.
        if(tbSingUpCode.text.length < 3)
        {
            tbSingUpCode.setFocusable(true)
            tbSingUpCode.requestFocus()
            Toast.makeText(ctx, ctx.getString(R.string.err_msg_no_sign_up_code), Toast.LENGTH_LONG).show()
            return
        }

        var username = tbUsername.text.toString().trim { it <= ' ' }
        if(username == "")
        {
            tbUsername.setFocusable(true)
            tbUsername.requestFocus()
            Toast.makeText(ctx, ctx.getString(R.string.err_msg_no_username), Toast.LENGTH_LONG).show()
            return
        }

        var newPwd = tbPassword.text.toString().trim { it <= ' ' }
        if(newPwd == "")
        {
            tbPassword.setFocusable(true)
            tbPassword.requestFocus()
            Toast.makeText(ctx, ctx.getString(R.string.err_msg_no_new_password), Toast.LENGTH_LONG).show()
            return
        }

        // Codes starting with "2" skip the match check. On that path the second field holds a new
        // password, not a copy, as the labels from setPasswordHints show.
        if(!tbSingUpCode.text.toString().trim { it <= ' ' }.startsWith("2"))
        {
            var confirmPwd = tbPassword.text.toString().trim { it <= ' ' }
            if(confirmPwd != tbConfirmPassword.text.toString())
            {
                tbConfirmPassword.setFocusable(true)
                tbConfirmPassword.requestFocus()
                Toast.makeText(ctx, ctx.getString(R.string.err_msg_confirmed_password_is_wrong), Toast.LENGTH_LONG).show()
                return
            }
        }

        // Triggers onCreateDialog the first time and onPrepareDialog every time, which is where
        // progDialog gets assigned.
        showDialog(0)
        // Both buttons stay disabled until UpdateProgress receives close == true, so a second
        // thread cannot be started while one runs.
        btnSignUp.setEnabled(false)
        btnSettings.setEnabled(false)

        // The sign-up runs off the UI thread; its handler closes the dialog and reports the end to
        // UpdateProgress on the UI thread (a reject carries the error in "message").
        progThread = UserSignUpThread(object : IPluginAsyncHandler {
            override fun resolve(resultAsJson: String) = runOnUiThread {
                progDialog.dismiss()
                UpdateProgress(false, true, null, null, 100, 0)
            }
            override fun reject(errorAsJson: String) = runOnUiThread {
                progDialog.dismiss()
                // Pulls the "message" field when the error is JSON, so {"message":"Bad code"}
                // shows "Bad code". Text that does not parse, or lacks the key, is shown
                // unchanged.
                val message = runCatching { JSONObject(errorAsJson).getString("message") }.getOrDefault(errorAsJson)
                UpdateProgress(true, true, null, message, 0, 0)
            }
        }, tbSingUpCode.text.toString(), username, newPwd, tbConfirmPassword.text.toString(), false, ctx)
        // The code and confirmation go in untrimmed, while the username and password go in
        // trimmed.
        progThread!!.start()
    }

    /**
     * The framework calls this once per dialog id and reuses the dialog afterwards; the id is
     * ignored, so every id gets a horizontal progress dialog with a 0–100 range.
     */
    @Deprecated("Deprecated in Java")
    override fun onCreateDialog(id: Int): Dialog {
        val progressDialog = ProgressDialog(this)

        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
        progressDialog.setMessage("")
        progressDialog.setTitle("")
        progressDialog.max = 100

        return progressDialog
    }

    @Deprecated("Deprecated in Java")
    override fun onPrepareDialog(id: Int, dlg: Dialog) {
        // The cast holds because onCreateDialog only ever returns a ProgressDialog.
        progDialog = dlg as ProgressDialog
        progDialog.setMessage(application.getString(R.string.msg_signing_in))
    }


    /**
     * Opens PreferenceWindow directly, unless a non-empty "$agnt.unlockpin" is set and
     * "$agnt.enablemdm" is exactly "true". In that case the typed PIN must match first.
     */
    fun DoOpenSettings(view: View)
    {
        // Check unlock PIN
        var pin = ""
        val ctx = getApplicationContext()
        var mdmEnabled = (this@SignUpActivity.getApplicationContext() as NAVmobileApplication).webModuleSettings.getSetting("\$agnt.enablemdm")
        var unlockPIN = (this@SignUpActivity.getApplicationContext() as NAVmobileApplication).webModuleSettings.getSetting("\$agnt.unlockpin")
        if(unlockPIN != null && unlockPIN.length > 0 && mdmEnabled != null && mdmEnabled == "true")
        {
            val input = EditText(this@SignUpActivity)
            AlertDialog.Builder(this@SignUpActivity).setTitle(ctx.getString(R.string.msg_enter_pin))
                .setMessage(ctx.getString(R.string.err_msg_pin_not_entered))
                .setView(input)
                .setPositiveButton(ctx.getString(R.string.button_ok),
                    DialogInterface.OnClickListener { dialog, whichButton ->

                        pin = input.text.toString()
                        // A wrong PIN just closes the prompt, with no message and no retry.
                        if (unlockPIN!! == pin) {
                            dialog.cancel()
                            startActivityForResult(Intent(ctx, PreferenceWindow::class.java), 0)
                        } else
                            dialog.cancel()
                    })
                .setNegativeButton(ctx.getString(R.string.button_cancel), DialogInterface.OnClickListener { dialog, whichButton ->

                    dialog.cancel()
                }).show()
        }
        else
            startActivityForResult(Intent(ctx, PreferenceWindow::class.java), 0)

    }

    /**
     * Asks BarcodeManager for a package that handles the scan intent. With none found, it offers a
     * download; otherwise it starts the scan and expects the result under
     * BARCODE_SCAN_DEVICE_DEPLOY_CODE.
     */
    fun DoBarcodeCfg(view: View)
    {
        val intent = Intent("com.google.zxing.client.android.SCAN")
        val targetApp = BarcodeManager().findTargetAppPackage(intent)
        if (targetApp == null) {
            showDownloadDialog()
        } else {
            startActivityForResult(intent, Constants.BARCODE_SCAN_DEVICE_DEPLOY_CODE)
        }
    }

    /**
     * Show an dialog suggesting the user to install 3rd-party barcode software
     */
    private fun showDownloadDialog(): AlertDialog {
        var ctx = this@SignUpActivity.getApplication() as NAVmobileApplication
        val downloadDialog = AlertDialog.Builder(this)
        downloadDialog.setTitle(ctx.getString(R.string.msg_missing_barcode_scanner_app_title))
        downloadDialog.setMessage(ctx.getString(R.string.msg_missing_barcode_scanner_app_content))
        val activityContext = this
        downloadDialog.setPositiveButton(ctx.getString(R.string.button_yes)) {
            dialogInterface,
            i ->
                val packageName = BarcodeManager.TARGET_ALL_KNOWN.get(2)
                val uri = Uri.parse("market://details?id=$packageName")
                val intent = Intent(Intent.ACTION_VIEW, uri)
                try {
                    activityContext.startActivity(intent)
                } catch (anfe: ActivityNotFoundException) {
                    LogManager.warn(
                        "Google Play is not installed; cannot " +
                                "install " + packageName
                    )
                }
            }
        downloadDialog.setNegativeButton(ctx.getString(R.string.button_no)) { dialogInterface, i -> }
        return downloadDialog.show()
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        var ctx = this@SignUpActivity.getApplication() as NAVmobileApplication
        // Only a successful scan is handled, and its "SCAN_RESULT" text goes to
        // configureFromBarcode. Results for request code 0 from the settings screen, and cancelled
        // scans, are ignored.
        if (requestCode == Constants.BARCODE_SCAN_DEVICE_DEPLOY_CODE && resultCode == RESULT_OK) {
            val contents: String = intent?.getStringExtra("SCAN_RESULT")!!
            BarcodeManager.configureFromBarcode(ctx, contents)
        }

    }

    /**
     * Called from the thread callbacks on the UI thread. It acts only when close is true: an error
     * re-enables the buttons and shows the description in an alert. Otherwise it opens
     * MainActivity and finishes. caption, progress and increase are not read here.
     */
    override fun UpdateProgress(isError: Boolean?, close: Boolean?, caption: String?, description: String?, progress: Int, increase: Int) {

        if(close == true && isError == true) {
            btnSignUp.setEnabled(true)
            btnSettings.setEnabled(true)
            val dlg = AlertDialog.Builder(this).create()
            dlg.setTitle(getString(R.string.app_name))
            dlg.setMessage(description)
            dlg.setButton(getString(R.string.button_cancel)) { dialogInterface, i ->
                dialogInterface.dismiss()
            }
            dlg.show()
        }
        else if(close == true) {

            btnSettings.setEnabled(true)
            btnSignUp.setEnabled(true)

            val intent = Intent(this@SignUpActivity.getApplicationContext(), MainActivity::class.java)
            // FLAG_ACTIVITY_CLEAR_TOP reuses an existing MainActivity in the task and removes
            // activities above it; finish then removes this screen too.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivity(intent);
            finish()
        }

    }

    override   fun onDestroy()
    {
        // Clears the reference set in onResume, so the application object does not keep a
        // destroyed activity.
        ctx.signUpActivityIntance = null
        super.onDestroy()
    }

}
