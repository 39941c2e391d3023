/*
 * Lists, installs and uninstalls on-demand modules through the Play split-install API and records
 * each module's state as a boolean in default shared preferences, keyed by the module name.
 * getFeatureList pairs two string-array resources by index into a JSON array of name and
 * displayName objects. install registers a listener, starts the request and then reacts to session
 * updates for that session only. On INSTALLED or CANCELED the listener writes the preference and
 * shows a toast, and on FAILED, CANCELED or INSTALLED it unregisters itself. uninstallFeature
 * clears the preference first and then requests a deferred uninstall.
 */
package com.galvovio.navmobile.dynamicFeatures

import android.app.Activity
import android.content.Context
import android.content.IntentSender
import android.widget.Toast
import androidx.preference.PreferenceManager
import com.google.android.play.core.splitinstall.SplitInstallManagerFactory
import com.google.android.play.core.splitinstall.SplitInstallRequest
import com.google.android.play.core.splitinstall.SplitInstallSessionState
import com.google.android.play.core.splitinstall.SplitInstallStateUpdatedListener
import com.google.android.play.core.splitinstall.model.SplitInstallSessionStatus
import com.galvovio.navmobile.NAVmobileApplication
import com.galvovio.navmobile.R
import com.galvovio.navmobile.managers.LogManager
import org.json.JSONArray
import org.json.JSONObject

/**
 * Utility class used to manage dynamic features.
 */
class DynamicFeatures
{
    /**
     * Return the list of all features names and display names as a JSON array.
     *
     * @see com.galvovio.navmobile.R.array.pref_default_values
     *
     */
    @Throws(Exception::class)
    fun getFeatureList(): String {
        val context: Context = NAVmobileApplication.appContext
        // Entries are paired by index, so position i in the names array must describe the same
        // feature as position i in the display names array.
        val names = context.resources.getStringArray(R.array.pref_default_values)
        val displayNames = context.resources.getStringArray(R.array.pref_default_entries)
        val jsonArray = JSONArray()

        // A length mismatch throws instead of pairing. For example, 3 names and 2 display names
        // would otherwise index past the end of displayNames.
        if (names.size != displayNames.size) {
            throw Exception("Dynamic feature names and values arrays don't have the same size")
        }
        // Create a list of JSON object containing the name and display name
        for (index in names.indices) {
            val jsonObj = JSONObject()
            jsonObj.put("name", names[index])
            jsonObj.put("displayName", displayNames[index])
            jsonArray.put(jsonObj)
        }
        // This yields a string such as [{"name":"a","displayName":"A"}], and two empty arrays give
        // [].
        return jsonArray.toString()
    }

