/*
 * Refreshes sync widgets: for each id it ensures a session key, queues a one-off background sync
 * job and makes a tap rerun the same update. updateAppWidget does the session and queue work on a
 * new thread and then posts the view change to the UI thread, so onUpdate returns at once. The
 * last-sync text shows when the update ran, even if no key was obtained and nothing was queued.
 */
package com.galvovio.navmobile.widgets

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews

import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager

import com.amazonaws.mobile.auth.core.internal.util.ThreadUtils
import com.galvovio.navmobile.NAVmobileApplication
import com.galvovio.navmobile.R
import com.galvovio.navmobile.backgroundWork.DMAgent
import com.galvovio.navmobile.serverclient.ServerClientFactory

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Implementation of App Widget functionality.
 */
class SyncWidget : AppWidgetProvider() {

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        for (appWidgetId in appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId)
        }
    }

    companion object {

        fun updateAppWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {

            // Construct the RemoteViews object
            val views = RemoteViews(context.packageName, R.layout.sync_widget)
            Thread(Runnable {
                with(NAVmobileApplication.dMSApplication) {
                    // An empty key means no session, so one is requested with the stored
                    // credentials; the second check queues the sync only if that left a key
                    // cached.
                    if (this.securityManager.sessionKey == "") {
                        val tmpClient = ServerClientFactory.createClient(this)
                        tmpClient.obtainAndCacheSessionKey(
                            this.securityManager.currentUser,
                            this.securityManager.currentPass
                        )
                    }
                    if (this.securityManager.sessionKey != "") {
                        performBackgroundSync(context)
                    }
                }
                // Rebroadcasts the standard update action for just this widget id, so a tap runs
                // onUpdate and another sync.
                val intent = Intent(context, SyncWidget::class.java).apply {
                    action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
                    val ids = intArrayOf(appWidgetId)
                    putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids)
                }
                // The widget id as request code keeps one pending intent per widget;
                // FLAG_UPDATE_CURRENT replaces its extras on reuse.
                val pendingIntent = PendingIntent.getBroadcast(context, appWidgetId, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
                ThreadUtils.runOnUiThread {
                    views.setTextViewText(R.id.sync_widget_tv_last_sync_datetime,"Last Sync On: ".plus(
                            SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
                                .format(Date())))
                    views.setOnClickPendingIntent(R.id.sync_widget_layout, pendingIntent)
                    appWidgetManager.updateAppWidget(appWidgetId, views)
                }
            }).start()

        }

        /**
         * Queues DMAgent for when a network is connected, passing syncType "background"; REPLACE
         * under the one name DMAgentWidget cancels any pending or running request, so repeated
         * taps do not stack jobs.
         */
        private fun performBackgroundSync(context: Context) {
            val workData: Data = Data.Builder()
                .putString("syncType", "background")
                .build()

            val myConstraints: Constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()

            val dmAgentRequest = OneTimeWorkRequest.Builder(DMAgent::class.java)
                .setInputData(workData)
                .setConstraints(myConstraints)
                .build()
            WorkManager.getInstance(context).enqueueUniqueWork("DMAgentWidget", ExistingWorkPolicy.REPLACE, dmAgentRequest)

        }
    }
}
