/*
 * Shows one wallpaper's detail screen. onCreate takes the wallpaper from a "json" intent extra or
 * fetches a random one, and showWallpaper then fills the views and wires the favorite, save,
 * delete, set, set-as and customize actions. Downloads run in DownloadTask, which reads the image
 * through OkHttp, reports progress through ProgressResponseBody and writes it to the wallpaper's
 * download path; the save and delete buttons follow whether that file exists. If the activity
 * pauses during a download, the task switches to a progress notification and ends with a
 * notification that offers set and customize actions, instead of calling its callback.
 * WallpaperSetTask applies a file through WallpaperManager, and all of these share the wallpaper,
 * downloadTask and view-group fields that showWallpaper fills in.
 */
package com.sylavik.wallzy;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v4.app.NotificationCompat;
import android.support.v7.widget.Toolbar;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.facebook.ads.NativeAd;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;
import okio.Source;

public class WallpaperActivity extends AppCompatActivity {

    /**
     * Set by showWallpaper. showWaitMessage, addToFavorites, updateSaveState and both inner tasks
     * read this field, while the listeners inside showWallpaper capture that method's parameter,
     * which is the same object.
     */
    Wallpaper wallpaper;
    ViewGroup rootView;
    ProgressBar loadingBar;
    /**
     * Set in onPause and never reset here, so after the first pause every onResume runs the
     * review-dialog check.
     */
    boolean paused = false;
    /**
     * The most recently started DownloadTask, assigned in its onPreExecute; onPause uses it to
     * move a download that is still running into a notification.
     */
    DownloadTask downloadTask;
    /**
     * AppDataManager singleton that holds favorites; the favorite button, the double tap, save,
     * set, customize and addToFavorites all read or change it.
     */
    AppDataManager favorites;
    ViewGroup detailsLayout;
    ViewGroup loadingGroup;
    /**
     * Remote config with defaults from R.xml.config; onResume reads "show_dialog_after" and
     * "show_review_dialog" from it.
     */
    FirebaseRemoteConfig remoteConfig;
    Analytics eventLogger;

    SquareImageView thumbnail;

    ViewGroup titleGroup;
    ViewGroup detailsGroup;

    /**
     * The set button and its progress view are shown one at a time: the click handler shows the
     * progress view, and WallpaperSetTask.onPreExecute or a failed download brings the button
     * back.
     */
    ViewGroup setGroup;
    ViewGroup setProgressGroup;

    /**
     * Save, save-progress and delete groups act as a three-way switch; updateSaveState and
     * DownloadTask.onPreExecute decide which one is visible.
     */
    ViewGroup saveGroup;
    ViewGroup saveProgressGroup;
    ViewGroup deleteGroup;
    /**
     * The one progress bar that every DownloadTask started here drives, including downloads
     * started by the set, set-as and customize actions.
     */
    ProgressBar saveProgressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        eventLogger = Analytics.getInstance(getApplicationContext());

        setContentView(R.layout.activity_wallpaper);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        favorites = AppDataManager.getInstance(getApplicationContext());

        remoteConfig = FirebaseRemoteConfig.getInstance();
        remoteConfig.setDefaults(R.xml.config);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        thumbnail = findViewById(R.id.thumb);
        // Stays as a placeholder until showWallpaper has Picasso load the real thumbnail.
        thumbnail.setImageResource(R.drawable.loading);

        detailsLayout = findViewById(R.id.detailsGroup);
        loadingGroup = findViewById(R.id.loadingGroup);
        rootView = findViewById(R.id.rootView);

        setTitle(null);

