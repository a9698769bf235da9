// Stand-in for Firebase Remote Config: defaults come from the app's XML resource; with no config server, a fetch succeeds with no new values.
package com.google.firebase.remoteconfig;

import android.app.ActivityThread;
import android.content.res.XmlResourceParser;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.tasks.Task;

import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;
import java.util.Map;

public class FirebaseRemoteConfig {
    private static final String TAG = "FirebaseRemoteConfig";
    private static FirebaseRemoteConfig instance;

    private final Map<String, String> defaults = new HashMap<>();
    private final Map<String, String> activated = new HashMap<>();
    private Map<String, String> fetched;

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) instance = new FirebaseRemoteConfig();
        return instance;
    }

    /**
     * Reads <defaultsMap><entry><key>k</key><value>v</value></entry>...</defaultsMap>.
     * There is no Context here, so the application comes from ActivityThread.currentApplication(),
     * which is public in the android-all jar this is built against (hidden in the public SDK).
     */
    public synchronized void setDefaults(int xmlResId) {
        defaults.clear();
        XmlResourceParser parser = ActivityThread.currentApplication().getResources().getXml(xmlResId);
        try {
            String key = null;
            String value = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && "key".equals(parser.getName())) {
                    key = parser.nextText();
                } else if (event == XmlPullParser.START_TAG && "value".equals(parser.getName())) {
                    value = parser.nextText();
                } else if (event == XmlPullParser.END_TAG && "entry".equals(parser.getName())) {
                    if (key != null) defaults.put(key, value == null ? "" : value);
                    key = null;
                    value = null;
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "Could not read defaults resource " + xmlResId, e);
        } finally {
            parser.close();
        }
    }

    /** Completes later on the main looper; there is no server, so the fetched set is empty. */
    public Task<Void> fetch() {
        final Task<Void> task = new Task<>();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                synchronized (FirebaseRemoteConfig.this) {
                    fetched = new HashMap<>();
                }
                task.complete(true);
            }
        });
        return task;
    }

    /** Makes the last fetched values current; false when there is nothing new to activate. */
    public synchronized boolean activateFetched() {
        if (fetched == null) return false;
        activated.clear();
        activated.putAll(fetched);
        fetched = null;
        return true;
    }

    public boolean getBoolean(String key) {
        return Boolean.parseBoolean(valueOf(key));
    }

    public long getLong(String key) {
        String value = valueOf(key);
        if (value == null) return 0;
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private synchronized String valueOf(String key) {
        return activated.containsKey(key) ? activated.get(key) : defaults.get(key);
    }
}
