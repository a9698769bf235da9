// Stand-in for the gms video options of native ads: carries nothing here.
package com.google.android.gms.ads;

public final class j {
}
