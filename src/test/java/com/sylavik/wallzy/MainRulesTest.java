/*
 * Checks the static rules that MainActivity and its themes rely on, with no activity running.
 * ThemeManager maps a saved theme name to a style and falls back to Gray for no name or an unknown
 * one. Its colour table is checked against each style's colorPrimary. MainActivity.deleteRecursive
 * is checked on a nested tree, on null and on a missing path.
 */
package com.sylavik.wallzy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.TypedArray;

import java.io.File;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainRulesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TestSupport.setUp();
    }

    @Test
    public void savedThemeCodeGivesItsStyleUnknownGivesGray() {
        // Nothing saved yet (setUp clears the preference store), so the Gray style is returned.
        assertEquals(R.style.AppTheme_NoActionBar_Gray, ThemeManager.getThemeStyle(context));
        ThemeManager.saveTheme(context, "THM3");
        assertEquals(R.style.AppTheme_NoActionBar_THM3, ThemeManager.getThemeStyle(context));
        ThemeManager.saveTheme(context, "ORANGE");
        // A name with no style of its own falls back to Gray rather than keeping the previous
        // theme.
        assertEquals(R.style.AppTheme_NoActionBar_Gray, ThemeManager.getThemeStyle(context));
    }

    @Test
    public void everySwatchColourNamesAThemeOfThatPrimaryColour() {
        assertEquals(8, ThemeManager.getThemeColors().size());
        for (Map.Entry<Integer, String> swatch : ThemeManager.getThemeColors().entrySet()) {
            ThemeManager.saveTheme(context, swatch.getValue());
            TypedArray primary = context.obtainStyledAttributes(ThemeManager.getThemeStyle(context), new int[] {R.attr.colorPrimary});
            // The swatch's name is the failure message, so a mismatch names the theme whose
            // colorPrimary differs from its key.
            assertEquals(swatch.getValue(), (int) swatch.getKey(), primary.getColor(0, 0));
            primary.recycle();
        }
    }

    @Test
    public void deleteRecursiveRemovesNestedFoldersAndRejectsNullOrMissing() throws Exception {
        File root = new File(context.getFilesDir(), "tree");
        File leaf = new File(root, "a/b/c.txt");
        leaf.getParentFile().mkdirs();
        assertTrue(leaf.createNewFile());
        assertTrue(new File(root, "top.txt").createNewFile());
        // Returns true once the nested folders and the top-level file are all gone.
        assertTrue(MainActivity.deleteRecursive(root));
        assertFalse(root.exists());
        // Null and a path that no longer exists both give false.
        assertFalse(MainActivity.deleteRecursive(null));
        assertFalse(MainActivity.deleteRecursive(root));
    }
}
