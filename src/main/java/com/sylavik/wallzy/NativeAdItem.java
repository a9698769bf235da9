package com.sylavik.wallzy;

/**
 * List entry holding the nativeAd it was given, typed TYPE_AD.
 */
public class NativeAdItem extends ListItem {
    @Override
    int getType() {
        return ListItem.TYPE_AD;
    }

    com.facebook.ads.l nativeAd;
    NativeAdItem(com.facebook.ads.l ad) {
        nativeAd = ad;
    }
}
