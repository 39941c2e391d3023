/*
 * Shows or hides the main screen's pending-sync message and resizes the swipe-refresh layout to
 * fit it, using the count from Utils.getPendingSyncFileCount. execute does this once on the main
 * thread after a short delay, sizing the layout from the measured heights of the message views,
 * while executePeriodically repeats a similar update with fixed dp heights. Both look up their
 * views by id through the given activity, so that activity's layout must contain them, and
 * exceptions are logged instead of thrown.
 */
package com.galvovio.navmobile.handlers

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.galvovio.navmobile.NAVmobileApplication
import com.galvovio.navmobile.R
import com.galvovio.navmobile.managers.LogManager
import com.galvovio.navmobile.utils.Utils

import kotlin.jvm.JvmStatic

object PendingFilesUIHandler {

    /**
     * Callable as a static Java method; it returns at once and does the work later on the main
     * thread, so it may be called from any thread.
     */
    @JvmStatic
    fun execute(ctx: NAVmobileApplication, activity:Activity){

        val handler = Handler(Looper.getMainLooper())

        val delay: Long = 100// 0.1 seconds

        // Runs after 100 ms; if a view id is missing from the activity's layout, the failed lookup
        // throws inside the try and is only logged.
        handler.postDelayed({
            try {
                val fileCount = Utils.getPendingSyncFileCount(ctx)

                val txtViewPendingMsg = activity.findViewById<TextView>(R.id.textView_pendingPacketMsg)
                val txtViewSyncMsg = activity.findViewById<TextView>(R.id.textView_syncMsg)
                val pendingFilesTxt = activity.getString(R.string.lbl_pending_packets, fileCount)

                val swipeRefreshLayout = activity.findViewById<SwipeRefreshLayout>(R.id.activity_main_swipe_refresh_layout)

                var swipeHeight = 0

                // INVISIBLE keeps the view's laid-out space, so its measured height still counts;
                // with no pending files the layout height is just the pending message's height.
                if(fileCount == 0){
                    txtViewPendingMsg.visibility = View.INVISIBLE
                    swipeHeight = txtViewPendingMsg.height
                }
                else{
                    txtViewPendingMsg.visibility = View.VISIBLE
                    txtViewPendingMsg.text = pendingFilesTxt
                    // Example: a 48 px pending message plus a 36 px sync message gives an 84 px
                    // layout height.
                    swipeHeight = txtViewPendingMsg.height + txtViewSyncMsg.height
                }

                // The heights are measured pixels, so both views must already have been laid out;
                // before that each reads 0.
                swipeRefreshLayout.layoutParams.height = swipeHeight

            }
            catch(e:Exception){
                LogManager.error("PendingFileUIHandler execute", e.message.toString())

            }


        }, delay)
    }

    @Deprecated(message="not used")
    fun executePeriodically(delay:Int, ctx: NAVmobileApplication, activity:Activity) {

        val handler = Handler(Looper.getMainLooper())

        // Uses fixed heights instead of measured ones: 30 dp when no files are pending and 40 dp
        // otherwise, converted to pixels for the display density.
        handler.post(object : Runnable {
            override fun run() {


                try{

                    val fileCount = Utils.getPendingSyncFileCount(ctx)

                    if(fileCount == 0){

                        val txtViewPendingMsg = activity.findViewById<TextView>(R.id.textView_pendingPacketMsg)
                        // Unlike execute, the pending message's own height is collapsed to 0 here
                        // and set back to WRAP_CONTENT when files are pending.
                        txtViewPendingMsg.layoutParams.height = 0
                        txtViewPendingMsg.visibility = View.INVISIBLE

                        val swipeRefreshLayout = activity.findViewById<SwipeRefreshLayout>(R.id.activity_main_swipe_refresh_layout)
                        // Example: at density 2.0, 30 dp gives 60 px and 40 dp gives 80 px, with
                        // any fraction dropped by toInt.
                        val wSwipeeHeight = TypedValue.applyDimension(
                            TypedValue.COMPLEX_UNIT_DIP,
                            30f,
                            activity.resources.displayMetrics
                        ).toInt()

                        swipeRefreshLayout.layoutParams.height = wSwipeeHeight

                    }
                    else{

                        val txtViewPendingMsg = activity.findViewById<TextView>(R.id.textView_pendingPacketMsg)
                        txtViewPendingMsg.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
                        txtViewPendingMsg.visibility = View.VISIBLE
                        val pendingFilesTxt = activity.getString(R.string.lbl_pending_packets, fileCount)
                        txtViewPendingMsg.text = pendingFilesTxt

                        val swipeRefreshLayout = activity.findViewById<SwipeRefreshLayout>(R.id.activity_main_swipe_refresh_layout)
                        val wSwipeeHeight = TypedValue.applyDimension(
                            TypedValue.COMPLEX_UNIT_DIP,
                            40f,
                            activity.resources.displayMetrics
                        ).toInt()

                        swipeRefreshLayout.layoutParams.height = wSwipeeHeight

                    }

                }
                catch(e:Exception){
                    // Failures go to logcat at debug level, not through LogManager, and do not
                    // stop the next repost.
                    Log.d("Test", "delayedStart(): " + e.message)
                }

                // The runnable reposts itself after every run, including after a caught exception.
                // It repeats every delay ms until the activity is finishing or destroyed.
                if (!activity.isFinishing && !activity.isDestroyed) {
                    handler.postDelayed(this, delay.toLong())
                }
            }
        })
    }
}
