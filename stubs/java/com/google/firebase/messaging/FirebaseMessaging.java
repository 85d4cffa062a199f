// Stand-in for Firebase Cloud Messaging's FirebaseMessaging: the push token of this installation, made once
// and kept in the default app's preferences; fails while no default FirebaseApp exists.
package com.google.firebase.messaging;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.FirebaseApp;

import java.util.UUID;

public class FirebaseMessaging {
    private static FirebaseMessaging sInstance;

    private FirebaseMessaging() {
    }

    /**
     * This never throws, unlike the real getInstance(), which throws IllegalStateException when no
     * default FirebaseApp exists. Here that failure reaches the caller through the task that
     * getToken returns.
     */
    public static synchronized FirebaseMessaging getInstance() {
        if (sInstance == null) {
            sInstance = new FirebaseMessaging();
        }
        return sInstance;
    }

    public Task<String> getToken() {
        TaskCompletionSource<String> source = new TaskCompletionSource<>();
        try {
            Context context = FirebaseApp.getInstance().getApplicationContext();
            SharedPreferences prefs = context.getSharedPreferences("com.google.firebase.messaging", Context.MODE_PRIVATE);
            String token = prefs.getString("token", null);
            if (token == null) {
                token = UUID.randomUUID().toString().replace("-", "");
                prefs.edit().putString("token", token).apply();
            }
            source.setResult(token);
        } catch (IllegalStateException e) {
            source.setException(e);
        }
        return source.getTask();
    }
}
