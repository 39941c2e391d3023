/*
 * Shows one switch per dynamic feature module and lets the user install or remove that module
 * through the Play Core split install manager. The activity keeps the module names from its
 * launching intent and hosts a PrefsFragment that builds the switches. Turning a switch on shows a
 * progress dialog, registers a state listener and then starts the install. The listener follows
 * only that install's session, updates the dialog and writes the outcome to the default shared
 * preferences. Turning a switch off stores false and asks for a deferred uninstall.
 */
package com.galvovio.navmobile.dynamicFeatures

import android.app.ProgressDialog
import android.content.Intent
import android.content.IntentSender
import android.os.Bundle
import android.util.Log
import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceManager
import androidx.preference.SwitchPreference
import com.google.android.play.core.splitinstall.SplitInstallManagerFactory
import com.google.android.play.core.splitinstall.SplitInstallRequest
import com.google.android.play.core.splitinstall.SplitInstallStateUpdatedListener
import com.google.android.play.core.splitinstall.model.SplitInstallSessionStatus
import com.galvovio.navmobile.R
import com.galvovio.navmobile.activities.PreferenceWindow
import com.galvovio.navmobile.managers.LogManager

@Deprecated("Not used anymore")
class ManageDynamicFeaturesPrefs : FragmentActivity() {
    companion object {
        /**
         * Filled from the launching intent's "moduleNames" extra and null when that extra is
         * absent; as a companion field it is shared by every instance of the activity.
         */
        var installedModules: Array<String>? = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        installedModules = intent.getStringArrayExtra("moduleNames")
        // A new PrefsFragment replaces the content view on every onCreate, including re-creation
        // after a configuration change.
        supportFragmentManager.beginTransaction().replace(
            android.R.id.content, PrefsFragment()).commit()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Back does not call super, so this activity is not finished here; PreferenceWindow is
        // opened instead, and the no-history flag keeps it off the back stack once the user leaves
        // it.
        val intent = Intent(applicationContext, PreferenceWindow::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_NO_HISTORY
        startActivity(intent)
    }

    class PrefsFragment : PreferenceFragmentCompat() {
        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            LogManager.debug("Manage Dynamic Features displayed create")
            // The screen exists only after super.onCreate, which calls onCreatePreferences to
            // inflate the XML, so the category added below appears after the inflated entries.
            val screen = this.preferenceScreen
            // A single manager is created per fragment, and every switch's listener shares it.
            val manager = SplitInstallManagerFactory.create(this.requireActivity().applicationContext)

            val category = PreferenceCategory(screen.context)
            category.setTitle(R.string.lbl_manage_installed_features)

            // Keys and titles are parallel arrays matched by index, so titles needs at least as
            // many entries as keys or titles[i] throws; each key is used both as the module name
            // and as the shared preference key.
            val keys = resources.getStringArray(R.array.pref_default_values)
            val titles = resources.getStringArray(R.array.pref_default_entries)

            screen.addPreference(category)

            for (i in keys.indices) {
                val pref = SwitchPreference(screen.context)
                pref.summaryOn = "Press to remove"
                pref.summaryOff = "Press to install"
                // With a key set, the switch persists its checked state under the module name and
                // starts from the stored value.
                pref.key = keys[i]
                pref.title = titles[i]
                pref.isIconSpaceReserved = false

                val context = screen.context

                // The listener accepts the change at once, so the switch flips before the install
                // finishes; the failure branches later set it back to unchecked.
                pref.onPreferenceChangeListener = Preference.OnPreferenceChangeListener { preference, newValue ->
                    if (newValue as Boolean) {
                        val dialog = ProgressDialog(context)
                        dialog.max = 100
                        dialog.setTitle("Installing Dynamic Module")
                        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
                        // The dialog cannot be dismissed by the user. It is closed once the
                        // install ends, fails or cannot go on.
                        dialog.setCancelable(false)
                        dialog.show()

                        val request = SplitInstallRequest.newBuilder()
                        request.addModule(keys[i])
                        // A one-element array lets the lambdas write the session id after
                        // startInstall succeeds; until then it is 0, so updates for any other
                        // session are ignored.
                        val mySessionId = intArrayOf(0)
                        // lateinit lets the listener refer to itself, so it can unregister when
                        // its session ends.
                        lateinit var listener: SplitInstallStateUpdatedListener
                        listener = SplitInstallStateUpdatedListener { state ->
                            if (state.sessionId() == mySessionId[0]) {
                                // A new editor is made for each update, but it is committed only
                                // in the terminal branches.
                                val editor = PreferenceManager.getDefaultSharedPreferences(
                                    context
                                ).edit()
                                when (state.status()) {
                                    // Failure reverts the switch and the stored value, closes the
                                    // dialog and stops listening.
                                    SplitInstallSessionStatus.FAILED -> {
                                        pref.setChecked(false)
                                        editor.putBoolean(keys[i], false)
                                        editor.commit()
                                        Toast.makeText(context, getString(R.string.err_module_install_failed), Toast.LENGTH_LONG).show()
                                        dialog.dismiss()
                                        manager.unregisterListener(listener)
                                        Log.i("INFO", "FAILED")
                                    }
                                    SplitInstallSessionStatus.PENDING -> {
                                        dialog.setMessage("Pending... Please wait")
                                        Log.i("INFO", "PENDING")
                                    }
                                    // A cancel is handled like a failure, with its own message.
                                    SplitInstallSessionStatus.CANCELED -> {
                                        pref.setChecked(false)
                                        editor.putBoolean(keys[i], false)
                                        editor.commit()

                                        Toast.makeText(context, "Installation canceled by user", Toast.LENGTH_LONG).show()
                                        dialog.dismiss()
                                        manager.unregisterListener(listener)

                                        Log.i("INFO", "CANCELED")
                                    }
                                    SplitInstallSessionStatus.DOWNLOADED -> {
                                        Log.i("INFO", "DOWNLOADED")
                                        dialog.setMessage("Modules downloaded successfully")
                                    }
                                    SplitInstallSessionStatus.INSTALLED -> {
                                        Log.i("INFO", "INSTALLED")
                                        // The bar is filled to 100 and the dialog is closed right
                                        // away, so the completion text is shown mostly by the
                                        // toast below.
                                        dialog.progress = 100
                                        dialog.setMessage(
                                            getString(R.string.lbl_module_install_completed)
                                        )
                                        dialog.dismiss()

                                        manager.unregisterListener(listener)

                                        // True is stored only on INSTALLED, and false on CANCELED
                                        // and FAILED.
                                        editor.putBoolean(keys[i], true)
                                        editor.commit()
                                        Toast.makeText(
                                            context,
                                            getString(R.string.lbl_module_install_completed),
                                            Toast.LENGTH_LONG
                                        ).show()
                                    }
                                    // UNKNOWN does nothing, and statuses with no branch here also
                                    // fall through without effect.
                                    SplitInstallSessionStatus.UNKNOWN -> {}
                                    SplitInstallSessionStatus.INSTALLING -> {
                                        Log.i("INFO", "INSTALLING")
                                        dialog.setMessage("Installing modules")
                                    }
                                    SplitInstallSessionStatus.DOWNLOADING -> {
                                        // The byte count is converted to Double, so the division
                                        // does not truncate; for example, 3,000,000 of 12,000,000
                                        // bytes gives 0.25 × 100 = 25.
                                        dialog.progress =
                                            (state.bytesDownloaded() / state.totalBytesToDownload()
                                                .toDouble() * 100).toInt()
                                        dialog.setMessage("Downloading modules")
                                        Log.i("INFO", "DOWNLOADING")
                                    }
                                    // The confirmation screen is started from the hosting activity
                                    // with request code 1000; the listener stays registered, so
                                    // later states for the session still arrive here.
                                    SplitInstallSessionStatus.REQUIRES_USER_CONFIRMATION -> try {
                                        manager.startConfirmationDialogForResult(
                                            state,
                                            this.requireActivity(), 1000
                                        )
                                    } catch (e: IntentSender.SendIntentException) {
                                        // If the confirmation screen cannot be started, the
                                        // session is cancelled, and the switch and stored value
                                        // are reverted as on failure.
                                        e.printStackTrace()
                                        manager.cancelInstall(state.sessionId())
                                        manager.unregisterListener(listener)
                                        pref.setChecked(false)
                                        editor.putBoolean(keys[i], false)
                                        editor.commit()
                                        Toast.makeText(context, getString(R.string.err_module_install_failed), Toast.LENGTH_LONG).show()
                                        dialog.dismiss()
                                    }
                                }
                            }
                        }

                        // The listener is registered before the install starts, so no update is
                        // missed; updates are filtered by session id once it is known.
                        manager.registerListener(listener)
                        val finalRequest = request.build()

                        manager.startInstall(finalRequest).addOnSuccessListener { sessionId ->
                                mySessionId[0] = sessionId
                                // Session id 0 means the module is already installed and no
                                // state updates will follow.
                                if (sessionId == 0) {
                                    manager.unregisterListener(listener)
                                    dialog.dismiss()
                                }
                            }.addOnFailureListener { exception ->
                                manager.unregisterListener(listener)
                                // This path runs when startInstall itself fails before any session
                                // exists, so the listener gets no update and the revert must
                                // happen here; the toast shows the exception's message.
                                pref.setChecked(false)
                                PreferenceManager.getDefaultSharedPreferences(context).edit()
                                    .putBoolean(keys[i], false).commit()
                                dialog.dismiss()
                                Toast.makeText(
                                    context, exception.message,
                                    Toast.LENGTH_LONG
                                ).show()
                            }
                        // This runs as soon as the request is issued, before any state update has
                        // arrived.
                        Log.i("INFO", "${preference.title} MODULE INSTALLED")
                    } else {
                        val editor = PreferenceManager.getDefaultSharedPreferences(
                            context
                        ).edit()
                        editor.putBoolean(keys[i], false)
                        editor.commit()
                        // A deferred uninstall only queues the module for later removal, while the
                        // stored value becomes false right away.
                        manager.deferredUninstall(java.util.ArrayList(listOf(keys[i])))

                        Toast.makeText(context, "Module uninstalled", Toast.LENGTH_LONG).show()
                        Log.i("INFO", "${preference.title} MODULE UNINSTALLED")
                    }
                    // Returning true lets the switch keep the value the user chose for both
                    // install and uninstall.
                    true
                }
                category.addPreference(pref)
            }
        }

        override fun onResume() {
            super.onResume()
            // Resume only writes a debug log line; the switches are built once in onCreate.
            LogManager.debug("Manage Dynamic Features displayed resume")
        }

        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            // The XML resource supplies the base screen, which onCreate then extends with the
            // module category.
            setPreferencesFromResource(R.xml.manage_dynamic_features_preferences, rootKey)
        }
    }
}
