/*
 * Runs MainActivity and its tabs end to end under Robolectric against a local test API, checking
 * what each list shows by reading the StreamAdapter's items through label and labels. A test
 * launches the activity, finds a fragment's RecyclerView with list, then waits for an exact label
 * list with loaded; row scrolls to an item and waits for its view so clicks reach a bound row.
 * Server state is switched with the wallzy.api system property and TestSupport.apiUp and apiDown,
 * while cache and favourite files on disk are written or checked directly.
 */
package com.sylavik.wallzy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ListsTest {
    /**
     * Expected labels in display order; loaded compares whole lists, so order counts.
     */
    static final List<String> TRENDING = Arrays.asList("102", "104", "101", "105", "103", "106", "107");
    static final List<String> CATCOL = Arrays.asList("Categories", "Nature", "City Lights", "Space",
            "Collections", "Calm Blue", "Golden Hour");
    final Context app = RuntimeEnvironment.getApplication();
    ActivityController<MainActivity> controller;
    MainActivity main;

    @Before
    public void setUp() throws Exception {
        TestSupport.setUp();
    }

    /** What a row shows as its name; null for an ad. */
    static String label(ListItem item) {
        if (item instanceof Wallpaper) return ((Wallpaper) item).id;
        if (item instanceof CategoryItem) return ((CategoryItem) item).name;
        if (item instanceof CollectionItem) return ((CollectionItem) item).collectionName;
        if (item instanceof HeaderItem) return ((HeaderItem) item).title;
        if (item instanceof TextItem) return ((TextItem) item).text;
        return null;
    }

    static List<String> labels(RecyclerView rv) {
        List<String> labels = new ArrayList<>();
        // Before the first load the adapter may be unset, which gives an empty list.
        if (rv.getAdapter() != null) {
            for (ListItem item : ((StreamAdapter) rv.getAdapter()).items) {
                // Ads have no label and are skipped, so the lists compared never include ads.
                if (label(item) != null) labels.add(label(item));
            }
        }
        return labels;
    }

    /** The laid-out row of the item with this label (or the first ad row for null). */
    static View row(RecyclerView rv, String label) throws Exception {
        List<ListItem> items = ((StreamAdapter) rv.getAdapter()).items;
        // With no match, items.get runs past the end and throws, failing the test.
        int i = 0;
        while (label == null ? items.get(i).getType() != ListItem.TYPE_AD : !label.equals(label(items.get(i)))) i++;
        final int position = i;
        // The view holder exists only once the row is laid out, hence the scroll and then the
        // wait.
        rv.scrollToPosition(position);
        TestSupport.idleUntil(() -> rv.findViewHolderForAdapterPosition(position) != null);
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Minimal wallpaper JSON; the title is "Wall " plus the id and the file name is the id plus
     * ".png".
     */
    static String wallJson(String id) throws Exception {
        return new JSONObject().put("id", id).put("title", "Wall " + id).put("uploader", "U").put("url", "u")
                .put("thumbUrl", "t").put("width", 1).put("height", 1).put("size", 1).put("fileName", id + ".png")
                .toString();
    }

    void launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
    }

    RecyclerView list(Class<? extends Fragment> type) throws Exception {
        // tabs is set after launch, so the test waits for it before looking fragments up by class.
        TestSupport.idleUntil(() -> main.tabs != null);
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                View v = f.getView();
                // The fragment view is either the list itself or a SwipeRefreshLayout whose first
                // child is the list.
                return v instanceof RecyclerView ? (RecyclerView) v : (RecyclerView) ((SwipeRefreshLayout) v).getChildAt(0);
            }
        }
        throw new AssertionError(type + " not shown");
    }

    RecyclerView loaded(Class<? extends Fragment> type, List<String> labels) throws Exception {
        RecyclerView rv = list(type);
        TestSupport.idleUntil(() -> labels.equals(labels(rv)));
        return rv;
    }

    /** Pull to refresh fails with the server down; the snackbar's Retry reloads and rewrites the cache. */
    void refreshFailsThenRetryReloads(RecyclerView rv, File cache) throws Exception {
        // The list sits directly inside its SwipeRefreshLayout.
        SwipeRefreshLayout refresh = (SwipeRefreshLayout) rv.getParent();
        // Reading the private listener lets the test start a refresh as a pull would, without a
        // touch gesture.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        TestSupport.apiDown();
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        // The spinner stays on until the failed request reports, then the snackbar appears and it
        // stops.
        assertTrue(refresh.isRefreshing());
        TestSupport.idleUntil(() -> main.findViewById(android.support.design.R.id.snackbar_text) != null);
        assertFalse(refresh.isRefreshing());
        assertEquals("Error loading Data",
                ((TextView) main.findViewById(android.support.design.R.id.snackbar_text)).getText().toString());
        TextView retry = main.findViewById(android.support.design.R.id.snackbar_action);
        assertEquals("Retry", retry.getText().toString());
        // Deleting the cache makes its return prove that the retry rewrote it; the assert also
        // requires the file to have existed.
        assertTrue(cache.delete());
        TestSupport.apiUp();
        retry.performClick();
        TestSupport.idleUntil(() -> cache.exists() && !refresh.isRefreshing());
    }

    @Test
    public void trendingShowsCacheThenServerListRefreshesAndRetries() throws Exception {
        File cache = new File(app.getCacheDir(), "trendingData.json");
        // The cache holds one wallpaper, 900, which only the cache can supply.
        Files.writeString(cache.toPath(), "{\"items\":[" + wallJson("900") + "]}");
        // A server that never answers holds the first request, so only the cache can show.
        try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            System.setProperty("wallzy.api", "http://127.0.0.1:" + silent.getLocalPort());
            launch();
            assertEquals(Arrays.asList("900"), labels(list(TrendingFragment.class)));
            // From here the server answers, so loaded waits for the server's list to replace the
            // cached one.
            TestSupport.apiUp();
        }
        RecyclerView rv = loaded(TrendingFragment.class, TRENDING);
        // The cache now holds the server's data, including the title of wallpaper 102.
        assertTrue(new String(Files.readAllBytes(cache.toPath())).contains("Neon Street"));
        refreshFailsThenRetryReloads(rv, cache);
        assertEquals(TRENDING, labels(rv));
    }

    @Test
    public void lowMemoryBeforeTheFirstResponseOrWithoutAViewKeepsTheLists() throws Exception {
        // Low memory arrives while the first requests are still held, both on the launched
        // activity and on fresh fragments that have no view.
        try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            System.setProperty("wallzy.api", "http://127.0.0.1:" + silent.getLocalPort());
            launch();
            list(CategoryFragment.class);
            main.onLowMemory();
            TrendingFragment.newInstance().onLowMemory();
            CategoryFragment.newInstance().onLowMemory();
            TestSupport.apiUp();
        }
        // Both tabs still fill once the server answers.
        loaded(TrendingFragment.class, TRENDING);
        loaded(CategoryFragment.class, CATCOL);
    }

    @Test
    public void collectionsTabListsCategoriesThenCollectionsCachedWithRetry() throws Exception {
        launch();
        RecyclerView rv = loaded(CategoryFragment.class, CATCOL);
        // The header row's view is itself a TextView holding the title.
        assertEquals("Categories", ((TextView) row(rv, "Categories")).getText().toString());
        File cache = new File(app.getCacheDir(), "CatCol.json");
        assertTrue(new String(Files.readAllBytes(cache.toPath())).contains("Golden Hour"));
        refreshFailsThenRetryReloads(rv, cache);
        assertEquals(CATCOL, labels(rv));
    }

    @Test
    public void favoritesTabListsFilesNewestFirstAndRebuildsOnResume() throws Exception {
        // The modification times step a minute apart in this order, so 104 is newer than 101 and
        // CalmBlue newer than GoldenHour.
        String[][] files = {{"favorites/101.json", wallJson("101")}, {"favorites/104.json", wallJson("104")},
                {"favoriteCollections/GoldenHour.json", "{\"id\":\"2\",\"thumbUrl\":\"t\",\"collectionName\":\"Golden Hour\",\"collectionDiscription\":\"d\"}"},
                {"favoriteCollections/CalmBlue.json", "{\"id\":\"1\",\"thumbUrl\":\"t\",\"collectionName\":\"Calm Blue\",\"collectionDiscription\":\"d\"}"}};
        for (int i = 0; i < files.length; i++) {
            File file = new File(app.getFilesDir(), files[i][0]);
            file.getParentFile().mkdirs();
            Files.writeString(file.toPath(), files[i][1]);
            file.setLastModified(1_000_000_000_000L + i * 60_000L);
        }
        launch();
        RecyclerView rv = loaded(FavoriteFragment.class,
                Arrays.asList("Wallpapers", "104", "101", "Collections", "Calm Blue", "Golden Hour"));
        // A favourite added while paused appears at the top after resume, showing the tab rebuilds
        // its list from disk.
        controller.pause();
        AppDataManager.getInstance(app).addFavoriteWallpaper(Wallpaper.parseJson(wallJson("107")));
        controller.resume();
        assertEquals(Arrays.asList("Wallpapers", "107", "104", "101", "Collections", "Calm Blue", "Golden Hour"),
                labels(list(FavoriteFragment.class)));
    }

    @Test
    public void wallpaperTapShowsInterstitialThenOpensWallpaperScreen() throws Exception {
        launch();
        View card = row(loaded(TrendingFragment.class, TRENDING), "102");
        // The click shows an interstitial first, so nothing has started yet.
        card.performClick();
        assertNull(shadowOf(main).getNextStartedActivity());
        Intent[] started = new Intent[1];
        TestSupport.idleUntil(() -> (started[0] = shadowOf(main).getNextStartedActivity()) != null);
        assertEquals(WallpaperActivity.class.getName(), started[0].getComponent().getClassName());
        // The started screen gets wallpaper 102's JSON, titled "Neon Street".
        assertEquals("Neon Street", new JSONObject(started[0].getStringExtra("json")).getString("title"));
    }

    static int icon(View card) {
        // Returns the drawable resource the favourite button's image was made from.
        return shadowOf(((ImageButton) card.findViewById(R.id.favorite_button)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void favoriteTogglesSaveDeleteLogAndRebuildFavoritesTab() throws Exception {
        launch();
        View wall = row(loaded(TrendingFragment.class, TRENDING), "102");
        View collection = row(loaded(CategoryFragment.class, CATCOL), "Calm Blue");
        // The border icon marks a row that is not a favourite; the filled icon marks one that is.
        assertEquals(R.drawable.ic_favorite_border_low, icon(wall));
        wall.findViewById(R.id.favorite_button).performClick();
        collection.findViewById(R.id.favorite_button).performClick();
        assertEquals(R.drawable.ic_favorite_low, icon(wall));
        assertEquals(R.drawable.ic_favorite_low, icon(collection));
        File wallFile = new File(app.getFilesDir(), "favorites/102.json");
        // The collection's file name drops the space in "Calm Blue".
        File collectionFile = new File(app.getFilesDir(), "favoriteCollections/CalmBlue.json");
        assertTrue(wallFile.exists() && collectionFile.exists());
        assertTrue(TestSupport.logged("wallpaper_favorite_added") && TestSupport.logged("collection_favorite_added"));

        // Tab 2 holds the favourites list.
        main.tabs.getTabAt(2).select();
        RecyclerView favorites = loaded(FavoriteFragment.class, Arrays.asList("Wallpapers", "102", "Collections", "Calm Blue"));
        wall = row(favorites, "102");
        // Unfavouriting inside the favourites tab removes the row at once, while both section
        // headers stay.
        wall.findViewById(R.id.favorite_button).performClick();
        assertEquals(R.drawable.ic_favorite_border_low, icon(wall));
        assertEquals(Arrays.asList("Wallpapers", "Collections", "Calm Blue"), labels(favorites));
        row(favorites, "Calm Blue").findViewById(R.id.favorite_button).performClick();
        assertEquals(Arrays.asList("Wallpapers", "Collections"), labels(favorites));
        assertFalse(wallFile.exists() || collectionFile.exists());
        assertTrue(TestSupport.logged("wallpaper_favorite_removed") && TestSupport.logged("collection_favorite_removed"));
    }

    @Test
    public void categoryAndCollectionTapsOpenTheirScreens() throws Exception {
        launch();
        RecyclerView rv = loaded(CategoryFragment.class, CATCOL);
        row(rv, "City Lights").performClick();
        // A category row opens CategoryActivity with the name under "category"; a collection row
        // opens CollectionActivity with the name under "collection".
        Intent category = shadowOf(main).getNextStartedActivity();
        assertEquals(CategoryActivity.class.getName(), category.getComponent().getClassName());
        assertEquals("City Lights", category.getStringExtra("category"));
        row(rv, "Golden Hour").performClick();
        Intent collection = shadowOf(main).getNextStartedActivity();
        assertEquals(CollectionActivity.class.getName(), collection.getComponent().getClassName());
        assertEquals("Golden Hour", collection.getStringExtra("collection"));
    }

    @Test
    public void dailyWallRowSwitchesTheFeedBetweenCollectionAndMain() throws Exception {
        CollectionActivity screen = Robolectric.buildActivity(CollectionActivity.class,
                new Intent(app, CollectionActivity.class).putExtra("collection", "Calm Blue")).setup().get();
        RecyclerView rv = screen.findViewById(R.id.collectionItemsHolder);
        // The collection screen shows four labelled rows, one of them the daily wall row.
        TestSupport.idleUntil(() -> labels(rv).size() == 4);
        // The daily wall row is labelled with the collection's name.
        View daily = row(rv, "Calm Blue");
        TextView text = daily.findViewById(R.id.title);
        ImageView button = daily.findViewById(R.id.thumb);
        // Index i holds the expected feed, text and colour after click i+1: the first click
        // subscribes this collection with the off text in red, the second sets mainFeed with the
        // on text in green.
        String[] feeds = {"Calm Blue", "mainFeed"};
        int[] texts = {R.string.daily_wall_text_off, R.string.daily_wall_text_on};
        int[] colors = {StreamAdapter.redColor, StreamAdapter.greenColor};
        assertEquals(app.getString(R.string.daily_wall_text_on), text.getText().toString());
        for (int i = 0; i < 2; i++) {
            daily.performClick();
            // The feed is read straight from the "session" preferences file.
            assertEquals(feeds[i], app.getSharedPreferences("session", 0).getString("dailyWallFeed", null));
            assertEquals(app.getString(texts[i]), text.getText().toString());
            assertEquals(colors[i], ((ColorDrawable) button.getBackground()).getColor());
            assertEquals(colors[i], ((ColorDrawable) daily.findViewById(R.id.section_label).getBackground()).getColor());
        }
    }

    @Test
    public void trendingListHoldsABoundNativeAdRow() throws Exception {
        launch();
        RecyclerView rv = loaded(TrendingFragment.class, TRENDING);
        // The ad row is inserted after the server list shows, so the test waits for the list to
        // grow.
        TestSupport.idleUntil(() -> ((StreamAdapter) rv.getAdapter()).items.size() > TRENDING.size());
        // A null label finds the first ad row.
        View ad = row(rv, null);
        assertEquals(ListItem.TYPE_AD, rv.getChildViewHolder(ad).getItemViewType());
        // The bound ad row shows the loaded ad's title.
        assertEquals("Sample Ad", ((TextView) ad.findViewById(R.id.adTitle)).getText().toString());
    }
}
