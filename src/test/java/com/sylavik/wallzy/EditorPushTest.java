/*
 * Drives the wallpaper editor screen, the set-wallpaper broadcast receiver, the daily push
 * service, the Analytics fan-out and two ad option classes under Robolectric, checking visible
 * results: text view state, the system wallpaper bitmap, written files, posted notifications, log
 * lines and stored counters. Editor tests write a real 8x8 PNG with png and launch the activity
 * through editor, which passes that path and the WALL JSON as extras. Many checks go through
 * TestSupport.logged with an event name.
 */
package com.sylavik.wallzy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.WallpaperManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.ads.j;
import com.google.android.gms.ads.mediation.NativeMediationExtras;
import com.google.android.gms.ads.nativead.NativeAdOptions;

import java.io.File;
import java.io.FileOutputStream;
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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EditorPushTest {
    /**
     * The editor starts from these overlay values: text "Home port", font size 32 (the base for
     * the size ratio below), text position 2 (bottom gravity at launch) and id 104, which names
     * the saved files custom_104.png and customs/104.json.
     */
    static final String WALL = "{url:u,thumbUrl:t,uploader:Mina,title:Harbour,id:'104',width:8,height:8,size:1,"
            + "fileName:'104.png',text:'Home port',fontFace:'DejaVuSerif.ttf',fontSize:32,textPosition:2,textColor:'#FFFFFF'}";
    final Context ctx = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TestSupport.setUp();
    }

    /**
     * Every call writes the same cache file, so a later call replaces the earlier image.
     */
    private String png(int color) throws Exception {
        File file = new File(ctx.getCacheDir(), "in.png");
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }

    /**
     * setup runs the activity through create, start and resume, so it has already tried to load
     * the file when returned.
     */
    private WallpaperEditerActivity editor(String path) {
        Intent intent = new Intent(ctx, WallpaperEditerActivity.class).putExtra("filePath", path).putExtra("wallpaper", WALL);
        return Robolectric.buildActivity(WallpaperEditerActivity.class, intent).setup().get();
    }

    @Test
    public void editorEditsTheOverlayThenSetsAndSavesIt() throws Exception {
        WallpaperEditerActivity a = editor(png(Color.BLUE));
        TextView text = a.findViewById(R.id.editorText);
        ImageView image = a.findViewById(R.id.editorImage);
        Drawable shown = image.getDrawable();
        assertNotNull(shown);
        assertEquals("Home port", text.getText().toString());

        ((EditText) a.findViewById(R.id.editorTextInput)).setText("Hello");
        // Typing updates the preview text at once, with no apply step.
        assertEquals("Hello", text.getText().toString());
        Typeface face = text.getTypeface();
        // Only the typeface object's identity is checked, not which font it holds.
        a.findViewById(R.id.editorFont).performClick();
        assertNotSame(face, text.getTypeface());
        float size = text.getTextSize();
        ((SeekBar) a.findViewById(R.id.editorSize)).setProgress(50);
        // With base size 32, progress 50 scales the shown size by 50/32; for example 32 px becomes
        // 50 px.
        assertEquals(size * 50 / 32, text.getTextSize(), 0.01);
        // Position 2 from WALL shows the text at the bottom; one click on editorPosition moves it
        // to the top.
        assertEquals(Gravity.BOTTOM, text.getGravity() & Gravity.VERTICAL_GRAVITY_MASK);
        a.findViewById(R.id.editorPosition).performClick();
        assertEquals(Gravity.TOP, text.getGravity() & Gravity.VERTICAL_GRAVITY_MASK);
        a.findViewById(R.id.editorBlur).performClick();
        // Blur replaces the image's drawable rather than changing the one shown.
        assertNotSame(shown, image.getDrawable());
        // Each kind of edit logs its own event.
        for (String event : new String[] {"custom_text_edited", "custom_font_face_changed", "custom_font_size_changed", "custom_wallpaper_blurred"}) {
            assertTrue(event, TestSupport.logged(event));
        }

        a.findViewById(R.id.editorSet).performClick();
        // Set writes the system wallpaper; the wallpapersSet counter reads 0 after this one set
        // because the first increment stores 0.
        assertNotNull(shadowOf(WallpaperManager.getInstance(ctx)).getBitmap(WallpaperManager.FLAG_SYSTEM));
        assertTrue(TestSupport.logged("custom_wallpaper_set"));
        assertEquals(0, PreferenceStore.getInstance(ctx).getInt("wallpapersSet"));

        a.findViewById(R.id.editorSave).performClick();
        // Save writes the image under wallzy on external storage, named custom_ plus the id, and
        // the overlay JSON with the edited text under customs in the files folder.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "wallzy/custom_104.png").length() > 0);
        File custom = new File(ctx.getFilesDir(), "customs/104.json");
        assertEquals("Hello", new JSONObject(new String(Files.readAllBytes(custom.toPath()))).getString("text"));
        assertTrue(TestSupport.logged("custom_wallpaper_saved"));
    }

    @Test
    public void editorWithoutItsFileToastsAndFinishes() {
        // The path names a file that was never written.
        WallpaperEditerActivity a = editor(new File(ctx.getCacheDir(), "gone.png").getPath());
        assertEquals(ctx.getString(R.string.editor_file_error), ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());
    }

    @Test
    public void setWallpaperActionSetsTheFile() throws Exception {
        Intent intent = new Intent(ctx, SetWallpaper.class).putExtra("filePath", png(Color.RED));
        // Robolectric delivers broadcasts only to receivers with intent filters: resolve it from the manifest instead.
        String receiver = ctx.getPackageManager().queryBroadcastReceivers(intent, 0).get(0).activityInfo.name;
        ((BroadcastReceiver) Class.forName(receiver).newInstance()).onReceive(ctx, intent);
        // The red pixel shows the receiver set the bitmap decoded from the given file.
        assertEquals(Color.RED, shadowOf(WallpaperManager.getInstance(ctx)).getBitmap(WallpaperManager.FLAG_SYSTEM).getPixel(1, 1));
        assertTrue(TestSupport.logged("notification_wallpaper_set"));
    }

    @Test
    public void dailyPushPostsTheSubscribedFeedsWallpaper() throws Exception {
        // The subscribed feed is read from preferences; the push itself only carries the dailyWall
        // extra.
        PreferenceStore.getInstance(ctx).putString("dailyWallFeed", "Golden Hour");
        ServiceController<FirebaseMessagingReceiver> service = Robolectric.buildService(FirebaseMessagingReceiver.class,
                new Intent().putExtra("dailyWall", "1")).create();
        NotificationManager manager = ctx.getSystemService(NotificationManager.class);
        // One service instance takes every push; each one downloads the thumbnail again and posts.
        for (int i = 1; i <= 6; i++) {
            // Cancelling notification 1 and emptying the cache each round means the notification
            // and thumbnail seen later come from the last round alone.
            manager.cancel(1);
            for (File file : ctx.getCacheDir().listFiles()) file.delete();
            service.startCommand(0, i);
            // Each round waits for its notification before the next start command is sent.
            TestSupport.idleUntil(() -> shadowOf(manager).getNotification(1) != null);
        }
        Notification notification = shadowOf(manager).getNotification(1);
        assertEquals("Daily wallpaper is here", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The tap intent opens WallpaperActivity with the wallpaper JSON, whose collectionName is
        // the subscribed feed and whose fileName names the downloaded thumbnail in the cache.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(WallpaperActivity.class.getName(), open.getComponent().getClassName());
        Wallpaper wall = Wallpaper.parseJson(open.getStringExtra("json"));
        assertEquals("Golden Hour", wall.collectionName);
        assertTrue(new File(ctx.getCacheDir(), wall.fileName).length() > 0);
    }

    @Test
    public void analyticsReachesBothStandInsAndCountsWallpaperSets() {
        Analytics analytics = Analytics.getInstance(ctx);
        Bundle bundle = new Bundle();
        bundle.putString("q", "sea");
        bundle.putInt("n", 2);
        analytics.logEvent(Analytics.search, bundle);
        assertTrue(TestSupport.logged("search"));
        List<String> answers = new ArrayList<>();
        // The Answers tag gets two lines per search: the query form with the q value, then a
        // custom event line listing the bundle.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Answers")) answers.add(item.msg);
        assertEquals(Arrays.asList("search sea", "custom event search {n=2, q=sea}"), answers);

        PreferenceStore prefs = PreferenceStore.getInstance(ctx);
        // The key is absent at first; reading 1 after the second event, with the first increment
        // storing 0, shows both wallpaperSet and customWallpaperSet counted.
        assertFalse(prefs.contains("wallpapersSet"));
        analytics.logEvent(Analytics.wallpaperSet, new Bundle());
        assertEquals(0, prefs.getInt("wallpapersSet"));
        analytics.logEvent(Analytics.customWallpaperSet, new Bundle());
        assertEquals(1, prefs.getInt("wallpapersSet"));
        assertTrue(TestSupport.logged("custom_wallpaper_set"));
    }

    @Test
    public void nativeAdOptionsAndMediationExtrasKeepTheirValues() {
        // Defaults: no image URLs returned, orientation 0, one image, AdChoices placement 1 and no
        // video options.
        NativeAdOptions defaults = new NativeAdOptions.Builder().build();
        assertFalse(defaults.getReturnUrlsForImageAssets());
        assertEquals(0, defaults.getImageOrientation());
        assertFalse(defaults.getRequestMultipleImages());
        assertEquals(1, defaults.getAdChoicesPlacement());
        assertNull(defaults.getVideoOptions());
        j video = new j();
        NativeAdOptions set = new NativeAdOptions.Builder().setReturnUrlsForImageAssets(true).setImageOrientation(2)
                .setRequestMultipleImages(true).setAdChoicesPlacement(3).setVideoOptions(video).build();
        assertTrue(set.getReturnUrlsForImageAssets());
        assertEquals(2, set.getImageOrientation());
        assertTrue(set.getRequestMultipleImages());
        assertEquals(3, set.getAdChoicesPlacement());
        // The builder hands back the same video options object it was given.
        assertSame(video, set.getVideoOptions());

        // The instance initializer of an anonymous subclass can write the protected extras bundle
        // and call the setter; getExtras then returns that same bundle, as the put from outside
        // reads back.
        NativeMediationExtras extras = new NativeMediationExtras() {
            {
                extras.putString("k", "v");
                setOverridesClickHandling(true);
            }
        };
        extras.getExtras().putInt("n", 1);
        assertEquals("v", extras.getExtras().getString("k"));
        assertEquals(1, extras.getExtras().getInt("n"));
        assertTrue(extras.isOverridesClickHandling());
        // Impression recording defaults to false apart from click handling, and its setter works
        // on its own.
        assertFalse(extras.isOverridesImpressionRecording());
        extras.setOverridesImpressionRecording(true);
        assertTrue(extras.isOverridesImpressionRecording());
    }
}
