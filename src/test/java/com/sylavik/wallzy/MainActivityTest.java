/*
 * Drives MainActivity through Robolectric, launched with a launcher or a view intent, and checks
 * what its screen and drawer do. The start helper idles the main looper until the activity has
 * built its tab icon views, so every test begins from a loaded screen. The drawer helper fires a
 * navigation item and returns the newest dialog for the tests that need one. Launch and permission
 * tests check that files in the app's external "wallpapers" folder move to the shared "wallzy"
 * folder. Other tests cover tab titles and opacity, search, theme swatches, clearing the cache,
 * ad-free days and outgoing intents.
 */
package com.sylavik.wallzy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Plain launcher intent; with it the activity opens on the first tab, as the launch test
     * checks.
     */
    private static final Intent LAUNCHER = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);

    @Before
    public void setUp() throws Exception {
        TestSupport.setUp();
    }

    /**
     * setup() runs create, start and resume, but the tab icon views are only filled after looper
     * work, so this idles until the field is set (15 s at most) before returning the controller.
     */
    private static ActivityController<MainActivity> start(Intent intent) throws Exception {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, intent).setup();
        TestSupport.idleUntil(() -> c.get().tabIconViews != null);
        return c;
    }

    private static String title(MainActivity a) {
        return ((Toolbar) a.findViewById(R.id.toolbar)).getTitle().toString();
    }

    /**
     * The item id goes straight to the menu, as if tapped in the drawer. Any posted work runs
     * before the newest dialog is read; for items that open no dialog the value may be an older
     * dialog or null, and callers then ignore it.
     */
    private static Dialog drawer(MainActivity a, int item) {
        ((NavigationView) a.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void launchShowsIconTabsOpensFavoritesOnViewAndMovesSavedFiles() throws Exception {
        // Files are written before launch so the move happens during startup: two files of 3 and 2
        // bytes in the app-specific folder.
        File old = RuntimeEnvironment.getApplication().getExternalFilesDir("wallpapers");
        Files.write(new File(old, "w1.jpg").toPath(), new byte[] {1, 2, 3});
        Files.write(new File(old, "w2.png").toPath(), new byte[] {4, 5});
        File wallzy = new File(Environment.getExternalStorageDirectory(), "wallzy");
        // The shared folder must not exist yet, so the launch is what creates it.
        assertFalse(wallzy.exists());
        MainActivity a = start(LAUNCHER).get();
        TabLayout tabs = a.findViewById(R.id.tabs);
        assertEquals(3, tabs.getTabCount());
        for (int i = 0; i < 3; i++) {
            assertNotNull(tabs.getTabAt(i).getIcon());
        }
        assertEquals("What's Hot", title(a));
        // The old folder is left empty and each file arrives byte for byte, so this is a move, not
        // a copy.
        assertEquals(0, old.listFiles().length);
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(new File(wallzy, "w1.jpg").toPath()));
        assertArrayEquals(new byte[] {4, 5}, Files.readAllBytes(new File(wallzy, "w2.png").toPath()));
        // The moved file's absolute path must be handed to the media scanner.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(new File(wallzy, "w2.png").getAbsolutePath()));
        // The selected tab's icon is drawn at alpha 1 and the other two at 0.5; here tab 0 is
        // selected.
        assertArrayEquals(new float[] {1f, 0.5f, 0.5f}, alphas(a), 0);

        // A bare ACTION_VIEW intent opens the pager on page 2, the Favorites tab, so the full
        // alpha moves to the third icon.
        MainActivity fav = start(new Intent(Intent.ACTION_VIEW)).get();
        assertEquals("Favorites", title(fav));
        assertEquals(2, ((ViewPager) fav.findViewById(R.id.container)).getCurrentItem());
        assertArrayEquals(new float[] {0.5f, 0.5f, 1f}, alphas(fav), 0);
    }

    @Test
    public void grantedPermissionMovesSavedFilesIntoANewFolderDeniedLeavesThem() throws Exception {
        MainActivity a = start(LAUNCHER).get();
        File saved = new File(a.getExternalFilesDir("wallpapers"), "w3.jpg");
        Files.write(saved.toPath(), new byte[] {7});
        File wallzy = new File(Environment.getExternalStorageDirectory(), "wallzy");
        // Launch has already created the folder, so it is deleted here to check that a grant makes
        // it again.
        MainActivity.deleteRecursive(wallzy);
        assertFalse(wallzy.exists());
        String[] permission = {"android.permission.WRITE_EXTERNAL_STORAGE"};
        // Request code 1 with a denial: the saved file must stay where it is.
        a.onRequestPermissionsResult(1, permission, new int[] {PackageManager.PERMISSION_DENIED});
        assertTrue(saved.exists());
        // The same request granted: the file leaves the app folder and appears in the new shared
        // folder with its one byte.
        a.onRequestPermissionsResult(1, permission, new int[] {PackageManager.PERMISSION_GRANTED});
        assertFalse(saved.exists());
        assertArrayEquals(new byte[] {7}, Files.readAllBytes(new File(wallzy, "w3.jpg").toPath()));
    }

    /**
     * Reads the three icon views in tab order, for comparison with an expected array at zero
     * tolerance.
     */
    private static float[] alphas(MainActivity a) {
        return new float[] {a.tabIconViews.get(0).getAlpha(), a.tabIconViews.get(1).getAlpha(), a.tabIconViews.get(2).getAlpha()};
    }

    @Test
    public void tabSelectionSetsTitleAndOpacityReselectionScrollsToTop() throws Exception {
        MainActivity a = start(LAUNCHER).get();
        // Selecting tab 1 changes the toolbar title and swaps which icon is at full opacity.
        a.tabs.getTabAt(1).select();
        assertEquals("Collections", title(a));
        assertArrayEquals(new float[] {0.5f, 1f, 0.5f}, alphas(a), 0);

        a.tabs.getTabAt(0).select();
        RecyclerView list = a.findViewById(R.id.trendingHolder);
        // The trending list fills from the local API after network work, so this waits until its
        // adapter has at least one item.
        TestSupport.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        LinearLayoutManager layout = (LinearLayoutManager) list.getLayoutManager();
        // Scrolls to the last item so that reselection has something to undo; the next assert
        // shows the first visible row is past 0.
        layout.scrollToPosition(list.getAdapter().getItemCount() - 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(layout.findFirstVisibleItemPosition() > 0);
        // Tab 0 is already selected, so this is a reselection, and it must bring the list back to
        // position 0.
        a.tabs.getTabAt(0).select();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, layout.findFirstVisibleItemPosition());
    }

    /** Stands in for the system search service, which reads the activity's searchable meta-data. */
    @Implements(SearchManager.class)
    public static class SearchService {
        @Implementation
        protected SearchableInfo getSearchableInfo(ComponentName activity) throws Exception {
            Context app = RuntimeEnvironment.getApplication();
            // GET_META_DATA loads the activity's manifest meta-data, which getActivityMetaData
            // parses into the searchable configuration.
            ActivityInfo info = app.getPackageManager().getActivityInfo(activity, PackageManager.GET_META_DATA);
            return SearchableInfo.getActivityMetaData(app, info, 0);
        }
    }

    @Test
    @Config(shadows = SearchService.class)
    public void searchBarIsWiredToSearchableInfo() throws Exception {
        MainActivity a = start(LAUNCHER).get();
        SearchView search = (SearchView) ((Toolbar) a.findViewById(R.id.toolbar)).getMenu()
                .findItem(R.id.search_bar).getActionView();
        // The hint can only come from the searchable configuration, so it shows that the toolbar's
        // search view was given it.
        assertEquals("Search wallpapers", search.getQueryHint().toString());
    }

    @Test
    public void themeSwatchSavesLogsAndRecreatesInThatTheme() throws Exception {
        ActivityController<MainActivity> c = start(LAUNCHER);
        MainActivity a = c.get();
        // Opens the theme dialog from the drawer and takes the container holding the colour
        // swatches.
        ViewGroup swatches = drawer(a, R.id.nav_change_theme_color).findViewById(R.id.colorsHolder);
        // One swatch for each of the 8 theme colours that ThemeManager lists.
        assertEquals(8, swatches.getChildCount());
        // Each swatch is tagged with its colour int, which is how the test finds the one to click.
        swatches.findViewWithTag(Color.parseColor("#4CAF50")).performClick();
        // The click saves the theme's name under app_theme and logs theme_changed before any
        // looper work runs.
        assertEquals("GREEN", PreferenceStore.getInstance(a).getString("app_theme", null));
        assertTrue(TestSupport.logged("theme_changed"));
        // Recreation is posted, so only after idling does the controller hold a new activity while
        // the old one is destroyed.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotSame(a, c.get());
        assertTrue(a.isDestroyed());
        TypedValue primary = new TypedValue();
        c.get().getTheme().resolveAttribute(R.attr.colorPrimary, primary, true);
        // The recreated activity's colorPrimary equals the clicked swatch's colour, proving it
        // picked up the saved theme.
        assertEquals(Color.parseColor("#4CAF50"), primary.data);
    }

    @Test
    public void clearCacheDeletesTheCacheFolder() throws Exception {
        MainActivity a = start(LAUNCHER).get();
        // A file one folder deep, so the check at the end covers deleting folders, not just files.
        File nested = new File(a.getCacheDir(), "thumbs/daily.png");
        nested.getParentFile().mkdirs();
        Files.write(nested.toPath(), new byte[] {1});
        drawer(a, R.id.nav_clear_cache);
        // Clearing runs at once on the drawer action; the subfolder is gone and a toast confirms
        // it.
        assertFalse(nested.getParentFile().exists());
        assertEquals("Cache Cleared", ShadowToast.getTextOfLatestToast());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void removeAdsButtonsAddTheirDaysOnceAndStopAds() throws Exception {
        ActivityController<MainActivity> c = start(LAUNCHER);
        MainActivity a = c.get();
        shadowOf(Looper.getMainLooper()).idle();
        // Distinct remote values show which one each button adds (both defaults are 7).
        Field values = FirebaseRemoteConfig.class.getDeclaredField("activated");
        values.setAccessible(true);
        Map<String, String> remote = (Map<String, String>) values.get(FirebaseRemoteConfig.getInstance());
        remote.put("fbAdsOffTime", "3");
        remote.put("playStoreAdsOffTime", "5");
        PreferenceStore prefs = PreferenceStore.getInstance(a);
        AdManager ads = AdManager.getInstance(a);
        // Before any ad-free days a native ad is still served, so the later null comes from the
        // button press.
        assertNotNull(ads.getNativeAd(a));
        shadowOf(Looper.getMainLooper()).idle();

        // The share button adds fbAdsOffTime days (3 here) and stamps today's date as MM/dd/yyyy
        // in English.
        drawer(a, R.id.nav_remove_ads).findViewById(R.id.btnFbShare).performClick();
        assertEquals(3, prefs.getInt("adsOffDays"));
        assertEquals(new SimpleDateFormat("MM/dd/yyyy", Locale.ENGLISH).format(new Date()), prefs.getString("adsOffDate", null));
        // With ad-free days set, the ad manager hands out no native ad.
        assertNull(ads.getNativeAd(a));

        Dialog second = drawer(a, R.id.nav_remove_ads);
        // Once used, the share button is hidden the next time the dialog opens.
        assertEquals(View.GONE, second.findViewById(R.id.btnFbShare).getVisibility());
        second.findViewById(R.id.btnRatePlayStore).performClick();
        // The rate button adds playStoreAdsOffTime to the days already saved: 3 + 5 = 8.
        assertEquals(8, prefs.getInt("adsOffDays"));
        assertEquals(View.GONE, drawer(a, R.id.nav_remove_ads).findViewById(R.id.btnRatePlayStore).getVisibility());

        NavigationView nav = a.findViewById(R.id.nav_view);
        // The drawer item stays visible until the activity resumes; pause then resume is what
        // hides it.
        assertTrue(nav.getMenu().findItem(R.id.nav_remove_ads).isVisible());
        c.pause().resume();
        assertFalse(nav.getMenu().findItem(R.id.nav_remove_ads).isVisible());
    }

    @Test
    public void contactUsMailsAndGetProFallsBackToTheWebLink() throws Exception {
        MainActivity a = start(LAUNCHER).get();
        drawer(a, R.id.nav_contact_us);
        // Contact us sends a chooser wrapping a SENDTO intent with a mailto address.
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());

        drawer(a, R.id.nav_get_pro);
        // By default Robolectric starts any intent without resolving it, so the market link is
        // accepted as is.
        assertEquals("market://details?id=com.example.wallzyPro", shadowOf(a).getNextStartedActivity().getDataString());

        // Only this http link is registered as resolvable, to a made-up browser entry.
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.example.wallzyPro"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(a.getPackageManager()).addResolveInfoForIntent(web, browser);
        // With checkActivities on, starting an intent that nothing resolves throws, so the market
        // link fails and the activity must fall back to this web link.
        shadowOf(a.getApplication()).checkActivities(true);
        drawer(a, R.id.nav_get_pro);
        assertEquals(web.getData(), shadowOf(a).getNextStartedActivity().getData());
    }
}
