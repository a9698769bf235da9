/*
 * Shows one collection named by the "collection" intent extra. onCreate applies the theme, moves
 * the app bar below the status bar, logs a collection view event, URL-encodes the name and starts
 * an ApiRequestTask for /getCollection.php. responseCallback builds a list that starts with a
 * TextItem header holding the collection name, followed by one Wallpaper per entry of the reply's
 * "items" array, and hands it to a StreamAdapter. The retry button repeats the request, and
 * onPause and onResume pause and resume the adapter's images.
 */
package com.sylavik.wallzy;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class CollectionActivity extends AppCompatActivity {
    RecyclerView recyclerView;
    Context context;
    AssetManager assets;
    /**
     * Set from the intent before the request starts, so onSuccess can use it for the header.
     */
    String collectionName;
    AppDataManager favoriteStore;
    ProgressBar progressBar;
    ViewGroup errorScreen;
    Button retryButton;
    String lastResponse = null;
    Analytics analytics;

    /**
     * Each callback path leaves exactly one of the error screen, the list or the progress bar
     * visible.
     */
    ApiRequestTask.ResponseCallback responseCallback = new ApiRequestTask.ResponseCallback() {
        @Override
        public void onError(Response response) {
            errorScreen.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
        }

        @Override
        public void onSuccess(String result) {
            try {
                JSONObject json = new JSONObject(result);
                JSONArray items = json.getJSONArray("items");
                List<ListItem> listItems = new ArrayList<>();


                // The header goes in at index 0 so the wallpapers follow it; with an empty items
                // array the list holds only this header.
                listItems.add(0, new TextItem(collectionName));
                int i = 0;
                while (i < items.length()) {
                    JSONObject item = items.getJSONObject(i);
                    listItems.add(Wallpaper.parseJson(item.toString()));
                    i++;
                }
                StreamAdapter streamAdapter = new StreamAdapter(listItems, CollectionActivity.this);
                progressBar.setVisibility(View.GONE);
                errorScreen.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
                recyclerView.setAdapter(streamAdapter);
                // lastResponse changes only after the adapter is set, so a reply that fails to
                // parse leaves the previous value in place.
                lastResponse = result;
            } catch (Exception e) {
                errorScreen.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                e.printStackTrace();
            }
        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                finish();
                break;
        }
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is set before setContentView so the layout inflates with it.
        setTheme(ThemeManager.getThemeStyle(getApplicationContext()));
        setContentView(R.layout.activity_collection);
        favoriteStore = AppDataManager.getInstance(getApplicationContext());
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);
        try {
            // push the app bar below the status bar
            CoordinatorLayout.LayoutParams layoutParams = new CoordinatorLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // A top margin equal to getStatusBarHeight offsets the app bar. The new params replace
            // its old ones, giving it full width and wrap-content height, and any exception here
            // is only printed.
            layoutParams.setMargins(0, getStatusBarHeight(), 0, 0);

            findViewById(R.id.appBar).setLayoutParams(layoutParams);
        } catch (Exception e) {
            e.printStackTrace();
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Intent intent = getIntent();
        // analytics is fetched even without the extra, but an event is logged only when a
        // collection name is present.
        analytics = Analytics.getInstance(getApplicationContext());
        if (intent != null && intent.hasExtra("collection")) {
            collectionName = intent.getStringExtra("collection");
            Bundle bundle = new Bundle();
            bundle.putString("collection", collectionName);
            analytics.logEvent(Analytics.collectionViewed, bundle);

            setTitle(collectionName);
            String encoded = "";
            try {
                // URL-encoding makes the name usable as a query value, e.g. "Dark Mode" becomes
                // Dark+Mode; on failure encoded stays empty.
                encoded = URLEncoder.encode(collectionName, "UTF-8");
            } catch (Exception e) {
                e.printStackTrace();
            }

            recyclerView = (RecyclerView) findViewById(R.id.collectionItemsHolder);
            context = getApplicationContext();
            progressBar = (ProgressBar) findViewById(R.id.progress);
            errorScreen = (ViewGroup) findViewById(R.id.errorScreen);
            retryButton = (Button) findViewById(R.id.retryButton);

            final String finalEncoded = encoded;
            retryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ApiRequestTask task = new ApiRequestTask("/getCollection.php?name=" + finalEncoded, responseCallback);
                    task.execute();
                    progressBar.setVisibility(View.VISIBLE);
                    errorScreen.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.GONE);
                }
            });

            GridLayoutManager gridLayout;

            // Both branches give 2 columns, so orientation does not change the column count; how
            // many columns each item takes comes from WallpaperSpanSizeLookup.
            if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                gridLayout = new GridLayoutManager(context, 2);
            } else {
                gridLayout = new GridLayoutManager(context, 2);
            }
            gridLayout.setSpanSizeLookup(new WallpaperSpanSizeLookup(recyclerView));
            recyclerView.setLayoutManager(gridLayout);

            // The cast truncates the dpToPx result, e.g. 2.75 becomes 2 pixels.
            recyclerView.addItemDecoration(new SpacingDecoration((int) CategoryFragment.dpToPx(1.0F, context)));

            ApiRequestTask task = new ApiRequestTask("/getCollection.php?name=" + encoded, responseCallback);
            task.execute();
            assets = context.getAssets();
        }

        try {
            TypedValue typedValue = new TypedValue();

            // With resolveRefs true, the final colorPrimary color is left in typedValue.data for
            // the recent tasks entry on Lollipop and later; failures are only printed.
            getTheme().resolveAttribute(R.attr.colorPrimary, typedValue, true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                int color = typedValue.data;
                System.out.println(color);
                Bitmap bm = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
                ActivityManager.TaskDescription taskDescription = new ActivityManager.TaskDescription(getTitle().toString(), bm, color);
                setTaskDescription(taskDescription);
                bm.recycle();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public int getStatusBarHeight() {
        int result = 0;
        // getIdentifier returns 0 when the platform has no status_bar_height dimen, so the method
        // then returns 0 and the app bar gets no top margin.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    @Override
    protected void onPause() {
        // Images pause before super.onPause and resume before super.onResume. recyclerView is null
        // when the extra was missing, and the adapter is null until a reply parses; both cases are
        // skipped.
        if (recyclerView != null && recyclerView.getAdapter() != null && recyclerView.getAdapter() instanceof StreamAdapter) {
            ((StreamAdapter) recyclerView.getAdapter()).pauseImages();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        if (recyclerView != null && recyclerView.getAdapter() != null && recyclerView.getAdapter() instanceof StreamAdapter) {
            ((StreamAdapter) recyclerView.getAdapter()).resumeImages();
        }
        super.onResume();
    }
}
