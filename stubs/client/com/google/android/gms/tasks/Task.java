/*
 * Stand-in for Google Play services' Task, as FirebaseMessaging.getToken returns it: success
 * listeners run on the main thread once the result is there.
 */
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

public final class Task<T> {
    private final T result;

    private Task(T result) { this.result = result; }

    public static <T> Task<T> completed(T result) { return new Task<>(result); }

    public Task<T> addOnSuccessListener(OnSuccessListener<? super T> listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onSuccess(result));
        return this;
    }
}
