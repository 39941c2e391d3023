/*
 * Shows the app's settings screen and links its preferences to the configuration manager. The
 * activity hosts PrefsFragment, which loads the preference XML, fills in version summaries, opens
 * two sub-settings screens, and sets listeners on the server URL, the demo-mode checkbox and the
 * wipe-out button. Switching demo mode runs the config manager's work on a background thread, with
 * a progress dialog kept in the companion object. That dialog is shown first and later dismissed
 * on the UI thread. initUI runs on every resume and after each demo switch, and sets the enabled
 * state of the server fields and wipe-out button from the manager's current demo flag.
 */
package com.galvovio.navmobile

import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.widget.Toast

import androidx.fragment.app.FragmentActivity
import androidx.preference.CheckBoxPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceManager

import com.galvovio.navmobile.DynamicFeatures.ManageDynamicFeaturesPrefs
import com.galvovio.navmobile.serverclient.ServerClientFactory
import com.galvovio.navmobile.utils.Utils

class PreferenceWindow : FragmentActivity() {


    companion object {
        /**
         * A single dialog shared across all instances; it is created at demo-mode change and
         * dismissed by the worker thread's posted block, so only one toggle operation should be in
         * flight at a time.
         */
        private var progressDialog: ProgressDialog? = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        supportFragmentManager.beginTransaction()
            .replace(android.R.id.content, PrefsFragment()).commit()
    }

