/*
 * Shows a list of categories and collections fetched from the getCatCol.php endpoint and keeps the
 * last response that parsed in CatCol.json. On start it renders the cached copy, if any, and then
 * requests fresh data; pull-to-refresh and the error snackbar's Retry each start a new request.
 * Every response goes through responseCallback, which parses it into header and item rows for a
 * StreamAdapter and rewrites the cache only when parsing succeeds. Pause and resume are passed on
 * to the adapter's image loading.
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

public class CategoryFragment extends BaseTabFragment {

    public static CategoryFragment newInstance() {
        CategoryFragment fragment = new CategoryFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public CategoryFragment() {
        // Required empty public constructor
    }

    RecyclerView recyclerView;
    ArrayList<CollectionItem> collections;
    Context context;
    SwipeRefreshLayout refreshLayout;
    Analytics logger;
    /**
     * Last response that parsed and was shown; onActivityCreated uses it to redraw without a
     * request when no cache file exists.
     */
    String cachedJson = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onLowMemory() {
        // Before the first load sets an adapter there is no list to drop.
        if (recyclerView != null && recyclerView.getAdapter() != null) {
            ((StreamAdapter)recyclerView.getAdapter()).items = new ArrayList<>();
            recyclerView.getAdapter().notifyDataSetChanged();
        }
        super.onLowMemory();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        logger = Analytics.getInstance(getContext());
        View v = inflater.inflate(R.layout.fragment_category, container, false);
        context = getContext();
        recyclerView = v.findViewById(R.id.categoryHolder);
        refreshLayout = v.findViewById(R.id.swipeRefreshLayout);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshLayout.setRefreshing(true);
                // A new task each time because an AsyncTask instance can run only once.
                ApiRequestTask task = new ApiRequestTask("/getCatCol.php", responseCallback);
                task.execute();
                refreshLayout.setRefreshing(true);
            }
        });
        // One column in portrait, two in landscape.
        if (getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            recyclerView.setLayoutManager(new GridLayoutManager(context, 1));
        } else {
            recyclerView.setLayoutManager(new GridLayoutManager(context, 2));
        }

        recyclerView.setHasFixedSize(true);

        // Spacing of 1 dp converted to pixels; see dpToPx.
        recyclerView.addItemDecoration(new SpacingDecoration((int) dpToPx(1, context)));

        // Loads the saved favorite collections into the collections field; the rows shown come
        // from the response instead.
        collections = CollectionItem.loadFavorites(context);

        recyclerView.setItemViewCacheSize(20);
        recyclerView.setDrawingCacheEnabled(true);
        return v;
    }

    /**
     * Called on the main thread by ApiRequestTask, and also called directly with cached text from
     * onActivityCreated.
     */
    ApiRequestTask.ResponseCallback responseCallback = new ApiRequestTask.ResponseCallback() {
        @Override
        public void onError(Response response) {
            try {
                // When the list is not on screen the error is dropped and no snackbar appears.
                if (refreshLayout != null && refreshLayout.isShown()) {
                    // The snackbar stays until acted on; Retry sends the same request and shows
                    // the spinner again.
                    Snackbar snackbar = Snackbar.make(refreshLayout, "Error loading Data", Snackbar.LENGTH_INDEFINITE);
                    snackbar.setAction("Retry", new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            ApiRequestTask task = new ApiRequestTask("/getCatCol.php", responseCallback);
                            task.execute();
                            refreshLayout.setRefreshing(true);
                        }
                    });
                    snackbar.show();
                    refreshLayout.setRefreshing(false);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onSuccess(String response) {
            try{
                refreshLayout.setRefreshing(false);
                // The raw response is cached only once it has parsed. Any parse failure below is
                // reported through onError and leaves the cache as it was.
                JSONObject root = new JSONObject(response);
                JSONArray categoryArray = root.getJSONArray("categories");
                List<ListItem> items = new ArrayList<>();
                // Rows come in this order: a Categories header, all categories, a Collections
                // header, all collections, so two categories and three collections give seven
                // rows.
                items.add(new HeaderItem("Categories"));
                for (int i = 0; i < categoryArray.length(); i++) {
                    JSONObject jsonObject = categoryArray.getJSONObject(i);
                    CategoryItem item = CategoryItem.fromJson(jsonObject.toString());
                    items.add(item);
                }
                items.add(new HeaderItem("Collections"));
                // The response is parsed a second time here to read the collections array.
                JSONArray collectionArray = new JSONObject(response).getJSONArray("collections");
                for (int i = 0; i < collectionArray.length(); i++) {
                    JSONObject jsonObject = collectionArray.getJSONObject(i);
                    CollectionItem item = CollectionItem.fromJson(jsonObject.toString());
                    items.add(item);
                }
                // Written before the adapter is set, so if setting the list fails the cache still
                // holds this response.
                writeCache(response);
                StreamAdapter adapter = new StreamAdapter(items, context);
                recyclerView.setAdapter(adapter);
                // Recorded last, so cachedJson is set only after the list has been shown.
                cachedJson = response;
            } catch (Exception e){
                e.printStackTrace();
                // Parse failures reuse the network error path, including the snackbar.
                onError(null);
            }
        }
    };

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        ApiRequestTask task = new ApiRequestTask("/getCatCol.php", responseCallback);

        // Show the cached copy first, then always refresh from the network.
        File file = new File(context.getCacheDir() + "/CatCol.json");
        if (file.exists()) {
            // Renders the cached text through the same callback, which also writes it back to the
            // cache; text that no longer parses goes to onError.
            task.callback.onSuccess(readCache(file.getPath()));
            // Cleared so the check below always starts a network request after the cache has been
            // shown.
            cachedJson = null;
        }
        // With no cache file, a cachedJson still held by this fragment instance redraws the list
        // without a request.
        if (cachedJson == null){
            task.execute();
            refreshLayout.setRefreshing(true);
        }
        else task.callback.onSuccess(cachedJson);
    }

    /**
     * Joins the file's lines with no separator, which leaves JSON valid since raw line breaks can
     * only be whitespace there; on any read error it returns null, which then fails parsing in
     * onSuccess.
     */
    String readCache(String path) {
        try {
            InputStream inputStream = new FileInputStream(path);
            InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
            StringBuilder stringBuilder = new StringBuilder();
            String receiveString = "";
            while ( (receiveString = bufferedReader.readLine()) != null ) {
                stringBuilder.append(receiveString);
            }
            inputStream.close();
            return stringBuilder.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    void writeCache(String result) {
        try {
            File file = new File(context.getCacheDir() + "/CatCol.json");
            // The old file is deleted and recreated so each write starts from an empty file.
            if (file.exists()) file.delete();
            if (!file.exists()) file.createNewFile();
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(new FileOutputStream(file));
            outputStreamWriter.write(result);
            outputStreamWriter.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        Analytics.log("CategoryFragment: onPause called");
        // Pauses the adapter's images through onPaused before the base class pause.
        onPaused();
        super.onPause();
    }

    @Override
    public void onResume() {
        Analytics.log("CategoryFragment: onResume called");
        onResumed();
        super.onResume();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Multiplies by densityDpi over the 160 dpi baseline; at 480 dpi, 1 dp gives 3 px.
     */
    public static float dpToPx(float dp, Context context){
        return dp * ((float)context.getResources().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT);
    }

    @Override
    void onTabSelected() {
        // Needed when the tab is selected before onCreateView has set the list.
        if (recyclerView != null) recyclerView.scrollToPosition(0);
    }

    @Override
    void onPaused() {
        logger.log("CategoryFragment: myOnPause");
        // Images are paused only when the list has a StreamAdapter; the instanceof check guards
        // the cast.
        if (recyclerView != null && recyclerView.getAdapter() != null && recyclerView.getAdapter() instanceof StreamAdapter) {
            ((StreamAdapter)recyclerView.getAdapter()).pauseImages();
        }
    }

    @Override
    void onResumed() {
        logger.log("CategoryFragment: myOnResume");
        if (recyclerView != null && recyclerView.getAdapter() != null && recyclerView.getAdapter() instanceof StreamAdapter) {
            ((StreamAdapter)recyclerView.getAdapter()).resumeImages();
        }
    }
}
