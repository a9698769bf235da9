// Stand-in for the Facebook SDK setup: keeps the app id, app name and context; there is no sign-in or network here.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    private static String appId;
    private static String appName;
    private static Context applicationContext;

    /** Sets the app id. */
    public static synchronized void a(String id) {
        appId = id;
    }

    /** Sets the app name. */
    public static synchronized void b(String name) {
        appName = name;
    }

    /** Initializes the SDK with the application context. */
    public static synchronized void a(Context context) {
        applicationContext = context.getApplicationContext();
    }
}
