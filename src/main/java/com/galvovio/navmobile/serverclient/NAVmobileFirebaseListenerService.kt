/*
 * Handles Firebase Cloud Messaging events. When a new token arrives, it is stored in the default
 * shared preferences, registered with the server through the client picked by ServerClientFactory,
 * and then announced with a local broadcast. Each incoming data message carries one Base64-encoded
 * JSON object, and its "type" field picks the action: store the payload and show a text
 * notification, store the payload and bring MainActivity forward, or act on a sync or wipe
 * command. Both notification helpers call createNotificationChannel first, which uses the
 * companion flag channelCreated to create the channel only once per process.
 */
package com.galvovio.navmobile.serverclient

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.TaskStackBuilder
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.media.RingtoneManager
import android.os.Build
import android.util.Base64
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.preference.PreferenceManager
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.galvovio.navmobile.NAVmobileApplication
import com.galvovio.navmobile.R
import com.galvovio.navmobile.activities.MainActivity
import com.galvovio.navmobile.activities.SyncActivity
import com.galvovio.navmobile.managers.LogManager
import java.nio.charset.Charset
import org.json.JSONObject

class NAVmobileFirebaseListenerService : FirebaseMessagingService() {
    override fun onNewToken(token: String) {
        val preferences = PreferenceManager.getDefaultSharedPreferences(this)
        try {
            // The token is saved before registration, so it stays saved even if creating the
            // client or registering throws.
            preferences.edit().putString(getString(R.string.gcm_token_setting), token).apply()
            val app = applicationContext as NAVmobileApplication
            ServerClientFactory.createClient(app).registerForPushNotifications(app)
        } catch (e: Exception) {
            LogManager.error("onNewToken err", e.message ?: "")
        }
        // The broadcast is outside the try, so listeners are told about the new token even when
        // registration failed.
        LocalBroadcastManager
            .getInstance(this).sendBroadcast(Intent(getString(R.string.gcm_token_sent_intent)))
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        if (remoteMessage.data.isNotEmpty()) {
            // Only the first value of the data map is decoded and its key is ignored, so a message
            // with several entries is read from whichever value the map iterates first.
            val encodedData = remoteMessage.data.values.toTypedArray()[0] as String
            try {
                val app = applicationContext as NAVmobileApplication
                // Bad Base64 throws IllegalArgumentException, and bad JSON or a missing "type"
                // throws JSONException. The outer catch logs both and drops the message.
                val decodedData = Base64.decode(encodedData, Base64.DEFAULT)
                val decodedString = String(decodedData, Charset.forName("utf-8"))
                val senderIncomingData = JSONObject(decodedString)
                var msg: String
                // A "type" value other than "1", "2" or "3" matches no branch, and nothing
                // happens.
                when (senderIncomingData.getString("type")) {
                    "1" -> {
                        if (senderIncomingData.has("data")) {
                            msg = senderIncomingData.getString("data")
                            // Each type 1 or 2 message that has "data" overwrites the single
                            // stored lastPushData value. A notification is shown only when
                            // "userMessage" is also present.
                            app.webModuleSettings.setLocalSetting("lastPushData", msg)
                        }
                        if (senderIncomingData.has("userMessage")) {
                            msg = senderIncomingData.getString("userMessage")
                            sendNotification(msg)
                        }
                    }

                    "2" -> {
                        if (senderIncomingData.has("data")) {
                            msg = senderIncomingData.getString("data")
                            app.webModuleSettings.setLocalSetting("lastPushData", msg)
                        }
                        // CLEAR_TOP together with SINGLE_TOP reuses an existing MainActivity on
                        // the stack and hands it the intent through onNewIntent instead of
                        // recreating it.
                        val intent = Intent(this, MainActivity::class.java)
                        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                        val pendingI = PendingIntent.getActivity(
                            this,
                            0,
                            intent,
                            PendingIntent.FLAG_IMMUTABLE
                        )
                        try {
                            // send() starts the activity at once, without a user tap. If the
                            // PendingIntent was cancelled, the error is only logged.
                            pendingI.send()
                        } catch (e: PendingIntent.CanceledException) {
                            LogManager.error(e.message)
                        }
                    }

                    "3" -> if (senderIncomingData.has("data")) {
                        msg = senderIncomingData.getString("data")
                        // Any other "data" value under type 3 is ignored.
                        when (msg) {
                            "upalert", "fullsyncalert", "cfgalert" -> {
                                // The pending flag is set before the alert is posted, so it is
                                // recorded even if posting fails, since sendSyncNotificationAlert
                                // catches its own errors.
                                app.configManager.serverDataPendingNotification = true
                                sendSyncNotificationAlert()
                            }

                            "wipeout", "entwipeout" -> {
                                // Local configuration is wiped first, and then the user is logged
                                // out.
                                app.configManager.wipeOut(false)
                                app.appManager.logOut(null, "", "")
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                LogManager.error(e.message)
            }
        }
    }

    /**
     * Posts a fixed sync reminder under id 8921, so a new alert replaces an earlier one instead of
     * stacking. Tapping it opens SyncActivity on top of its declared parent activities.
     */
    private fun sendSyncNotificationAlert() {
        createNotificationChannel()
        try {
            //Creating an intent to open SyncActivity
            val resultIntent =
                Intent(this, SyncActivity::class.java)
            val txtMsg =
                "Synchronize to get the latest changes!"

            val stackBuilder = TaskStackBuilder.create(this)

            // Adds the back stack for the Intent, but not the Intent itself
            stackBuilder.addParentStack(SyncActivity::class.java)

            // Adds the Intent that starts the Activity to the top of the stack
            stackBuilder.addNextIntent(resultIntent)
            // Request code 8921 with FLAG_UPDATE_CURRENT makes repeated alerts reuse one
            // PendingIntent and update it, rather than creating new ones.
            val resultPendingIntent =
                stackBuilder.getPendingIntent(
                    8921,
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                )

            //Creating an notification
            val builder = NotificationCompat.Builder(
                this, NOTIFICATION_CHANNEL_ID
            )
            builder.setSmallIcon(R.drawable.notification_logo_small)
            builder.setLargeIcon(BitmapFactory.decodeResource(this.resources, R.drawable.icon))
            builder.priority = Notification.PRIORITY_DEFAULT
            builder.setSound(
                RingtoneManager.getDefaultUri(
                    RingtoneManager.TYPE_ALARM
                )
            )
            // These setters replace the small and large icons set a few lines above, because the
            // last call on the builder wins.
            builder.setSmallIcon(R.drawable.smalllogo)
            builder.setLargeIcon(BitmapFactory.decodeResource(this.resources, R.drawable.icon))
            builder.setContentTitle("Sync Dynamics Mobile")
            builder.setContentText(txtMsg)
            // Auto-cancel removes the notification from the shade when the user taps it.
            builder.setAutoCancel(true)
            builder.setContentIntent(resultPendingIntent)
            builder.setCategory(NotificationCompat.CATEGORY_SOCIAL)

            //Update the display of the provided notification id
            val mNotificationManager =
                this.getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            val notificationId = 8921
            mNotificationManager.notify(notificationId, builder.build())
        } catch (e: Exception) {
            LogManager.error(e.message)
        }
    }

    /**
     * Shows a pushed text message in an expandable BigTextStyle. The fixed id 10091 means each new
     * message replaces the previous notification.
     */
    private fun sendNotification(msg: String) {
        createNotificationChannel()
        val resultIntent = Intent(this, MainActivity::class.java)
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        val requestCode = 10091
        val pIntent = PendingIntent.getActivity(this, requestCode, resultIntent, PendingIntent.FLAG_IMMUTABLE)
        val builder = NotificationCompat.Builder(
            this,
            NOTIFICATION_CHANNEL_ID
        )
        builder.setContentTitle("Dynamics Mobile")
        builder.setContentText(msg)
        val style = NotificationCompat.BigTextStyle()
        style.bigText(msg)
        builder.setStyle(style)
        builder.setSmallIcon(R.drawable.notification_logo_small)
        builder.setLargeIcon(BitmapFactory.decodeResource(this.resources, R.drawable.icon))
        // Priority and sound on the builder apply only below Android O. From O on, the channel's
        // importance and settings decide this.
        builder.priority = Notification.PRIORITY_DEFAULT
        builder.setSound(
            RingtoneManager.getDefaultUri(
                RingtoneManager.TYPE_ALARM
            )
        )
        builder.setContentIntent(pIntent)
        builder.setCategory(NotificationCompat.CATEGORY_MESSAGE)
        val not = builder.build()
        val notificationManager = NotificationManagerCompat.from(this)
        notificationManager.notify(requestCode, not)
    }

    /**
     * Notification channels exist only from API 26. On older devices the method only sets the
     * flag, and the builders' channel id is not used.
     */
    private fun createNotificationChannel() {
        if (channelCreated) return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(NOTIFICATION_CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT)
            // Configure the notification channel.
            channel.enableLights(true)
            channel.enableVibration(true)
            channel.lightColor = Color.GREEN
            // The pattern is read as alternating wait and vibrate times in milliseconds: wait 500,
            // vibrate 500, and so on.
            channel.vibrationPattern = longArrayOf(500, 500, 500, 500, 500)
            channel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            val notificationManager = this
                .getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(channel)
        }
        channelCreated = true
    }

    companion object {
        const val NOTIFICATION_CHANNEL_ID = "dynamicsmobilechannelid"
        const val CHANNEL_NAME = "DynamicsMobileChannel"
        /**
         * The flag lives in memory only. It resets when the process restarts, so the channel call
         * runs once more in each new process.
         */
        var channelCreated = false
    }
}
