/*
 * Stand-in for Firebase Cloud Messaging's FirebaseMessaging. No push service can be reached here:
 * getToken issues this install's registration token itself (made once, kept in the app's
 * preferences) and completes the Task on the main thread, as the real client does.
 */
package com.google.firebase.messaging;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;

import java.util.UUID;

public class FirebaseMessaging {
    private final Context context;

    private FirebaseMessaging(Context context) { this.context = context; }

    public static FirebaseMessaging getInstance() {
        return new FirebaseMessaging(FirebaseApp.getInstance().getApplicationContext());
    }

    public Task<String> getToken() {
        SharedPreferences sp = context.getSharedPreferences("fcm-standin", Context.MODE_PRIVATE);
        String token;
        synchronized (FirebaseMessaging.class) {
            token = sp.getString("token", "");
            if (token.isEmpty()) {
                token = FirebaseApp.getInstance().getOptions().getGcmSenderId() + ":" + UUID.randomUUID();
                sp.edit().putString("token", token).commit();
            }
        }
        return Task.completed(token);
    }
}
