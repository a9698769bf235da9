/*
 * Binds one mixed list of wallpapers, collections, categories, headers, a daily-wallpaper toggle
 * row and native ads to a RecyclerView. onCreateViewHolder inflates a layout per item type and
 * attaches the shared click listeners. onBindViewHolder may first insert an ad ahead of the row,
 * then fills the views, starts entry animations and loads thumbnails with Picasso, recording each
 * ImageView in imageUrls. onViewRecycled cancels loads and drops entries from that map, and
 * pauseImages and resumeImages walk it to clear and reload bitmaps. Favorite taps write through
 * the shared AppDataManager and, on the favorites screen, rebuild the list from it.
 */
package com.sylavik.wallzy;

import android.animation.Animator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.util.Pair;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.ads.NativeAd;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.sylavik.wallzy.holder.AdViewHolder;
import com.sylavik.wallzy.holder.FavoriteViewHolder;
import com.sylavik.wallzy.holder.SeparatorViewHolder;
import com.sylavik.wallzy.holder.TitleThumbViewHolder;
import com.sylavik.wallzy.holder.UploaderGridViewHolder;
import com.sylavik.wallzy.holder.UploaderViewHolder;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

/**
 * One adapter for every list item kind; each item's getType() picks the layout and holder. Click
 * listeners read the item position from the view tag, so every bind must set the tag on the views
 * that carry a listener. Native ads are inserted into the shared items list during binding, which
 * shifts later positions by one; the whole list is rebound right after.
 */
class StreamAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Same list object the caller passed in: refreshItems clears and refills it, and ad insertion
     * adds to it, so the caller sees both changes.
     */
    List<ListItem> items;
    /**
     * Views of the most recently bound TYPE_TEXT row; dailyWallClickListener restyles these rather
     * than the tapped view, and they stay null until such a row has been bound.
     */
    ImageView dailyWallButton;
    TextView dailyWallText;
    /**
     * Green goes with the "turn on" state (row not subscribed), red with the "turn off" state (row
     * is the current subscription), both in binding and in the click listener.
     */
    static int greenColor = Color.parseColor("#4caf50");
    static int redColor = Color.parseColor("#d32f2f");
    Context context;
    /**
     * Scratch field used only inside onViewRecycled; it is reset to null at the end so a later
     * recycle of a type without a thumbnail does not cancel a stale view.
     */
    ImageView recycledView;
    /**
     * When true, favorite toggles rebuild the list from the store and wallpaper taps open without
     * shared-element transitions.
     */
    private Boolean favoriteScreen = false;
    Analytics analytics;
    /**
     * Indices where native ads were inserted, in insertion order; wallpaper binding counts those
     * before a position to pick the animation.
     */
    List<Integer> adPositions = new LinkedList<>();
    private AppDataManager favoriteStore;
    private AdManager adCache;
    private AssetManager assets;
    // Bound thumbnails mapped to the URLs loaded into them
    HashMap<ImageView, String> imageUrls = new HashMap<>();
    /**
     * Wallpaper rows alternate between this animator's fade-in and pop-in; ads, categories and
     * collections use defaultAnimator's slide-in.
     */
    ItemAnimator itemAnimator;
    ScaleFadeAnimator defaultAnimator;

    /**
     * Finds the wallpaper through the position tag on the button, flips its favorite state in the
     * store, swaps the icon at once, logs the change with the wallpaper id, then calls
     * refreshItems, which rebuilds the list only on the favorites screen.
     */
    private View.OnClickListener favoriteWallClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            final int position = (int) view.getTag();
            Wallpaper item = (Wallpaper) items.get(position);
            if (favoriteStore.isFavoriteWallpaper(item)) {
                favoriteStore.removeFavoriteWallpaper(item);
                ((ImageButton) view).setImageResource(R.drawable.ic_favorite_border_low);
                Bundle bundle = new Bundle();
                bundle.putString("id", item.id);
                analytics.logEvent(Analytics.wallpaperFavoriteRemoved, bundle);
            } else {
                favoriteStore.addFavoriteWallpaper(item);
                ((ImageButton) view).setImageResource(R.drawable.ic_favorite_low);
                Bundle bundle = new Bundle();
                bundle.putString("id", item.id);
                analytics.logEvent(Analytics.wallpaperFavoriteAdded, bundle);
            }
            refreshItems();
        }
    };
    /**
     * The position is read when tapped, but the activity opens only once the interstitial step
     * calls onClose, and it then reads items at that index.
     */
    private View.OnClickListener wallpaperClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View rootView) {
            final int position = (int) rootView.getTag();
            adCache.showInterstitialAd(new AdManager.AdCloseListener() {
                @Override
                public void onClose() {
                    Intent intent = new Intent(context, WallpaperActivity.class);
                    // Lets the start work from a context that is not an Activity; the transition
                    // branch below still casts context to Activity.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("json", ((Wallpaper) items.get(position)).toJson().toString());
                    ImageView thumb = (ImageView) rootView.findViewById(R.id.thumb);
                    // Removing the thumb from imageUrls means pauseImages and resumeImages no
                    // longer clear or reload this view after the new screen opens.
                    if (imageUrls.containsKey(thumb)) {
                        imageUrls.remove(thumb);
                    }
                    // startActivity with an options bundle needs API 16; the favorites screen
                    // always opens without a transition.
                    if (Build.VERSION.SDK_INT < 16 || favoriteScreen) {
                        context.startActivity(intent);
                    } else {
                        ActivityOptionsCompat options;
                        // The title pair is included only when the title is shown; bind hides it
                        // (GONE) for wallpapers titled "Not Available", and then only the four
                        // other views are shared.
                        if (rootView.findViewById(R.id.title).getVisibility() == View.VISIBLE) {
                            options = ActivityOptionsCompat.makeSceneTransitionAnimation((Activity) context,
                                    new Pair<>((View) thumb, "thumb"),
                                    new Pair<>(rootView.findViewById(R.id.favorite_button), "favicon"),
                                    new Pair<>(rootView.findViewById(R.id.title), "title"),
                                    new Pair<>(rootView.findViewById(R.id.uploader), "uploader"),
                                    new Pair<>(rootView.findViewById(R.id.section_label), "holder"));
                        } else {
                            options = ActivityOptionsCompat.makeSceneTransitionAnimation((Activity) context,
                                    new Pair<>((View) thumb, "thumb"),
                                    new Pair<>(rootView.findViewById(R.id.favorite_button), "favicon"),
                                    new Pair<>(rootView.findViewById(R.id.uploader), "uploader"),
                                    new Pair<>(rootView.findViewById(R.id.section_label), "holder"));
                        }
                        context.startActivity(intent, options.toBundle());
                    }
                }
            }, context);
        }
    };
    /**
     * Same toggle as for wallpapers, but for collections. It is wired to TYPE_COLLECTION views in
     * onCreateViewHolder.
     */
    private View.OnClickListener favoriteCollectionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            final int position = (int) view.getTag();
            CollectionItem item = (CollectionItem) items.get(position);
            if (favoriteStore.isFavoriteCollection(item)) {
                favoriteStore.removeFavoriteCollection(item);
                ((ImageButton) view).setImageResource(R.drawable.ic_favorite_border_low);
                Bundle b = new Bundle();
                b.putString("collection", item.collectionName);
                analytics.logEvent(Analytics.collectionFavoriteRemoved, b);
            } else {
                favoriteStore.addFavoriteCollection(item);
                ((ImageButton) view).setImageResource(R.drawable.ic_favorite_low);
                Bundle b = new Bundle();
                b.putString("collection", item.collectionName);
                analytics.logEvent(Analytics.collectionFavoriteAdded, b);
            }
            refreshItems();
        }
    };
    /**
     * Opens CollectionActivity with the tapped collection's name; no interstitial step runs first,
     * unlike wallpaper taps.
     */
    private View.OnClickListener collectionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            final int position = (int) view.getTag();
            Intent intent = new Intent(context, CollectionActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("collection", ((CollectionItem) (items.get(position))).collectionName);
            context.startActivity(intent);
        }
    };
    /**
     * Opens CategoryActivity with the tapped category's name, read through the row's position tag.
     */
    private View.OnClickListener categoryClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            final int position = (int) view.getTag();
            Intent intent = new Intent(context, CategoryActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("category", ((CategoryItem) (items.get(position))).name);
            context.startActivity(intent);
        }
    };
    /**
     * Toggles the stored "dailyWallFeed" between this row's text and the default "mainFeed".
     * Example: stored "mainFeed", row text "Nature": stores "Nature" and paints the row red with
     * the off text; a second tap stores "mainFeed" again and paints it green.
     */
    View.OnClickListener dailyWallClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final int position = (int) v.getTag();
            String currentDailyWall = PreferenceStore.getInstance(context).getString("dailyWallFeed", "mainFeed");
            String text = ((TextItem) items.get(position)).text;
            Bundle b = new Bundle();
            b.putString("collection", text);
            if (currentDailyWall.equals(text)) {
                PreferenceStore.getInstance(context).putString("dailyWallFeed", "mainFeed");
                // Restyles the cached views to the same look onBindViewHolder gives this state, so
                // the row matches without a rebind.
                dailyWallButton.setBackgroundColor(greenColor);
                dailyWallText.setText(R.string.daily_wall_text_on);
                ((ViewGroup) dailyWallText.getParent().getParent()).setBackgroundColor(greenColor);
                dailyWallButton.setImageResource(R.drawable.ic_turn_on);
                dailyWallButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                analytics.logEvent(Analytics.collectionUnsubscribed, b);
            } else {
                PreferenceStore.getInstance(context).putString("dailyWallFeed", text);
                dailyWallButton.setBackgroundColor(redColor);
                dailyWallText.setText(R.string.daily_wall_text_off);
                ((ViewGroup) dailyWallText.getParent().getParent()).setBackgroundColor(redColor);
                dailyWallButton.setImageResource(R.drawable.ic_turn_off);
                dailyWallButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                analytics.logEvent(Analytics.collectionSubscribed, b);
            }
        }
    };
    private Interpolator interpolator;
    private int animDuration;
    /**
     * Highest adapter position that has played an entry animation; -1 lets position 0 animate.
     * Wallpaper and ad rows animate only beyond it and are reset otherwise, so scrolling back up
     * does not replay them; category and collection rows animate on every bind and still move it.
     */
    private int lastAnimatedPosition;

    /**
     * Caches singletons for the context; on API 16 and above outside the favorites screen,
     * wallpaper taps cast this context to Activity for the transition.
     */
    StreamAdapter(List<ListItem> items, Context c) {
        this.items = items;
        animDuration = 300;
        interpolator = new LinearInterpolator();
        lastAnimatedPosition = -1;
        context = c;
        favoriteStore = AppDataManager.getInstance(context);
        analytics = Analytics.getInstance(context);
        adCache = AdManager.getInstance(context);
        assets = c.getAssets();
        itemAnimator = new FadeInAnimator();
        defaultAnimator = new ScaleFadeAnimator();
    }

    /**
     * Decides whether later favorite toggles make refreshItems rebuild the list.
     */
    void setFavoriteScreen(boolean b) {
        favoriteScreen = b;
        Analytics.log("ViewAdapter : Favorite Screen set to " + b + '\t' + favoriteScreen);
    }

    /**
     * On the favorites screen, rebuilds the list as a "Wallpapers" header, the stored favorite
     * wallpapers, a "Collections" header and the stored favorite collections, so an item just
     * unfavorited disappears; elsewhere it only logs and the icon change made by the listener
     * stands.
     */
    private void refreshItems() {
        if (favoriteScreen) {
            Analytics.log("ViewAdapter : Updating Views");
            List<ListItem> itemList = new ArrayList<>();
            itemList.add(new HeaderItem("Wallpapers"));
            itemList.addAll(favoriteStore.getFavoriteWallpapers());
            itemList.add(new HeaderItem("Collections"));
            itemList.addAll(favoriteStore.getFavoriteCollections());
            // Clears and refills in place rather than assigning a new list, so the caller's
            // reference stays current.
            items.clear();
            items.addAll(itemList);
            notifyDataSetChanged();
        } else {
            Analytics.log("ViewAdapter : Not Updating Views");
        }
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).getType();
    }

    /**
     * Listeners are attached once per inflated view, not per bind, and find their item through the
     * position tag that binding sets. TYPE_TEXT reuses the wallpaper layout with a different
     * holder and only the daily-wall listener; any unknown type falls back to the wallpaper
     * layout, holder and listeners.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;
        View view;
        if (viewType == ListItem.TYPE_AD) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_wallpaper_stream_ad, parent, false);
            viewHolder = new AdViewHolder(view);
        } else if (viewType == ListItem.TYPE_COLLECTION) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_collection_stream, parent, false);
            // The favorite button has its own listener, so tapping it toggles the favorite instead
            // of opening the collection.
            view.findViewById(R.id.favorite_button).setOnClickListener(favoriteCollectionClickListener);
            view.setOnClickListener(collectionClickListener);
            viewHolder = new FavoriteViewHolder(view);
        } else if (viewType == ListItem.TYPE_CATEGORY) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_category_stream, parent, false);
            view.setOnClickListener(categoryClickListener);
            viewHolder = new TitleThumbViewHolder(view);
        } else if (viewType == ListItem.TYPE_WALLPAPER) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_wallpaper_stream, parent, false);
            view.findViewById(R.id.favorite_button).setOnClickListener(favoriteWallClickListener);
            view.setOnClickListener(wallpaperClickListener);
            viewHolder = new UploaderGridViewHolder(view);
        } else if (viewType == ListItem.TYPE_HEADER) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_view_separator, parent, false);
            viewHolder = new SeparatorViewHolder(view);
        } else if (viewType == ListItem.TYPE_TEXT) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_wallpaper_stream, parent, false);
            view.setOnClickListener(dailyWallClickListener);
            viewHolder = new UploaderViewHolder(view);
        } else {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_wallpaper_stream, parent, false);
            view.findViewById(R.id.favorite_button).setOnClickListener(favoriteWallClickListener);
            view.setOnClickListener(wallpaperClickListener);
            viewHolder = new UploaderGridViewHolder(view);
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        AdViewHolder adHolder;
        // Every 20 positions, try to insert a native ad further down the list
        if (position % 20 == 0 && FirebaseRemoteConfig.getInstance().getBoolean("show_native_instream_hot")) {
            // findAdPosition aims gap_native_instream_hot rows ahead and returns -1 when that
            // target is out of range or an ad is already near it.
            int nextPosition = findAdPosition(position);
            // At the top of the list the gap result is discarded and the first ad goes near index
            // 6, or at the end of a list shorter than six.
            if (position == 0) {
                nextPosition = computeAdStartPosition();
            }
            // Clamps to the end so the ad is appended instead of inserted past the last index; -1
            // passes through unchanged.
            if (items.size() <= nextPosition) {
                nextPosition = items.size();
            }
            Analytics.log("ViewAdapter : NextPosition Wall :  " + nextPosition);
            if (nextPosition > -1) {
                // An ad already sitting at the target slot, or last in the list when the target is
                // its end, is left as is.
                if (items.get(Math.min(nextPosition, items.size() - 1)).getType() == ListItem.TYPE_AD) {
                } else {
                    NativeAd nativeAd = adCache.getNativeAd(context);
                    // Only an ad that has finished loading is inserted; otherwise nothing is
                    // added, and the next attempt comes when another position divisible by 20 is
                    // bound.
                    if (nativeAd != null && nativeAd.isAdLoaded()) {
                        NativeAdItem adItem = new NativeAdItem(nativeAd);
                        // Recorded so wallpaper binding can add the ads before a position when
                        // choosing fade-in or pop-in.
                        adPositions.add(nextPosition);
                        items.add(nextPosition, adItem);
                        // The list grew during a bind, so the RecyclerView rebinds it once this
                        // layout pass is over.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                notifyDataSetChanged();
                            }
                        });
                    }
                }
            }
        }


        if (holder.getItemViewType() == ListItem.TYPE_WALLPAPER) {
            final int adapterPosition = holder.getAdapterPosition();
            // Rows at or before the furthest animated position are reset to their resting
            // transform instead, so a reused view does not keep the previous row's animation
            // state.
            if (adapterPosition > lastAnimatedPosition) {
                // Adds the recorded ad slots before this position and uses the parity to alternate
                // animations. Example: position 9 with one ad recorded at 7 gives 10, even, so
                // fade-in; with no ads recorded, 9 is odd and pops in.
                int count = 0;
                for (Integer adPosition : adPositions) {
                    if (adPosition < position) {
                        count++;
                    }
                }
                int finalPosition = position + count;

                Animator[] animators;
                if (finalPosition % 2 == 0) {
                    animators = itemAnimator.getFadeInAnimators(holder.itemView);
                } else {
                    animators = itemAnimator.getPopInAnimators(holder.itemView);
                }

                // Every animator gets the shared 300 ms duration and linear interpolator.
                for (Animator anim : animators) {
                    anim.setDuration(animDuration).start();
                    anim.setInterpolator(interpolator);
                }
                lastAnimatedPosition = adapterPosition;
            } else {
                ViewResetter.resetView(holder.itemView);
            }
            UploaderGridViewHolder wpHolder = (UploaderGridViewHolder) holder;
            Wallpaper item = (Wallpaper) items.get(position);
            wpHolder.title.setText(item.title);
            wpHolder.uploader.setText(item.uploader);
            // Both tags are set on every bind because the listeners attached at creation read the
            // current row's index from them.
            wpHolder.favoriteButton.setTag(position);
            // Hiding the title also changes which views wallpaperClickListener shares in the
            // transition.
            if (item.title.equals("Not Available")) {
                wpHolder.title.setVisibility(View.GONE);
            } else {
                wpHolder.title.setVisibility(View.VISIBLE);
            }
            ((ViewGroup) wpHolder.title.getParent().getParent()).setBackgroundColor(item.getCardColor());
            //todo cache typeface
            if (item.overlay != null) {
                if (item.overlay.text != null) wpHolder.textView.setText(item.overlay.text);
                Typeface tf = null;
                // Looks for the font at assets path fonts/<fontFace>; if loading throws, for
                // example on a missing file, the default typeface is used.
                try {
                    tf = Typeface.createFromAsset(assets, String.format(Locale.US, "fonts/%s", item.overlay.fontFace));
                } catch (Exception e) {
                    tf = Typeface.DEFAULT;
                }
                wpHolder.textView.setTypeface(tf);
                wpHolder.textView.setTextColor(item.overlay.textColor);
                wpHolder.textView.setVisibility(View.VISIBLE);
            } else {
                wpHolder.textView.setVisibility(View.GONE);
            }
            // Set on every bind so a reused view never keeps the previous row's favorite icon.
            if (favoriteStore.isFavoriteWallpaper(item)) {
                wpHolder.favoriteButton.setImageResource(R.drawable.ic_favorite_low);
            } else {
                wpHolder.favoriteButton.setImageResource(R.drawable.ic_favorite_border_low);
            }
            wpHolder.rootView.setTag(position);

            // The placeholder shows until the thumbnail arrives; the URL is recorded so
            // resumeImages can reload this view later.
            Picasso.with(context)
                    .load(item.thumbUrl)
                    .placeholder(R.drawable.loading)
                    .noFade()
                    .into(wpHolder.thumb);
            imageUrls.put(wpHolder.thumb, item.thumbUrl);
        } else if (holder.getItemViewType() == ListItem.TYPE_TEXT) {
            UploaderViewHolder dailyWallHolder = (UploaderViewHolder) holder;
            String dailyWallFeed = PreferenceStore.getInstance(context).getString("dailyWallFeed", "mainFeed");
            // Shows the turn-on state when the stored feed differs from this row's text, and the
            // turn-off state when this row is the current subscription.
            if (!dailyWallFeed.equals(((TextItem) items.get(position)).text)) {
                dailyWallHolder.title.setText(R.string.daily_wall_text_on);
                dailyWallHolder.thumb.setBackgroundColor(greenColor);
                ((ViewGroup) dailyWallHolder.title.getParent().getParent()).setBackgroundColor(greenColor);
                dailyWallHolder.thumb.setImageResource(R.drawable.ic_turn_on);
            } else {
                dailyWallHolder.title.setText(R.string.daily_wall_text_off);
                dailyWallHolder.thumb.setBackgroundColor(redColor);
                ((ViewGroup) dailyWallHolder.title.getParent().getParent()).setBackgroundColor(redColor);
                dailyWallHolder.thumb.setImageResource(R.drawable.ic_turn_off);
            }
            dailyWallHolder.title.setVisibility(View.VISIBLE);
            // INVISIBLE rather than GONE keeps the space these views take in the shared wallpaper
            // layout.
            dailyWallHolder.uploader.setVisibility(View.INVISIBLE);
            dailyWallHolder.favoriteButton.setVisibility(View.INVISIBLE);
            dailyWallHolder.favoriteButton.setTag(position);
            // The listener restyles whichever TYPE_TEXT row was bound last, through these two
            // fields.
            dailyWallButton = dailyWallHolder.thumb;
            dailyWallText = dailyWallHolder.title;
            dailyWallHolder.thumb.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            dailyWallHolder.rootView.setTag(position);
        } else if (holder.getItemViewType() == ListItem.TYPE_AD) {
            final int adapterPosition = holder.getAdapterPosition();
            // Same animate-once rule as wallpaper rows, but ads always slide in.
            if (adapterPosition > lastAnimatedPosition) {
                for (Animator anim : defaultAnimator.getSlideInAnimators(holder.itemView)) {
                    anim.setDuration(animDuration).start();
                    anim.setInterpolator(interpolator);
                }
                lastAnimatedPosition = adapterPosition;
            } else {
                ViewResetter.resetView(holder.itemView);
            }
            adHolder = (AdViewHolder) holder;
            NativeAd nativeAd = ((NativeAdItem) items.get(position)).nativeAd;
            // An ad item without an ad object hides its row but keeps its slot in the list.
            if (nativeAd != null) {
                adHolder.rootView.setVisibility(View.VISIBLE);
                String adTitle = nativeAd.getAdTitle();
                NativeAd.Image adCoverImage = nativeAd.getAdCoverImage();
                String adCallToAction = nativeAd.getAdCallToAction();
                String adBody = nativeAd.getAdBody();
                adHolder.adTitle.setText(adTitle);
                adHolder.adDescription.setText(adBody);
                adHolder.adAction.setText(adCallToAction);
                // A width of 0 lets Picasso scale the cover to the reported height while keeping
                // its aspect ratio.
                Picasso.with(context)
                        .load(adCoverImage.getUrl())
                        .resize(0, nativeAd.getAdCoverImage().getHeight())
                        .into(adHolder.adImage);

                // Hands the whole row to the ad SDK so it handles clicks on it.
                nativeAd.registerViewForInteraction(adHolder.rootView);
            } else {
                adHolder.rootView.setVisibility(View.GONE);
            }
        } else if (holder.getItemViewType() == ListItem.TYPE_CATEGORY) {
            final int adapterPosition = holder.getAdapterPosition();
            // Categories animate on every bind, with no lastAnimatedPosition check, yet still
            // advance it, which affects later wallpaper and ad rows.
            for (Animator anim : defaultAnimator.getSlideInAnimators(holder.itemView)) {
                anim.setDuration(animDuration).start();
                anim.setInterpolator(interpolator);
            }
            lastAnimatedPosition = adapterPosition;

            TitleThumbViewHolder categoryHolder = (TitleThumbViewHolder) holder;
            categoryHolder.title.setText(((CategoryItem) items.get(position)).name);
            categoryHolder.rootView.setTag(position);

            Picasso.with(context)
                    .load(((CategoryItem) items.get(position)).thumbUrl)
                    .into(categoryHolder.thumb);
            imageUrls.put(categoryHolder.thumb, ((CategoryItem) items.get(position)).thumbUrl);
        } else if (holder.getItemViewType() == ListItem.TYPE_COLLECTION) {
            final int adapterPosition = holder.getAdapterPosition();
            for (Animator anim : defaultAnimator.getSlideInAnimators(holder.itemView)) {
                anim.setDuration(animDuration).start();
                anim.setInterpolator(interpolator);
            }
            lastAnimatedPosition = adapterPosition;
            CollectionItem collection = (CollectionItem) items.get(position);
            FavoriteViewHolder collectionHolder = (FavoriteViewHolder) holder;
            // Newlines in the name are shown as spaces in the title.
            collectionHolder.title.setText((collection.collectionName.replace("\n", " ")));
            collectionHolder.rootView.setTag(position);
            collectionHolder.favoriteButton.setTag(position);
            if (favoriteStore.isFavoriteCollection(collection)) {
                collectionHolder.favoriteButton.setImageResource(R.drawable.ic_favorite_low);
            } else {
                collectionHolder.favoriteButton.setImageResource(R.drawable.ic_favorite_border_low);
            }

            // NO_CACHE makes Picasso neither read nor store this thumbnail in its memory cache.
            Picasso.with(context)
                    .load(collection.thumbUrl)
                    .memoryPolicy(MemoryPolicy.NO_CACHE)
                    .into(collectionHolder.thumb);
            imageUrls.put(collectionHolder.thumb, collection.thumbUrl);
        } else if (holder.getItemViewType() == ListItem.TYPE_HEADER) {
            HeaderItem item = (HeaderItem) items.get(position);
            ((SeparatorViewHolder) holder).separatorText.setText(item.title);
        }
    }


    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Cancels any pending Picasso load for the recycled thumbnail so a late result cannot land in
     * a view now bound to another row, and stops tracking it; ad, header and text rows have no
     * tracked thumbnail and are skipped.
     */
    @Override
    public void onViewRecycled(RecyclerView.ViewHolder vh) {
        int type = vh.getItemViewType();
        if (type == ListItem.TYPE_WALLPAPER) {
            recycledView = ((UploaderGridViewHolder) vh).thumb;
        } else if (type == ListItem.TYPE_CATEGORY) {
            recycledView = ((TitleThumbViewHolder) vh).thumb;
        } else if (type == ListItem.TYPE_COLLECTION) {
            recycledView = ((FavoriteViewHolder) vh).thumb;
        }
        if (recycledView != null) {
            Picasso.with(context).cancelRequest(recycledView);
            imageUrls.remove(recycledView);
        }
        recycledView = null;
    }

    /**
     * Schedules a single task, posted on the first tracked view, that clears every tracked
     * ImageView 500 ms later; the loop only fetches one key, hence the break. The task reads
     * imageUrls when it runs, so views added or removed in the meantime are included or skipped.
     */
    void pauseImages() {
        Analytics.log("ViewAdapter: myOnPause");
        // With no tracked views there is no view to post on and nothing to clear.
        if (imageUrls == null || imageUrls.size() <= 0) return;
        for (final ImageView first : imageUrls.keySet()) {
            first.postDelayed(new Runnable() {
                @Override
                public void run() {
                    for (ImageView view : imageUrls.keySet()) {
                        // An exception for one view is ignored so the remaining views are still
                        // cleared.
                        try {
                            view.setImageBitmap(null);
                            ((BitmapDrawable) view.getDrawable()).getBitmap().recycle();
                        } catch (Exception e) {
                        }
                    }
                }
            }, 500);
            break;
        }
    }

    /**
     * Clears and then reloads every tracked thumbnail from its recorded URL at high priority, with
     * the loading placeholder meanwhile; unlike pauseImages it runs at once. Views dropped from
     * imageUrls by recycling or a wallpaper tap are not reloaded.
     */
    void resumeImages() {
        Analytics.log("ViewAdapter: myOnResume");
        if (imageUrls == null) return;
        for (ImageView view : imageUrls.keySet()) {
            try {
                view.setImageBitmap(null);
                ((BitmapDrawable) view.getDrawable()).getBitmap().recycle();
            } catch (Exception e) {
            }
            Picasso.with(context)
                    .load(imageUrls.get(view))
                    .priority(Picasso.Priority.HIGH)
                    .placeholder(R.drawable.loading)
                    .into(view);
        }
    }

    /**
     * Targets position plus the remote gap, rejects it unless four rows on each side exist and
     * none of the nine rows around it is an ad, then shifts it forward by one when the rows before
     * it hold an odd number of wallpapers.
     */
    private int findAdPosition(int position) {
        int nextPosition = (int) (position + FirebaseRemoteConfig.getInstance().getLong("gap_native_instream_hot"));

        int maxCheck = 5;
        for (int i = 0; i < maxCheck; i++) {
            // Any step running past either end of the list rejects the target outright instead of
            // shrinking the window.
            if (nextPosition + i >= items.size() || nextPosition - i < 0) {
                return -1;
            }
            if (items.get(nextPosition + i) != null) {
                if (items.get(nextPosition + i).getType() == ListItem.TYPE_AD)
                    return -1;
            }
            if (items.get(nextPosition - i) != null) {
                if (items.get(nextPosition - i).getType() == ListItem.TYPE_AD)
                    return -1;
            }
        }

        // Non-wallpaper rows add 2, so only the number of wallpapers decides the parity. Example:
        // gap 10 from position 0, rows 0 to 9 being nine wallpapers and one header: count 9 + 2 =
        // 11, odd, so 11 is returned.
        int count = 0;
        for (int i = 0; i < nextPosition; i++) {
            if (items.get(i).getType() == ListItem.TYPE_WALLPAPER) {
                count++;
            } else {
                count += 2;
            }
        }
        int half = count % 2;
        nextPosition = nextPosition + half;

        return nextPosition;
    }

    /**
     * Places the first ad at index 6, or at 5 when the first six rows hold an odd number of
     * wallpaper and text rows; other types add 2 and do not change parity. Example: five
     * wallpapers and one header give 5 + 2 = 7, odd, so 5; six wallpapers give 6, so 6. Lists
     * shorter than six get the ad at the end.
     */
    private int computeAdStartPosition() {
        int nextPosition;
        if (items.size() < 6) {
            nextPosition = items.size();
        } else {
            int count = 0;
            for (int i = 0; i < 6; i++) {
                if (items.get(i).getType() == ListItem.TYPE_WALLPAPER || items.get(i).getType() == ListItem.TYPE_TEXT) {
                    count++;
                } else {
                    count += 2;
                }
            }
            int half = count % 2;
            nextPosition = 6 - half;
        }
        return nextPosition;
    }
}
