/*
 * Answers one location command from a web view with a single location string passed to
 * execSuccessJSCallback under the caller's commandId. When the tracking setting is off it replies
 * with zero coordinates at once; otherwise it asks the fused location client for a fresh fix or,
 * without the advanced setting, the cached last fix. A null result starts a high-accuracy update
 * request that removes itself after its first result, while a main-looper timer sends the zero
 * reply if no fix came within maxWaitTime. Failures of the first lookup also reply with zeros
 * through the success callback. mFusedLocationClient and isPending are object-level state that
 * later calls overwrite.
 */
package com.galvovio.navmobile.providers

import android.app.Activity
import android.content.Context
import android.location.Location
import android.os.Handler
import android.os.Looper
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.galvovio.navmobile.NAVmobileApplication
import com.galvovio.navmobile.managers.LogManager
import com.galvovio.navmobile.webViewWrapper.IWebViewWrapper

object SingleShotLocationProvider {
    private val mLocationCallback: LocationCallback? = null
    lateinit var mFusedLocationClient: FusedLocationProviderClient
    /**
     * Milliseconds; this one value drives the update interval, fastest interval, max wait,
     * expiration and the fallback timer, so a full request and its timeout both end 10000 ms after
     * they start.
     */
    private val maxWaitTime = 10000
    /**
     * Same keys as the prepareSuccessCallbackResponse output, all zero, sent through the success
     * callback so the page gets an answer when tracking is off, a lookup fails or no fix arrives
     * in time.
     */
    private val fallbackErrorLocation = "{lat:0,long:0,latitude:0,longitude:0,speed:0,altitude:0,accuracy:0}"
    /**
     * Set to 1 while a full update request is waiting and back to 0 when its fix arrives. The
     * timeout reads a per-request flag to decide whether to send the fallback.
     */
    var isPending = 0


