// Stand-in for the gms ads logger: writes to android.util.Log.
package com.google.android.gms.internal;

import android.util.Log;

public final class vc {
    /** Logs an error with its cause. */
    public static void b(String message, Throwable cause) {
        Log.e("Ads", message, cause);
    }
}
