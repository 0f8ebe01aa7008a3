/*
 * Stand-in for com.google.firebase.messaging.FirebaseMessagingService (Firebase Cloud Messaging),
 * which needs Google's services on a device. Only the members the app calls.
 *
 * Like the real service, it is started with an Intent: action
 * "com.google.android.c2dm.intent.RECEIVE" hands the intent's string extras to
 * onMessageReceived as a RemoteMessage (this is how the host delivers a push message), action
 * "com.google.firebase.messaging.NEW_TOKEN" hands the "token" extra to onNewToken.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    public static final String ACTION_NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN";
    public static final String EXTRA_TOKEN = "token";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (ACTION_RECEIVE.equals(intent.getAction())) {
                onMessageReceived(new RemoteMessage(intent.getExtras()));
            } else if (ACTION_NEW_TOKEN.equals(intent.getAction())) {
                onNewToken(intent.getStringExtra(EXTRA_TOKEN));
            }
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }

    /** Called with each push message that arrives. */
    public void onMessageReceived(RemoteMessage message) {
    }

    /** Called when a new registration token has been issued for this installation. */
    public void onNewToken(String token) {
    }
}
