/*
 * Keeps a small pool of preloaded native and interstitial ads and decides whether ads may appear
 * at all. Load calls start ad requests and park each ad in pendingAds. The two listeners then move
 * a loaded ad into its ready queue or drop a failed one, and the get methods hand out queued ads
 * while starting one more load to refill. Whether ads run depends on an ad-free period stored in
 * PreferenceStore and, for interstitials, on Firebase Remote Config values. The shared instance
 * comes from getInstance, which wires up the config, logger and preferences before the first
 * status check.
 */
package com.sylavik.wallzy;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.Log;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.facebook.ads.NativeAd;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Queue;

class AdManager {

    /**
     * Ads whose load has finished, ready to hand out in arrival order.
     */
    private Queue<NativeAd> nativeAdQueue = new LinkedList<>();
    private Queue<InterstitialAd> interstitialQueue = new LinkedList<>();
    /**
     * Ads whose load was started but has had no callback yet; each listener removes its ad on load
     * or error, which frees a slot under maxAdCount.
     */
    private ArrayList<Ad> pendingAds = new ArrayList<>();
    private FirebaseRemoteConfig remoteConfig;
    Analytics logger;

    int pendingLoads = 0;

    private static AdManager sharedInstance = null;
    private PreferenceStore preferences;
    /**
     * Upper bound on pending plus queued ads, so with 3 a pool already holding one pending and two
     * queued ads starts no new load.
     */
    private int maxAdCount = 3;
    private boolean adsEnabled = true, adsBlocked = false;
    /**
     * Counts interstitials shown by this instance, checked against the remote max_interstitial_ad
     * value before any interstitial is loaded or handed out.
     */
    private int interstitialShownCount = 0;


