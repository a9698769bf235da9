/*
 * Drives WallpaperActivity against the local API, starting it either with one wallpaper's JSON as
 * the "json" extra or with no extra. json reads that JSON from the API's trending list, and start
 * builds the activity and keeps its controller so that tests can pause and resume it. Downloads go
 * to the shared "wallzy" folder as the wallpaper id plus ".png", which download computes and
 * present fills with one byte. Tests cover the detail labels, links to other screens, favourites,
 * saving, setting, notifications during a download and the review dialog, plus the byte and time
 * formatting helpers.
 */
package com.sylavik.wallzy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.R.id;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class WallpaperActivityTest {
    /**
     * Application context used for singletons, files and system services.
     */
    private final Application ctx = RuntimeEnvironment.getApplication();
    /**
     * Set by start so tests can pause and resume the activity they opened.
     */
    private ActivityController<WallpaperActivity> controller;

    @Before
    public void setUp() throws Exception {
        TestSupport.setUp();
    }

    /** The stand-in's JSON of the wallpaper with this id, as listed by /getTrendings.php. */
    static String json(String wallId) throws Exception {
        // Reads the wallzy.api property at call time, so it works only while the API is up.
        String body = new OkHttpClient().newCall(new Request.Builder()
                .url(System.getProperty("wallzy.api") + "/getTrendings.php").build()).execute().body().string();
        JSONArray items = new JSONObject(body).getJSONArray("items");
        for (int i = 0; i < items.length(); i++) {
            if (items.getJSONObject(i).getString("id").equals(wallId)) return items.getJSONObject(i).toString();
        }
        // Fails the test at once if the id is not in the trending list.
        throw new AssertionError(wallId);
    }

    private WallpaperActivity start(String wallId) throws Exception {
        Intent intent = new Intent(ctx, WallpaperActivity.class);
        // With a null id no extra is set, and the activity loads a random wallpaper itself.
        if (wallId != null) intent.putExtra("json", json(wallId));
        controller = Robolectric.buildActivity(WallpaperActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    private static String text(WallpaperActivity a, int viewId) {
        return ((TextView) a.findViewById(viewId)).getText().toString();
    }

    private static boolean visible(WallpaperActivity a, int viewId) {
        return a.findViewById(viewId).getVisibility() == View.VISIBLE;
    }

    /**
     * A snackbar is added as a child of rootView, so this scans only its direct children for one
     * whose text equals the message.
     */
    static boolean snack(WallpaperActivity a, String message) {
        ViewGroup root = a.findViewById(R.id.rootView);
        for (int i = 0; i < root.getChildCount(); i++) {
            TextView t = root.getChildAt(i).findViewById(id.snackbar_text);
            if (t != null && t.getText().toString().equals(message)) return true;
        }
        return false;
    }

    private static File download(WallpaperActivity a) {
        // The path the activity saves to, built from the wallpaper's id.
        return new File(Environment.getExternalStorageDirectory(), "wallzy/" + a.wallpaper.id + ".png");
    }

    /**
     * Writes one byte at the download path, for actions that need the file to be on disk already.
     */
    private static File present(WallpaperActivity a) throws Exception {
        File file = download(a);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(1);
        }
        return file;
    }

    @Test
    public void showsTheWallpaperFromTheJsonExtra() throws Exception {
        // Loads one native ad before the activity opens, so nativeAdHolder has something to show.
        AdManager.getInstance(ctx).loadNativeAds(1, ctx);
        shadowOf(Looper.getMainLooper()).idle();
        WallpaperActivity a = start("104");
        assertEquals("Harbour at Dusk", text(a, R.id.title));
        assertEquals("Mina Sato", text(a, R.id.uploader));
        int[] rows = {R.id.label_camera, R.id.label_iso, R.id.label_exposure, R.id.label_date};
        String[] values = {"Fujifilm X-T2", "400", "1/60", "2018-03-02"};
        for (int i = 0; i < rows.length; i++) {
            assertEquals(values[i], text(a, rows[i]));
            // Each detail label's parent row is visible because the JSON has a value for it.
            assertEquals(View.VISIBLE, ((View) a.findViewById(rows[i]).getParent()).getVisibility());
        }
        assertEquals("480 x 800", text(a, R.id.label_resolution));
        // The size label uses formatBytes with 2 decimals on the wallpaper's size.
        assertEquals("Size: " + WallpaperActivity.formatBytes(a.wallpaper.size, 2), text(a, R.id.label_size));
        assertTrue(visible(a, R.id.location) && visible(a, R.id.unsplashHolder) && visible(a, R.id.nativeAdHolder));
        a.findViewById(R.id.labelUnsplashUser).performClick();
        // The uploader's name opens their profile page.
        assertEquals("https://unsplash.com/@sample-mina", shadowOf(a).getNextStartedActivity().getDataString());
        a.findViewById(R.id.labelCategory).performClick();
        Intent category = shadowOf(a).getNextStartedActivity();
        assertEquals(CategoryActivity.class.getName(), category.getComponent().getClassName());
        assertEquals("City Lights", category.getStringExtra("category"));
        a.findViewById(R.id.labelCollection).performClick();
        Intent collection = shadowOf(a).getNextStartedActivity();
        assertEquals(CollectionActivity.class.getName(), collection.getComponent().getClassName());
        assertEquals("Golden Hour", collection.getStringExtra("collection"));
    }

    @Test
    public void withoutExtraShowsARandomWallpaperAndRetriesAfterAnError() throws Exception {
        WallpaperActivity a = start(null);
        // The random wallpaper arrives after network work, so this waits for the field.
        TestSupport.idleUntil(() -> a.wallpaper != null);
        assertEquals(new JSONObject(json(a.wallpaper.id)).getString("title"), text(a, R.id.title));
        assertTrue(visible(a, R.id.detailsGroup) && !visible(a, R.id.loadingGroup));

        TestSupport.apiDown();
        WallpaperActivity b = start(null);
        // With the API down the load fails and an error snackbar appears; the wallpaper stays
        // null.
        TestSupport.idleUntil(() -> snack(b, "Error loading Data"));
        assertNull(b.wallpaper);
        TestSupport.apiUp();
        // The snackbar's action retries once the API is back up.
        b.findViewById(id.snackbar_action).performClick();
        TestSupport.idleUntil(() -> b.wallpaper != null);
        assertTrue(visible(b, R.id.detailsGroup) && !text(b, R.id.title).isEmpty());
    }

    @Test
    public void favouriteButtonAndDoubleTapToggleTheFavourite() throws Exception {
        WallpaperActivity a = start("104");
        File favorite = new File(ctx.getFilesDir(), "favorites/104.json");
        // The file and the favourite flag change at once; only the snackbar waits for the looper.
        a.findViewById(R.id.favorite_group).performClick();
        assertTrue(AppDataManager.getInstance(ctx).isFavoriteWallpaper(a.wallpaper) && favorite.exists());
        TestSupport.idleUntil(() -> snack(a, "Favorite Added"));

        View thumb = a.findViewById(R.id.thumb);
        long t = SystemClock.uptimeMillis();
        // Two taps with the second starting 150 ms after the first, inside the platform double-tap
        // window, so the thumb sees a double tap and removes the favourite.
        thumb.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        thumb.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        thumb.dispatchTouchEvent(MotionEvent.obtain(t + 150, t + 150, MotionEvent.ACTION_DOWN, 10, 10, 0));
        thumb.dispatchTouchEvent(MotionEvent.obtain(t + 150, t + 200, MotionEvent.ACTION_UP, 10, 10, 0));
        assertFalse(AppDataManager.getInstance(ctx).isFavoriteWallpaper(a.wallpaper) || favorite.exists());
        TestSupport.idleUntil(() -> snack(a, "Favorite Removed"));
    }

    @Test
    public void saveDownloadsAndMarksFavouriteDeleteRemovesTheFile() throws Exception {
        WallpaperActivity a = start("104");
        File file = download(a);
        assertFalse(file.exists());
        a.findViewById(R.id.save_wallpaper_group).performClick();
        // Saving runs in the background; wait until the file exists and the delete button has
        // replaced save.
        TestSupport.idleUntil(() -> file.exists() && visible(a, R.id.delete_wallpaper_group));
        // The file's length equals the size in the JSON, so the whole file was written.
        assertEquals(a.wallpaper.size, file.length());
        assertFalse(visible(a, R.id.save_wallpaper_group));
        // Saving also marks the wallpaper as a favourite.
        assertTrue(AppDataManager.getInstance(ctx).isFavoriteWallpaper(a.wallpaper));
        a.findViewById(R.id.delete_wallpaper_group).performClick();
        // Delete removes the file at once and brings the save button back.
        assertFalse(file.exists());
        assertTrue(visible(a, R.id.save_wallpaper_group) && !visible(a, R.id.delete_wallpaper_group));
    }

    @Test
    public void setDownloadsThenSetsTheSystemWallpaperAndCountsIt() throws Exception {
        WallpaperActivity a = start("101");
        String url = a.wallpaper.url;
        // An invalid URL makes the first attempt fail: the set button returns, the progress group
        // hides and no file is left.
        a.wallpaper.url = url + ".gone";
        a.findViewById(R.id.set_wallpaper_group).performClick();
        TestSupport.idleUntil(() -> visible(a, R.id.set_wallpaper_group));
        assertFalse(visible(a, R.id.set_wallpaper_progress_group) || download(a).exists());
        a.wallpaper.url = url;
        a.findViewById(R.id.set_wallpaper_group).performClick();
        // With the real URL the file is downloaded, set as the system wallpaper and a snackbar
        // confirms it.
        TestSupport.idleUntil(() -> snack(a, "Wallpaper set"));
        assertTrue(download(a).exists());
        assertNotNull(shadowOf(WallpaperManager.getInstance(ctx)).getBitmap(WallpaperManager.FLAG_SYSTEM));
        assertEquals(0, PreferenceStore.getInstance(ctx).getInt("wallpapersSet"));
        assertTrue(TestSupport.logged("wallpaper_set"));
    }

    @Test
    public void longPressOnSetOffersSetAsWithAContentUri() throws Exception {
        WallpaperActivity a = start("101");
        present(a);
        // A long press offers a chooser wrapping ATTACH_DATA on a content URI from the app's file
        // provider, not a file path.
        a.findViewById(R.id.set_wallpaper_group).performLongClick();
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent attach = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_ATTACH_DATA, attach.getAction());
        assertEquals("content", attach.getData().getScheme());
        assertEquals("com.example.wallzy.provider", attach.getData().getAuthority());
    }

    @Test
    public void leavingDuringADownloadNotifiesProgressThenDownloaded() throws Exception {
        WallpaperActivity a = start("104");
        a.findViewById(R.id.save_wallpaper_group).performClick();
        // Leaving mid-download moves progress into a notification whose id is the wallpaper id,
        // 104 here.
        controller.pause();
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification progress = shadowOf(nm).getNotification(104);
        assertEquals("Saving Harbour at Dusk", progress.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(100, progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        TestSupport.idleUntil(() -> download(a).exists()
                && shadowOf(nm).getNotification(104).extras.getString(Notification.EXTRA_TITLE).endsWith("Downloaded"));
        Notification done = shadowOf(nm).getNotification(104);
        // When done, the title becomes title by uploader plus "Downloaded", with Set Wallpaper and
        // Customize actions.
        assertEquals("Harbour at Dusk by Mina Sato Downloaded", done.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Set Wallpaper", done.actions[0].title.toString());
        assertEquals(SetWallpaper.class.getName(),
                shadowOf(done.actions[0].actionIntent).getSavedIntent().getComponent().getClassName());
        assertEquals("Customize", done.actions[1].title.toString());
        Intent edit = shadowOf(done.actions[1].actionIntent).getSavedIntent();
        assertEquals(WallpaperEditerActivity.class.getName(), edit.getComponent().getClassName());
        // Customize opens the editor on the downloaded file's path.
        assertEquals(download(a).getPath(), edit.getStringExtra("filePath"));
    }

    @Test
    public void reviewDialogShowsOnReturnOnceEnoughWallpapersWereSet() throws Exception {
        // With 2 wallpapers set, a resume shows no dialog; at 3 the next resume shows it.
        PreferenceStore.getInstance(ctx).putInt("wallpapersSet", 2);
        start("104");
        controller.pause().resume();
        assertNull(ShadowDialog.getLatestDialog());
        PreferenceStore.getInstance(ctx).putInt("wallpapersSet", 3);
        controller.pause().resume();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Do you like Wallzy?", ((TextView) dialog.findViewById(R.id.ques_label)).getText().toString());
        assertTrue(TestSupport.logged("app_rate_dialog_shown"));
        // Yes moves the dialog to its second question, whose positive button reads "Sure".
        dialog.findViewById(R.id.positive_btn).performClick();
        assertEquals("Sure", ((TextView) dialog.findViewById(R.id.positive_btn)).getText().toString());
        dialog.findViewById(R.id.negative_btn).performClick();
        assertFalse(dialog.isShowing());
        // The shown flag is saved, so a further resume opens no second dialog.
        controller.pause().resume();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertTrue(PreferenceStore.getInstance(ctx).getBoolean("app_review_dialog_shown", false));
    }

    @Test
    public void customizeOpensTheEditorWithTheFileAndWallpaper() throws Exception {
        WallpaperActivity a = start("104");
        File file = present(a);
        a.findViewById(R.id.customize_wallpaper_group).performClick();
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(WallpaperEditerActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(file.getPath(), intent.getStringExtra("filePath"));
        // The editor also gets the wallpaper's JSON, checked here by its id.
        assertEquals("104", new JSONObject(intent.getStringExtra("wallpaper")).getString("id"));
    }

    @Test
    public void formatBytesStepsUnitsOf1024WithThePrecision() {
        assertEquals("500.00 bytes", WallpaperActivity.formatBytes(500, 2));
        assertEquals("1023.00 bytes", WallpaperActivity.formatBytes(1023, 2));
        // Each step up divides by 1024: 1023 stays in bytes, 1024 becomes 1 KB and 2621440 /
        // 1048576 = 2.5 MB.
        assertEquals("1.00 KB", WallpaperActivity.formatBytes(1024, 2));
        assertEquals("2.50 MB", WallpaperActivity.formatBytes(2621440, 2));
        assertEquals("1.0 GB", WallpaperActivity.formatBytes(1L << 30, 1));
        // 1536 / 1024 = 1.5, shown with no decimals as 2.
        assertEquals("2 KB", WallpaperActivity.formatBytes(1536, 0));
    }

    @Test
    public void formatRemainingPicksTheUnitAndPluralisesAboveOne() {
        WallpaperActivity a = Robolectric.buildActivity(WallpaperActivity.class).get();
        // DownloadTask is an inner class, so it needs an activity instance; the activity is only
        // built, not created.
        WallpaperActivity.DownloadTask task = a.new DownloadTask("u", "p", new android.widget.ProgressBar(ctx));
        // The largest whole unit is used and the count is truncated: 119 s gives 1 min and 604800
        // s (7 days) gives 1 week. The plural needs a count above 1, so 0 gives "0 sec".
        int[] seconds = {0, 1, 2, 59, 60, 119, 120, 3600, 7200, 86400, 604800, 1209600, 31536000, 63072000};
        String[] expected = {"0 sec", "1 sec", "2 secs", "59 secs", "1 min", "1 min", "2 mins", "1 hour", "2 hours",
                "1 day", "1 week", "2 weeks", "1 year", "2 years"};
        for (int i = 0; i < seconds.length; i++) {
            assertEquals(expected[i], task.formatRemaining(seconds[i]));
        }
    }

    @Test
    public void reviewDialogNoLeadsToDismissAndYesToRating() throws Exception {
        WallpaperActivity a = start("104");
        // Called directly to skip the wallpapersSet threshold.
        a.showReviewDialog();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // No switches to a thank-you message with only a Dismiss button; pressing that closes the
        // dialog.
        dialog.findViewById(R.id.negative_btn).performClick();
        assertEquals("Thanks for your feedback", ((TextView) dialog.findViewById(R.id.ques_label)).getText().toString());
        assertEquals(View.GONE, dialog.findViewById(R.id.positive_btn).getVisibility());
        assertEquals("Dismiss", ((TextView) dialog.findViewById(R.id.negative_btn)).getText().toString());
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.negative_btn).performClick();
        assertFalse(dialog.isShowing());

        a.showReviewDialog();
        Dialog second = ShadowDialog.getLatestDialog();
        second.findViewById(R.id.positive_btn).performClick();
        assertEquals("Would you rate Wallzy on the Play Store?",
                ((TextView) second.findViewById(R.id.ques_label)).getText().toString());
        assertEquals("Not now", ((TextView) second.findViewById(R.id.negative_btn)).getText().toString());
        // The second Yes opens the app's market page and closes the dialog.
        second.findViewById(R.id.positive_btn).performClick();
        assertEquals("market://details?id=com.example.wallzy", shadowOf(a).getNextStartedActivity().getDataString());
        assertFalse(second.isShowing());
    }
}
