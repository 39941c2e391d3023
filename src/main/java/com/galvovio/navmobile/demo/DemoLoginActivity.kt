/*
 * Runs the demo sign-in screen: each resume re-initialises configuration, applies the screenshot
 * setting, binds the views, makes the license and about labels clickable links, and reflects
 * whether the license was already accepted. DoLogin checks the chosen scenario, the license
 * checkbox and network state, then disables the buttons, shows the progress dialog and starts
 * LoginThread with that scenario's credentials from DemoScenarioManager. The thread writes the
 * login preferences, calls securityManager.logIn and reports through a UIProgressHandler built
 * with this activity. UpdateProgress acts only on the closing call: it re-enables the buttons and
 * shows an alert on error, or opens MainActivity and finishes on success. Views are bound in
 * onResume, so the click handlers rely on onResume having run.
 */
package com.galvovio.navmobile.demo

import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.app.Dialog
import android.app.ProgressDialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.preference.PreferenceManager
import android.text.Html
import android.text.method.LinkMovementMethod
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast

import com.galvovio.navmobile.Constants
import com.galvovio.navmobile.NAVmobileApplication
import com.galvovio.navmobile.R
import com.galvovio.navmobile.activities.INAVmobileLongJobActivity
import com.galvovio.navmobile.activities.MainActivity
import com.galvovio.navmobile.activities.PreferenceWindow
import com.galvovio.navmobile.activities.SignUpActivity
import com.galvovio.navmobile.handlers.UIProgressHandler
import com.galvovio.navmobile.managers.BarcodeManager
import com.galvovio.navmobile.managers.LogManager

import java.util.Locale

/**
 * Implements INAVmobileLongJobActivity so the UIProgressHandler created in DoLogin can be given
 * this activity.
 */
