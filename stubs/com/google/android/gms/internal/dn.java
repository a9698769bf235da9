// Stand-in for the Firebase Analytics backend (gms internal): one per process, hands out one FirebaseAnalytics and logs its events.
package com.google.android.gms.internal;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;

public class dn {
    private static dn instance;
    private final EventLog eventLog = new EventLog();
    private FirebaseAnalytics analytics;

    public static synchronized dn a(Context context) {
        if (instance == null) instance = new dn();
        return instance;
    }

    public synchronized FirebaseAnalytics n() {
        if (analytics == null) analytics = new FirebaseAnalytics(this);
        return analytics;
    }

    public EventLog m() {
        return eventLog;
    }

    /** Writes each event, with its parameters, to android.util.Log. */
    public static class EventLog {
        public void a(String name, Bundle params) {
            StringBuilder text = new StringBuilder("event ").append(name);
            if (params != null) {
                for (String key : params.keySet()) {
                    text.append(' ').append(key).append('=').append(params.get(key));
                }
            }
            Log.i("FirebaseAnalytics", text.toString());
        }
    }
}
