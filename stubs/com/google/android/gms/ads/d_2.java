// Stand-in for the gms ad size: a width and height in dp, turned into pixels with the display density.
package com.google.android.gms.ads;

import android.content.Context;

public final class d_2 {
    private final int widthDp;
    private final int heightDp;

    public d_2(int widthDp, int heightDp) {
        this.widthDp = widthDp;
        this.heightDp = heightDp;
    }

    /** Returns the height in pixels. */
    public int a(Context context) {
        return Math.round(heightDp * context.getResources().getDisplayMetrics().density);
    }

    /** Returns the width in pixels. */
    public int b(Context context) {
        return Math.round(widthDp * context.getResources().getDisplayMetrics().density);
    }
}