    public static synchronized AdManager getInstance(Context context) {
        if (sharedInstance == null) {
            sharedInstance = new AdManager();
            sharedInstance.remoteConfig = FirebaseRemoteConfig.getInstance();
            // Defaults apply at once; fetched values replace them only after the asynchronous
            // fetch succeeds and is activated, so early calls read the defaults.
            sharedInstance.remoteConfig.setDefaults(R.xml.config);
            sharedInstance.remoteConfig.fetch().addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(@NonNull Task<Void> task) {
                    if (task.isSuccessful()) sharedInstance.remoteConfig.activateFetched();
                }
            });
            sharedInstance.logger = Analytics.getInstance(context);
            sharedInstance.preferences = PreferenceStore.getInstance(context);
            // Runs last because it reads preferences and writes to logger, both set just above.
            sharedInstance.refreshAdsOffStatus();
        }
        return sharedInstance;
    }


    // Ads stay off until more than adsOffDays days have passed since adsOffDate.
    boolean refreshAdsOffStatus() {
        try {
            if (adsBlocked) {
                adsEnabled = false;
                return adsEnabled;
            }

            if (!preferences.contains("adsOffDate") || !preferences.contains("adsOffDays")) {
                logger.log("AdManager : adsOff data not found ads will be shown");
                adsEnabled = true;
                return adsEnabled;
            }
            // Today's date is formatted to a day-only string and parsed back, so both dates fall
            // at midnight and the difference counts whole days.
            DateFormat fmt = new SimpleDateFormat("MM/dd/yyyy", Locale.ENGLISH);

            Date date = new Date();
            String adsOffDate = preferences.getString("adsOffDate", fmt.format(date));

            Date offDay = fmt.parse(adsOffDate);
            Date today = fmt.parse(fmt.format(date));

            // Math.abs makes a stored date in the future count by its distance too. Example: a
            // stored date five days before today with adsOffDays 7 gives diffDays 5, which is at
            // most 7, so ads stay off; eight days gives 8 and ads return.
            long diff = Math.abs(offDay.getTime() - today.getTime());
            long diffDays = diff / (24 * 60 * 60 * 1000);

            Log.e("HERE", "HERE: " + Long.toString(diffDays));

            if (diffDays <= preferences.getInt("adsOffDays")) {
                logger.log("AdManager : adsOffDays are not passed ads will not be shown");
                adsEnabled = false;
                return adsEnabled;
            }

        } catch (Exception e) {
            Log.e("DIDN'T WORK", "exception " + e);
        }
        logger.log("AdManager : out of try showing ads");
        adsEnabled = true;
        return adsEnabled;
    }

    void loadNativeAds(int count, Context context) {
        if (adsBlocked) return;
        if (pendingAds.size() + nativeAdQueue.size() + interstitialQueue.size() < maxAdCount) {
            if (!adsEnabled) {
                logger.log("AdManager : Not Showing ads today");
                return;
            }
            logger.log("AdManager : Loading " + count + " Native Ads");
            // The cap is re-checked on each pass, so with maxAdCount 3, one pending ad and one
            // queued ad, a request for two loads starts only one.
            for (int i = 0; i < count && pendingAds.size() + nativeAdQueue.size() + interstitialQueue.size() < maxAdCount; i++) {
                NativeAd nativeAd = new NativeAd(context, "YOUR_NATIVE_PLACEMENT_ID");
                nativeAd.setAdListener(nativeAdListener);
                nativeAd.loadAd();
                pendingAds.add(nativeAd);
            }
        }
    }

    /**
     * Total checked against maxAdCount by the interstitial path, with pendingLoads added to the
     * three collections.
     */
    int getAdCount() {
        return pendingAds.size() + nativeAdQueue.size() + interstitialQueue.size() + pendingLoads;
    }

    void loadInterstitialAds(int count, Context context) {
        if (adsBlocked) return;
        if (getAdCount() < maxAdCount) {
            // Interstitials need ads enabled, the remote show_interstitial_ad flag set, and fewer
            // shows so far than remote max_interstitial_ad.
            if (!adsEnabled || !remoteConfig.getBoolean("show_interstitial_ad") || interstitialShownCount >= remoteConfig.getLong("max_interstitial_ad")) {
                logger.log("AdManager : Interstitial Caching Denied by rules");
                return;
            }
            logger.log("AdManager : Loading " + count + " Interstitial Ads");
            for (int i = 0; i < count && getAdCount() < maxAdCount; i++) {
                InterstitialAd interstitialAd = new InterstitialAd(context, "YOUR_INTERSTITIAL_PLACEMENT_ID");
                interstitialAd.loadAd();
                interstitialAd.setAdListener(interstitialAdListener);
                pendingAds.add(interstitialAd);
            }
        }
    }

    /**
     * Returns null when ads are off or nothing is queued yet.
     */
    NativeAd getNativeAd(Context context) {
        if (adsBlocked) return null;
        if (!adsEnabled) {
            logger.log("AdManager : Not Showing ads today");
            return null;
        }
        NativeAd ad = null;
        // The refill load finishes asynchronously, so it serves a later call; the ad returned here
        // comes from an earlier load.
        loadNativeAds(1, context);
        if (nativeAdQueue.size() > 0) {
            logger.log("AdManager : Native Ad Delivered");
            ad = nativeAdQueue.poll();
        } else {
            logger.log("AdManager : No Native Ad Available");
        }
        return ad;
    }

    InterstitialAd getInterstitialAd(Context context) {
        InterstitialAd ad = null;
        // The same three rules as loadInterstitialAds, checked here as well so no queued ad is
        // handed out once the limit is reached.
        if (adsEnabled && remoteConfig.getBoolean("show_interstitial_ad") && interstitialShownCount < remoteConfig.getLong("max_interstitial_ad")) {
            loadInterstitialAds(1, context);
            if (interstitialQueue.size() > 0) {
                logger.log("AdManager : Interstitial Delivered");
                ad = interstitialQueue.poll();
            } else {
                logger.log("AdManager : No Interstitial Available");
            }
        } else {
            logger.log("AdManager : Interstitial Denied");
        }
        return ad;
    }

    /**
     * closeListener runs on every path: at once when nothing can be shown, or from the listener
     * below after the shown ad is dismissed or fails.
     */
    void showInterstitialAd(final AdCloseListener closeListener, Context context) {
        if (interstitialQueue.size() > 0 && !adsBlocked) {
            InterstitialAd interstitialAd = getInterstitialAd(context);
            // The ad was already polled from the queue, so an ad that is not loaded is dropped
            // here and only closeListener runs.
            if (interstitialAd != null && interstitialAd.isAdLoaded()) {
                interstitialAd.show();
                // Counted when shown, so the next get or load compares against the new total.
                interstitialShownCount++;
                // This replaces the caching listener, so dismissal or an error now reaches
                // closeListener.
                interstitialAd.setAdListener(new InterstitialAdListener() {
                    @Override
                    public void onInterstitialDisplayed(Ad ad) {

                    }

                    @Override
                    public void onInterstitialDismissed(Ad ad) {
                        closeListener.onClose();
                    }

                    @Override
                    public void onError(Ad ad, AdError error) {
                        closeListener.onClose();
                    }

                    @Override
                    public void onAdLoaded(Ad ad) {

                    }

                    @Override
                    public void onAdClicked(Ad ad) {

                    }
                });
            } else {
                closeListener.onClose();
            }
        } else {
            closeListener.onClose();
        }
    }

    /**
     * Shared by every native ad loaded here; it moves a loaded ad from pendingAds into
     * nativeAdQueue, and on error only drops it so another load can take the slot.
     */
    private AdListener nativeAdListener = new AdListener() {
        @Override
        public void onError(Ad ad, AdError error) {
            pendingAds.remove(ad);
        }

        @Override
        public void onAdLoaded(Ad ad) {
            pendingAds.remove(ad);
            nativeAdQueue.add((NativeAd) ad);
            logger.log("AdManager : Loaded NativeAd (" + nativeAdQueue.size() + ")");
        }

        @Override
        public void onAdClicked(Ad ad) {

        }
    };

    /**
     * Caching listener for interstitials, doing the same pending-to-queue move as the native
     * listener; its display callbacks do nothing because showInterstitialAd swaps in its own
     * listener before showing.
     */
    private InterstitialAdListener interstitialAdListener = new InterstitialAdListener() {

        @Override
        public void onAdLoaded(Ad ad) {
            pendingAds.remove(ad);
            interstitialQueue.add((InterstitialAd) ad);
            logger.log("AdManager : Loaded interstitial (" + interstitialQueue.size() + ")");
        }

        @Override
        public void onError(Ad ad, AdError error) {
            pendingAds.remove(ad);
        }

        @Override
        public void onAdClicked(Ad ad) {

        }

        @Override
        public void onInterstitialDisplayed(Ad ad) {

        }

        @Override
        public void onInterstitialDismissed(Ad ad) {

        }
    };

    /**
     * Told when the interstitial flow ends, whether or not an ad was shown.
     */
    interface AdCloseListener {
        void onClose();
    }
}
