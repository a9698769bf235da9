/*
 * Shows the wallpapers of one category named by the "category" intent extra. onCreate applies the
 * theme, logs a category view event, URL-encodes the name and starts an ApiRequestTask for
 * /getCategory.php. responseCallback then turns the reply's "items" array into Wallpaper items for
 * a StreamAdapter grid, switching the progress bar, error screen and list so one shows at a time.
 * The retry button repeats the same request, and onPause and onResume pause and resume the
 * adapter's images.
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
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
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

public class CategoryActivity extends AppCompatActivity {
    RecyclerView recyclerView;
    Context context;
    AssetManager assets;
    ProgressBar progressBar;
    ViewGroup errorScreen;
    Button retryButton;
    String lastResponse = null;
    /**
     * Both callbacks use views that onCreate looks up before it starts any request, so they depend
     * on that order.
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
            // Malformed JSON, a missing "items" array or an exception from Wallpaper.parseJson all
            // land in the catch and show the error screen, as onError does.
            try {
                JSONObject json = new JSONObject(result);
                JSONArray items = json.getJSONArray("items");
                List<ListItem> listItems = new ArrayList<>();
                int i = 0;
                while (i < items.length()) {
                    JSONObject item = items.getJSONObject(i);
                    listItems.add(Wallpaper.parseJson(item.toString()));
                    i++;
                }
                StreamAdapter streamAdapter = new StreamAdapter(listItems, CategoryActivity.this);
                progressBar.setVisibility(View.GONE);
                errorScreen.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
                recyclerView.setAdapter(streamAdapter);
                // lastResponse is set only after the adapter is installed, so it keeps the last
                // reply that parsed fully; an empty items array still counts and shows an empty
                // list.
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
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setTheme runs before setContentView so the inflated layout and toolbar use the chosen
        // theme.
        setTheme(ThemeManager.getThemeStyle(getApplicationContext()));
        setContentView(R.layout.activity_category);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Intent intent = getIntent();
        // Without the extra, no views are looked up and no request starts, leaving recyclerView
        // null; onPause and onResume check for that.
        if (intent != null && intent.hasExtra("category")) {
            String category = intent.getStringExtra("category");
            setTitle(category);
            Analytics analytics = Analytics.getInstance(getApplicationContext());
            Bundle bundle = new Bundle();
            bundle.putString("category", category);
            analytics.logEvent(Analytics.categoryViewed, bundle);
            String encoded = "";
            try {
                // Spaces become + and reserved characters become escapes, e.g. "Nature & Sky"
                // becomes Nature+%26+Sky; if encoding failed, encoded would stay empty and the
                // request would carry an empty name.
                encoded = URLEncoder.encode(category, "UTF-8");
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
                    // The retry reuses the same callback and the name encoded in onCreate, and
                    // shows only the progress bar until a reply arrives.
                    ApiRequestTask task = new ApiRequestTask("/getCategory.php?name=" + finalEncoded, responseCallback);
                    task.execute();
                    progressBar.setVisibility(View.VISIBLE);
                    errorScreen.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.GONE);
                }
            });

            LinearLayoutManager layoutManager;

            // The column count is fixed when the activity is created: 2 in portrait and 3
            // otherwise. GridLayoutManager extends LinearLayoutManager, so the declared type holds
            // either one.
            if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                layoutManager = new GridLayoutManager(context, 2);
            } else {
                layoutManager = new GridLayoutManager(context, 3);
            }

            recyclerView.setLayoutManager(layoutManager);
            // The cast truncates the dpToPx result, e.g. 2.625 becomes 2 pixels of spacing.
            recyclerView.addItemDecoration(new SpacingDecoration((int) CategoryFragment.dpToPx(1.0F, context)));

            ApiRequestTask task = new ApiRequestTask("/getCategory.php?name=" + encoded, responseCallback);
            task.execute();
            assets = context.getAssets();
        }

        try {
            TypedValue typedValue = new TypedValue();

            // With resolveRefs true, typedValue.data holds the resolved colorPrimary color used
            // for the recent tasks entry; any failure in this block is only printed.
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

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                finish();
                break;
        }
        // Returns true for every item, so no selection reaches the superclass handling.
        return true;
    }

    @Override
    protected void onPause() {
        // Images pause before super.onPause; the adapter check skips this until a reply has
        // parsed.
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
