/*
 * Stand-in for com.google.firebase.messaging.FirebaseMessagingService (Firebase Cloud Messaging),
 * which is not served here. It is NOT that library: a plain Service whose onMessageReceived the app
 * overrides. No message arrives by itself; a test or the start hands a RemoteMessage to
 * onMessageReceived.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * A bare Service whose onBind gives null and whose handler ignores messages.
 */
public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
