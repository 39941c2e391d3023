/*
 * Shows a settings screen whose single fragment, inflated from R.xml.preferences, displays the app
 * and WebView versions and lets the user toggle demo mode, edit the server URL, wipe local data
 * and open two further settings screens. The activity only hosts the fragment and handles the Back
 * key by reloading the hosted web app and returning to MainActivity. In the fragment, onCreate
 * wires every listener after the preference hierarchy exists. Demo-mode changes run configManager
 * work on a background thread and post the dialog dismissal and initUI back to the UI thread.
 * initUI recomputes which items are enabled from configManager on every resume and after each
 * demo-mode job.
 */
package com.galvovio.navmobile.activities

import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.widget.Toast

import androidx.fragment.app.FragmentActivity
import androidx.preference.CheckBoxPreference
import androidx.preference.Preference
import androidx.preference.Preference.OnPreferenceChangeListener
import androidx.preference.Preference.OnPreferenceClickListener
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceManager

import com.galvovio.navmobile.NAVmobileApplication
import com.galvovio.navmobile.R
import com.galvovio.navmobile.SettingsPreferences
import com.galvovio.navmobile.dynamicFeatures.ManageDynamicFeaturesPrefs
import com.galvovio.navmobile.serverclient.ServerClientBase
import com.galvovio.navmobile.serverclient.ServerClientFactory
import com.galvovio.navmobile.utils.Utils

@Deprecated(message = "Not used since system app")
class PreferenceWindow : FragmentActivity() {


    /**
     * replace swaps whatever fragment sits in the content container for a new PrefsFragment, so
     * recreating the activity still leaves one fragment on screen.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Display the fragment as the main content.
        supportFragmentManager.beginTransaction()
            .replace(
                android.R.id.content, PrefsFragment()
            ).commit()
    }

    //this method is called when the user presses the Back button
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        val dmsApplication: NAVmobileApplication = NAVmobileApplication.dMSApplication

        // The hosted web app is reloaded before MainActivity is brought forward;
        // FLAG_ACTIVITY_CLEAR_TOP finishes activities stacked above MainActivity, including this
        // one. Returning true consumes the key, and every other key falls through to the default
        // handling.
        return if (keyCode == KeyEvent.KEYCODE_BACK) {
            dmsApplication.appManager.mainActivity
                .loadHostedWebApp()

            val intent = Intent(dmsApplication, MainActivity::class.java)
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivity(intent)
            true
        } else super.onKeyDown(keyCode, event)
    }


    class PrefsFragment : PreferenceFragmentCompat() {

        /**
         * Held by this fragment; each demo-mode change replaces it, and a worker dismisses
         * whichever dialog is stored when it finishes.
         */
        private var progressDialog: ProgressDialog? = null

        /**
         * super.onCreate must run first because PreferenceFragmentCompat inflates the hierarchy
         * there through onCreatePreferences; each findPreference with !! throws if its key is
         * missing from that XML.
         */
        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            val dmsApplication = NAVmobileApplication.dMSApplication

            val appVersion = Utils.getAppVersion(dmsApplication)
            val appVersionPg = findPreference<Preference>("appVersion")
            appVersionPg!!.summary = appVersion

            val webViewVersion = Utils.getWebViewVersion(dmsApplication)
            val webViewVersionPg = findPreference<Preference>("webViewVersion")
            webViewVersionPg!!.summary = webViewVersion


            // The cast throws if "demo_mode" is not a checkbox; its checked state is taken from
            // SettingsPreferences rather than from the preference's own stored value.
            val demoMode = findPreference<Preference>("demo_mode") as CheckBoxPreference
          demoMode.isChecked = SettingsPreferences.demoModeEnabled


            val serverUrl = findPreference<Preference>("server_url")
            val wipeOut = findPreference<Preference>("btn_wipeout")

            val btn_additional_features = findPreference<Preference>("btn_manage_additional_features")
            btn_additional_features!!.onPreferenceClickListener = OnPreferenceClickListener {
                val appSettings = Intent(dmsApplication, ManageDynamicFeaturesPrefs::class.java)
                startActivity(appSettings)
                true
            }

            val btn_advanced_features = findPreference<Preference>("btn_manage_advanced_settings")
            btn_advanced_features!!.onPreferenceClickListener = OnPreferenceClickListener {
                val appSettings = Intent(dmsApplication, AdvancedPreferences::class.java)
                startActivity(appSettings)
                true
            }

