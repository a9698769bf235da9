// Stand-in for the gms ad listener: subclasses override what they need; nothing calls it here.
package com.google.android.gms.ads;

public abstract class a_2 {
}
