/*
 * Robolectric tests of AdManager covering an ads-off period kept in PreferenceStore, a cap of
 * three ads, empty queues, and interstitials gated by a remote config flag and a show cap. Work
 * that loads and shows queue on the main looper runs only when a test calls idle.
 */
package com.sylavik.wallzy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdManagerTest {
    final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * Counts close callbacks; JUnit makes a new instance per test, so it starts at 0.
     */
    int closed;

    @Before
    public void setUp() throws Exception {
        TestSupport.setUp();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String daysAgo(int days) {
        // Calendar.add rolls over month and year ends, e.g. one day before January 1 is December
        // 31.
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_YEAR, -days);
        return new SimpleDateFormat("MM/dd/yyyy", Locale.ENGLISH).format(calendar.getTime());
    }

    @Test
    public void adsStayOffThroughTheStoredPeriod() {
        PreferenceStore prefs = PreferenceStore.getInstance(ctx);
        AdManager ads = AdManager.getInstance(ctx);
        prefs.putInt("adsOffDays", 3);
        assertTrue(ads.refreshAdsOffStatus());
        prefs.putString("adsOffDate", daysAgo(1));
        assertFalse(ads.refreshAdsOffStatus());
        // Dates 1 and 3 days back both give false and 4 days back gives true, so with adsOffDays 3
        // the third day still falls inside the period.
        prefs.putString("adsOffDate", daysAgo(3));
        assertFalse(ads.refreshAdsOffStatus());
        // Inside the period, a load followed by idle leaves no native ad and a count of 0.
        ads.loadNativeAds(2, ctx);
        idle();
        assertNull(ads.getNativeAd(ctx));
        assertEquals(0, ads.getAdCount());
        prefs.putString("adsOffDate", daysAgo(4));
        assertTrue(ads.refreshAdsOffStatus());
    }

    @Test
    public void atMostThreeAdsAreLoadedOrPending() {
        AdManager ads = AdManager.getInstance(ctx);
        ads.loadNativeAds(5, ctx);
        ads.loadInterstitialAds(1, ctx);
        idle();
        // Six ads are requested but the count stops at three.
        assertEquals(3, ads.getAdCount());
    }

    @Test
    public void emptyQueuesGiveNoAdAndCloseAtOnce() {
        AdManager ads = AdManager.getInstance(ctx);
        assertNull(ads.getNativeAd(ctx));
        ads.showInterstitialAd(() -> closed++, ctx);
        // Checked before idle: with nothing queued, the close callback runs during the call.
        assertEquals(1, closed);
        idle();
        // The test requests no load, yet after idle a native ad exists, so the calls above queued
        // one.
        assertNotNull(ads.getNativeAd(ctx));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void interstitialsFollowRemoteConfigAndTheShowCap() throws Exception {
        AdManager ads = AdManager.getInstance(ctx);
        Field defaults = FirebaseRemoteConfig.class.getDeclaredField("defaults");
        defaults.setAccessible(true);
        // Edits the instance's defaults map in place through reflection, so the flag can be
        // flipped mid-test.
        Map<String, String> config = (Map<String, String>) defaults.get(FirebaseRemoteConfig.getInstance());
        config.put("show_interstitial_ad", "false");
        ads.loadInterstitialAds(1, ctx);
        assertEquals(0, ads.getAdCount());
        config.put("show_interstitial_ad", "true");
        for (int shown = 0; shown < 3; shown++) {
            ads.loadInterstitialAds(1, ctx);
            idle();
            ads.showInterstitialAd(() -> closed++, ctx);
            // In each round the callback has not yet run right after showing, and runs once the
            // looper is idled.
            assertEquals(shown, closed);
            idle();
            assertEquals(shown + 1, closed);
        }
        int count = ads.getAdCount();
        assertTrue(count > 0);
        // After three shows no interstitial is handed out, and a further load leaves the count
        // unchanged.
        assertNull(ads.getInterstitialAd(ctx));
        ads.loadInterstitialAds(1, ctx);
        assertEquals(count, ads.getAdCount());
    }
}
