// Stand-in for Facebook Audience Network: an ad load error; the stand-in ads never fail, so it carries nothing.
package com.facebook.ads;

public class AdError {
}
