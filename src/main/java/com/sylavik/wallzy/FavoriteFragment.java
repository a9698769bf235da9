/*
 * Shows the user's favourite wallpapers and collections in a grid, each group under its own header
 * row, using the shared StreamAdapter. onCreateView and reloadList both build the list from
 * AppDataManager. reloadList runs on every onResume and whenever the tab becomes visible,
 * replacing the layout manager and adapter so that changes to favourites show up. The host calls
 * onPaused and onResumed to pause or resume image loading in the adapter.
 */
package com.sylavik.wallzy;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class FavoriteFragment extends BaseTabFragment {
	Context context;
	AppDataManager favoriteStore;
	RecyclerView recyclerView;

	AssetManager assets;

	public static FavoriteFragment newInstance() {
		FavoriteFragment fragment = new FavoriteFragment();
		Bundle args = new Bundle();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {

		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_favorite, container, false);
		context = getContext();
		favoriteStore = AppDataManager.getInstance(context);
		recyclerView = (RecyclerView) v.findViewById(R.id.favoriteWalls);
		// Spacing of one dp, converted to whole pixels; SpacingDecoration splits it between the
		// sides of each item.
		recyclerView.addItemDecoration(new SpacingDecoration((int) FavoriteFragment.dpToPx(1, context)));

		GridLayoutManager layoutManager;

		// Two columns in portrait, three otherwise; WallpaperSpanSizeLookup decides how many
		// columns each row takes.
		if(getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			layoutManager = new GridLayoutManager(context, 2);
		} else {
			layoutManager = new GridLayoutManager(context, 3);
		}

		layoutManager.setSpanSizeLookup(new WallpaperSpanSizeLookup(recyclerView));

		recyclerView.setLayoutManager(layoutManager);

		List<ListItem> items = new ArrayList<ListItem>();

		// An empty group gets no header, so with no favourites at all the list is empty.
		if (favoriteStore.getFavoriteWallpapers().size() > 0) {
			items.add(new HeaderItem("Wallpapers"));
			items.addAll(favoriteStore.getFavoriteWallpapers());
		}

		if (favoriteStore.getFavoriteCollections().size() > 0) {
			items.add(new HeaderItem("Collections"));
			items.addAll(favoriteStore.getFavoriteCollections());
		}

		StreamAdapter adapter;
		// A retained view may already hold an adapter; that adapter keeps its settings and only
		// gets the new items.
		if(recyclerView.getAdapter() == null) {
			adapter = new StreamAdapter(items, getActivity());
			adapter.setFavoriteScreen(true);
		} else {
			adapter = (StreamAdapter) recyclerView.getAdapter();
		}

		if(recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(adapter);
		} else {
			adapter.items = items;
			adapter.notifyDataSetChanged();
		}

		assets = getContext().getAssets();
		return v;
	}

	/**
	 * Empties the adapter's list until the next reload; it needs the view and adapter made in
	 * onCreateView.
	 */
	@Override
	public void onLowMemory() {
		((StreamAdapter) recyclerView.getAdapter()).items = new ArrayList<>();
		recyclerView.getAdapter().notifyDataSetChanged();
		super.onLowMemory();
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// getActivity is null before the fragment is attached, and reloadList needs a context.
		if (isVisibleToUser && getActivity() != null) {
			reloadList();
		}
	}

	/**
	 * Unlike onCreateView, this always makes a fresh adapter, so the items and the scroll position
	 * start over; favoriteStore and recyclerView must already be set by onCreateView.
	 */
	void reloadList() {
		context = getContext();
		GridLayoutManager layoutManager;

		if(getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			layoutManager = new GridLayoutManager(context, 2);
		} else {
			layoutManager = new GridLayoutManager(context, 3);
		}

		layoutManager.setSpanSizeLookup(new WallpaperSpanSizeLookup(recyclerView));

		recyclerView.setLayoutManager(layoutManager);
		List<ListItem> items = new ArrayList<ListItem>();

		if (favoriteStore.getFavoriteWallpapers().size() > 0) {
			items.add(new HeaderItem("Wallpapers"));
			items.addAll(favoriteStore.getFavoriteWallpapers());
		}

		if (favoriteStore.getFavoriteCollections().size() > 0) {
			items.add(new HeaderItem("Collections"));
			items.addAll(favoriteStore.getFavoriteCollections());
		}

		StreamAdapter adapter = new StreamAdapter(items, getContext());
		adapter.setFavoriteScreen(true);

		recyclerView.setAdapter(adapter);

	}

	/**
	 * Scales by densityDpi over the 160 dpi baseline: at 480 dpi, 1 dp gives 1 * 480 / 160 = 3 px.
	 */
	public static float dpToPx(float dp, Context context){
		float density = context.getResources().getDisplayMetrics().densityDpi;
		return dp * (density/DisplayMetrics.DENSITY_DEFAULT);
	}

	@Override
	void onTabSelected() {
		if(recyclerView != null)
			recyclerView.scrollToPosition(0);

	}

	@Override
	public void onPause() {
		Analytics.log("FavoriteFragment: onPause called");
		onPaused();
		super.onPause();
	}

	/**
	 * Reloads the list on each resume so that favourites changed on other screens appear.
	 */
	@Override
	public void onResume() {
		reloadList();
		Analytics.log("FavoriteFragment: onResume called");
		super.onResume();
	}

	@Override
	void onPaused() {
		Analytics.log("FavoriteFragment: myOnPause");
		// Acts only once a view and an adapter exist; the cast expects a StreamAdapter.
		if(recyclerView != null && recyclerView.getAdapter() != null)
			((StreamAdapter) recyclerView.getAdapter()).pauseImages();
	}

	@Override
	void onResumed() {
		Analytics.log("FavoriteFragment: myOnResume");
		if(recyclerView != null && recyclerView.getAdapter() != null)
			((StreamAdapter) recyclerView.getAdapter()).resumeImages();
	}
}