@Deprecated("Not used anymore")
class DemoLoginActivity : Activity()
    , INAVmobileLongJobActivity {

    /**
     * Turned red by DoLogin when sign-in is tried without accepting the license.
     */
    private lateinit var agreement1:TextView
    /**
     * Each radio button's tag holds the key that DoLogin looks up in DemoScenarioManager.
     */
    private lateinit var selectedDemoScenario:RadioGroup
    private lateinit var btnSettings:ImageButton
    private lateinit var licensePanel:LinearLayout
    private lateinit var chbAgreement:CheckBox
    private lateinit var btnLogin:Button
    /**
     * Null until showDialog(0) runs onPrepareDialog, which stores the dialog here for the progress
     * handler.
     */
    private var progDialog: ProgressDialog? = null
    /**
     * DoLogin replaces this with a new thread on each attempt that passes validation.
     */
    private lateinit var loginThread: LoginThread

    /** Called when the activity is first created.  */
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Window features must be requested before setContentView, or Android throws an
        // AndroidRuntimeException.
        window.requestFeature(Window.FEATURE_PROGRESS)
        window.requestFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.demologin)
    }

    override fun onResume() {
        super.onResume()

        val appContext = this.applicationContext as NAVmobileApplication
        // Runs on every resume, including when returning from PreferenceWindow, so configuration
        // is read again each time.
        appContext.configManager.initialize()

        // FLAG_SECURE blocks screenshots and hides the window in recents, and it is re-evaluated
        // on every resume.
        if (!appContext.securityManager.isAppScreenshotEnabled) {
            window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        }

        val preferences =
            PreferenceManager.getDefaultSharedPreferences(appContext)
        // The views are bound here rather than in onCreate, so every lateinit view field is set
        // only after the first onResume.
        selectedDemoScenario = findViewById<View>(R.id.rgDemoScenario) as RadioGroup

        agreement1 = findViewById<View>(R.id.agreement1) as TextView
        // The localized label is wrapped in an anchor, and LinkMovementMethod makes the link
        // clickable.
        agreement1.text = Html.fromHtml("<a href=\"https://www.vendor.example/license-agreement\">"
                + appContext.getString(R.string.msg_accept_license_agreement) + "</a>")
        agreement1.movementMethod = LinkMovementMethod.getInstance()

        val agreement2 = findViewById<View>(R.id.agreement2) as TextView
        agreement2.text = Html.fromHtml("<a href=\"https://www.vendor.example/license-agreement\">"
                + appContext.getString(R.string.lbl_license_agreement) + "</a>")
        agreement2.movementMethod = LinkMovementMethod.getInstance()

        val about = findViewById<View>(R.id.about) as TextView
        about.text = Html.fromHtml("<a href=\"https://www.vendor.example/contacts\">"
                + appContext.getString(R.string.lbl_about) + "</a>")
        about.movementMethod = LinkMovementMethod.getInstance()

        licensePanel = findViewById<View>(R.id.panelAcceptLicense) as LinearLayout
        btnLogin = findViewById<View>(R.id.btnLogin) as Button
        btnSettings = findViewById<View>(R.id.btnSettings) as ImageButton
        chbAgreement = findViewById<View>(R.id.swLicenseAgreement) as CheckBox

        // DoLogin writes this flag, and once it is true the panel is hidden but keeps its space
        // and the checkbox is pre-checked, so DoLogin's license check passes.
        if (preferences.getBoolean("licagreementaccepted", false)) {
            licensePanel.visibility = View.INVISIBLE
            chbAgreement!!.isChecked = true
        } else {
            licensePanel.visibility = View.VISIBLE
            chbAgreement!!.isChecked = false
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Back sends the task to the background instead of finishing this activity.
        moveTaskToBack(true)
    }

    /**
     * Wipes the configuration with wipeOut(false), re-initialises it, clears demo_mode and opens
     * SignUpActivity without finishing this activity.
     */
    fun DoSkipDemo(view: View?) {
        val appContext = this.application as NAVmobileApplication
        appContext.configManager.wipeOut(false)
        appContext.configManager.initialize()

        val prefs = PreferenceManager.getDefaultSharedPreferences(appContext)
        val editor = prefs.edit()
        editor.putBoolean("demo_mode", false)
        editor.apply()

        val intent = Intent(appContext, SignUpActivity::class.java)
        startActivity(intent)
    }

    @Deprecated("Deprecated in Java")
    override fun onCreateDialog(id: Int): Dialog {
        // The same horizontal dialog is built for any id, and its max of 100 matches the total
        // given to UIProgressHandler in DoLogin.
        val d: ProgressDialog = ProgressDialog(this)
        d.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
        d.setMessage("")
        d.setTitle("")
        d.max = 100
        return d
    }

    @Deprecated("Deprecated in Java")
    override fun onPrepareDialog(id: Int, dlg: Dialog) {
        // showDialog calls this before every display, so progDialog always holds the dialog
        // currently shown.
        progDialog = dlg as ProgressDialog
        (dlg as ProgressDialog).setMessage("Signing In")
    }

    fun DoLogin(v:View?) {
        val appContext = this.application as NAVmobileApplication
        appContext.configManager.initialize()

        val checkedRadioButtonId = selectedDemoScenario.checkedRadioButtonId
        // Checks run in order (scenario, where -1 means none checked, then license, then network),
        // and only the first failing one shows a toast.
        if (checkedRadioButtonId < 0) {
            Toast.makeText(appContext, appContext.getString(R.string.err_msg_demoscenariomustbeselected), Toast.LENGTH_LONG).show()
        } else if (!chbAgreement.isChecked) {
            agreement1!!.setBackgroundColor(Color.RED)
            Toast.makeText(appContext, appContext.getString(R.string.err_msg_license_agreement_not_accepted), Toast.LENGTH_LONG).show()
        } else if (!appContext.networkManager.isNetworkOnline) {
            Toast.makeText(appContext, appContext.getString(R.string.err_msg_first_login_no_internet_connection), Toast.LENGTH_LONG).show()
        } else {
            // The buttons stay disabled while the thread runs, and only UpdateProgress re-enables
            // them, on an error close.
            btnLogin.isEnabled = false
            btnSettings.isEnabled = false

            @Suppress("DEPRECATION")
            showDialog(0)

            // Always true here, because the earlier branch returns on an unchecked box.
            if (chbAgreement.isChecked) {
                val prefs = PreferenceManager.getDefaultSharedPreferences(appContext)
                val editor = prefs.edit()
                editor.putBoolean("licagreementaccepted", true)
                editor.apply()
            }

            // A total of 100, with the dialog captured in onPrepareDialog during the showDialog
            // call above.
            val handler: UIProgressHandler = UIProgressHandler(100, this.progDialog, this)
            val pName = getPackageName()
            loginThread = LoginThread(handler, pName, appContext)

            val selectedDemoScenarioButton: RadioButton = findViewById<View>(checkedRadioButtonId) as RadioButton
            val tagName = selectedDemoScenarioButton.tag as String
            // The checked button's tag selects the scenario, and the non-null assertion requires
            // DemoScenarioManager to know that tag.
            val demoScenarioCredentials = DemoScenarioManager.getDemoScenarioLoginCredentials(tagName)!!

            // The credentials are set before start(), so run() sees them.
            loginThread.demoUserName = demoScenarioCredentials.userName
            loginThread.demoPassword = demoScenarioCredentials.password
            loginThread.demoAppArea = demoScenarioCredentials.appArea
            loginThread.start()
        }
    }

    fun DoOpenSettings(view: View?) {
        val appContext = this.applicationContext as NAVmobileApplication
        // Both settings come from webModuleSettings, and the PIN prompt appears only when
        // unlockpin is non-empty and disallowsettings is exactly "true".
        val disallowSettingsValue :String? = appContext.webModuleSettings.getSetting("\$agnt.disallowsettings" )
        val pinSet = appContext.webModuleSettings.getSetting("\$agnt.unlockpin" )

        if (pinSet!=null&&pinSet.isNotEmpty()&&disallowSettingsValue!=null&&disallowSettingsValue=="true") {
            val input = EditText(this);
            AlertDialog.Builder(this)
                .setTitle(appContext.getString(R.string.msg_enter_pin))
                .setMessage(appContext.getString(R.string.err_msg_pin_not_entered))
                .setView(input)
                .setPositiveButton(appContext.getString(R.string.button_ok)
                ) { dialog, whichButton ->
                    val entry = input.getText().toString()
                    // Exact string comparison; a wrong PIN only closes the dialog, with no
                    // message.
                    if (pinSet == entry) {
                        dialog.cancel()
                        val launchPreferencesIntent =
                            Intent(appContext, PreferenceWindow::class.java)
                        // Request code 0 is ignored by onActivityResult, which acts only on
                        // BARCODE_SCAN_DEVICE_DEPLOY_CODE.
                        startActivityForResult(launchPreferencesIntent, 0)
                    } else {
                        dialog.cancel()
                    }
                }
                .setNegativeButton(appContext.getString(R.string.button_cancel)
                ) { dialog, whichButton -> dialog.cancel() }
                .show()
        } else {
            val launchPreferencesIntent = Intent(applicationContext, PreferenceWindow::class.java)
            startActivityForResult(launchPreferencesIntent, 0)
        }
    }

    /**
     * Offers to open the store page of the package at TARGET_ALL_KNOWN[2] and returns the dialog
     * already shown.
     */
    private fun showDownloadDialog(): AlertDialog {
        val appContext = this.application as NAVmobileApplication

        BarcodeManager()

        val downloadDialog: AlertDialog.Builder =
            AlertDialog.Builder(this)
        downloadDialog.setTitle(appContext.getString(R.string.msg_missing_barcode_scanner_app_title))
        downloadDialog.setMessage(appContext.getString(R.string.msg_missing_barcode_scanner_app_content))
        val activity: Activity = this
        downloadDialog.setPositiveButton(appContext.getString(R.string.button_yes)
        ) { dialogInterface, i ->
            val packageName: String = BarcodeManager.TARGET_ALL_KNOWN[2]
            val uri = Uri.parse("market://details?id=$packageName")
            val intent = Intent(Intent.ACTION_VIEW, uri)
            try {
                activity.startActivity(intent)
            } catch (anfe: ActivityNotFoundException) {
                LogManager.warn("Google Play is not installed; cannot install $packageName")
            }
        }
        downloadDialog.setNegativeButton(appContext.getString(R.string.button_no))
        { _, _ -> }
        return downloadDialog.show()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        val appContext = this.application as NAVmobileApplication

        // Only a scan with RESULT_OK is handled, and its SCAN_RESULT text is passed to
        // BarcodeManager.configureFromBarcode.
        if (requestCode == Constants.BARCODE_SCAN_DEVICE_DEPLOY_CODE) {
            if (resultCode == RESULT_OK) {
                val contents = intent?.getStringExtra("SCAN_RESULT")
                appContext.let { BarcodeManager.configureFromBarcode(it, contents!!) }
            }
        }
    }

    /**
     * Progress steps with close not true change nothing here. A null isError counts as success, so
     * close=true with isError=null opens MainActivity.
     */
    override fun UpdateProgress(
        isError: Boolean?,
        close: Boolean?,
        caption: String?,
        description: String?,
        progress: Int,
        increase: Int
    ) {
        if (close == true
            && isError == true
        ) {
            btnLogin!!.isEnabled = true
            btnSettings!!.isEnabled = true
            val alert = AlertDialog.Builder(this).create()
            alert.setTitle(getApplication().getString(R.string.app_name))
            alert.setMessage(description)
            alert.setButton(getApplication().getString(R.string.button_close))
            { dialog, _ -> dialog.dismiss() }
            alert.show()
        } else if (close == true) {
            val intent: Intent = Intent(getApplicationContext(), MainActivity::class.java)
            // FLAG_ACTIVITY_CLEAR_TOP reuses an existing MainActivity in the task and closes the
            // activities above it.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivity(intent)
            finish()
        }
    }

    /**
     * Runs the login off the UI thread and reports only through mHandler.
     */
    private inner class LoginThread(
        private val mHandler: UIProgressHandler,
        pName: String,
        ctx: Application
    ) : Thread() {
        var demoUserName: String? = null
        var demoPassword:String? = null
        var demoAppArea:String? = null
        private val appContext : NAVmobileApplication

        override fun run() {
            try {
                // Progress goes to 50 and then increases by 5 to 55 before the login call.
                mHandler.setProgress(50, appContext.getString(R.string.msg_authenticating))
                mHandler.increaseProgress(5, appContext.getString(R.string.msg_authenticating))

                val prefs = PreferenceManager.getDefaultSharedPreferences(appContext.applicationContext)
                val editor = prefs.edit()
                // The values are applied before configManager.initialize so that initialisation
                // reads them.
                editor.putString("authType", "2")
                editor.putString("server.mode", "server.mode.havana")
                editor.putString("server_token", "")
                editor.putString("appArea", demoAppArea)
                // "last_username".uppercase gives the key "LAST_USERNAME", a different key from
                // the "last_username" written on success below.
                editor.putString("last_username".uppercase(Locale.getDefault()), demoUserName)
                editor.apply()
                appContext.configManager.initialize()

                val securityManager = appContext.securityManager

                // The username is uppercased with the default locale, and both fields must have
                // been set by DoLogin.
                if(securityManager.logIn(demoUserName!!.uppercase(Locale.getDefault()), demoPassword!!))
                {
                    // The same editor stores the credentials again, and closeProgress with false
                    // leads UpdateProgress to open MainActivity.
                    editor.putString("last_username",  demoUserName!!.uppercase(Locale.getDefault()))
                    editor.putString("last_passw",  demoPassword)
                    editor.apply()
                    mHandler.closeProgress(getString(R.string.msg_success), false)
                } else {
                    var errorMessage: String?
                    if (appContext.securityManager.lastError!!
                            .contains("forbidden")
                    ) {
                        errorMessage =
                            "Double check your username and password.\nContact your system administrator to check if your username is not RESTRICTED for deploy."
                    } else {
                        errorMessage = appContext.securityManager.lastError
                    }
                    mHandler.closeProgress("Error!\n$errorMessage", true)
                }
            } catch (ex: Exception) {
                // Any exception also closes with an error, so UpdateProgress re-enables the
                // buttons.
                mHandler.closeProgress("Error: " + ex.message, true)
            }
        }

        init {
            // The Application is cast once here, and the thread uses it for all of its
            // configuration and security calls.
            appContext = ctx as NAVmobileApplication
    }

    }
}
