/*
 * Decides whether the app may proceed with respect to location, and ranks competing location
 * fixes. statusCheck reads two web module settings, requests fine-location permission when it is
 * missing, checks the GPS and network providers, and may show a dialog that opens the system
 * location settings. Its Boolean tells the caller whether to continue now. isBetterLocation
 * compares a candidate fix with the current best using a five-minute age window and an accuracy
 * margin, and uses isSameProvider as a tie-breaker.
 */
package com.galvovio.navmobile.managers

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.provider.Settings
import android.util.Log
import androidx.core.content.ContextCompat
import com.galvovio.navmobile.NAVmobileApplication
import com.galvovio.navmobile.R

class NAVmobileLocationManager(ctx: Context) {
    /**
     * The constructor throws ClassCastException unless it receives the application object.
     */
    private val context: NAVmobileApplication = ctx as NAVmobileApplication

    fun activate() {

    }

    /**
     * A missing current best is always replaced, and a current best whose latitude or longitude is
     * exactly 0.0 is never replaced.
     */
    protected fun isBetterLocation(location: Location, currentBestLocation: Location?): Boolean {
        if (currentBestLocation == null) return true
        val isLocationBad = (currentBestLocation.latitude == 0.0 || currentBestLocation.longitude == 0.0)
        if (isLocationBad) return false
        // Example: a candidate six minutes newer has a timeDelta of 360000 ms, which exceeds
        // 300000, so it wins regardless of accuracy. A candidate six minutes older loses.
        val timeDelta = location.time - currentBestLocation.time
        val isSignificantlyNewer = timeDelta > MIN_TIME_BW_UPDATES
        val isSignificantlyOlder = timeDelta < -MIN_TIME_BW_UPDATES
        val isNewer = timeDelta > 0
        if (isSignificantlyNewer) {
            return true
        } else if (isSignificantlyOlder) {
            return false
        }
        // The accuracy difference is truncated to a whole number, so a candidate only 0.5 better
        // or worse counts as equally accurate.
        val accuracyDelta = (location.accuracy - currentBestLocation.accuracy).toInt()
        val isLessAccurate = accuracyDelta > 0
        val isMoreAccurate = accuracyDelta < 0
        // The value 200 acts as an accuracy margin here. For a candidate at 150 against a best of
        // 30, the delta is 120, so a newer fix from the same provider still wins. At 250 against
        // 30, the delta is 220 and the candidate loses.
        val isSignificantlyLessAccurate = accuracyDelta > MIN_DISTANCE_CHANGE_FOR_UPDATES
        val isFromSameProvider = isSameProvider(location.provider, currentBestLocation.provider)
        if (isMoreAccurate) {
            return true
        } else if (isNewer && !isLessAccurate) {
            return true
        } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
            return true
        }
        return false
    }

    private fun isSameProvider(provider1: String?, provider2: String?): Boolean {
        // Two null providers count as the same provider.
        return if (provider1 == null) {
            provider2 == null
        } else provider1 == provider2
    }

    companion object {
        private const val MIN_DISTANCE_CHANGE_FOR_UPDATES = 200L

        /**
         * Five minutes expressed in milliseconds: 300000.
         */
        private const val MIN_TIME_BW_UPDATES = 1000 * 60 * 5.toLong()

        private const val LOCATION_PERMISSION_REQUEST_CODE = 100

        fun statusCheck(context: Activity): Boolean {
            try {
                val app: NAVmobileApplication = context.applicationContext as NAVmobileApplication
                val trackLocationSetting = app.webModuleSettings.getSetting("\$agnt.tracklocation")
                val requireLocationSetting = app.webModuleSettings.getSetting("\$agnt.requirelocation")

                if (!trackLocationSetting.equals("true") && !requireLocationSetting.equals("true")) {
                    return true;
                } else if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    PermissionUtils.requestPermission(context, LOCATION_PERMISSION_REQUEST_CODE, Manifest.permission.ACCESS_FINE_LOCATION, true)
                    // Returns false right after starting the permission prompt, because the grant
                    // result arrives later and is not awaited here.
                    return false
                } else {
                    val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

                    var gps_enabled = false
                    var network_enabled = false

                    // A provider whose check throws is logged and treated as disabled.
                    try {
                        gps_enabled = manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                    } catch (e: Exception) {
                        LogManager.error(e.toString())
                    }

                    try {
                        network_enabled = manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
                    } catch (e: Exception) {
                        LogManager.error(e.toString())
                    }

                    // Only requirelocation blocks on disabled providers. With just tracklocation
                    // set, disabled providers still lead to true.
                    if (!gps_enabled && !network_enabled && requireLocationSetting.equals("true")) {
                        // notify user
                        val dialog = AlertDialog.Builder(context)
                        dialog.setMessage(context.getString(R.string.msg_enable_geo_location_part1) + " " + context.getString(R.string.button_open_settings) + " " + context.getString(R.string.msg_enable_geo_location_part2))
                        dialog.setPositiveButton(context.getString(R.string.button_open_settings)) { param, paramInt ->
                            context.startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
                        }
                        dialog.setNegativeButton(context.getString(R.string.button_cancel)) { param, paramInt ->
                        }
                        dialog.show()
                        // The dialog does not block, so false is returned while it is still open.
                        // Cancel only dismisses it.
                        return false
                    }
                }
                return true
            } catch (err: Exception) {
                // Any other exception is written to logcat and makes the check fail.
                Log.d("navmobile", err.toString())
            }
            return false
        }
    }
}
