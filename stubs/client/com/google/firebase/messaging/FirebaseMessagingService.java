/*
 * Stand-in for Firebase Cloud Messaging's FirebaseMessagingService: a plain Service whose two
 * callbacks a test or the start calls with a token or a message.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    public void onNewToken(String token) {}

    public void onMessageReceived(RemoteMessage message) {}

    @Override
    public IBinder onBind(Intent intent) { return null; }
}
