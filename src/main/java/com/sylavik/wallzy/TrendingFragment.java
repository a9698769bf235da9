/*
 * Shows the trending wallpaper feed in a grid with pull-to-refresh. onActivityCreated first passes
 * the cached JSON file, if there is one, to apiCallback, then requests "/getTrendings.php"; each
 * later refresh or retry sends the same request. apiCallback parses the "items" array into
 * Wallpaper rows and caches longer responses. On the first load it builds the StreamAdapter,
 * possibly with a native ad at index 6, and on later loads it swaps the adapter's items. Errors
 * stop the spinner and offer a retry Snackbar.
 */
package com.sylavik.wallzy;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class TrendingFragment extends BaseTabFragment {
	RecyclerView recyclerView;
	SwipeRefreshLayout refreshLayout;
	Context context;
	AdManager adManager;
	AppDataManager favoriteStore;
	Analytics analytics;
	/**
	 * Shared by the first request, pull-to-refresh and the retry action, so every response lands
	 * in the same handler.
	 */
	ApiRequestTask.ResponseCallback apiCallback = new ApiRequestTask.ResponseCallback() {
		@Override
		public void onError(final Response response) {
			try {
				// The Snackbar is only shown while the refresh layout is visible; otherwise the
				// error passes silently.
				if (refreshLayout != null && refreshLayout.isShown()) {
					refreshLayout.setRefreshing(false);
					final Snackbar retrySnack = Snackbar.make(refreshLayout, "Error loading Data", Snackbar.LENGTH_INDEFINITE);
					retrySnack.setAction("Retry", new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Retries with a new request task and turns the spinner back on.
							new ApiRequestTask("/getTrendings.php", apiCallback).execute();

							refreshLayout.setRefreshing(true);
						}
					});
					retrySnack.show();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onSuccess(String response) {
			try {
				// Responses of 10 characters or fewer, and any that is not JSON, are not cached. A
				// null response or a parse error ends in onError(null), so onError must accept null.
				JSONObject json = new JSONObject(response);
				if(response.length() > 10)
					writeCache(response);
				parseResponse(json);
			} catch (Exception e) {
				e.printStackTrace();
				onError(null);
			}
		}

		// Without a view there is nothing to update, so the response is skipped; any parse failure
		// goes to onError(null).
		public void parseResponse(JSONObject json) {
			try {
				Analytics.log("TrendingFragment : ApiCallListener");
				if (refreshLayout != null) {
					refreshLayout.setRefreshing(false);
					JSONArray data = json.getJSONArray("items");
					List<ListItem> wallpapers = new ArrayList<ListItem>();

					// Each element of "items" becomes one Wallpaper row, in response order.
					for (int i = 0; i < data.length(); i++) {
						wallpapers.add(Wallpaper.fromJson(data.getJSONObject(i)));
					}


					StreamAdapter adapter;

					if (recyclerView.getAdapter() == null) {
						analytics.log("TrendingFragment : Creating and adding ViewAdapterInstance");
						adapter = new StreamAdapter(wallpapers, getActivity());
						// The ad is inserted only when the remote flag is on and the ad check
						// passes. Index 6 needs at least 6 items, so a shorter list gets no ad here.
						if (wallpapers.size() >= 6 && com.google.firebase.remoteconfig.FirebaseRemoteConfig.getInstance().getBoolean("show_native_instream_hot")) {
							com.facebook.ads.NativeAd nativeAd = AdManager.getInstance(context).getNativeAd(context);
							if (nativeAd != null && nativeAd.isAdLoaded()) {
								NativeAdItem adItem = new NativeAdItem(nativeAd);
								adapter.adPositions.add(6);
								adapter.items.add(6, adItem);
							}
						}
						recyclerView.setAdapter(adapter);
					} else {
						// Later loads keep the adapter and replace its whole list, so the ad row
						// from the first load is not added again.
						adapter = (StreamAdapter) recyclerView.getAdapter();
						analytics.log("TrendingFragment : ViewAdapterInstance exists Updating dataset");

						adapter.items = wallpapers;
						adapter.notifyDataSetChanged();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				onError(null);
			}
		}
	};

	public static TrendingFragment newInstance() {
		TrendingFragment fragment = new TrendingFragment();
		Bundle args = new Bundle();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * Drops the list contents until the next response. Without a view or an adapter there is
	 * nothing to drop.
	 */
	@Override
	public void onLowMemory() {
		if (recyclerView != null && recyclerView.getAdapter() != null) {
			((StreamAdapter) recyclerView.getAdapter()).items = new ArrayList<>();
			recyclerView.getAdapter().notifyDataSetChanged();
		}
		super.onLowMemory();
	}

	/**
	 * Only finds the views and the analytics instance here; the rest of the setup is posted to
	 * recyclerView and runs later on the main thread.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_trending, container, false);
		context = getContext();
		recyclerView = (RecyclerView) v.findViewById(R.id.trendingHolder);
		refreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipeRefreshLayout);

		analytics = Analytics.getInstance(context);
		recyclerView.post(new Runnable() {
			@Override
			public void run() {
				// favoriteStore and adManager stay null until this runnable runs.
				favoriteStore = AppDataManager.getInstance(context);
				adManager = AdManager.getInstance(context);

				refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
					@Override
					public void onRefresh() {
						refreshLayout.setRefreshing(true);

						new ApiRequestTask("/getTrendings.php", apiCallback).execute();

						refreshLayout.setRefreshing(true);
					}
				});

				GridLayoutManager layoutManager;

				// Two columns in portrait, three otherwise; getActivity must be non-null when this
				// runs.
				if(getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
					layoutManager = new GridLayoutManager(context, 2);
				} else {
					layoutManager = new GridLayoutManager(context, 3);
				}
				layoutManager.setSpanSizeLookup(new WallpaperSpanSizeLookup(recyclerView));

				recyclerView.setLayoutManager(layoutManager);

				// One dp of spacing, which SpacingDecoration halves on each side.
				recyclerView.addItemDecoration(new SpacingDecoration((int) dpToPx(1, context)));
				// Keeps 15 off-screen rows bound, and declares that item changes do not resize the
				// list view.
				recyclerView.setItemViewCacheSize(15);
				recyclerView.setHasFixedSize(true);
			}
		});
		return v;
	}

	/**
	 * Needs the context from onAttach and the analytics instance from onCreateView. Cached data is
	 * parsed synchronously first so the list fills before the network answers; the network
	 * response then replaces it.
	 */
	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		analytics.log("TrendingFragment : onActivityCreated");
		super.onActivityCreated(savedInstanceState);
		ApiRequestTask trendingRequest = new ApiRequestTask("/getTrendings.php", apiCallback);
		// The same cache path that writeCache writes to.
		File cachedFile = new File(context.getCacheDir() + "/trendingData.json");
		if(cachedFile.exists()) {
			analytics.log("TrendingFragment : fileExists Loaded from file");
			apiCallback.onSuccess(readCache(cachedFile.getPath()));
		}

		trendingRequest.execute();
		refreshLayout.setRefreshing(true);
	}

	/**
	 * Joins the lines with no separators, which suits single-document JSON. On any read error json
	 * stays null; onSuccess(null) then fails in the JSONObject constructor and reaches
	 * onError(null).
	 */
	String readCache(String trendingFile) {
		String json = null;
		try {
			InputStream is = new FileInputStream(trendingFile);
			BufferedReader buf = new BufferedReader(new InputStreamReader(is));

			String line = buf.readLine();
			StringBuilder sb = new StringBuilder();

			while (line != null) {
				sb.append(line);
				line = buf.readLine();
			}
			json = sb.toString();

			is.close();
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}

		return json;
	}

	/**
	 * Replaces the cache file: it deletes any old copy, creates a new one and writes the response
	 * in the platform default charset; failures are only printed.
	 */
	void writeCache(String response) {
		try {
			File fileToWrite = new File(context.getCacheDir() + "/trendingData.json");
			if(fileToWrite.exists())
				fileToWrite.delete();
			if (!fileToWrite.exists()) {
				fileToWrite.createNewFile();
			}
			OutputStreamWriter outputStreamWriter = new OutputStreamWriter(new FileOutputStream(fileToWrite));
			outputStreamWriter.write(response);
			outputStreamWriter.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stores the context before the view exists, so the cache paths and the posted setup have one.
	 */
	@Override
	public void onAttach(Context context) {
		this.context = context;
		super.onAttach(context);
	}

	/**
	 * Pauses image loading before super.onPause.
	 */
	@Override
	public void onPause() {
		analytics.log("TrendingFragment: onPause called");
		onPaused();
		super.onPause();
	}

	@Override
	public void onResume() {
		analytics.log("TrendingFragment: onResume called");
		onResumed();
		super.onResume();
	}

	/**
	 * Same conversion as in FavoriteFragment: at 320 dpi, 1 dp is 1 * 320 / 160 = 2 px.
	 */
	public static float dpToPx(float dp, Context context){
		float density = context.getResources().getDisplayMetrics().densityDpi;
		return dp * (density/DisplayMetrics.DENSITY_DEFAULT);
	}

	/**
	 * Scrolls through the layout manager, which exists only once the posted setup has run.
	 */
	@Override
	void onTabSelected() {
		analytics.log("TrendingFragment: OnTabSelected");
		if(recyclerView != null && recyclerView.getLayoutManager() != null)
			recyclerView.getLayoutManager().scrollToPosition(0);
	}

	/**
	 * Both pause and resume hooks act only once an adapter exists, that is, after the first
	 * response.
	 */
	@Override
	void onPaused() {
		analytics.log("TrendingFragment: myOnPause");
		if(recyclerView != null && recyclerView.getAdapter() != null)
			((StreamAdapter) recyclerView.getAdapter()).pauseImages();
	}

	@Override
	void onResumed() {
		analytics.log("TrendingFragment: myOnResume");
		if(recyclerView != null && recyclerView.getAdapter() != null)
			((StreamAdapter) recyclerView.getAdapter()).resumeImages();
	}
}
