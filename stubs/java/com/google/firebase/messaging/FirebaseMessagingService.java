/*
 * Stand-in for Firebase Cloud Messaging's FirebaseMessagingService: the service a push is handed
 * to. The host's part (a test, or the start) delivers a push the way FCM does, by calling
 * onMessageReceived with a RemoteMessage, and a new token through onNewToken.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** A push arrived; called on a background thread. */
    public void onMessageReceived(RemoteMessage message) {
    }

    /** Firebase made a new token for this install. */
    public void onNewToken(String token) {
    }
}
