// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService: delivers the push intents it is started with, and issues a token on first start.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;

import java.util.UUID;

public abstract class FirebaseMessagingService extends Service {
    /** Action of an intent carrying a message: its extras are the message. */
    public static final String ACTION_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";
    /** Action of an intent carrying a new token in its "token" extra. */
    public static final String ACTION_NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN";

    public void onMessageReceived(RemoteMessage message) {}

    public void onNewToken(String token) {}

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_MESSAGING_EVENT.equals(action)) {
            onMessageReceived(new RemoteMessage(intent.getExtras()));
        } else if (ACTION_NEW_TOKEN.equals(action)) {
            String token = intent.getStringExtra("token");
            getSharedPreferences("com.google.firebase.messaging", MODE_PRIVATE).edit().putString("token", token).apply();
            onNewToken(token);
        } else {
            SharedPreferences store = getSharedPreferences("com.google.firebase.messaging", MODE_PRIVATE);
            if (store.getString("token", null) == null) {
                String token = UUID.randomUUID().toString();
                store.edit().putString("token", token).apply();
                onNewToken(token);
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }
}
