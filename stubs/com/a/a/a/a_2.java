// Stand-in for Fabric Answers: writes each event to android.util.Log instead of sending it.
package com.a.a.a;

import android.util.Log;

import io.fabric.sdk.android.c;

public class a_2 {
    private static a_2 fallback;

    /** Returns the instance registered through Fabric, or a default one. */
    public static synchronized a_2 c() {
        a_2 registered = c.getKit(a_2.class);
        if (registered != null) return registered;
        if (fallback == null) fallback = new a_2();
        return fallback;
    }

    /** Logs a custom event. */
    public void a(k event) {
        Log.i("Answers", "custom event " + event.name + " " + event.attributes);
    }

    /** Logs a search event. */
    public void a(t event) {
        Log.i("Answers", "search " + event.query);
    }
}
