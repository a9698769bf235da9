// Stand-in for the gms AdView manager: holds the ad listener, ad sizes and ad unit id; loads nothing.
package com.google.android.gms.internal;

import com.google.android.gms.ads.a_2;
import com.google.android.gms.ads.d_2;

public class ke {
    private a_2 adListener;
    private d_2[] adSizes;
    private String adUnitId;

    /** Returns the ad listener. */
    public a_2 b() {
        return adListener;
    }

    /** Returns the first ad size, or null when none is set. */
    public d_2 c() {
        return adSizes == null || adSizes.length == 0 ? null : adSizes[0];
    }

    /** Returns the ad unit id. */
    public String e() {
        return adUnitId;
    }

    /** Sets the ad listener. */
    public void a(a_2 adListener) {
        this.adListener = adListener;
    }

    /** Sets the ad sizes. */
    public void a(d_2[] adSizes) {
        this.adSizes = adSizes;
    }

    /** Sets the ad unit id. */
    public void a(String adUnitId) {
        this.adUnitId = adUnitId;
    }
}
