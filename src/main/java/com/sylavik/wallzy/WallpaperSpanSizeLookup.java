/*
 * Tells a grid how many spans each row item takes, based on the item type in the RecyclerView's
 * StreamAdapter.
 */
package com.sylavik.wallzy;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;

public class WallpaperSpanSizeLookup extends GridLayoutManager.SpanSizeLookup   {

    RecyclerView recyclerView;
    StreamAdapter adapter;

    WallpaperSpanSizeLookup(RecyclerView recyclerView){
        this.recyclerView = recyclerView;
    }

    @Override
    public int getSpanSize(int i) {
        // The adapter is fetched and cached on the first call, because it may not yet be set when
        // the lookup is constructed.
        if(adapter == null)
            adapter = (StreamAdapter)recyclerView.getAdapter();
        // Wallpaper and text items take one span and every other type takes two. Positions past
        // the end of the list take one.
        return i >= adapter.items.size() ? 1 : adapter.items.get(i).getType() == ListItem.TYPE_WALLPAPER || adapter.items.get(i).getType() == ListItem.TYPE_TEXT ? 1 : 2;
    }
}