    @JvmStatic
    fun requestSingleUpdate(
        context: Context,
        webView: IWebViewWrapper,
        commandId: String, activity: Activity
    ) {
        // The context must be NAVmobileApplication or the cast throws ClassCastException; only the
        // exact string "true" enables tracking, and any other value or null sends the fallback.
        val isEnabled = ((context as NAVmobileApplication).webModuleSettings.getSetting("\$agnt.tracklocation") == "true")
        if (isEnabled) {
            // location resolve once
            LogManager.debug("Fused Location request begin...")
            // The client is rebuilt from the activity on every call and stored on the object,
            // replacing any earlier one.
            mFusedLocationClient =
                LocationServices.getFusedLocationProviderClient(activity)

             // Chooses between asking for a fresh high-accuracy fix and reading the cached last
             // location; both paths fall back to the same full update request when they yield
             // null.
             val isAdvanced =
                 context.webModuleSettings.getSetting("\$advancedLocation") == "true"
            if (isAdvanced) {
                // No cancellation token is passed, so this lookup cannot be cancelled from here; a
                // null result means no fix could be obtained.
                mFusedLocationClient.getCurrentLocation(
                    Priority.PRIORITY_HIGH_ACCURACY,
                    null
                ).addOnSuccessListener { location: Location? ->
                    if (location != null) {
                        LogManager.debug("NATIVE", "Fused Location request completed", location.latitude.toString() + ',' + location.longitude.toString())
                        val msg: String = prepareSuccessCallbackResponse(location)
                        (context as NAVmobileApplication).appManager.execSuccessJSCallback(
                            webView,
                            commandId,
                            msg
                        )
                    } else {
                        LogManager.debug("Fused Location request completed - EMPTY")
                        LogManager.debug("Full Location request started...")
                        // Expiration and interval are both the 10 s maxWaitTime, so the system
                        // drops this request by itself once the window ends.
                        val locationRequest = LocationRequest.create().apply {
                            interval = SingleShotLocationProvider.maxWaitTime.toLong()
                            fastestInterval = SingleShotLocationProvider.maxWaitTime.toLong()
                            maxWaitTime = SingleShotLocationProvider.maxWaitTime.toLong()
                            expirationTime = SingleShotLocationProvider.maxWaitTime.toLong()
                            setExpirationDuration(SingleShotLocationProvider.maxWaitTime.toLong())
                            priority = Priority.PRIORITY_HIGH_ACCURACY
                        }
                        // Local to this call and captured by both the callback and the timer, so
                        // overlapping requests each decide their own timeout, unlike the shared
                        // isPending.
                        var fixReceived = false
                        val mLocationCallback: LocationCallback = object : LocationCallback() {
                            override fun onLocationResult(locationResult: LocationResult) {
                                // These are set before the callback is sent, so this request's
                                // timeout sees the fix has arrived and skips the fallback.
                                isPending = 0;
                                fixReceived = true
                                val location = locationResult.lastLocation
                                LogManager.debug("NATIVE", "Full  Location request completed", location?.latitude.toString() + ',' + location?.longitude.toString())
                                val msg: String = prepareSuccessCallbackResponse(location!!)
                                (context as NAVmobileApplication).appManager.execSuccessJSCallback(
                                    webView,
                                    commandId,
                                    msg
                                )
                                // Removing the callback after the first result makes the repeating
                                // request single-shot.
                                mFusedLocationClient.removeLocationUpdates(this)
                            }
                        }
                        // Updates arrive on the current thread's looper; Task success listeners
                        // run on the main thread by default, so this is normally the main looper.
                        mFusedLocationClient.requestLocationUpdates(
                            locationRequest,
                            mLocationCallback,
                            Looper.myLooper()
                        )
                        isPending = 1;
                        // Runs once after maxWaitTime on the main thread and sends the zero
                        // fallback only when this request's callback has not set fixReceived.
                        Handler(Looper.getMainLooper()).postDelayed({
                            if (!fixReceived) {
                                (context as NAVmobileApplication).appManager.execSuccessJSCallback(
                                    webView,
                                    commandId,
                                    fallbackErrorLocation
                                )
                            }
                        }, maxWaitTime.toLong())
                    }
                }.addOnFailureListener { exception ->
                    LogManager.error("Get location suppressed error ", exception.message.toString())
                    (context as NAVmobileApplication).appManager.execSuccessJSCallback(
                        webView,
                        commandId,
                        fallbackErrorLocation
                    )
                }
            }else{
                // lastLocation returns the most recent cached fix without requesting a new one,
                // and null when the device has none, which starts the full request below.
                mFusedLocationClient.lastLocation.addOnSuccessListener { location: Location? ->
                    if (location != null) {
                        LogManager.debug("NATIVE", "Fused Location request completed", location.latitude.toString() + ',' + location.longitude.toString())
                        val msg: String = prepareSuccessCallbackResponse(location)
                        (context as NAVmobileApplication).appManager.execSuccessJSCallback(
                            webView,
                            commandId,
                            msg
                        )
                    } else {
                        LogManager.debug("Fused Location request completed - EMPTY")
                        LogManager.debug("Full Location request started...")
                        // Same full request, callback and timeout as the advanced branch, with
                        // their own fixReceived flag.
                        val locationRequest = LocationRequest.create().apply {
                            interval = SingleShotLocationProvider.maxWaitTime.toLong()
                            fastestInterval = SingleShotLocationProvider.maxWaitTime.toLong()
                            maxWaitTime = SingleShotLocationProvider.maxWaitTime.toLong()
                            expirationTime = SingleShotLocationProvider.maxWaitTime.toLong()
                            setExpirationDuration(SingleShotLocationProvider.maxWaitTime.toLong())
                            priority = Priority.PRIORITY_HIGH_ACCURACY
                        }
                        var fixReceived = false
                        val mLocationCallback: LocationCallback = object : LocationCallback() {
                            override fun onLocationResult(locationResult: LocationResult) {
                                isPending = 0;
                                fixReceived = true
                                val location = locationResult.lastLocation
                                LogManager.debug("NATIVE", "Full  Location request completed", location?.latitude.toString() + ',' + location?.longitude.toString())
                                val msg: String = prepareSuccessCallbackResponse(location!!)
                                (context as NAVmobileApplication).appManager.execSuccessJSCallback(
                                    webView,
                                    commandId,
                                    msg
                                )
                                mFusedLocationClient.removeLocationUpdates(this)
                            }
                        }
                        mFusedLocationClient.requestLocationUpdates(
                            locationRequest,
                            mLocationCallback,
                            Looper.myLooper()
                        )
                        isPending = 1;
                        Handler(Looper.getMainLooper()).postDelayed({
                            if (!fixReceived) {
                                (context as NAVmobileApplication).appManager.execSuccessJSCallback(
                                    webView,
                                    commandId,
                                    fallbackErrorLocation
                                )
                            }
                        }, maxWaitTime.toLong())
                    }
                }.addOnFailureListener { exception ->
                    LogManager.error("Get location suppressed error ", exception.message.toString())
                    (context as NAVmobileApplication).appManager.execSuccessJSCallback(
                        webView,
                        commandId,
                        fallbackErrorLocation
                    )
                }
            }
        } else {
            // Tracking is disabled, so no location client is created and the zero fallback answers
            // the command at once.
            LogManager.debug("NATIVE", "Return GPS fallback (0,0) location")
            (context as NAVmobileApplication).appManager.execSuccessJSCallback(
                webView,
                commandId,
                fallbackErrorLocation
            )
        }
    }

    /**
     * Keys are unquoted as in fallbackErrorLocation, and the short and long names carry the same
     * value; for latitude 48.1, longitude 11.5, speed 0.0, altitude 520.0 and accuracy 12.5 the
     * result is
     * {lat:48.1,latitude:48.1,long:11.5,longitude:11.5,speed:0.0,altitude:520.0,accuracy:12.5}.
     */
    private fun prepareSuccessCallbackResponse(location: Location): String {
        val longitude = location.longitude.toString()
        val latitude = location.latitude.toString()
        val speed = location.speed.toString()
        val altitude = location.altitude.toString()
        val accuracy = location.accuracy.toString()

        return "{lat:"+latitude+",latitude:"+latitude+",long:"+longitude+",longitude:"+longitude+",speed:"+speed+",altitude:"+altitude+",accuracy:"+accuracy+"}";
    }

    fun stopUpdates() {
        if (mLocationCallback != null) {
            mFusedLocationClient.removeLocationUpdates(mLocationCallback)
        }
    }
}
