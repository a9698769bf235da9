/*
 * Pins StreamAdapter's ad placement, span sizes, the spacing decoration and ApiRequestTask's
 * failure handling. The private placement methods are reached by reflection through call, on
 * adapters built over fresh item lists, so the numbers asserted are the methods' own results
 * without any binding. Later tests load native ads through AdManager and drive binding or a real
 * RecyclerView to see ads put into the caller's item list.
 */
package com.sylavik.wallzy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.FrameLayout;

import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Response;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ListRulesTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.setUp();
    }

    static StreamAdapter adapter(ListItem... items) {
        // The items are copied into a mutable ArrayList so the adapter can insert rows.
        return new StreamAdapter(new ArrayList<>(Arrays.asList(items)), RuntimeEnvironment.getApplication());
    }

    static List<ListItem> walls(int n) {
        List<ListItem> list = new ArrayList<>();
        for (int i = 0; i < n; i++) list.add(new Wallpaper());
        return list;
    }

    /**
     * Chooses the no-argument or the single int overload by argument count and casts the result to
     * int.
     */
    static int call(StreamAdapter a, String name, Integer... arg) throws Exception {
        Method m = arg.length == 0 ? StreamAdapter.class.getDeclaredMethod(name)
                : StreamAdapter.class.getDeclaredMethod(name, int.class);
        m.setAccessible(true);
        return (int) m.invoke(a, (Object[]) arg);
    }

    static int start(List<ListItem> items) throws Exception {
        return call(adapter(items.toArray(new ListItem[0])), "computeAdStartPosition");
    }

    static int find(List<ListItem> items, int position) throws Exception {
        return call(adapter(items.toArray(new ListItem[0])), "findAdPosition", position);
    }

    @Test
    public void firstAdSlotWeighsTheFirstSixItems() throws Exception {
        // Five or six wallpapers give 5 and 6; a header before five wallpapers still gives 5,
        // while a text item before them, or two headers before four, gives 6, so the first six
        // rows are weighed by type and not just counted.
        assertEquals(5, start(walls(5)));
        assertEquals(6, start(walls(6)));
        List<ListItem> headed = walls(5);
        headed.add(0, new HeaderItem("h"));
        assertEquals(5, start(headed));
        List<ListItem> texted = walls(5);
        texted.add(0, new TextItem("t"));
        assertEquals(6, start(texted));
        List<ListItem> twoHeaders = walls(4);
        twoHeaders.addAll(0, Arrays.asList(new HeaderItem("a"), new HeaderItem("b")));
        assertEquals(6, start(twoHeaders));
    }

    @Test
    public void laterAdSlotIsTheRemoteGapAwayWhenFreeAndInRange() throws Exception {
        // In a 40-wallpaper list, position 10 gives 30 and 15 gives 36, while 16 gives -1; a
        // header at the front moves the answer from 10 from 30 to 31.
        assertEquals(30, find(walls(40), 10));
        assertEquals(36, find(walls(40), 15));
        assertEquals(-1, find(walls(40), 16));
        List<ListItem> headed = walls(39);
        headed.add(0, new HeaderItem("h"));
        assertEquals(31, find(headed, 10));
        // An ad already at 26, 30 or 34 leaves no slot from 10 (-1), while one at 35 leaves 30
        // free.
        for (int ad : new int[] {26, 30, 34, 35}) {
            List<ListItem> list = walls(40);
            list.set(ad, new NativeAdItem(null));
            assertEquals("ad at " + ad, ad == 35 ? 30 : -1, find(list, 10));
        }
    }

    /** Parsed wallpapers, once the given number of native ads has loaded. */
    static List<ListItem> wallsAfterLoadingAds(int walls, int ads) throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        // Idling the main looper lets the ad loads finish before the wallpapers are parsed.
        AdManager.getInstance(ctx).loadNativeAds(ads, ctx);
        shadowOf(Looper.getMainLooper()).idle();
        List<ListItem> items = new ArrayList<>();
        // The wallpaper ids run "100", "101" and so on.
        for (int i = 0; i < walls; i++) items.add(Wallpaper.parseJson(ListsTest.wallJson("10" + i)));
        return items;
    }

    @Test
    public void adInsertedWhileBindingIsAnnouncedToTheList() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        List<ListItem> items = wallsAfterLoadingAds(8, 1);
        StreamAdapter a = new StreamAdapter(items, ctx);
        // A one-element array lets the anonymous observer count calls.
        int[] changes = {0};
        a.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                changes[0]++;
            }
        });
        // Binding position 0 of the eight wallpapers puts the loaded ad at index 6 of the caller's
        // own list.
        a.bindViewHolder(a.createViewHolder(new FrameLayout(ctx), ListItem.TYPE_WALLPAPER), 0);
        assertEquals(ListItem.TYPE_AD, items.get(6).getType());
        // The change notice is posted to the looper, not sent during the bind: onChanged is
        // counted once only after idling.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, changes[0]);
    }

    @Test
    public void shortListKeepsOneAdRowAtItsEndThroughRebinds() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        List<ListItem> items = wallsAfterLoadingAds(3, 3);
        RecyclerView rv = new RecyclerView(Robolectric.setupActivity(Activity.class));
        rv.setLayoutManager(new LinearLayoutManager(ctx));
        rv.setAdapter(new StreamAdapter(items, ctx));
        ((Activity) rv.getContext()).setContentView(rv);
        // Once the list grows, one more second of idling lets later rebinds run; the list still
        // holds exactly one ad row, at index 3, the end.
        TestSupport.idleUntil(() -> items.size() > 3);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(4, items.size());
        assertEquals(ListItem.TYPE_AD, items.get(3).getType());
    }

    @Test
    public void wallpaperAndTextTakeOneSpanOthersTwo() {
        RecyclerView rv = new RecyclerView(RuntimeEnvironment.getApplication());
        rv.setAdapter(adapter(new Wallpaper(), new TextItem("t"), new HeaderItem("h"), new CategoryItem(),
                new CollectionItem(), new NativeAdItem(null)));
        // The lookup reads item types from the RecyclerView's adapter.
        WallpaperSpanSizeLookup lookup = new WallpaperSpanSizeLookup(rv);
        // One span each for wallpaper and text, two each for header, category, collection and ad;
        // the seventh entry asks past the last item and also gets 1.
        int[] spans = {1, 1, 2, 2, 2, 2, 1};
        for (int i = 0; i < spans.length; i++) assertEquals(spans[i], lookup.getSpanSize(i));
    }

    @Test
    public void spacingIsHalvedOnEachSideRoundingDown() {
        Rect rect = new Rect();
        // The null arguments show getItemOffsets uses none of them; each side is spacing divided
        // by 2 in int arithmetic, so 6 gives 3 and 3 gives 1, and the second call overwrites all
        // four sides of the reused rect.
        new SpacingDecoration(6).getItemOffsets(rect, null, null, null);
        assertEquals(new Rect(3, 3, 3, 3), rect);
        new SpacingDecoration(3).getItemOffsets(rect, null, null, null);
        assertEquals(new Rect(1, 1, 1, 1), rect);
    }

    /**
     * Records which callback ran and with what.
     */
    static class Result implements ApiRequestTask.ResponseCallback {
        String body;
        Response error;
        boolean success, failed;

        public void onSuccess(String response) { body = response; success = true; }

        public void onError(Response response) { error = response; failed = true; }
    }

    @Test
    public void errorStatusAndUnreachableServerBothFail() throws Exception {
        Result notFound = new Result();
        // A path the test API does not serve must end in failure with no body.
        new ApiRequestTask("/nope.php", notFound).execute();
        TestSupport.idleUntil(() -> notFound.success || notFound.failed);
        assertFalse(notFound.success);
        assertNull(notFound.body);

        // Accepts and at once closes each connection, counting them; the thread ends when closing
        // the socket makes accept throw.
        ServerSocket dropper = new ServerSocket(0);
        AtomicInteger attempts = new AtomicInteger();
        new Thread(() -> {
            try {
                while (true) {
                    dropper.accept().close();
                    attempts.incrementAndGet();
                }
            } catch (Exception e) {
            }
        }).start();
        // Requests go to this port from here on.
        System.setProperty("wallzy.api", "http://127.0.0.1:" + dropper.getLocalPort());
        Result down = new Result();
        new ApiRequestTask("/getTrendings.php", down).execute();
        TestSupport.idleUntil(() -> down.success || down.failed);
        dropper.close();
        assertTrue(down.failed);
        assertFalse(down.success);
        // With no HTTP response at all, onError receives null.
        assertNull(down.error);
        // Six or more connections show the task retries before it reports failure.
        assertTrue("attempts " + attempts.get(), attempts.get() >= 6);
    }
}
