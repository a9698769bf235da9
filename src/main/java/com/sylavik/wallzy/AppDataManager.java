/*
 * Holds the user's favorite collections and wallpapers in memory for the whole app and mirrors
 * each add or remove to the per-item files kept by CollectionItem and Wallpaper. Both lists are
 * loaded once, when getInstance first runs, and later calls reuse them.
 */
package com.sylavik.wallzy;

import android.content.Context;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;

public class AppDataManager {

    private static AppDataManager instance = null;
    Context context;
    private FirebaseAnalytics analytics;
    private ArrayList<CollectionItem> favoriteCollections;
    private ArrayList<Wallpaper> favoriteWallpapers;

    /**
     * The Context from the first call is kept; contexts passed later are ignored.
     */
    public static synchronized AppDataManager getInstance(Context context) {
        if (instance == null) {
            instance = new AppDataManager();
            instance.context = context;
            instance.analytics = FirebaseAnalytics.getInstance(context);
            // A null result is replaced by an empty list so the other methods need no null checks.
            ArrayList<CollectionItem> loadFav = CollectionItem.loadFavorites(context);
            if (loadFav == null) {
                instance.favoriteCollections = new ArrayList<>();
            } else {
                instance.favoriteCollections = loadFav;
            }
            ArrayList<Wallpaper> loadWall = Wallpaper.loadFavorites(context);
            if (loadWall == null) {
                instance.favoriteWallpapers = new ArrayList<>();
            } else {
                instance.favoriteWallpapers = loadWall;
            }
        }
        return instance;
    }

    ArrayList<CollectionItem> getFavoriteCollections() {
        // Returns the live list, so changes a caller makes to it are not written to disk.
        return favoriteCollections;
    }

    void addFavoriteCollection(CollectionItem item) {
        // Inserting at index 0 keeps the newest first, the same order loadFavorites gives from
        // file times.
        favoriteCollections.add(0, item);
        CollectionItem.addFavorite(context, item);
    }

    void removeFavoriteCollection(CollectionItem item) {
        // Removal uses CollectionItem.equals, which matches by collectionName alone.
        favoriteCollections.remove(item);
        CollectionItem.removeFavorite(context, item);
    }

    ArrayList<Wallpaper> getFavoriteWallpapers() {
        return favoriteWallpapers;
    }

    void addFavoriteWallpaper(Wallpaper item) {
        favoriteWallpapers.add(0, item);
        Wallpaper.addFavorite(context, item);
    }

    void removeFavoriteWallpaper(Wallpaper item) {
        favoriteWallpapers.remove(item);
        Wallpaper.deleteFavorite(context, item);
    }

    boolean isFavoriteWallpaper(Wallpaper item) {
        return favoriteWallpapers.contains(item);
    }

    boolean isFavoriteCollection(CollectionItem item) {
        // Also matched by collectionName alone.
        return favoriteCollections.contains(item);
    }
}