            // The message counts unsent items across three queues, e.g. 2 order packets, 1 dr
            // packet and 0 files gives "There are 3 packets..."; with a count of 0 the extra line
            // is empty.
            wipeOut!!.onPreferenceClickListener = OnPreferenceClickListener {

                val serverClient: ServerClientBase = ServerClientFactory.createClient(dmsApplication)
                val ordersPendingPackets = serverClient.pendingPackets
                val drPendingPackets = serverClient.drPendingPackets
                val drPendingUploadingFiles = serverClient.drPendingFiles
                val pendingPackets_count =
                    ordersPendingPackets.size + drPendingPackets.size + drPendingUploadingFiles.size
                var str_info: String? = ""
                if (pendingPackets_count > 0) {
                    str_info += "There are " + pendingPackets_count + " packets and files ,which are not sent to server, yet."
                }

                AlertDialog.Builder(activity)
                    .setTitle("Wipe Out")
                    .setMessage("You are about to delete all local data, including all non-synchronized transactions!\n" +
                            str_info + "\n" +  "Do you really want to continue and wipe out the app data? ")
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setPositiveButton(android.R.string.ok, object : DialogInterface.OnClickListener {
                        // Data is wiped before initialize is called, so the configuration is
                        // rebuilt from an empty state; the stored demo_mode flag is then set to
                        // true before the main activity reloads the web app and comes to the
                        // front.
                        override fun onClick(arg0: DialogInterface?, arg1: Int) {
                            Toast.makeText(activity, "Deleting data...", Toast.LENGTH_SHORT).show()
                            dmsApplication.configManager.wipeOut(false)
                            dmsApplication.configManager.initialize()

                            val prefs = PreferenceManager
                                .getDefaultSharedPreferences(dmsApplication)
                            prefs.edit().putBoolean(
                                "demo_mode",
                                true
                            ).apply()

                            dmsApplication.appManager.mainActivity
                                .loadHostedWebApp()

                            val intent = Intent(dmsApplication, MainActivity::class.java)
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                            startActivity(intent)
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null).show()

                // The click counts as handled whether or not the dialog is later confirmed.
                true
            }

            // This listener is attached only to the "server_url" preference, so the key check is
            // always false and the result depends on the new value alone: "" enables the demo
            // option and "x" disables it. Returning true lets the new URL be stored.
            serverUrl!!.onPreferenceChangeListener = OnPreferenceChangeListener { preference, newValue ->
                val serverUrl = newValue as String
                demoMode.isEnabled = serverUrl.length <= 0 || preference.key != "server_url"
                true
            }


            // SettingsPreferences is updated before any work starts. The listener already runs on
            // the UI thread, so runOnUiThread shows the dialog at once. Returning true lets the
            // checkbox keep its new state.
            demoMode.onPreferenceChangeListener = OnPreferenceChangeListener { _, newValue ->
                val demoMode: Boolean = java.lang.Boolean.valueOf(newValue as Boolean)
                SettingsPreferences.demoModeEnabled = demoMode
                //Show Progress Dialog
                requireActivity().runOnUiThread {

                    progressDialog = ProgressDialog(activity)
                    progressDialog!!.setTitle(dmsApplication.getString(R.string.msg_loading))
                    progressDialog!!.setMessage(dmsApplication.getString(R.string.msg_please_wait))
                    progressDialog!!.show()
                }

                // Enabling runs forceDemoMode, then dismisses the dialog, refreshes the items and
                // opens MainActivity; the toast appears immediately, before the background work
                // finishes.
                if (demoMode) {
                    Log.d("DEBUG", "NEW VALUE:$newValue")

                    // forceDemoMode runs off the UI thread; the dialog and UI updates are posted
                    // back to it, and skipped if the fragment has been detached by then.
                    Thread(Runnable {
                        dmsApplication.configManager.forceDemoMode()
                        activity?.runOnUiThread {
                            progressDialog!!.dismiss()
                            initUI()
                            startActivity(Intent(dmsApplication, MainActivity::class.java))
                        }
                    }).start()

                    Toast.makeText(
                        activity,
                        dmsApplication.getString(R.string.msg_create_demo_data),
                        Toast.LENGTH_SHORT
                    )
                        .show()
                } else {
                    Log.d("DEBUG", "newValue:$newValue")
                    // Disabling wipes and reinitialises the configuration, then only dismisses the
                    // dialog and refreshes the items, so the user stays on this screen.
                    Thread(Runnable {
                        Log.d("DEBUG", "before wipeOut")

                        dmsApplication.configManager.wipeOut(false)
                        dmsApplication.configManager.initialize()
                        activity?.runOnUiThread {
                            Log.d("DEBUG", "after wipeOut, before initUI")

                            progressDialog!!.dismiss()
                            initUI()
                        }
                    }).start()

                    Toast.makeText(
                        activity,
                        dmsApplication.getString(R.string.msg_remove_demo_data),
                        Toast.LENGTH_SHORT
                    )
                        .show()
                }
                true
            }
        }
        /**
         * Refreshing here picks up configuration changes made while the screen was hidden, such as
         * a wipe started from the dialog.
         */
        override fun onResume() {
            super.onResume()
            initUI()
        }

        /**
         * rootKey is ignored; passing null inflates the whole XML file as the root.
         */
        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            setPreferencesFromResource(R.xml.preferences, null)
        }


        /**
         * The state is read from configManager, not from the checkbox. In demo mode, wipe-out,
         * server URL and protocol are disabled so that demo data cannot be wiped or redirected;
         * outside demo mode all three are enabled.
         */
        private fun initUI() {
            val dmsApplication = NAVmobileApplication.dMSApplication


            val demoMode = this.findPreference<Preference>("demo_mode")
            val serverProtocol = this.findPreference<Preference>("server_protocol")
            val serverUrl = this.findPreference<Preference>("server_url")
            val wipeOut = this.findPreference<Preference>("btn_wipeout")

            val isDemoModeEnabled = dmsApplication.configManager.isDemoMode

            if (isDemoModeEnabled) {

                Log.d("DEBUG", "DemoMode ENABLED")
                wipeOut!!.isEnabled = false
                serverUrl!!.isEnabled = false
                serverProtocol!!.isEnabled = false
            } else {
                Log.d("DEBUG", "DemoMode DISABLED")

                wipeOut!!.isEnabled = true
                serverUrl!!.isEnabled = true
                serverProtocol!!.isEnabled = true
            }

            //disable Demo Mode option when server url is specified
            val url = dmsApplication.configManager.serverUrl
            val sUrl = if (url == null) "" else url
            // The demo option is enabled only while the stored URL is empty, and null counts as
            // empty. "" enables it; "abc" or "http" disables it.
            demoMode!!.isEnabled = sUrl.length <= 0
        }
    }

}
