/*
 * Stores the chosen theme name in preferences and turns it back into a style resource;
 * getThemeColors maps swatch colors to the same names.
 */
package com.sylavik.wallzy;

import android.content.Context;
import android.graphics.Color;

import java.util.HashMap;

public class ThemeManager {
	static String DARK_BLUE = "DKBLUE";
	static String BLACK = "BLACK";
	static String GREEN = "GREEN";
	static String ORANGE = "ORANGE";
	static String GRAY = "GRAY";

	static String THEME1 = "THM1";
	static String THEME2 = "THM2";
	static String THEME3 = "THM3";
	static String THEME4 = "THM4";

	/**
	 * Saved under "app_theme", the key that getThemeStyle reads.
	 */
	static void saveTheme(Context context, String theme) {
        PreferenceStore.getInstance(context).putString("app_theme", theme);
	}

	static int getThemeStyle(Context context) {
		// The map is rebuilt on each call. ORANGE has no entry, so a saved ORANGE, like any
		// unknown name, falls back to the GRAY style.
		HashMap<String, Integer> styleIds = new HashMap<>();
		styleIds.put(ThemeManager.DARK_BLUE, R.style.AppTheme_NoActionBar_DarkBlue);
		styleIds.put(ThemeManager.BLACK, R.style.AppTheme_NoActionBar_Black);
		styleIds.put(ThemeManager.GREEN, R.style.AppTheme_NoActionBar_Green);
		styleIds.put(ThemeManager.GRAY, R.style.AppTheme_NoActionBar_Gray);

		styleIds.put(ThemeManager.THEME1, R.style.AppTheme_NoActionBar_THM1);
		styleIds.put(ThemeManager.THEME2, R.style.AppTheme_NoActionBar_THM2);
		styleIds.put(ThemeManager.THEME3, R.style.AppTheme_NoActionBar_THM3);
		styleIds.put(ThemeManager.THEME4, R.style.AppTheme_NoActionBar_THM4);

		// With nothing saved, the GRAY default is used.
		String theme = PreferenceStore.getInstance(context)
				.getString("app_theme", ThemeManager.GRAY);
		return styleIds.containsKey(theme) ? styleIds.get(theme): styleIds.get(GRAY);
	}

	static HashMap<Integer, String> getThemeColors() {
		// Keys are the parsed ARGB color ints, so each color maps to one theme name; ORANGE has no
		// color here either.
		HashMap<Integer, String> colors = new HashMap<>();
		colors.put(Color.parseColor("#3F51B5"), ThemeManager.DARK_BLUE);
		colors.put(Color.parseColor("#000000"), ThemeManager.BLACK);
		colors.put(Color.parseColor("#4CAF50"), ThemeManager.GREEN);
		colors.put(Color.parseColor("#37474f"), ThemeManager.GRAY);

		colors.put(Color.parseColor("#62bcfa"), ThemeManager.THEME1);
		colors.put(Color.parseColor("#74AFAD"), ThemeManager.THEME2);
		colors.put(Color.parseColor("#C63D0F"), ThemeManager.THEME3);
		colors.put(Color.parseColor("#DF3D82"), ThemeManager.THEME4);

		return colors;
	}
}
