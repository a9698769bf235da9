/*
 * Gives the app one shared event logger. getInstance creates it on the first call, binding the
 * Firebase analytics instance and the PreferenceStore from that context; later calls reuse it and
 * ignore their context. Callers pass one of the static event names below, with a Bundle, to
 * logEvent. logEvent sends the event to Firebase and again through the com.a.a.a event objects,
 * and counts wallpaper sets in preferences. log is plain console output that the fragments use.
 */
package com.sylavik.wallzy;

import android.content.Context;
import android.os.Bundle;

import java.util.HashMap;

public class Analytics {
	/**
	 * Events
	 */

	static String themeChanged = "theme_changed";
	static String wallpaperFavoriteAdded = "wallpaper_favorite_added";
	static String wallpaperFavoriteRemoved = "wallpaper_favorite_removed";
	static String wallpaperSet = "wallpaper_set";
	static String wallpaperSaved = "wallpaper_saved";
	static String wallpaperCustomizing = "wallpaper_customizing";

	static String categoryViewed = "category_viewed";

	static String collectionFavoriteAdded = "collection_favorite_added";
	static String collectionFavoriteRemoved = "collection_favorite_removed";
	static String collectionViewed = "collection_viewed";
	static String collectionSubscribed = "collection_subscribed";
	static String collectionUnsubscribed = "collection_unsubscribed";

	static String customTextEdited = "custom_text_edited";
	static String customWallpaperBlurred = "custom_wallpaper_blurred";
	static String customFontFaceChanged = "custom_font_face_changed";
	static String customFontSizeChanged = "custom_font_size_changed";
	static String customWallpaperSet = "custom_wallpaper_set";
	static String customWallpaperSaved = "custom_wallpaper_saved";


	static String notificationReceived = "notification_received";
	static String notificationWallpaperDownloaded = "notification_wallpaper_downloaded";
	static String notificationWallpaperSet = "notification_wallpaper_set";

	static String search = "search";

	static String sharedFb = "shared_fb";
	static String ratedPs = "rated_ps";

	private static Analytics instance = null;
	private com.google.firebase.analytics.FirebaseAnalytics firebaseAnalytics;
	private PreferenceStore preferences;

	public static synchronized Analytics getInstance(Context ctx) {
		// Everything in this block, including the call after the two lookups, runs only once per
		// process, under the class lock.
		if (instance == null) {
			instance = new Analytics();
			instance.firebaseAnalytics = com.google.firebase.analytics.FirebaseAnalytics.getInstance(ctx);
			instance.preferences = PreferenceStore.getInstance(ctx);

			io.fabric.sdk.android.c.a(new io.fabric.sdk.android.c.a_2(ctx).a(new com.a.a.a.a_2(), new com.a.a.a_2()).a(true).a());
		}
		return instance;
	}

	void logEvent(String key, Bundle bundle) {
		// Plain and custom set events share one counter; PreferenceStore stores 0 on the first
		// increment, then 1, 2 and so on.
		if (key.equals(Analytics.wallpaperSet) || key.equals(Analytics.customWallpaperSet))
			preferences.incrementCounter("wallpapersSet");

		firebaseAnalytics.logEvent(key, bundle);

		HashMap<String, Object> hashMap = new HashMap<>();

		com.a.a.a.k customEvent = new com.a.a.a.k(key);

		// Every bundle entry goes into hashMap, but only Integer and String values reach
		// customEvent; values of other types are left out of it.
		for(String k: bundle.keySet()) {
			hashMap.put(k, bundle.get(k));
			if(bundle.get(k) instanceof Integer)
				customEvent.a(k, (Integer) bundle.get(k));
			if(bundle.get(k) instanceof String)
				customEvent.a(k, (String) bundle.get(k));
		}

		// Search events also send the bundle's "q" string, before the general event is sent.
		if (key.equals(Analytics.search)) {
			com.a.a.a.t searchEvent = new com.a.a.a.t();
			searchEvent.a(bundle.getString("q"));

			com.a.a.a.a_2.c().a(searchEvent);
		}

		com.a.a.a.a_2.c().a(customEvent);
	}




	static void log(String str) {
		System.out.println(str);
	}
}
