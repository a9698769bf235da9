// Stand-in for the gms null check: throws NullPointerException on null, else returns the object.
package com.google.android.gms.common.internal;

public final class c {
    public static <T> T a(T object) {
        if (object == null) throw new NullPointerException("null reference");
        return object;
    }
}
