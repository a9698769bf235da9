/*
 * List row wrapping a Facebook native ad, typed TYPE_AD so adapters can place it.
 */
package com.sylavik.wallzy;

public class NativeAdItem extends ListItem {
    @Override
    int getType() {
        return ListItem.TYPE_AD;
    }

    com.facebook.ads.NativeAd nativeAd;
    NativeAdItem(com.facebook.ads.NativeAd ad) {
        nativeAd = ad;
    }
}
