/*
 * Stand-in for Firebase's FirebaseApp (the real AAR can't be resolved by Maven and needs Google
 * Play services). Keeps the initialized apps of this process; only the members the app calls.
 */
package com.google.firebase;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class FirebaseApp {
    private static final List<FirebaseApp> apps = new ArrayList<>();
    private final Context context;
    private final FirebaseOptions options;

    private FirebaseApp(Context context, FirebaseOptions options) {
        this.context = context;
        this.options = options;
    }

    public static synchronized List<FirebaseApp> getApps(Context c) { return new ArrayList<>(apps); }

    public static synchronized FirebaseApp initializeApp(Context c, FirebaseOptions options) {
        if (!apps.isEmpty()) throw new IllegalStateException("FirebaseApp already exists");
        FirebaseApp app = new FirebaseApp(c.getApplicationContext(), options);
        apps.add(app);
        return app;
    }

    public static synchronized FirebaseApp getInstance() {
        if (apps.isEmpty()) throw new IllegalStateException("Default FirebaseApp is not initialized");
        return apps.get(0);
    }

    public Context getApplicationContext() { return context; }

    public FirebaseOptions getOptions() { return options; }
}