        // The runnable is queued on the UI thread and runs after onCreate returns; that is where
        // the code decides whether the wallpaper comes from the intent or from the network.
        findViewById(R.id.dummyView).post(new Runnable() {
            @Override
            public void run() {
                Intent intent  = getIntent();
                // The notifications built in DownloadTask put the wallpaper JSON in this "json"
                // extra; without it a random wallpaper is requested from "/randomWall.php".
                if (intent != null && intent.hasExtra("json")) {
                    Wallpaper wallpaper = Wallpaper.parseJson(intent.getStringExtra("json"));
                    showWallpaper(wallpaper);
                } else {
                    ApiRequestTask.ResponseCallback retryCallback;
                    retryCallback = new ApiRequestTask.ResponseCallback() {
                        @Override
                        public void onError(Response response) {
                            Snackbar snackbar = Snackbar.make(rootView, "Error loading Data", Snackbar.LENGTH_INDEFINITE);
                            // The callback keeps a reference to itself, so Retry sends the same
                            // request with the same callback, and each repeated failure brings
                            // back an indefinite Snackbar with another Retry.
                            final ApiRequestTask.ResponseCallback thisCallback = this;
                            snackbar.setAction("Retry", new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    ApiRequestTask task = new ApiRequestTask("/randomWall.php", thisCallback);
                                    task.execute();
                                }
                            });
                            snackbar.show();
                            // After an error the loading group is hidden and the details stay
                            // hidden, so only the Snackbar is left until a retry succeeds.
                            loadingGroup.setVisibility(View.GONE);
                        }

                        @Override
                        public void onSuccess(String response) {
                            // The response body is parsed the same way as the "json" extra; then
                            // the loading overlay is swapped for the details.
                            Wallpaper wallpaper = Wallpaper.parseJson(response);
                            showWallpaper(wallpaper);
                            loadingGroup.setVisibility(View.GONE);
                            detailsLayout.setVisibility(View.VISIBLE);
                        }
                    };

                    ApiRequestTask task = new ApiRequestTask("/randomWall.php", retryCallback);
                    task.execute();
                    // On Lollipop and later the navigation bar takes the loading group's
                    // background color while the request is pending, or dark gray when that
                    // background is not a plain ColorDrawable.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        Drawable bg = loadingGroup.getBackground();
                        int color = Color.DKGRAY;
                        if (bg instanceof ColorDrawable) {
                            color = ((ColorDrawable) bg).getColor();
                        }
                        getWindow().setNavigationBarColor(color);
                    }
                    // These run right after the request starts, so the details are hidden and the
                    // loading group is shown while the request is pending.
                    detailsLayout.setVisibility(View.GONE);
                    loadingGroup.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Binds one wallpaper to the screen: colors, texts, metadata rows, links, the native ad and
     * every action listener. It also looks up the view-group fields that updateSaveState and both
     * tasks use, so it has to run before any of them.
     */
    void showWallpaper(final com.sylavik.wallzy.Wallpaper wallpaper) {
        this.wallpaper = wallpaper;
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Clears the notification with id 1 and, when there is an id, the one posted under the
        // wallpaper's numeric id. DownloadTask uses that same id for its notifications, so opening
        // a wallpaper removes its download notification. The id has to be a decimal integer string
        // for Integer.parseInt.
        notificationManager.cancel(1);
        if (wallpaper != null && wallpaper.id != null) {
            notificationManager.cancel(Integer.parseInt(wallpaper.id));
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The recents entry gets the app name, the launcher icon and the wallpaper's card
            // color; the color stays 0 when there is no wallpaper.
            int color = 0;
            if (wallpaper != null) {
                color = wallpaper.getCardColor();
            }
            System.out.println(color);
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
            ActivityManager.TaskDescription taskDescription = new ActivityManager.TaskDescription(getString(R.string.app_name), bitmap, color);
            setTaskDescription(taskDescription);
            bitmap.recycle();
        }
        if (wallpaper != null) {
            // Loads at high priority with the loading drawable as placeholder; onPause clears this
            // image and onResume loads it again.
            Picasso.with(getApplicationContext()).load(wallpaper.thumbUrl)
                    .placeholder(R.drawable.loading).priority(Picasso.Priority.HIGH)
                    .into(thumbnail);
        }

        rootView = findViewById(R.id.rootView);

        titleGroup = findViewById(R.id.titleGroup);
        detailsGroup = findViewById(R.id.detailsGroup);

        int color = 0;
        if (wallpaper != null) {
            color = wallpaper.getCardColor();
        }
        // An alpha of 100 out of 255 gives black at about 39 percent opacity behind the title.
        titleGroup.setBackgroundColor(Color.argb(100, 0, 0, 0));
        // The card color fills the details group, the scroll area and, on Lollipop and later, the
        // navigation bar, so the whole lower part has one color.
        detailsGroup.setBackgroundColor(color);
        findViewById(R.id.nestedScroll).setBackgroundColor(color);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setNavigationBarColor(color);
        }

        TextView overlayText = findViewById(R.id.textView);
        // Overlay text appears only for wallpapers with an overlay. The font is loaded from the
        // assets path "fonts/" plus fontFace, so fontFace "a.ttf" gives "fonts/a.ttf", and any
        // failure there falls back to Typeface.DEFAULT.
        if (wallpaper != null && wallpaper.overlay != null) {
            if (wallpaper.overlay.text != null) {
                overlayText.setText(wallpaper.overlay.text);
            }
            Typeface typeface = null;
            AssetManager assets = getApplicationContext().getAssets();
            try{
                typeface = Typeface.createFromAsset(assets, String.format(Locale.US, "fonts/%s", wallpaper.overlay.fontFace));
            }catch(Exception e){
                typeface = Typeface.DEFAULT;
            }
            overlayText.setTypeface(typeface);
            overlayText.setTextColor(wallpaper.overlay.textColor);
            overlayText.setVisibility(View.VISIBLE);
        } else {
            overlayText.setVisibility(View.GONE);
        }

        TextView titleText = findViewById(R.id.title);
        // "Not Available" marks a missing title: the view is hidden, though its text is still set.
        // The notification titles in DownloadTask check the same marker.
        if (wallpaper.title.equals("Not Available")) {
            titleText.setVisibility(View.GONE);
        }
        titleText.setText(wallpaper.title);

        TextView uploaderText = findViewById(R.id.uploader);
        uploaderText.setText(wallpaper.uploader);

        TextView labelCategory = findViewById(R.id.labelCategory);

        TextView cameraLabel = findViewById(R.id.label_camera);
        TextView isoLabel = findViewById(R.id.label_iso);
        TextView exposureLabel = findViewById(R.id.label_exposure);
        TextView dateLabel = findViewById(R.id.label_date);
        // Each metadata value that is not null fills its label and makes the label's parent row
        // visible; a null value leaves that row as the layout has it.
        if (wallpaper.camera != null) {
            cameraLabel.setText(wallpaper.camera);
            View view = (View) cameraLabel.getParent();
            view.setVisibility(View.VISIBLE);
        }
        if (wallpaper.iso != null) {
            isoLabel.setText(wallpaper.iso);
            View view = (View) isoLabel.getParent();
            view.setVisibility(View.VISIBLE);
        }
        if (wallpaper.exposure != null) {
            exposureLabel.setText(wallpaper.exposure);
            View view = (View) exposureLabel.getParent();
            view.setVisibility(View.VISIBLE);
        }
        if (wallpaper.date != null) {
            dateLabel.setText(wallpaper.date);
            View view = (View) dateLabel.getParent();
            view.setVisibility(View.VISIBLE);
        }

        ImageView location = findViewById(R.id.location);
        // The location icon is shown only when both coordinates are nonzero. A tap builds a geo
        // URI, so latitude 48.85 and longitude 2.35 give "geo:48.85,2.35?q=48.85,2.35", and the
        // intent is limited to the Google Maps package.
        if (wallpaper.latitude != 0 && wallpaper.longitude != 0) {
            location.setVisibility(View.VISIBLE);
            location.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Uri gmmIntentUri = Uri.parse("geo:" + wallpaper.latitude +
                            "," + wallpaper.longitude +
                            "?q=" + wallpaper.latitude +"," + wallpaper.longitude);
                    Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                    mapIntent.setPackage("com.google.android.apps.maps");
                    startActivity(mapIntent);
                }
            });
        }

        // A non-empty category becomes a link that opens CategoryActivity with a "category" extra;
        // null or "" hides the whole parent row.
        if (wallpaper.category != null && !wallpaper.category.equals("")) {
            labelCategory.setText(wallpaper.category);
            labelCategory.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(WallpaperActivity.this, CategoryActivity.class);
                    intent.putExtra("category", wallpaper.category);
                    startActivity(intent);
                }
            });
        } else {
            View view = (View) labelCategory.getParent();
            view.setVisibility(View.GONE);
        }
        // The underline is set in both branches, also when the row is hidden.
        labelCategory.setPaintFlags(labelCategory.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        TextView labelCollection = findViewById(R.id.labelCollection);
        // Collection works like category, with CollectionActivity and a "collection" extra; when
        // empty, the label's text is also cleared before the row is hidden.
        if (wallpaper.collectionName != null && !wallpaper.collectionName.equals("")) {
            labelCollection.setText(wallpaper.collectionName);
            labelCollection.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(WallpaperActivity.this, CollectionActivity.class);
                    intent.putExtra("collection", wallpaper.collectionName);
                    startActivity(intent);
                }
            });
        } else {
            labelCollection.setText(null);
            View view = (View) labelCollection.getParent();
            view.setVisibility(View.GONE);
        }
        labelCollection.setPaintFlags(labelCollection.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        ImageButton favoriteButton = findViewById(R.id.favorite_button);
        TextView resolutionLabel = findViewById(R.id.label_resolution);
        // Width 1920 and height 1080 give "1920 x 1080".
        resolutionLabel.setText(wallpaper.width + " x " + wallpaper.height);
        TextView sizeLabel = findViewById(R.id.label_size);
        // A size of 5242880 gives the R.string.size text followed by "5.00 MB"; formatBytes shows
        // how.
        sizeLabel.setText(getString(R.string.size) + WallpaperActivity.formatBytes(wallpaper.size, 2));

        saveGroup = findViewById(R.id.save_wallpaper_group);
        saveProgressGroup = findViewById(R.id.save_wallpaper_progress_group);
        deleteGroup = findViewById(R.id.delete_wallpaper_group);

        saveProgressBar = findViewById(R.id.save_wallpaper_progressbar);
        loadingBar = findViewById(R.id.loadingBar);

        // Shows delete or save according to whether the file is already on disk, without starting
        // a download.
        updateSaveState(false);
        saveGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // Permission is requested only when both storage permissions are denied. The
                    // request does not block, so the code below runs at once, whatever the user
                    // answers.
                    if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            != PackageManager.PERMISSION_GRANTED &&
                            checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                                    != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(WallpaperActivity.this, new String[]{
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                        Manifest.permission.READ_EXTERNAL_STORAGE},
                                0);
                    }
                }
                // updateSaveState(true) starts a download when the file is missing. Each tap also
                // marks the wallpaper as a favorite and logs a saved event with its id.
                updateSaveState(true);
                addToFavorites();

                Bundle bundle = new Bundle();
                bundle.putString("id", wallpaper.id);
                eventLogger.logEvent(Analytics.wallpaperSaved, bundle);
            }
        });

        deleteGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            != PackageManager.PERMISSION_GRANTED &&
                            checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                                    != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(WallpaperActivity.this, new String[]{
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                        Manifest.permission.READ_EXTERNAL_STORAGE},
                                0);
                    }
                }
                // The file is deleted only if it exists, and only then are the buttons switched
                // back to save.
                File file = new File(wallpaper.getDownloadPath(getApplicationContext()));
                if (file.exists()) {
                    file.delete();
                    updateSaveState(false);
                }
            }
        });

        final Context context = getApplicationContext();
        AdManager adManager = AdManager.getInstance(context);
        NativeAd nativeAd = adManager.getNativeAd(context);
        // The ad section is filled only when AdManager returns an ad that has finished loading.
        // The first divider is then hidden and the ad area gets the same translucent black as the
        // title strip.
        if (nativeAd != null && nativeAd.isAdLoaded()) {
            findViewById(R.id.nativeAdHolder).setVisibility(View.VISIBLE);
            findViewById(R.id.nativeAdHolder).setBackgroundColor(Color.argb(100, 0, 0, 0));
            findViewById(R.id.nativeAdView).setBackgroundColor(Color.argb(100, 0, 0, 0));
            findViewById(R.id.firstDivider).setVisibility(View.GONE);
            String nativeAdTitle = nativeAd.getAdTitle();
            nativeAd.getAdSubtitle();
            NativeAd.Image nativeAdIcon = nativeAd.getAdIcon();
            nativeAd.getAdCoverImage();
            String nativeAdCallToAction = nativeAd.getAdCallToAction();
            String nativeAdText = nativeAd.getAdBody();
            nativeAd.getAdSocialContext();

            ImageView adImageView = findViewById(R.id.adImageView);
            // The icon is loaded through Picasso; the title, body and call-to-action texts fill
            // their views.
            Picasso.with(context).load(nativeAdIcon.getUrl()).into(adImageView);

            TextView adTitle = findViewById(R.id.adTitle);
            adTitle.setText(nativeAdTitle);
            TextView adDescription = findViewById(R.id.adDescription);
            adDescription.setText(nativeAdText);
            Button adAction = findViewById(R.id.adAction);
            adAction.setText(nativeAdCallToAction);
            // Hands the ad view to the ad library so it handles taps on it.
            nativeAd.registerViewForInteraction(findViewById(R.id.nativeAdView));
        }



        // Both links are needed. The user label opens unsplashLink1 and the license label opens
        // unsplashLink2, each through an ACTION_VIEW intent.
        if (wallpaper.unsplashLink1 != null && wallpaper.unsplashLink2 != null) {
            findViewById(R.id.unsplashHolder).setVisibility(View.VISIBLE);

            TextView labelUnsplashUser = findViewById(R.id.labelUnsplashUser);
            labelUnsplashUser.setText(wallpaper.uploader);
            TextView labelUnsplashLicense = findViewById(R.id.labelUnsplashLicense);
            labelUnsplashLicense.setText(R.string.unsplash);

            labelUnsplashUser.setPaintFlags(labelCategory.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            labelUnsplashLicense.setPaintFlags(labelCategory.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

            labelUnsplashUser.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(wallpaper.unsplashLink1));
                    startActivity(intent);
                }
            });

            labelUnsplashLicense.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(wallpaper.unsplashLink2));
                    startActivity(intent);
                }
            });
        }

        final ViewGroup favoriteGroup = findViewById(R.id.favorite_group);
        favoriteGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles the stored favorite state, swaps the heart icon, shows a Snackbar and
                // logs an add or remove event with the id and the activity name.
                if (favorites.isFavoriteWallpaper(wallpaper)) {
                    favorites.removeFavoriteWallpaper(wallpaper);
                    ImageButton favoriteButton = findViewById(R.id.favorite_button);
                    favoriteButton.setImageResource(R.drawable.ic_favorite_border_24);
                    Snackbar.make(rootView, "Favorite Removed", Snackbar.LENGTH_LONG).show();
                    Bundle bundle = new Bundle();
                    bundle.putString("id", wallpaper.id);
                    bundle.putString("activity", "WallpaperActivity");
                    eventLogger.logEvent(Analytics.wallpaperFavoriteRemoved, bundle);
                } else {
                    favorites.addFavoriteWallpaper(wallpaper);
                    ImageButton favoriteButton = findViewById(R.id.favorite_button);
                    favoriteButton.setImageResource(R.drawable.ic_favorite_24);
                    Snackbar.make(rootView, "Favorite Added", Snackbar.LENGTH_LONG).show();
                    Bundle bundle = new Bundle();
                    bundle.putString("id", wallpaper.id);
                    bundle.putString("activity", "WallpaperActivity");
                    eventLogger.logEvent(Analytics.wallpaperFavoriteAdded, bundle);
                }
            }
        });
        // The GestureDetector gets every touch event. Returning true for all of them, ACTION_DOWN
        // included, keeps the rest of each gesture coming to this listener, and the detector needs
        // that to see a double tap.
        thumbnail.setOnTouchListener(new View.OnTouchListener() {

            // Double tap on the image toggles the favorite state
            private GestureDetector gestureDetector = new GestureDetector(WallpaperActivity.this, new GestureDetector.SimpleOnGestureListener(){
                @Override
                public boolean onDoubleTap(MotionEvent e) {
                    // A double tap reuses the favorite group's click handler, so the toggle,
                    // Snackbar and logging are the same as a tap on the button.
                    favoriteGroup.callOnClick();
                    return super.onDoubleTap(e);
                }
            });

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                gestureDetector.onTouchEvent(event);
                return true;
            }
        });
        final ImageButton setWallpaperButton = findViewById(R.id.set_wallpaper_button);
        setGroup = findViewById(R.id.set_wallpaper_group);
        setProgressGroup = findViewById(R.id.set_wallpaper_progress_group);
        setGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(WallpaperActivity.this, new String[]{
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                },
                                0);
                    }
                    // Write storage and coarse location are requested separately, both with
                    // request code 0; neither request blocks the steps below.
                    if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                            != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(WallpaperActivity.this, new String[]{
                                        Manifest.permission.ACCESS_COARSE_LOCATION,
                                },
                                0);
                    }
                }
                // The set button is swapped for its progress view here.
                // WallpaperSetTask.onPreExecute, or a failed download, swaps them back.
                setProgressGroup.setVisibility(View.VISIBLE);
                setGroup.setVisibility(View.GONE);
                // The target file is the wallpaper's download path, the same path that save,
                // delete, set-as and customize check.
                final File file = new File(wallpaper.getDownloadPath(getApplicationContext()));
                if (file.exists()) {
                    try {
                        // An existing file is applied at once, and the wallpaper is also marked as
                        // a favorite.
                        new WallpaperSetTask(file.getPath()).execute(new Void[0]);
                        addToFavorites();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // The Snackbar appears only for files over 5 MB; see showWaitMessage.
                    showWaitMessage();
                    // The download drives saveProgressBar, and its onPreExecute also swaps the
                    // save group for its progress view. The callback runs only if the download was
                    // not moved to a notification by onPause.
                    new DownloadTask(wallpaper.url, file.getPath(), saveProgressBar, new DownloadCallback() {
                        @Override
                        public void onResult(Boolean success) {
                            if (success) {
                                try {
                                    new WallpaperSetTask(file.getPath()).execute(new Void[0]);
                                    addToFavorites();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else {
                                // A failed download brings the set button back in place of its
                                // progress view.
                                setProgressGroup.setVisibility(View.GONE);
                                setGroup.setVisibility(View.VISIBLE);
                            }
                        }
                    }).execute(new Void[0]);
                }
            }
        });

        // A long press hands the file to other apps through an ACTION_ATTACH_DATA chooser, the
        // system "set as" flow, and downloads the file first when it is missing.
        setGroup.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            != PackageManager.PERMISSION_GRANTED &&
                            checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                                    != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(WallpaperActivity.this, new String[]{
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                        Manifest.permission.READ_EXTERNAL_STORAGE},
                                0);
                    }
                }
                final File file = new File(wallpaper.getDownloadPath(getApplicationContext()));
                if (file.exists()) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            Uri contentUri = FileProvider.getUriForFile(context, "com.example.wallzy.provider", file);
                            intent.setDataAndType(contentUri, "image/*");
                        } else {
                            Uri uri = Uri.fromFile(file);
                            intent.setDataAndType(uri, "image/*");
                        }
                        intent.putExtra("jpg", "image/*");
                        // The read grant lets the chosen app open the content URI.
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        startActivityForResult(Intent.createChooser(intent, getString(R.string.set_as)), 0);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    showWaitMessage();
                    new DownloadTask(wallpaper.url, file.getPath(), saveProgressBar, new DownloadCallback() {
                        @Override
                        public void onResult(Boolean success) {
                            try {
                                if (success) {
                                    // The chooser opens only after a successful download; on
                                    // failure nothing more happens here, and onDownloadFinished
                                    // has already reset the save buttons.
                                    Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                        Uri contentUri = FileProvider.getUriForFile(context, "com.example.wallzy.provider", file);
                                        intent.setDataAndType(contentUri, "image/*");
                                    } else {
                                        Uri uri = Uri.fromFile(file);
                                        intent.setDataAndType(uri, "image/*");
                                    }
                                    intent.putExtra("jpg", "image/*");
                                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    startActivityForResult(Intent.createChooser(intent, getString(R.string.set_as)), 0);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }).execute(new Void[0]);
                }
                // Returning true consumes the long press, so the normal click handler does not
                // also run.
                return true;
            }
        });

        final ViewGroup customizeGroup = findViewById(R.id.customize_wallpaper_group);
        final ViewGroup customizeProgressGroup = findViewById(R.id.customize_wallpaper_progress_group);

        // Wallpapers with an overlay hide the set button, and the customize button and its
        // progress view get weight 2 to take up its space.
        if (wallpaper != null && wallpaper.overlay != null) {
            setGroup.setVisibility(View.GONE);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) customizeGroup.getLayoutParams();
            params.weight = 2.0f;
            customizeGroup.setLayoutParams(params);

            params = (LinearLayout.LayoutParams) customizeProgressGroup.getLayoutParams();
            params.weight = 2.0f;
            customizeProgressGroup.setLayoutParams(params);
        }

        customizeGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            != PackageManager.PERMISSION_GRANTED &&
                            checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                                    != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(WallpaperActivity.this, new String[]{
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                        Manifest.permission.READ_EXTERNAL_STORAGE},
                                0);
                    }
                    if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(WallpaperActivity.this, new String[]{
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                },
                                0);
                    }
                }
                // The progress view replaces the customize button. Both branches bring the button
                // back, once the editor has been started or the download has ended, whether it
                // worked or not.
                customizeProgressGroup.setVisibility(View.VISIBLE);
                customizeGroup.setVisibility(View.GONE);
                File file = new File(wallpaper.getDownloadPath(getApplicationContext()));
                if (file.exists()) {
                    try {
                        // The editor gets the file path and the wallpaper as a JSON string.
                        Intent intent = new Intent(WallpaperActivity.this, WallpaperEditerActivity.class);
                        intent.putExtra("filePath", wallpaper.getDownloadPath(getApplicationContext()));
                        intent.putExtra("wallpaper", wallpaper.toJson().toString());
                        startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    customizeProgressGroup.setVisibility(View.GONE);
                    customizeGroup.setVisibility(View.VISIBLE);
                } else {
                    showWaitMessage();
                    // The callback brings the customize button back even on failure, but only if
                    // the download was not moved to a notification.
                    new DownloadTask(wallpaper.url, file.getPath(), saveProgressBar, new DownloadCallback() {
                        @Override
                        public void onResult(Boolean success) {
                            if (success) {
                                try {
                                    Intent intent = new Intent(WallpaperActivity.this, WallpaperEditerActivity.class);
                                    intent.putExtra("filePath", wallpaper.getDownloadPath(getApplicationContext()));
                                    intent.putExtra("wallpaper", wallpaper.toJson().toString());
                                    startActivity(intent);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            customizeProgressGroup.setVisibility(View.GONE);
                            customizeGroup.setVisibility(View.VISIBLE);
                        }
                    }).execute(new Void[0]);
                }
            }
        });

        // Only the favorite case sets the icon here; otherwise the button keeps the icon it
        // already has.
        if (favorites.isFavoriteWallpaper(wallpaper)) {
            favoriteButton.setImageResource(R.drawable.ic_favorite_24);
        }

        setTitle(null);
    }

    void showWaitMessage() {
        // 5 * 1024 * 1024 = 5,242,880 bytes. Above that, the Snackbar tells the user they will be
        // notified, which is the notification onPause starts for a running download.
        if (wallpaper != null && wallpaper.size > 5 * 1024 * 1024) {
            Snackbar.make(rootView, "No need to wait. we will notify you", Snackbar.LENGTH_LONG).show();
        }
    }

    void addToFavorites() {
        // Acts only when the wallpaper is not yet a favorite, so repeated saves or sets log the
        // add event once per addition.
        if (!favorites.isFavoriteWallpaper(wallpaper)) {
            favorites.addFavoriteWallpaper(wallpaper);
            ImageButton favoriteButton = findViewById(R.id.favorite_button);
            favoriteButton.setImageResource(R.drawable.ic_favorite_24);

            Bundle bundle = new Bundle();
            bundle.putString("id", wallpaper.id);
            bundle.putString("activity", "WallpaperActivity");
            eventLogger.logEvent(Analytics.wallpaperFavoriteAdded, bundle);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home (up) uses finishAfterTransition on Lollipop and later, so the activity's transition
        // runs in reverse. Every menu item returns true.
        switch (item.getItemId()) {
            case android.R.id.home:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    finishAfterTransition();
                } else {
                    finish();
                }
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            finishAfterTransition();
        } else {
            finish();
        }
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        // The flag turns on the review check in onResume, and the thumbnail bitmap is dropped
        // while the screen is hidden.
        paused = true;
        thumbnail.setImageBitmap(null);
        // A download that is still running is moved to notification mode; from then on its
        // progress and result go to notifications instead of the callback.
        if (downloadTask != null && !downloadTask.isCancelled() && downloadTask.getStatus() != AsyncTask.Status.FINISHED) {
            downloadTask.showDownloadNotification();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        // Reloads the thumbnail that onPause cleared.
        if (wallpaper != null) {
            Picasso.with(getApplicationContext()).load(wallpaper.thumbUrl)
                    .into(thumbnail);
        }

        if (paused) {
            Context ctx = getApplicationContext();
            PreferenceStore pref = PreferenceStore.getInstance(ctx);
            // The dialog is shown when the stored "wallpapersSet" count reaches the remote
            // "show_dialog_after" value, "show_review_dialog" is true and the dialog has not been
            // shown before. For example, with a count of 3 and a threshold of 3, it is shown.
            int wallpapersSet = pref.getInt("wallpapersSet");
            if (wallpapersSet >= remoteConfig.getLong("show_dialog_after") &&
                    remoteConfig.getBoolean("show_review_dialog") &&
                    !pref.getBoolean("app_review_dialog_shown", false)) {

                showReviewDialog();
                // Storing the flag limits the dialog to one appearance while the preference
                // remains.
                pref.putBoolean("app_review_dialog_shown", true);
            }
        }

        super.onResume();
    }

    void showReviewDialog() {
        // A two-step rating dialog at the bottom of the screen with its own theme and animation;
        // each button's tag says which step a tap belongs to.
        final Dialog dialog = new Dialog(WallpaperActivity.this, R.style.DialogTheme);
        eventLogger.logEvent("app_rate_dialog_shown", new Bundle());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.app_review_dialog_layout);

        // The button tags track the step of the dialog the user is in
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // "Yes1" (the user likes the app): the question becomes the rating prompt, the
                // buttons are relabeled and retagged "Yes2" and "No2", and the like and rate
                // events are logged.
                if (v.getTag().equals("Yes1")) {
                    TextView quesLabel = dialog.findViewById(R.id.ques_label);
                    quesLabel.setText(R.string.rate_app_1);

                    TextView yesBtn = dialog.findViewById(R.id.positive_btn);
                    yesBtn.setText(R.string.sure);
                    dialog.findViewById(R.id.positive_btn).setTag("Yes2");

                    TextView noBtn = dialog.findViewById(R.id.negative_btn);
                    noBtn.setText(R.string.not_now);
                    dialog.findViewById(R.id.negative_btn).setTag("No2");

                    eventLogger.logEvent("app_like", new Bundle());
                    eventLogger.logEvent(Analytics.ratedPs, new Bundle());
                } else if (v.getTag().equals("No1")) {
                    TextView quesLabel = dialog.findViewById(R.id.ques_label);
                    quesLabel.setText(R.string.thanks_for_feedback);

                    TextView yesBtn = dialog.findViewById(R.id.positive_btn);
                    yesBtn.setVisibility(View.GONE);

                    TextView noBtn = dialog.findViewById(R.id.negative_btn);
                    noBtn.setText(R.string.dismiss);
                    dialog.findViewById(R.id.negative_btn).setTag("No3");

                    eventLogger.logEvent("app_dislike", new Bundle());
                } else if (v.getTag().equals("Yes2")) {
                    try {
                        // Opens the store listing through the market scheme; if no app handles it,
                        // the ActivityNotFoundException is caught and the web page opens instead.
                        // Then the redirect is logged and the dialog dismissed.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.wallzy")));
                    } catch (ActivityNotFoundException anfe) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.example.wallzy")));
                    }
                    eventLogger.logEvent("app_rate_redirected", new Bundle());
                    dialog.dismiss();
                } else if (v.getTag().equals("No2")) {
                    dialog.dismiss();
                } else if (v.getTag().equals("No3")) {
                    dialog.dismiss();
                }
            }
        };
        // Both buttons share one listener; the first tags, "Yes1" and "No1", start the first step.
        dialog.findViewById(R.id.positive_btn).setOnClickListener(listener);
        dialog.findViewById(R.id.positive_btn).setTag("Yes1");

        dialog.findViewById(R.id.negative_btn).setOnClickListener(listener);
        dialog.findViewById(R.id.negative_btn).setTag("No1");

        Window window = dialog.getWindow();
        if (window != null) {
            // Full width, height fitted to the content, anchored to the bottom, with the
            // PauseDialogAnimation style for enter and exit.
            WindowManager.LayoutParams params = window.getAttributes();
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            params.gravity = Gravity.BOTTOM;
            params.windowAnimations = R.style.PauseDialogAnimation;
            window.setAttributes(params);
        }
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Chooses between the delete button and the save button from whether the file exists, and
     * always hides the save progress view. With startDownload true and no file, it starts a
     * download that has no callback. Any exception, including one from a missing wallpaper, is
     * printed and leaves the buttons as they were.
     */
    void updateSaveState(Boolean startDownload) {
        try {
            File file = new File(wallpaper.getDownloadPath(getApplicationContext()));
            if (file.exists()) {
                deleteGroup.setVisibility(View.VISIBLE);
                saveGroup.setVisibility(View.GONE);
                saveProgressGroup.setVisibility(View.GONE);
            } else {
                deleteGroup.setVisibility(View.GONE);
                saveGroup.setVisibility(View.VISIBLE);
                saveProgressGroup.setVisibility(View.GONE);
                if (startDownload) {
                    showWaitMessage();
                    // With no callback, the result only comes back through onDownloadFinished,
                    // which calls updateSaveState(false) again to show the new state.
                    new DownloadTask(wallpaper.url, file.getPath(), saveProgressBar).execute(new Void[0]);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Scales a byte count into the largest unit that keeps the value under 1024 and formats it
     * with the given number of decimals. For 5242880 with precision 2: 5242880 / 1024 = 5120, 5120
     * / 1024 = 5, so i = 2 and the result is "5.00 MB"; 512 stays "512.00 bytes".
     */
    public static String formatBytes(double bytes, int precision) {
        String[] units = {"bytes", "KB",
                "MB", "GB", "TB", "PB", "EB", "ZB", "YB"};
        int i = 0;
        // Divides while the value is at least 1024 and units are left; each division moves one
        // step along the units array.
        while (i < units.length && !(bytes < 1024)) {
            bytes /= 1024;
            i++;
        }
        return String.format("%." + precision + "f", bytes) + " " + units[i];
    }

    /**
     * The percentage runs from 0 to 100, and done is true once the stream has ended.
     */
    interface ProgressListener {
        void onProgress(double percentage, boolean done);
    }
    /**
     * Gets the download result; onDownloadFinished calls it only when the download was not moved
     * to a notification.
     */
    interface DownloadCallback {
        void onResult(Boolean status);
    }

    // Reports the download progress in percent while the body is read
    private static class ProgressResponseBody extends ResponseBody {
        /**
         * The wrapped body; content type and length are passed through unchanged.
         */
        private final ResponseBody delegate;
        private final ProgressListener progressListener;
        private BufferedSource bufferedSource;

        public ProgressResponseBody(ResponseBody delegate, ProgressListener listener) {
            this.delegate = delegate;
            this.progressListener = listener;
        }
        @Override public MediaType contentType() {
            return this.delegate.contentType();
        }
        @Override public long contentLength() {
            return this.delegate.contentLength();
        }
        /**
         * The counting source is created once and cached, so every read goes through the same
         * wrapper and its byte total keeps growing.
         */
        @Override public BufferedSource source() {
            if (this.bufferedSource == null) {
                this.bufferedSource = Okio.buffer(this.wrapSource(this.delegate.source()));
            }
            return this.bufferedSource;
        }
        private Source wrapSource(Source source) {
            return new ForwardingSource(source) {
                long totalBytesRead = 0L;
                // Reads past the end return -1, which is left out of the total and sets done. The
                // percentage is computed in long arithmetic, so 1,000,000 of 3,000,000 bytes gives
                // 100 * 1000000 / 3000000 = 33.
                @Override public long read(Buffer sink, long byteCount) throws IOException {
                    long bytesRead = 0;
                    try {
                        bytesRead = super.read(sink, byteCount);
                        totalBytesRead += bytesRead != -1 ? bytesRead : 0;
                        ProgressResponseBody.this.progressListener.onProgress(100 *
                                totalBytesRead/ProgressResponseBody.this.delegate.contentLength(), bytesRead == -1);
                    } catch (Exception e) {
                        e.printStackTrace();
                        throw new IOException();
                    }
                    return bytesRead;
                }
            };
        }
    }

    /**
     * Downloads url to filePath on a background thread. In the foreground it drives progressBar
     * and finally calls the callback. After showDownloadNotification it shows progress in a
     * notification and ends with a "downloaded" or "error" notification.
     */
    class DownloadTask extends AsyncTask {

        String url;
        String filePath;
        long startTime;

        /**
         * Thumbnail loaded by Picasso in showDownloadNotification; when present, it becomes the
         * big picture of the downloaded notification.
         */
        Bitmap previewBitmap;
        DownloadCallback callback;
        ProgressBar progressBar;

        /**
         * The notification fields are created in showDownloadNotification and are null before
         * that, so onProgressUpdate and onDownloadFinished use them only when cancelled is true.
         */
        NotificationManager notificationManager;
        Notification.Builder notificationBuilder;
        Notification notification;
        ProgressResponseBody progressBody;
        // Set once the download goes on in the background with a progress notification
        boolean cancelled = false;
        /**
         * nanoTime of the last remaining-time update. It starts at 0, so the first update with
         * progress above 0 normally passes the one-second check.
         */
        long lastNotifyTime;

        /**
         * Called on the download thread; publishProgress moves each value to the UI thread.
         * Progress is rounded up with ceil, and the end of the stream is sent as 101.
         */
        final ProgressListener progressListener = new ProgressListener() {
            @Override
            public void onProgress(double percentage, boolean done) {
                if (!done) {
                    publishProgress(new Integer[]{(int) Math.ceil(percentage)});
                } else {
                    publishProgress(new Integer[]{101});
                }
            }
        };

        /**
         * Seconds per unit, in step with timeUnits; Integer.MAX_VALUE closes the last range, so
         * any smaller count gets a unit.
         */
        public int[] timeThresholds = { 1, 60, 60*60, 60*60*24, 60*60*24*7, 60*60*24*365, Integer.MAX_VALUE};

        public String[] timeUnits = {"sec", "min", "hour", "day", "week", "year"};

        /**
         * Both constructors reset the bar to 0 of 100; this one leaves callback null, so the task
         * ends with no callback.
         */
        DownloadTask(String url, String filePath, ProgressBar progressBar) {
            this.url = url;
            this.filePath = filePath;
            this.progressBar = progressBar;
            progressBar.setMax(100);
            progressBar.setProgress(0);
        }

        DownloadTask(String url, String filePath, ProgressBar progressBar, DownloadCallback callback) {
            this.url = url;
            this.filePath = filePath;
            this.progressBar = progressBar;
            this.callback = callback;
            progressBar.setMax(100);
            progressBar.setProgress(0);
        }

        /**
         * Switches the task to notification mode. It may run once per pause, but the builder null
         * check means the notification is built and posted only the first time.
         */
        void showDownloadNotification() {
            cancelled = true;
            if (notificationManager == null) {
                notificationManager = (NotificationManager) WallpaperActivity.this.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            }
            if (notificationBuilder == null) {
                notificationBuilder = new Notification.Builder(WallpaperActivity.this.getApplicationContext());
                notificationBuilder.setAutoCancel(true);
                notificationBuilder.setOngoing(true);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    notificationBuilder.setCategory(Notification.CATEGORY_PROGRESS);
                }

                notificationBuilder.setSmallIcon(R.drawable.ic_notification_icon);
                // Back-dates the notification time to the start of the download. Started 5 s ago,
                // it is now minus 5000 ms (5,000,000,000 ns / 1,000,000).
                notificationBuilder.setWhen(System.currentTimeMillis() - (System.nanoTime() - startTime) / 1000000);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    notificationBuilder.setCategory(Notification.CATEGORY_STATUS);
                }
                // The title uses "Wallpaper by <uploader>" for the "Not Available" marker,
                // "<title> by <uploader>" otherwise, and "Wallpaper" when there is no title.
                if (wallpaper != null && wallpaper.title != null) {

                    if (wallpaper.title.equals("Not Available") && wallpaper.uploader != null) {
                        notificationBuilder.setContentTitle("Wallpaper by " + wallpaper.uploader);
                    } else {
                        notificationBuilder.setContentTitle((wallpaper.title + " by " + wallpaper.uploader));
                    }
                } else {
                    notificationBuilder.setContentTitle("Wallpaper");
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    notificationBuilder.setContentText("Please wait...");
                }

                Intent activityIntent = new Intent(WallpaperActivity.this, WallpaperActivity.class);
                // The content intent reopens this activity with the wallpaper JSON, which onCreate
                // reads through the "json" extra. Its request code is the id plus one, as in
                // showDownloadedNotification, so each wallpaper keeps its own intent.
                activityIntent.putExtra("json", wallpaper.toJson().toString());
                // FLAG_ONE_SHOT lets this PendingIntent be sent only once.
                PendingIntent callingIntent = PendingIntent.getActivity(WallpaperActivity.this, Integer.parseInt(wallpaper.id) + 1, activityIntent, PendingIntent.FLAG_ONE_SHOT);
                notificationBuilder.setContentIntent(callingIntent);

                // For a real title, this replaces the title set above with "Saving <title>".
                if (!wallpaper.title.equals("Not Available")) {
                    notificationBuilder.setContentTitle("Saving " + wallpaper.title);
                }

                // Indeterminate until onProgressUpdate reports the first real percentage.
                notificationBuilder.setProgress(100, 0, true);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    notification = notificationBuilder.build();
                } else {
                    notification = notificationBuilder.getNotification();
                }
                // Posted under the numeric wallpaper id. Progress updates and the final
                // notification reuse this id, and showWallpaper cancels it.
                notificationManager.notify(Integer.parseInt(wallpaper.id), notification);

                // The Picasso target stores the loaded thumbnail for showDownloadedNotification;
                // if the load fails, the notification has no big picture.
                Target previewTarget = new Target() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                        DownloadTask.this.previewBitmap = bitmap;
                    }

                    @Override
                    public void onBitmapFailed(Drawable errorDrawable) {

                    }

                    @Override
                    public void onPrepareLoad(Drawable placeHolderDrawable) {

                    }
                };
                if (wallpaper.thumbUrl != null) {
                    Picasso.with(getApplicationContext()).load(wallpaper.thumbUrl).into(previewTarget);
                }

            }
        }

        @Override
        protected void onPreExecute() {
            // Registers itself so onPause can find it, then shows the save progress view in place
            // of both the save and delete buttons.
            downloadTask = this;
            deleteGroup.setVisibility(View.GONE);
            saveProgressGroup.setVisibility(View.VISIBLE);
            saveGroup.setVisibility(View.GONE);
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(Object[] values) {
            // Each array holds one Integer from publishProgress; ProgressBar clamps 101 to its max
            // of 100.
            Integer[] progress = (Integer[]) values;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                progressBar.setProgress(progress[0], true);
            } else {
                progressBar.setProgress(progress[0]);
            }
            if (cancelled) {
                // The final full read (100) and the end-of-stream marker (101) come before the file
                // is written; onDownloadFinished posts the finished notification after it.
                if (progress[0] < 100) {
                    notificationBuilder.setProgress(100, progress[0], false);
                    // Percent 0 is skipped, so the remaining-time estimate never divides by zero.
                    if (progress[0] > 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        int percent = progress[0];
                        int leftovers = 100 - percent;
                        long expected;
                        long current = System.nanoTime();

                        // Update the remaining time at most once per second
                        if (((current - lastNotifyTime) / 1000000000) >= 1) {
                            lastNotifyTime = current;

                            long spent = current - startTime;
                            // Time per percent times the percent left. After 20 s at 40 percent:
                            // 20,000,000,000 / 40 * 60 = 30,000,000,000 ns, which is 30 s, shown
                            // as "30 secs left".
                            expected = (spent / percent) * leftovers;
                            notificationBuilder.setContentText(formatRemaining((int) (expected / 1000000000)) + " left");
                        }

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            notification = notificationBuilder.build();
                        } else {
                            notification = notificationBuilder.getNotification();
                        }
                        // The notification is posted again on every update above 0, even when the
                        // remaining-time text was not refreshed.
                        notificationManager.notify(Integer.parseInt(wallpaper.id), notification);
                    }
                }
            }
            super.onProgressUpdate(values);
        }

        /**
         * Finds the first threshold above seconds and divides by the one before it. 30 gives 30 /
         * 1 = "30 secs"; 3700 is below 86400, so 3700 / 3600 = "1 hour"; 0 gives "0 sec". Only
         * counts above 1 get the plural s.
         */
        String formatRemaining(int seconds) {
            String suffix = "";
            int fraction;
            for (int i = 1; i < timeThresholds.length; i++) {
                if (seconds < timeThresholds[i]) {
                    fraction = seconds / timeThresholds[i-1];
                    suffix = fraction + " " + timeUnits[i-1];
                    if (fraction > 1) {
                        suffix += "s";
                    }
                    break;
                }
            }
            return suffix;
        }

        @Override
        protected Object doInBackground(Object[] voids) {
            // The task uses the raw AsyncTask type, so the background and result methods cast to
            // and from Object.
            return this.downloadFile((Void[]) voids);
        }

        @Override
        protected void onPostExecute(Object item) {
            // Runs on the UI thread with the Boolean from downloadFile.
            onDownloadFinished((Boolean) item);
        }

        /**
         * Builds the final notification: big picture if the preview loaded, a title like the
         * progress one with " Downloaded" added, high priority, default sound and vibration, and
         * auto-cancel on tap.
         */
        void showDownloadedNotification() {

            NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext());
            NotificationCompat.BigPictureStyle bigPictureStyle =
                    new NotificationCompat.BigPictureStyle();
            if (previewBitmap != null) {
                bigPictureStyle.bigPicture(previewBitmap);
                builder.setStyle(bigPictureStyle);
            }
            if (wallpaper != null && wallpaper.title != null) {
                if (wallpaper.title.equals("Not Available") && wallpaper.uploader != null){
                    builder.setContentTitle("Wallpaper by " + wallpaper.uploader + " Downloaded");
                    if (previewBitmap != null) {
                        bigPictureStyle.setBigContentTitle("Wallpaper by " + wallpaper.uploader + " Downloaded");
                    }
                } else {
                    builder.setContentTitle(wallpaper.title + " by " + wallpaper.uploader + " Downloaded");
                    if (previewBitmap != null) {
                        bigPictureStyle.setBigContentTitle(wallpaper.title + " by " + wallpaper.uploader + " Downloaded");
                    }
                }

            } else {
                builder.setContentTitle("Wallpaper Downloaded");
                if (previewBitmap != null) {
                    bigPictureStyle.setBigContentTitle("Wallpaper Downloaded");
                }

            }
            builder.setAutoCancel(true);
            builder.setPriority(NotificationCompat.PRIORITY_HIGH);
            builder.setSmallIcon(R.drawable.ic_notification_icon);
            builder.setDefaults(Notification.DEFAULT_ALL);

            int id = Integer.parseInt(wallpaper.id);
            // The ongoing progress notification is cancelled, then the new one is posted under the
            // same id.
            notificationManager.cancel(id);
            Intent activityIntent = new Intent(WallpaperActivity.this, WallpaperActivity.class);
            activityIntent.putExtra("json", wallpaper.toJson().toString());
            // Request codes id + 1, id + 2 and id + 3 keep the three PendingIntents apart; for id
            // 42 they are 43, 44 and 45. FLAG_CANCEL_CURRENT replaces any earlier intent with the
            // same code, so the newest extras are used.
            PendingIntent callingIntent = PendingIntent.getActivity(WallpaperActivity.this, id + 1, activityIntent, PendingIntent.FLAG_CANCEL_CURRENT);

            Intent setWallpaperIntent = new Intent(WallpaperActivity.this, SetWallpaper.class);
            setWallpaperIntent.putExtra("filePath", wallpaper.getDownloadPath(getApplicationContext()));
            setWallpaperIntent.putExtra("wallpaper", wallpaper.toJson().toString());
            // The "Set Wallpaper" action sends a broadcast to SetWallpaper with the file path and
            // the wallpaper JSON, so setting it does not open an activity.
            PendingIntent wallpaperIntent = PendingIntent.getBroadcast(WallpaperActivity.this, id + 2, setWallpaperIntent, PendingIntent.FLAG_CANCEL_CURRENT);


            Intent editorIntent = new Intent(WallpaperActivity.this, WallpaperEditerActivity.class);
            editorIntent.putExtra("filePath", wallpaper.getDownloadPath(getApplicationContext()));
            editorIntent.putExtra("wallpaper", wallpaper.toJson().toString());
            PendingIntent editIntent = PendingIntent.getActivity(WallpaperActivity.this, id + 3, editorIntent, PendingIntent.FLAG_CANCEL_CURRENT);

            builder.setContentIntent(callingIntent);
            builder.addAction(R.drawable.ic_wallpaper_24, "Set Wallpaper", wallpaperIntent);
            // The "Customize" action opens the editor with the same extras the customize button
            // passes.
            builder.addAction(R.drawable.ic_edit_white_24, "Customize", editIntent);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                notification = builder.build();
            } else {
                notification = builder.getNotification();
            }
            notificationManager.notify(id, notification);
        }

        /**
         * Runs on the background thread and returns true only when the whole body has been written
         * to filePath. Any exception, including a response that is not successful, returns false.
         */
        protected Boolean downloadFile(Void... params) {
            Boolean success;
            Request request = new Request.Builder()
                    .url(url)
                    .build();

            try {
                // The start time is taken before the request, and the notification timestamp and
                // the remaining-time estimate both measure from it.
                startTime = System.nanoTime();
                Response response = new OkHttpClient.Builder()
                        .addNetworkInterceptor(new Interceptor() {
                            @Override public Response intercept(Chain chain) throws IOException {
                                Response originalResponse = chain.proceed(chain.request());
                                progressBody = new ProgressResponseBody(originalResponse.body(), progressListener);
                                return originalResponse.newBuilder()
                                        .body(progressBody)
                                        .build();
                            }
                        })
                        .build()
                        .newCall(request).execute();
                // A response that is not successful is closed and turned into an IOException,
                // which the catch below turns into false.
                if (!response.isSuccessful()) {
                    response.close();
                    throw new IOException("Unexpected code " + response);
                }

                // bytes() reads the whole body into memory, which triggers all progress callbacks;
                // the file is written only after that.
                byte[] data = response.body().bytes();
                File outputFile = new File(filePath);

                if(!outputFile.exists()) outputFile.createNewFile();
                FileOutputStream fileOutputStream = new FileOutputStream(filePath);
                try {
                    fileOutputStream.write(data);
                } finally {
                    fileOutputStream.close();
                }

                success = true;
            } catch (Exception e) {
                e.printStackTrace();
                success = false;
            }
            return success;
        }

        protected void onDownloadFinished(Boolean success) {
            // In notification mode, success posts the downloaded notification and failure turns
            // the progress notification into a finished error notification. In the foreground, no
            // notification is posted.
            if (success && cancelled) {
                showDownloadedNotification();
            } else if (cancelled && wallpaper != null && wallpaper.id != null) {
                notificationBuilder.setContentTitle("Error Downloading Wallpaper");
                notificationBuilder.setProgress(0, 0, false);
                notificationBuilder.setOngoing(false);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    notification = notificationBuilder.build();
                } else {
                    notification = notificationBuilder.getNotification();
                }
                notificationManager.notify(Integer.parseInt(wallpaper.id), notification);
            }
            // Asks the media scanner to index the path so other apps can find the image.
            MediaScannerConnection.scanFile(getApplicationContext(),
                    new String[]{filePath}, new String[]{"image/*"}, null);
            // Refreshes the save and delete buttons from whether the file now exists.
            updateSaveState(false);
            // The callback runs only when the download stayed in the foreground.
            if (!cancelled && callback != null) {
                callback.onResult(success);
            }
            super.onPostExecute(success);
        }
    }

    /**
     * Applies the image file at filePath as the system wallpaper on a background thread and
     * reports the result on the screen.
     */
    class WallpaperSetTask extends AsyncTask {

        String filePath;

        @Override
        protected Object doInBackground(Object[] objects) {
            return applyWallpaper((Void[]) objects);
        }

        @Override
        protected void onPostExecute(Object o) {
            showResult((Boolean) o);
        }

        WallpaperSetTask(String filePath) {
            this.filePath = filePath;
        }

        @Override
        protected void onPreExecute() {
            // Brings the set button back in place of its progress view and shows the loading bar
            // while the wallpaper is applied.
            setProgressGroup.setVisibility(View.GONE);
            setGroup.setVisibility(View.VISIBLE);
            loadingBar.setVisibility(View.VISIBLE);
            super.onPreExecute();
        }

        /**
         * Streams the file to WallpaperManager.setStream; the wallpaperSet event is logged only
         * after that returns without an exception. Any exception gives false.
         */
        protected Boolean applyWallpaper(Void... params) {
            Boolean success = false;
            try {
                System.gc();
                WallpaperManager wallpaperManager
                        = WallpaperManager.getInstance(getApplicationContext());
                BufferedInputStream stream = new BufferedInputStream(new FileInputStream(filePath));
                wallpaperManager.setStream(stream);
                stream.close();
                Bundle bundle = new Bundle();
                bundle.putString("id", wallpaper.id);
                eventLogger.logEvent(Analytics.wallpaperSet, bundle);
                success = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return success;
        }

        protected void showResult(Boolean result) {
            loadingBar.setVisibility(View.GONE);
            // Hides the loading bar, reloads the thumbnail and shows "Wallpaper set" only on
            // success with a root view; a failure gets no message.
            Picasso.with(getApplicationContext()).load(wallpaper.thumbUrl)
                    .into(thumbnail);
            if (rootView != null && result) {
                Snackbar.make(rootView, "Wallpaper set", Snackbar.LENGTH_SHORT).show();
            }
            super.onPostExecute(result);
        }
    }
}
