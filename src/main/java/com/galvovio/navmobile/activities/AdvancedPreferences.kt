/*
 * Shows the advanced settings as one preference fragment that fills the activity's content area.
 * The fragment offers three buttons that each destroy local data after an OK/Cancel dialog. On OK,
 * every button follows the same order: delete through a manager, reinitialize configManager,
 * reload the hosted web app in the main activity, then bring MainActivity back with
 * FLAG_ACTIVITY_CLEAR_TOP. Pressing back also opens PreferenceWindow.
 */
package com.galvovio.navmobile.activities

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.fragment.app.FragmentActivity
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceManager
import com.galvovio.navmobile.NAVmobileApplication
import com.galvovio.navmobile.R
import com.galvovio.navmobile.managers.LogManager
import com.galvovio.navmobile.serverclient.ServerClientFactory

@Deprecated("Not used since system app")
class AdvancedPreferences : FragmentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // No layout is set; the fragment is placed straight into android.R.id.content. Because
        // this is replace, a fragment restored after recreation is swapped for a fresh one instead
        // of being stacked.
        supportFragmentManager.beginTransaction()
            .replace(
                android.R.id.content,
                PrefsFragment()
            )
            .commit()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        super.onBackPressed()
        // NO_HISTORY keeps PreferenceWindow out of the back stack once the user leaves it.
        val intent = Intent(applicationContext, PreferenceWindow::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_NO_HISTORY
        startActivity(intent)
    }

    class PrefsFragment : PreferenceFragmentCompat() {

        override fun onCreate(savedInstanceState: Bundle?) {
            // The base onCreate calls onCreatePreferences, which inflates
            // R.xml.advanced_preferences, so the lookups below only work after super. A key
            // missing from that XML makes the matching !! throw.
            super.onCreate(savedInstanceState)
            val deleteVault: Preference? =
                findPreference("btn_DeleteLargeFiles")
            val deleteAllFiles: Preference? =
                findPreference("btn_DeleteAllFiles")
            val forceWipeOut: Preference? = findPreference("forceWipeOut")

            deleteVault!!.onPreferenceClickListener =
                Preference.OnPreferenceClickListener {
                    // The application singleton is read when the button is clicked, not when the
                    // fragment is created.
                    val ctx = NAVmobileApplication.dMSApplication
                    AlertDialog.Builder(activity)
                        .setTitle("Delete File Vault")
                        .setMessage(getString(R.string.warn_msg_delete_file_vault))
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setPositiveButton(
                            android.R.string.ok
                        ) { _, _ ->
                            Toast.makeText(
                                activity, getString(R.string.lbl_deleting),
                                Toast.LENGTH_SHORT
                            )
                                .show()
                            ctx.configManager.deleteLargeFilesVault()
                            // The config is reinitialized right after deletion and before the web
                            // app reloads, so the reload sees the state after deletion.
                            ctx.configManager.initialize()
                            ctx.appManager.mainActivity.loadHostedWebApp();
                            //return to plugin list
                            val intent = Intent(
                                ctx.applicationContext,
                                MainActivity::class.java
                            )
                            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                            // CLEAR_TOP removes activities above an existing MainActivity, so this
                            // screen and PreferenceWindow are dropped from the stack. The request
                            // code 0 is not checked in the code shown.
                            ActivityCompat.startActivityForResult(requireActivity(), intent, 0, null)
                        }
                        .setNegativeButton(
                            android.R.string.cancel,
                            null
                        )
                        .show()
                    true
                }

            forceWipeOut!!.onPreferenceClickListener =
                Preference.OnPreferenceClickListener {
                    val ctx = NAVmobileApplication.dMSApplication
                    val serverClient = ServerClientFactory.createClient(NAVmobileApplication.dMSApplication)
                    var pendingPackets = serverClient.pendingPackets
                    var pendingRtnPackets = serverClient.drPendingPackets
                    var pendingRtnFiles = serverClient.drPendingFiles
                    // Counted before the dialog opens. For example, 2 packets, 1 return packet and
                    // 3 return files give "There are 6 packets and files...". With zero items, msg
                    // is empty and the message just has an extra blank line.
                    val totalPendingItems = pendingPackets.size + pendingRtnPackets.size + pendingRtnFiles.size
                    val msg = if (totalPendingItems > 0) "There are ${totalPendingItems} packets and files ,which are not sent to server, yet." else ""

                    AlertDialog.Builder(activity)
                        .setTitle("FORCE WIPE OUT")
                        .setMessage("You are about to delete all local data, including all non-synchronized transactions!\n$msg\nDo you really want to continue and wipe out the app data? ")
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setPositiveButton(
                            android.R.string.ok
                        ) { _, _ ->
                            Toast.makeText(activity, "Deleting data...", Toast.LENGTH_SHORT)
                                .show()
                            // After the wipe, demo_mode is set to true with apply, which saves in
                            // the background. This happens before the web app is reloaded.
                            ctx.configManager.wipeOut(true)
                            ctx.configManager.initialize()
                            //set demo mode
                            PreferenceManager.getDefaultSharedPreferences(NAVmobileApplication.appContext).edit().putBoolean("demo_mode", true).apply()

                            ctx.appManager.mainActivity.loadHostedWebApp();
                            //return to plugin list
                            val intent = Intent(
                                ctx.applicationContext,
                                MainActivity::class.java
                            )
                            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                            ActivityCompat.startActivityForResult(requireActivity(), intent, 0, null)
                        }
                        .setNegativeButton(
                            android.R.string.cancel,
                            null
                        )
                        .show()
                    true
                }

            deleteAllFiles!!.onPreferenceClickListener = Preference.OnPreferenceClickListener {
                val ctx = NAVmobileApplication.dMSApplication
                AlertDialog.Builder(activity)
                    .setTitle("Delete App Files")
                    .setMessage("You are about to delete all local files including images, history, reports, EOD and others!\nDo you really want to continue and delete all local files.? ")
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setPositiveButton(
                        android.R.string.ok
                    ) { _, _ ->
                        Toast.makeText(activity, "Deleting...", Toast.LENGTH_SHORT).show()
                        // This button deletes through fileManager, while the other two go through
                        // configManager; all three then reinitialize the config the same way.
                        ctx.fileManager.deleteLocalAppFiles()
                        ctx.configManager.initialize()
                        ctx.appManager.mainActivity.loadHostedWebApp();
                        //return to plugin list
                        val intent = Intent(
                            ctx.applicationContext,
                            MainActivity::class.java
                        )
                        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                        ActivityCompat.startActivityForResult(requireActivity(), intent, 0, null)
                    }
                    .setNegativeButton(
                        android.R.string.cancel,
                        null
                    )
                    .show()
                // Returning true marks the click as handled, so the preference does nothing
                // further.
                true
            }
        }

        override fun onResume() {
            super.onResume()
            LogManager.debug("Advanced settings displayed");
        }

        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            setPreferencesFromResource(
                R.xml.advanced_preferences, rootKey
            )
        }
    }
}
