/*
 * Opens the category and collection screens with a string extra naming what to show, and checks
 * their grids against the local API's data. open builds and sets up the activity; grid waits until
 * the list's labels equal the expected list in order, then checks that the list shows and the
 * error screen is hidden. errorScreenThenRetry first points the app at a closed port so the error
 * screen appears, then restores the API and presses Retry. The helpers are package-level so that
 * other tests can reuse them.
 */
package com.sylavik.wallzy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.setUp();
    }

    /**
     * The extra key differs per screen ("category" or "collection"); name is its value.
     */
    static <T extends Activity> T open(Class<T> type, String extra, String name) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type).putExtra(extra, name);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * Labels are compared with equals, so the wait holds only for the exact items in the exact
     * order; an empty list waits for an adapter with no items.
     */
    static RecyclerView grid(Activity screen, List<String> labels) throws Exception {
        RecyclerView rv = screen.findViewById(R.id.collectionItemsHolder);
        TestSupport.idleUntil(() -> rv.getAdapter() != null && labels.equals(ListsTest.labels(rv)));
        assertEquals(View.VISIBLE, rv.getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.errorScreen).getVisibility());
        return rv;
    }

    /** With the server down the error screen shows; Retry with it back loads the grid. */
    static void errorScreenThenRetry(Class<? extends Activity> type, String extra, String name, List<String> labels)
            throws Exception {
        TestSupport.apiDown();
        Activity screen = open(type, extra, name);
        View error = screen.findViewById(R.id.errorScreen);
        TestSupport.idleUntil(() -> error.getVisibility() == View.VISIBLE);
        // While the error screen shows, the grid must be hidden.
        assertEquals(View.GONE, screen.findViewById(R.id.collectionItemsHolder).getVisibility());
        TestSupport.apiUp();
        screen.findViewById(R.id.retryButton).performClick();
        grid(screen, labels);
    }

    @Test
    public void categoryScreenShowsItsWallpapersWithRetryAndUp() throws Exception {
        CategoryActivity city = open(CategoryActivity.class, "category", "City Lights");
        assertEquals("City Lights", ((Toolbar) city.findViewById(R.id.toolbar)).getTitle().toString());
        grid(city, Arrays.asList("102", "104", "106"));
        // A category with no wallpapers still shows an empty grid, not the error screen.
        grid(open(CategoryActivity.class, "category", "Space"), Arrays.asList());
        errorScreenThenRetry(CategoryActivity.class, "category", "Nature", Arrays.asList("101", "105", "103", "107"));
        // The toolbar's Up item finishes the screen.
        shadowOf(city).clickMenuItem(android.R.id.home);
        assertTrue(city.isFinishing());
    }

    @Test
    public void collectionScreenShowsDailyRowThenItsWallpapersWithRetry() throws Exception {
        CollectionActivity golden = open(CollectionActivity.class, "collection", "Golden Hour");
        assertEquals("Golden Hour", ((Toolbar) golden.findViewById(R.id.toolbar)).getTitle().toString());
        // A collection's grid starts with a row titled after the collection itself, before its
        // wallpapers.
        RecyclerView rv = grid(golden, Arrays.asList("Golden Hour", "104", "105"));
        // That first row's title view holds the daily_wall_text_on string rather than the
        // collection name.
        assertEquals(golden.getString(R.string.daily_wall_text_on),
                ((TextView) ListsTest.row(rv, "Golden Hour").findViewById(R.id.title)).getText().toString());
        errorScreenThenRetry(CollectionActivity.class, "collection", "Calm Blue",
                Arrays.asList("Calm Blue", "101", "103", "106"));
    }
}
