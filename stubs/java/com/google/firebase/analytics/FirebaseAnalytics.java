// Stand-in for Firebase Analytics: prints and keeps every event, user property and user id it is sent.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;

public final class FirebaseAnalytics {
    private static FirebaseAnalytics sInstance;

    /** What it was sent, in order: "logEvent <name> {key=value, ...}", "setUserProperty <name>=<value>", "setUserId <id>". */
    public static final List<String> sent = Collections.synchronizedList(new ArrayList<String>());

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new FirebaseAnalytics();
        }
        return sInstance;
    }

    public void logEvent(String name, Bundle params) {
        StringBuilder text = new StringBuilder("{");
        if (params != null) {
            for (String key : new TreeSet<>(params.keySet())) {
                text.append(text.length() > 1 ? ", " : "").append(key).append('=').append(params.get(key));
            }
        }
        keep("logEvent " + name + " " + text.append('}'));
    }

    public void setUserProperty(String name, String value) {
        keep("setUserProperty " + name + "=" + value);
    }

    public void setUserId(String id) {
        keep("setUserId " + id);
    }

    private static void keep(String call) {
        System.out.println("[firebase] " + call);
        sent.add(call);
    }
}