    /**
     * Download and install a feature.
     *
     * @param featureName name of the feature defined in <code>com.galvovio.navmobile.R.array.pref_default_values</code> array
     * @see com.galvovio.navmobile.R.array.pref_default_values
     */
    fun install(featureName: String) {
        val context: Context = NAVmobileApplication.appContext
        // A new manager is created on each call, and the listener below is registered and
        // unregistered on this same instance.
        val splitInstallManager = SplitInstallManagerFactory.create(NAVmobileApplication.appContext.applicationContext)

        // Build the install request for the feature
        val request = SplitInstallRequest.newBuilder().addModule(featureName).build()
        
        // This single-element array lets the success callback hand the session id to the listener.
        // It holds 0 until startInstall succeeds, so before then the id check ignores every update
        // whose session id is not 0.
        val mySessionId = intArrayOf(0)

        // Listen for the installation result.
        lateinit var listener: SplitInstallStateUpdatedListener
        // lateinit lets the lambda refer to its own listener so it can unregister itself from
        // inside the callback.
        listener = SplitInstallStateUpdatedListener { splitInstallSessionState: SplitInstallSessionState ->
            if (splitInstallSessionState.sessionId() != mySessionId[0]) {
                return@SplitInstallStateUpdatedListener
            }
            val preferences = PreferenceManager.getDefaultSharedPreferences(context)
            val editor = preferences.edit()
            when (splitInstallSessionState.status()) {
                SplitInstallSessionStatus.FAILED -> {
                    LogManager.info("Dynamic Feature $featureName status => FAILED")
                    // A failure leaves the stored preference unchanged and only stops listening.
                    splitInstallManager.unregisterListener(listener)
                }

                SplitInstallSessionStatus.PENDING -> {
                    LogManager.info("Dynamic Feature $featureName status => PENDING")
                }
                SplitInstallSessionStatus.UNKNOWN -> {
                    LogManager.info("Dynamic Feature $featureName status => UNKNOWN")
                }
                SplitInstallSessionStatus.INSTALLING -> {
                    LogManager.info("Dynamic Feature $featureName status => UNKNOWN")
                }
                SplitInstallSessionStatus.CANCELING -> {
                    LogManager.info("Dynamic Feature $featureName status => CANCELING")
                }

                SplitInstallSessionStatus.CANCELED -> {
                    // Cancellation records the module as not installed, and commit writes
                    // synchronously before the toast is shown.
                    editor.putBoolean(featureName, false)
                    editor.commit()
                    Toast.makeText(context, "Installation canceled by user", Toast.LENGTH_LONG).show()
                    LogManager.info("Dynamic Feature $featureName status => CANCELED")
                    splitInstallManager.unregisterListener(listener)
                }

                SplitInstallSessionStatus.INSTALLED -> {
                    LogManager.info("Dynamic Feature $featureName status => INSTALLED")
                    // Store the result of the installation operation
                    editor.putBoolean(featureName, true)
                    // This branch is the only one that writes true for the module's key.
                    editor.commit()
                    Toast.makeText(context, context.resources.getString(R.string.lbl_module_install_completed), Toast.LENGTH_LONG).show()
                    splitInstallManager.unregisterListener(listener)
                }

                SplitInstallSessionStatus.DOWNLOADING -> {
                    splitInstallSessionState.totalBytesToDownload()
                    LogManager.info("Dynamic Feature $featureName status => DOWNLOADING")
                }
                SplitInstallSessionStatus.DOWNLOADED -> {
                    LogManager.info("Dynamic Feature $featureName status => DOWNLOADED")
                }
                SplitInstallSessionStatus.REQUIRES_USER_CONFIRMATION -> {
                    // Display a confirmation dialog to the user.
                    try {
                        // The confirmation result goes back to the main activity with request code
                        // 1000, and the listener stays registered so it can see the states that
                        // follow.
                        splitInstallManager.startConfirmationDialogForResult(splitInstallSessionState, NAVmobileApplication.dMSApplication.appManager.mainActivity as Activity, 1000)
                    } catch (e: IntentSender.SendIntentException) {
                        // Only SendIntentException is caught here. It is printed and logged, and
                        // the session is left as it is.
                        e.printStackTrace()
                        LogManager.error(e.message)
                    }
                }
            }
        }

        // The listener stays registered on this manager until this session ends and receives updates from every session,
        // hence the session id check.
        splitInstallManager.registerListener(listener)

        // The listener is registered before the install starts. Its updates only pass the filter
        // once the session id has been stored.
        val installTask = splitInstallManager.startInstall(request)

        installTask
            .addOnSuccessListener {
                    // This stores the session id that the listener compares against each incoming
                    // update.
                    sessionId -> mySessionId[0] = sessionId
                }
            .addOnFailureListener {
                    e -> Toast.makeText(context, e.message, Toast.LENGTH_LONG).show()
                    // If the install fails to start, no session id was stored for the listener to
                    // match, so the listener is removed here.
                    splitInstallManager.unregisterListener(listener)
                }
    }

    /**
     * Uninstall a feature.
     *
     * @param featureName name of the feature defined in <code>com.galvovio.navmobile.R.array.pref_default_values</code> array
     * @see com.galvovio.navmobile.R.array.pref_default_values
     */
    fun uninstallFeature(featureName: String) {
        val context: Context = NAVmobileApplication.appContext
        val splitInstallManager = SplitInstallManagerFactory.create(NAVmobileApplication.appContext.applicationContext)
        // Store the result of the uninstallation operation
        val preferences = PreferenceManager.getDefaultSharedPreferences(context)
        val editor = preferences.edit()
        // The preference is set to false before the uninstall is requested, whatever the outcome
        // of that request.
        editor.putBoolean(featureName, false)
        editor.commit()
        val moduleNames: MutableList<String> = ArrayList()
        moduleNames.add(featureName)
        // Request a deferred uninstall of the module.
        splitInstallManager.deferredUninstall(moduleNames)
        // The toast is shown straight away. The task returned by deferredUninstall is not awaited,
        // so the module may still be present at this point.
        Toast.makeText(context, "Module uninstalled", Toast.LENGTH_LONG).show()
    }
}