    /**
     * Returning true for Back consumes the key, so this activity is not finished by the default
     * handling; instead the hosted web app is reloaded and MainActivity is brought forward.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        NAVmobileApplication.getDMSApplication()
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            val application = applicationContext as NAVmobileApplication


            val appManager = application.appManager
            val webView = appManager.mainActivity
            webView.loadHostedWebApp()
            val i = Intent(application, MainActivity::class.java).apply {
                // CLEAR_TOP finishes every activity above an existing MainActivity in the task,
                // including this settings window.
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            }
            startActivity(i)
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    class PrefsFragment : PreferenceFragmentCompat() {
        override fun onCreate(savedInstanceState: Bundle?) {
            // PreferenceFragmentCompat.onCreate calls onCreatePreferences, so the XML is loaded
            // before the findPreference lookups below; each `!!` throws if a key is missing from
            // R.xml.preferences.
            super.onCreate(savedInstanceState)

            val app = NAVmobileApplication.getDMSApplication()

            val appVersion = Utils.getAppVersion(app)
            findPreference<Preference>("appVersion")!!.summary = appVersion

            val webViewVersion = Utils.getWebViewVersion(app)
            findPreference<Preference>("webViewVersion")!!.summary = webViewVersion


            // The cast throws if the "demo_mode" entry is absent or is not a checkbox.
            val demoModePref = findPreference<Preference>("demo_mode") as CheckBoxPreference

            demoModePref.apply {
                // The initial check state comes from SettingsPreferences, while initUI reads the
                // demo flag from the config manager.
                isChecked = SettingsPreferences.demoModeEnabled
            }

            val pref2 = findPreference<Preference>("server_url")


            val wipeOutBtn = findPreference<Preference>("btn_wipeout")
            // move to ManageDynamicFeaturesPrefs.class
            val manageDynamicFeatures =
                findPreference<Preference>("btn_manage_additional_features")!!
            manageDynamicFeatures.onPreferenceClickListener =
                Preference.OnPreferenceClickListener {
                    val i = Intent(
                        app,
                        ManageDynamicFeaturesPrefs::class.java
                    )
                    startActivity(i)
                    true
                }

            // move to AdvancedPreferences.class
            val manageAdvancedFeatures =
                findPreference<Preference>("btn_manage_advanced_settings")!!
            manageAdvancedFeatures.onPreferenceClickListener =
                Preference.OnPreferenceClickListener {
                    val i = Intent(
                        app,
                        AdvancedPreferences::class.java
                    )
                    startActivity(i)
                    true
                }
            wipeOutBtn!!.onPreferenceClickListener =
                Preference.OnPreferenceClickListener {
                    // The warning counts items across three unsent queues, e.g. 2 packets, 1 DR
                    // packet and 0 DR files give "There are 3 packets…"; with zero the message
                    // just gets an empty line.
                    val client = ServerClientFactory.CreateClient(app)
                    val packetsNO = client.pendingPackets.size
                    val drPacketsNO = client.drPendingPackets.size
                    val drFilesNO = client.drPendingFiles.size
                    var totalPendingPackets = packetsNO + drPacketsNO + drFilesNO
                    var numberOfPacketsStr = ""
                    if (totalPendingPackets > 0) {
                        numberOfPacketsStr =
                            "There are " + totalPendingPackets + " packets and files ,which are not sent to server, yet."
                    }

                    val alertDialog: AlertDialog.Builder =
                        AlertDialog.Builder(activity).setTitle("Wipe Out")
                            .setMessage(
                                "You are about to delete all local data, including all non-synchronized transactions!\n$numberOfPacketsStr\nDo you really want to continue and wipe out the app data? "
                            )
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setPositiveButton(android.R.string.yes) { _, _ ->
                                Toast.makeText(
                                    activity,
                                    "Deleteting data...",
                                    Toast.LENGTH_SHORT
                                ).show()

                                val cfgMgr = app.configManager
                                // Wipe then re-initialise, so the manager is usable again before
                                // MainActivity reloads; this runs on the UI thread inside the
                                // dialog callback.
                                cfgMgr.wipeOut(false)
                                cfgMgr.Init()

                                val sharedPref =
                                    PreferenceManager.getDefaultSharedPreferences(app)
                                // A direct SharedPreferences edit, so the checkbox's change
                                // listener does not fire and no demo data is created here.
                                sharedPref.edit().putBoolean("demo_mode", true).apply()

                                val appManager = app.appManager
                                val webView = appManager.mainActivity
                                webView.loadHostedWebApp()
                                val i = Intent(app, MainActivity::class.java).apply {
                                    flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                                }
                                startActivity(i)
                            }
                            .setNegativeButton(android.R.string.no, null)
                    alertDialog.show()
                    true
                }

            // This listener sits only on "server_url", so the key test is false and the result
            // reduces to whether the new URL is empty, e.g. "" enables the demo checkbox and any
            // text disables it.
            pref2!!.onPreferenceChangeListener =
                Preference.OnPreferenceChangeListener { preference, newValue ->
                    demoModePref.isEnabled =
                        (newValue as String).isEmpty() || preference.key != "server_url"
                    // Returning true lets the preference store the new URL.
                    true
                }

            demoModePref.onPreferenceChangeListener =
                Preference.OnPreferenceChangeListener { _, newValue1 ->

                    SettingsPreferences.demoModeEnabled = newValue1 as Boolean

                    // Called from the UI thread, runOnUiThread runs this block at once, so the
                    // dialog exists before the worker posts its dismiss.
                    requireActivity().runOnUiThread {
                        progressDialog = ProgressDialog(activity)
                        progressDialog!!.setTitle(app.getString(R.string.msg_loading))
                        progressDialog!!.setMessage(app.getString(R.string.msg_please_wait))
                        progressDialog!!.show()
                    }


                    if (newValue1) {
                        Log.d("DEBUG", "NEW VALUE:" + newValue1)
                        Thread {
                            // forceDemoMode runs off the UI thread; the follow-up UI block is
                            // skipped when the fragment has no activity anymore.
                            app.configManager.forceDemoMode()
                            activity?.runOnUiThread {
                                progressDialog!!.dismiss()
                                initUI()
                                // Unlike the Back and wipe-out paths, MainActivity is started
                                // without CLEAR_TOP.
                                startActivity(Intent(app, MainActivity::class.java))
                            }
                        }.start()

                        // The toast appears immediately, while the demo data is still being
                        // created.
                        Toast.makeText(
                            activity,
                            app.getString(R.string.msg_create_demo_data),
                            Toast.LENGTH_SHORT
                        ).show()
                    } else {
                        Log.d("DEBUG", "newValue:" + newValue1)
                        Thread {
                            Log.d("DEBUG", "before wipeOut")
                            val cfgMgr = app.configManager
                            // Same wipe-and-init sequence as the wipe-out button, but on a worker
                            // thread and without writing the demo_mode preference.
                            cfgMgr.wipeOut(false)
                            cfgMgr.Init()
                            activity?.runOnUiThread {
                                Log.d("DEBUG", "after wipeOut, before initUI")
                                progressDialog!!.dismiss()
                                initUI()
                            }
                        }.start()

                        Toast.makeText(
                            activity,
                            app.getString(R.string.msg_remove_demo_data),
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                    // Returning true lets the checkbox persist its new checked value.
                    true
                }
        }

        override fun onResume() {
            super.onResume()
            // Refreshes the enabled states each time the screen returns, e.g. after leaving the
            // advanced or dynamic-feature screens.
            initUI()
        }

        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            // rootKey is ignored, so the whole preference XML is always inflated.
            setPreferencesFromResource(R.xml.preferences, null)
        }

        private fun initUI() {
            val app = NAVmobileApplication.getDMSApplication()

            val demoModePref = findPreference<Preference>("demo_mode")
            val protocolPref = findPreference<Preference>("server_protocol")
            val serverUrlPref = findPreference<Preference>("server_url")
            val wipeOutBtn = findPreference<Preference>("btn_wipeout")
            // The config manager supplies both the demo flag and the server URL; a null or short
            // URL (at most 3 characters, e.g. "abc") keeps the demo checkbox enabled, while "http"
            // disables it.
            val cfgMgr = app.configManager
            val demoMode = cfgMgr.isDemoMode
            // In demo mode the server fields and wipe-out button are locked; otherwise all three
            // are enabled.
            if (demoMode) {
                Log.d("DEBUG", "DemoMode ENABLED")
                wipeOutBtn!!.isEnabled = false
                serverUrlPref!!.isEnabled = false
                protocolPref!!.isEnabled = false
            } else {
                Log.d("DEBUG", "DemoMode DISABLED")
                wipeOutBtn!!.isEnabled = true
                serverUrlPref!!.isEnabled = true
                protocolPref!!.isEnabled = true
            }
            // demo mode can only be toggled while no real server URL is configured
            demoModePref!!.isEnabled = (cfgMgr.serverUrl ?: "").length <= 3
        }
    }
}
