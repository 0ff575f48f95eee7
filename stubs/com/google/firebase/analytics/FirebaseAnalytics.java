/*
 * Stand-in for Firebase Analytics (an analytics service that can't be had here): it keeps the user
 * id and properties and writes each logged event, with its parameters, to the log under the tag
 * "FirebaseAnalytics". Only the members the app calls.
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public final class FirebaseAnalytics {
    private static final String TAG = "FirebaseAnalytics";
    private static FirebaseAnalytics s_instance;

    private String m_userId;
    private final Map<String, String> m_userProperties = new HashMap<>();

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (s_instance == null) {
            s_instance = new FirebaseAnalytics();
        }
        return s_instance;
    }

    public synchronized void setUserId(String id) {
        m_userId = id;
    }

    public synchronized void setUserProperty(String name, String value) {
        m_userProperties.put(name, value);
    }

    public synchronized void logEvent(String name, Bundle params) {
        StringBuilder text = new StringBuilder(name).append(" user=").append(m_userId).append(' ').append(m_userProperties);
        for (String key : params.keySet()) {
            text.append(' ').append(key).append('=').append(params.get(key));
        }
        Log.i(TAG, text.toString());
    }
}
