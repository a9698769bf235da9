/*
 * Checks the data layer under Robolectric: Wallpaper JSON parsing and output, its card colour and
 * file-extension rules, the favourite files on disk for wallpapers and collections,
 * AppDataManager's in-memory sets against those files, and PreferenceStore's counter. The wall and
 * collection helpers build models by feeding minimal JSON to the real parsers, and
 * TestSupport.setUp runs before each test.
 */
package com.sylavik.wallzy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Color;

import java.io.File;
import java.util.Arrays;
import java.util.Iterator;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DataRulesTest {
    final Context ctx = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TestSupport.setUp();
    }

    /**
     * The id is spliced into single-quoted JSON text, so it must not contain a single quote;
     * org.json accepts the unquoted values such as u.
     */
    static Wallpaper wall(String id) throws Exception {
        return Wallpaper.fromJson(new JSONObject("{url:u,thumbUrl:t,uploader:o,title:x,width:1,height:1,size:1,fileName:f,id:'" + id + "'}"));
    }

    /**
     * The same splicing rule holds for name and description; the id is always '1', so any equality
     * between two results below can only come from the name or description.
     */
    static CollectionItem collection(String name, String description) {
        return CollectionItem.fromJson("{id:'1',thumbUrl:t,collectionName:'" + name + "',collectionDiscription:'" + description + "'}");
    }

    @Test
    public void wallpaperJsonRoundTripsAndStopsAtAMissingRequiredKey() throws Exception {
        // Every key the round trip must keep; textColor carries an alpha byte of 80 in front of
        // 112233, and toJson writes it back without that byte.
        JSONObject in = new JSONObject("{url:u,thumbUrl:t,fileName:'a.png',uploader:o,title:x,id:'7',width:4,height:5,size:6,"
                + "category:c,dominentColor1:'#101010',dominentColor2:'#202020',dominentColor3:'#303030',text:Hi,fontFace:f,"
                + "fontSize:9,textPosition:2,textStyle:s,collectionName:n,collectionDescription:cd,unsplashLink1:l1,unsplashLink2:l2,camera:k,iso:'1',"
                + "exposure:e,aperture:a,date:d,lat:1.5,lon:2.5,textColor:'#80112233'}");
        JSONObject out = Wallpaper.fromJson(in).toJson();
        assertEquals("#112233", out.getString("textColor"));
        // textColor is dropped from the input because its output form differs; each other key must
        // come back as the same text, so width 4 reads "4" on both sides and a missing key would
        // read "null".
        in.remove("textColor");
        for (Iterator<String> keys = in.keys(); keys.hasNext(); ) {
            String key = keys.next();
            assertEquals(key, String.valueOf(in.get(key)), String.valueOf(out.opt(key)));
        }
        // Reparsing the output gives the opaque colour, so the alpha is gone rather than kept in
        // another field.
        assertEquals(Color.parseColor("#112233"), Wallpaper.fromJson(out).overlay.textColor);

        // id, height and size are absent; the asserts show title still set while id, width,
        // fileName and dominantColor1 keep their defaults although width, fileName and
        // dominantColor1 are present, so parsing stops at the first missing required key.
        Wallpaper partial = Wallpaper.fromJson(new JSONObject("{url:u,thumbUrl:t,uploader:o,title:x,width:4,fileName:f,dominentColor1:'#101010'}"));
        assertEquals("x", partial.title);
        assertNull(partial.id);
        assertEquals(0, partial.width);
        assertNull(partial.fileName);
        assertNull(partial.dominantColor1);
    }

    @Test
    public void cardColorPrefersMidTonesThenNotTooDarkElseTheDefault() throws Exception {
        int fallback = Color.parseColor("#37474f");
        Wallpaper w = wall("1");
        // Each row is three dominant colours, then the expected card colour, with null meaning the
        // fallback: grey wins even as the third colour, black wins over two whites when no grey is
        // present, three whites give the fallback, and a null colour is skipped.
        String[][] cases = {{"#000000", "#FFFFFF", "#808080", "#808080"}, {"#FFFFFF", "#000000", "#FFFFFF", "#000000"},
                {"#FFFFFF", "#FFFFFF", "#FFFFFF", null}, {"#000000", null, "#808080", "#808080"}};
        for (String[] c : cases) {
            w.dominantColor1 = c[0];
            w.dominantColor2 = c[1];
            w.dominantColor3 = c[2];
            assertEquals(Arrays.toString(c), c[3] == null ? fallback : Color.parseColor(c[3]), w.getCardColor());
        }
    }

    @Test
    public void extensionAndFavoriteFilesStayInTheirFolder() throws Exception {
        // The id holds a path part; getExtension takes the text after the last dot, so "f" with no
        // dot gives "f", "a.b.png" gives "png", and a null name gives "jpg".
        Wallpaper w = wall("../x");
        assertEquals("f", w.getExtension());
        w.fileName = "a.b.png";
        assertEquals("png", w.getExtension());
        w.fileName = null;
        assertEquals("jpg", w.getExtension());
        Wallpaper.addFavorite(ctx, w);
        // No file lands outside the favorites folder and none inside it, yet list() returns
        // non-null, so addFavorite must have created the folder.
        assertFalse(new File(ctx.getFilesDir(), "x.json").exists());
        assertEquals(0, new File(ctx.getFilesDir(), "favorites").list().length);
    }

    @Test
    public void favoriteWallpapersLoadNewestFirstAndAreRemoved() throws Exception {
        // The id "b 2" is stored as b2.json, so spaces are removed from favourite file names.
        Wallpaper a = wall("a"), b = wall("b 2");
        Wallpaper.addFavorite(ctx, a);
        Wallpaper.addFavorite(ctx, b);
        File dir = new File(ctx.getFilesDir(), "favorites");
        // The modification times make b's file the newer one, and loadFavorites returns newest
        // first.
        new File(dir, "a.json").setLastModified(1000000000000L);
        new File(dir, "b2.json").setLastModified(2000000000000L);
        assertEquals(Arrays.asList(b, a), Wallpaper.loadFavorites(ctx));
        Wallpaper.deleteFavorite(ctx, b);
        assertEquals(Arrays.asList(a), Wallpaper.loadFavorites(ctx));
    }

    @Test
    public void collectionFavoritesAreKeptByName() {
        // Both names map to one favourite file, so the second add replaces the first and its
        // description "two" is what loads.
        CollectionItem first = collection("Sunset & Sea!", "one"), second = collection("Sunset Sea", "two");
        // Equality goes by name only: the same name with another description is equal.
        assertTrue(first.equals(collection("Sunset & Sea!", "other")));
        assertFalse(first.equals(second));
        CollectionItem.addFavorite(ctx, first);
        CollectionItem.addFavorite(ctx, second);
        assertEquals(1, CollectionItem.loadFavorites(ctx).size());
        assertEquals("two", CollectionItem.loadFavorites(ctx).get(0).collectionDescription);
        CollectionItem.removeFavorite(ctx, first);
        assertTrue(CollectionItem.loadFavorites(ctx).isEmpty());
    }

    @Test
    public void appDataManagerKeepsMemoryAndDiskInStep() throws Exception {
        AppDataManager data = AppDataManager.getInstance(ctx);
        Wallpaper w = wall("5");
        CollectionItem c = collection("Calm", "d");
        data.addFavoriteWallpaper(w);
        data.addFavoriteCollection(c);
        assertTrue(data.isFavoriteWallpaper(w) && data.isFavoriteCollection(c));
        // Clearing the static instance forces getInstance to build a new manager from disk, so
        // both favourites surviving shows the adds were written through.
        TestSupport.clear(AppDataManager.class, "instance");
        data = AppDataManager.getInstance(ctx);
        assertTrue(data.isFavoriteWallpaper(w) && data.isFavoriteCollection(c));
        data.removeFavoriteWallpaper(w);
        data.removeFavoriteCollection(c);
        assertFalse(data.isFavoriteWallpaper(w) || data.isFavoriteCollection(c));
        // The removals reach the files as well as the in-memory sets.
        assertTrue(Wallpaper.loadFavorites(ctx).isEmpty() && CollectionItem.loadFavorites(ctx).isEmpty());
    }

    @Test
    public void counterStartsAtZero() {
        PreferenceStore prefs = PreferenceStore.getInstance(ctx);
        // After k increments getInt reads k minus 1: the first call stores 0 and each later one
        // adds one.
        for (int expected = 0; expected < 3; expected++) {
            prefs.incrementCounter("n");
            assertEquals(expected, prefs.getInt("n"));
        }
    }
}
