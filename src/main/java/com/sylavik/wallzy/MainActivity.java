/*
 * Hosts the app's main screen: a drawer, a toolbar and a three-tab pager whose fragments come from
 * TabPagerAdapter. onCreate applies the saved theme and content view, then posts the rest of setup
 * (pager, tabs, icon animation, remote config, ads, recents colour, moving saved wallpapers) as a
 * runnable, so tabs, pagerAdapter, tabIconViews, analytics and remoteConfig stay null until it
 * runs. Drawer items open dialogs for theme and ad removal, whose buttons write PreferenceStore
 * keys that hideRemoveAdsItemIfUnlocked and AdManager read back. copyFile and deleteRecursive
 * carry out the wallpaper moves and the cache clearing.
 */
package com.sylavik.wallzy;

import android.app.ActivityManager;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.facebook.FacebookSdk;
import com.facebook.share.model.ShareHashtag;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * The suppression covers the ignored boolean results of File.mkdirs and File.delete in copyFile.
 */
@SuppressWarnings("ResultOfMethodCallIgnored")
public class MainActivity extends AppCompatActivity
	implements NavigationView.OnNavigationItemSelectedListener, TabLayout.OnTabSelectedListener
{
	/**
	 * Assigned only inside the posted setup runnable; the dialog click handlers call
	 * analytics.logEvent, so they depend on that runnable having run.
	 */
	Analytics analytics;

	private DrawerLayout drawerLayout;
	/**
	 * Created inside the posted runnable, which is why onResume, onPause and onTabReselected check
	 * it for null first.
	 */
	private TabPagerAdapter pagerAdapter;
	TabLayout tabs;
	/**
	 * Holds the ads-off flags, day total and date that the remove-ads dialog buttons write and
	 * hideRemoveAdsItemIfUnlocked reads.
	 */
	PreferenceStore  prefs;
	FirebaseRemoteConfig remoteConfig;
	/**
	 * Created only when the share button is tapped; onActivityResult forwards results to it.
	 */
	CallbackManager callbackManager;

	/**
	 * Icon ImageViews of the tab strip, indexed by tab position; filled once in the posted setup
	 * and used for the opacity and slide-in effects.
	 */
	ArrayList<ImageView> tabIconViews;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// The theme must be set before super.onCreate and setContentView so the inflated views use
		// the saved colour; picking a colour in the drawer dialog calls recreate, which comes back
		// through here.
		setTheme(ThemeManager.getThemeStyle(getApplicationContext()));
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		// On Lollipop and above the app bar is pushed down by the status bar height by hand; older
		// versions ask the layouts to fit system windows instead. Exceptions are printed so a
		// layout mismatch does not stop the activity.
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
				ViewGroup v = (ViewGroup) findViewById(R.id.appbar);
				CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) v.getLayoutParams();
				params.topMargin = getStatusBarHeight();
				v.setLayoutParams(params);
			}else {
				findViewById(R.id.drawer_layout).setFitsSystemWindows(true);
				findViewById(R.id.coordinatorLayout).setFitsSystemWindows(true);
				findViewById(R.id.appbar).setFitsSystemWindows(true);
			}
		}
		catch (Exception e){e.printStackTrace();}
		
		// Uses the static Analytics.log, which works before the Analytics instance is fetched in
		// the posted runnable.
		Analytics.log("Firebase token : " + FirebaseInstanceId.getInstance().d());
		
		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		prefs = PreferenceStore.getInstance(getApplicationContext());
		
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		// Clears the title; onTabSelected later sets it to the selected page's title.
		setTitle(null);

		// Built here, but only added as a drawer listener and synced inside the posted runnable
		// below.
		ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
			this,
			drawerLayout,
			toolbar,
			R.string.navigation_drawer_open,
			R.string.navigation_drawer_close
		);

		// The remaining setup is posted with zero delay, so it runs later on the main thread
		// rather than within onCreate; everything that reads the fields it sets must allow for
		// them still being null.
		findViewById(R.id.dummyView).postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				ViewPager viewPager = (ViewPager) findViewById(R.id.container);
				pagerAdapter = new TabPagerAdapter(getSupportFragmentManager());
				viewPager.setAdapter(pagerAdapter);
				// Kept low while the start page is chosen and raised to 3 below; ViewPager treats
				// values under 1 as 1.
				viewPager.setOffscreenPageLimit(0);


				tabs = (TabLayout) findViewById(R.id.tabs);
				// Registered before the pager is wired so the selection change from setCurrentItem
				// below also reaches onTabSelected and sets the title.
				tabs.addOnTabSelectedListener(MainActivity.this);

				tabs.setupWithViewPager(viewPager);

				// opening fav tab on a VIEW intent
				Intent intent = getIntent();
				// A VIEW action opens index 2, which createFragment maps to FavoriteFragment; any
				// other action, or none, leaves the pager on index 0.
				String action = intent.getAction();
				if (action != null) {
					if (action.equals(Intent.ACTION_VIEW)) {
						viewPager.setCurrentItem(2, true);
					}
				}

				// Three offscreen pages on each side covers all three tabs, so none is destroyed
				// when switching.
				viewPager.setOffscreenPageLimit(3);

				// Hide text labels from tabs
				for(int i = 0; i < tabs.getTabCount(); i++) {
					// setupWithViewPager copies getPageTitle into each tab; clearing the text
					// leaves only the icons set next.
					tabs.getTabAt(i).setText(null);
				}
				try {
					// ADD THE TAB ICONS
					if (tabs != null){
						tabs.getTabAt(0).setIcon(R.drawable.ic_whatshot_white_48dp);
						tabs.getTabAt(1).setIcon(R.drawable.ic_categories);
						tabs.getTabAt(2).setIcon(R.drawable.ic_favorite_highest);
					}

					// Collect the icon views of the tabs
					if (tabIconViews == null) {
						tabIconViews = new ArrayList<>();
						LinearLayout tabStrip = (LinearLayout) tabs.getChildAt(0);
						for (int i = 0; i < tabStrip.getChildCount(); i++) {
							ViewGroup viewGroup = (ViewGroup) tabStrip.getChildAt(i);
							for (int j = 0; j < viewGroup.getChildCount(); j++) {
								View tabViewChild = viewGroup.getChildAt(j);

								if (tabViewChild instanceof ImageView) {
									tabIconViews.add(i, (ImageView) tabViewChild);
								}
							}
						}
					}


					// Icons other than the selected tab's start at half opacity; onTabSelected
					// resets all of them on every later selection.
					for(int i = 0; i < tabIconViews.size(); i++) {
						// Example: after a VIEW intent selects tab 2, icons 0 and 1 get alpha 0.5
						// and icon 2 gets 1.
						tabIconViews.get(i).setAlpha(i == tabs.getSelectedTabPosition() ? 1f : 0.5f);
					}
				}
				catch (NullPointerException e){e.printStackTrace();}

				try {
					// 56 dp in pixels; every tab icon and toolbar child starts that far above its
					// place and slides down to zero.
					int offset = (int) CategoryFragment.dpToPx(56, getApplicationContext());

					// Tension 1.0 gives a small overshoot past the resting position before
					// settling.
					OvershootInterpolator decelerator = new OvershootInterpolator(1.0f);

					for (int i = 0; i<tabIconViews.size(); i++) {
						tabIconViews.get(i).setTranslationY(-offset);
						tabIconViews.get(i).setTranslationY(-offset);
						tabIconViews.get(i).bringToFront();
						// Start delay grows by 200 ms per icon, so the three icons begin at 0, 200
						// and 400 ms, each moving for 500 ms.
						tabIconViews.get(i).animate()
								.translationY(0)
								.setInterpolator(decelerator)
								.setDuration(500).setStartDelay((long) i * 200);
					}
					for (int i=0; i<toolbar.getChildCount(); i++) {

						toolbar.getChildAt(i).setTranslationY(-offset);
						toolbar.getChildAt(i).setTranslationY(-offset);
						// Toolbar children start 600 ms after the icon with the same index: child
						// 0 at 600 ms, child 1 at 800 ms, and so on.
						toolbar.getChildAt(i).animate().translationY(0).setInterpolator(decelerator)
								.setDuration(500).setStartDelay((long) i * 200 + 600);
					}
				}
				catch (Exception e){e.printStackTrace();}

				analytics = Analytics.getInstance(getApplicationContext());
				AdManager adManager = AdManager.getInstance(getApplicationContext());


				// Remote Config
				remoteConfig = FirebaseRemoteConfig.getInstance();
				// Defaults from this XML resource answer getLong calls until fetched values are
				// activated.
				remoteConfig.setDefaults(R.xml.config);

				Task<Void> fetchTask = remoteConfig.fetch();
				fetchTask.addOnCompleteListener(new OnCompleteListener<Void>()
				{
					@Override
					public void onComplete(@NonNull Task<Void> task) {
						if (task.isSuccessful()) {
							Analytics.log("RemoteConfig : Data Loaded From Server");

							// Fetched values take effect only after activateFetched; on a failed
							// fetch the values already active stay in use.
							remoteConfig.activateFetched();
						}
					}
				});

				drawerLayout.addDrawerListener(toggle);

				NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
				navigationView.setNavigationItemSelectedListener(MainActivity.this);

				// Called after the toggle is added as listener so the drawer icon matches the
				// drawer's current state.
				toggle.syncState();

				adManager.loadNativeAds(2, getApplicationContext());
				adManager.loadInterstitialAds(1, getApplicationContext());

				Bitmap bm = null;
				try {
					TypedValue typedValue = new TypedValue();
					Resources.Theme theme = getTheme();
					// Reads colorPrimary from the theme set in onCreate to colour this app's entry
					// in the recents screen.
					theme.resolveAttribute(R.attr.colorPrimary, typedValue, true);
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
						int color = typedValue.data;

						System.out.println(color);

						bm = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
						ActivityManager.TaskDescription td = new ActivityManager.TaskDescription(getString(R.string.app_name), bm, color);
						setTaskDescription(td);
						bm.recycle();
					}
				}
				catch (Exception e) {
					e.printStackTrace();
				}

				// Assigning device to a particular topic
				FirebaseMessaging.getInstance().a("dailyWallFeed");

				try {
					File wallDir = getApplicationContext().getExternalFilesDir("wallpapers");
					// Starting from an empty array keeps the loop below from running when
					// getExternalFilesDir returns null.
					File[] wallDirList = new File[0];
					if (wallDir != null) {
						wallDirList = wallDir.listFiles();
					}


					// Each file is copied into the wallzy folder on shared storage and copyFile
					// deletes the source; the catch sits outside the loop, so one failing file
					// stops the remaining ones.
					for (File file : wallDirList) {
						// Move to /wallzy/
						copyFile(file, new File(Environment.getExternalStorageDirectory() + "/wallzy/" + file.getName()));
					}
				}
				catch (Exception e){e.printStackTrace();}

				// Hides the drawer's remove-ads entry once both ad-removal actions are recorded;
				// onResume repeats the same check.
				hideRemoveAdsItemIfUnlocked();

			}
		}, 0);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onResume()
	{
		// Re-checks the flags each time the activity returns to the foreground, so flags written
		// by the dialog buttons take effect.
		hideRemoveAdsItemIfUnlocked();

		Analytics.log("MainActivity: myOnResume");
		if (pagerAdapter != null && pagerAdapter.getCount() > 0) {
			for (int i = 0; i < pagerAdapter.getCount(); i++) {
				// createFragment builds a new fragment on each call, so onResumed is called on
				// three newly built instances, one per index.
				pagerAdapter.createFragment(i).onResumed();
			}
		}
		super.onResume();
	}

	@Override
	protected void onPause()
	{
		Analytics.log("MainActivity: myOnPause");
		if (pagerAdapter != null && pagerAdapter.getCount() > 0) {
			for (int i = 0; i < pagerAdapter.getCount(); i++) {
				pagerAdapter.createFragment(i).onPaused();
			}
		}
		super.onPause();
	}

	/**
	 * Maps pager positions 0 to 2 to tab fragments and titles; FragmentPagerAdapter calls getItem
	 * only for a position it has no stored fragment for, while createFragment itself builds a new
	 * one on every call.
	 */
	public class TabPagerAdapter extends FragmentPagerAdapter
	{
		@Override
		public Fragment getItem(int position)
		{
			return createFragment(position);
		}

		TabPagerAdapter(FragmentManager fm)
		{
			super(fm);
		}

		public BaseTabFragment createFragment(int i)
		{
			BaseTabFragment fragment;
			switch (i)
			{
				case 0: fragment = TrendingFragment.newInstance(); break;
				case 1: fragment = CategoryFragment.newInstance(); break;
				case 2: fragment = FavoriteFragment.newInstance(); break;
				// Any index outside 0 to 2 falls back to the trending fragment.
				default: fragment = TrendingFragment.newInstance();
			}
			return fragment;
		}

		@Override
		public int getCount()
		{
			// Fixed at three; createFragment, getPageTitle and the icon setup in onCreate all
			// assume indices 0 to 2.
			return 3;
		}

		@Override
		public CharSequence getPageTitle(int position)
		{
			// Positions outside 0 to 2 get a null title.
			String title = null;
			switch (position)
			{
				case 0: title = "What's Hot"; break;
				case 1: title = "Collections"; break;
				case 2: title = "Favorites"; break;
			}
			return title;
		}
	}

	/**
	 * Hidden only when both keys written by the two remove-ads buttons are present; with just one,
	 * the entry stays so the other button can still be offered.
	 */
	void hideRemoveAdsItemIfUnlocked(){
		Menu navMenu = ((NavigationView) findViewById(R.id.nav_view)).getMenu();

		if (prefs.contains("adsOffFBDone")
			&& prefs.contains("adsOffPlayStoreDone"))
		{
			navMenu.findItem(R.id.nav_remove_ads).setVisible(false);
		}
	}

	public int getStatusBarHeight() {
		int result = 0;
		// Looks up the platform's status_bar_height dimension by name; if it is missing the id is
		// 0, the method returns 0 and the app bar gets no extra top margin.
		int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (resourceId > 0) {
			result = getResources().getDimensionPixelSize(resourceId);
		}
		return result;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_main, menu);

		// Retrieve the SearchView and plug it into SearchManager
		SearchManager searchManager = (SearchManager) getSystemService(SEARCH_SERVICE);

		MenuItem searchItem = menu.findItem(
			R.id.search_bar);
		System.out.println("items:" + searchItem + "\t" + searchItem.getActionView());
		SearchView searchView = (SearchView) searchItem.getActionView();
		// Links the search widget to this activity's searchable configuration so submitted queries
		// go through SearchManager.
		searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));

		return true;
	}

	@SuppressWarnings("StatementWithEmptyBody")
	@Override
	public boolean onNavigationItemSelected(@NonNull MenuItem item)
	{
		// Handle navigation view item clicks here.
		int id = item.getItemId();

		if (id == R.id.nav_contact_us)
		{
			startActivity(Intent.createChooser(new Intent(Intent.ACTION_SENDTO,
				Uri.parse("mailto:support@mail.example")), "Contact us via email"));
		}

		// Builds a row of round colour swatches, one per entry of ThemeManager.getThemeColors; the
		// colour int key doubles as the view tag used to look up the theme name on click.
		if (id == R.id.nav_change_theme_color)
		{
			drawerLayout.closeDrawers();

			LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View dialogView = inflater.inflate(R.layout.dialog_theme_chooser, null);

			ViewGroup colorsHolder = (ViewGroup) dialogView.findViewById(R.id.colorsHolder);

			LinearLayout.LayoutParams buttonLP = new LinearLayout.LayoutParams(
				(int) CategoryFragment.dpToPx(40, getApplicationContext()),
				(int) CategoryFragment.dpToPx(40, getApplicationContext())
			);

			int margin = (int) CategoryFragment.dpToPx(5, getApplicationContext());
			buttonLP.setMargins(margin, margin, margin, margin);

			final HashMap<Integer, String> themes = ThemeManager.getThemeColors();

			View.OnClickListener colorClickListener = new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// The tag set in the loop below is the colour int key, so unboxing it finds
					// the theme name; recreate then reruns onCreate, where setTheme applies it.
					ThemeManager.saveTheme(getApplicationContext(), themes.get((int) v.getTag()));

					Bundle bundle = new Bundle();
					bundle.putString("theme", themes.get((int) v.getTag()));
					analytics.logEvent(Analytics.themeChanged, bundle);

					recreate();
				}
			};

			for (int themeColor : themes.keySet())
			{
				View colorView = new View(getApplicationContext());
				colorView.setTag(themeColor);
				colorView.setOnClickListener(colorClickListener);

				GradientDrawable shape = new GradientDrawable();

				// A 60 dp radius on a 40 dp square is more than half its side, so each swatch
				// draws as a circle.
				shape.setCornerRadius((int) CategoryFragment.dpToPx(60, getApplicationContext()));
				shape.setColor(themeColor);

				ViewCompat.setBackground(colorView, shape);

				colorsHolder.addView(colorView, buttonLP);
			}

			AlertDialog dialog = new AlertDialog.Builder(this)
				.setView(dialogView).create();

			dialog.show();
			// Replaces the dialog window background with transparent so only the inflated layout
			// is drawn.
			if (dialog.getWindow() != null)
				dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		}

		if (id == R.id.nav_clear_cache) {
			clearCache(getApplicationContext());
			Toast.makeText(getApplicationContext(), "Cache Cleared", Toast.LENGTH_SHORT).show();
		}

		if (id == R.id.nav_remove_ads)
		{
			drawerLayout.closeDrawers();
			LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View removeAdsDialogView = inflater.inflate(R.layout.dialog_remove_ads, null);

			final AlertDialog removeAdsDialog = new AlertDialog.Builder(this)
				.setView(removeAdsDialogView).create();

			View shareFB = removeAdsDialogView.findViewById(R.id.btnFbShare);
			// Each button is hidden once its key exists, so a path that already granted ad-free
			// days is not offered again.
			if (prefs.contains("adsOffFBDone"))
				shareFB.setVisibility(View.GONE);

			shareFB.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					removeAdsDialog.dismiss();
					FacebookSdk.a("YOUR_FACEBOOK_APP_ID");
					FacebookSdk.b("Wallzy");
					FacebookSdk.a(getApplicationContext());
					callbackManager = CallbackManager.Factory.create();

					ShareLinkContent shareContent = new ShareLinkContent.Builder()
						.a(Uri.parse("https://play.google.com/store/apps/details?id=com.example.wallzy"))
						.setShareHashtag(new ShareHashtag.Builder()
							.setHashtag("#wallzy")
							.build()
						)
						.build();

					ShareDialog shareDialog = new ShareDialog(MainActivity.this);
					// When link content cannot be shown no dialog appears, but the steps below
					// still record the share.
					if (ShareDialog.canShow(ShareLinkContent.class)) {
						shareDialog.show(shareContent);
					}

					int adsOffDays = prefs.getIntWithDefault("adsOffDays", 0);
					prefs.putBoolean("adsOffFBDone", true);

					analytics.logEvent(Analytics.sharedFb, new Bundle());
					// Adds the remote fbAdsOffTime to the stored total; for example, a stored 0
					// and an fbAdsOffTime of 7 gives 7, and a later rating adds
					// playStoreAdsOffTime on top of that.
					prefs.putInt("adsOffDays", adsOffDays + (int) remoteConfig.getLong("fbAdsOffTime"));

					SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy", Locale.ENGLISH);

					Date currentDate = new Date();
					// The date is written as month/day/year digits with an English locale whatever
					// the device language; refreshAdsOffStatus runs only after all keys are
					// written.
					prefs.putString("adsOffDate", sdf.format(currentDate));
					AdManager.getInstance(getApplicationContext()).refreshAdsOffStatus();
				}
			});

			View rateOnPlayStore = removeAdsDialogView.findViewById(R.id.btnRatePlayStore);
			if (prefs.contains("adsOffPlayStoreDone"))
				rateOnPlayStore.setVisibility(View.GONE);

			rateOnPlayStore.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v)
				{
					removeAdsDialog.dismiss();


					// A market URI opens the store app; when no activity handles it, the web
					// listing is opened instead.
					try {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
							"market://details?id=com.example.wallzy")));
					} catch (ActivityNotFoundException anfe) {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.example.wallzy")));
					}

					analytics.logEvent("app_rate_redirected", new Bundle());

					int adsOffDays = prefs.getIntWithDefault("adsOffDays", 0);
					prefs.putBoolean("adsOffPlayStoreDone", true);

					Analytics.log("current adsOffDays  : " + adsOffDays);

					analytics.logEvent(Analytics.ratedPs, new Bundle());
					Analytics.log("fbAdsOffTime        : " + remoteConfig.getLong("fbAdsOffTime"));
					Analytics.log("playStoreAdsOffTime : " + remoteConfig.getLong("playStoreAdsOffTime"));

					// Same grant as the share path but using playStoreAdsOffTime; the log lines
					// above print both remote values for comparison.
					prefs.putInt("adsOffDays", adsOffDays + (int) remoteConfig.getLong("playStoreAdsOffTime"));

					SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy", Locale.ENGLISH);

					Date currentDate = new Date();
					prefs.putString("adsOffDate", sdf.format(currentDate));
					AdManager.getInstance(getApplicationContext()).refreshAdsOffStatus();

				}
			});

			removeAdsDialog.show();
		}

		// Same store-then-web fallback as the rating button, pointing at the pro app's listing.
		if (id == R.id.nav_get_pro){
			try {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
					"market://details?id="+ "com.example.wallzyPro")));
			} catch (ActivityNotFoundException anfe) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
					"http://play.google.com/store/apps/details?id=" + "com.example.wallzyPro")));
			}
		}
		// Returning false leaves the tapped item unmarked as selected in the drawer.
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		return super.onOptionsItemSelected(item);
	}

	// Tab callbacks

	@Override
	public void onTabSelected(TabLayout.Tab tab)
	{
		// Uses the adapter's title, so the toolbar shows the page name even though the tab labels
		// were cleared.
		setTitle(pagerAdapter.getPageTitle(tab.getPosition()));

		// Setting icons opacity

		int selectedTab = tab.getPosition();

		// tabIconViews is null until the posted setup fills it; selections before that only set
		// the title.
		if (tabIconViews != null) {
			for (int i = 0; i < tabIconViews.size(); i++) {
				if (i != selectedTab) {
					tabIconViews.get(i).setAlpha(0.5f);
				} else {
					tabIconViews.get(i).setAlpha(1f);
				}
			}
		}
	}


	@Override
	public void onTabUnselected(TabLayout.Tab tab)
	{
	}

	@Override
	public void onTabReselected(TabLayout.Tab tab)
	{
		// instantiateItem returns the fragment the adapter already holds for this position, or
		// makes one, so onTabSelected reaches the page being shown.
		if(pagerAdapter != null) {
			((BaseTabFragment) pagerAdapter.instantiateItem((ViewGroup) findViewById(R.id.container), tab.getPosition())).onTabSelected();
		}
	}

	@Override
	protected void onStart()
	{
		super.onStart();
	}

	/**
	 * Only the first grant result is checked, whatever the request code; on a grant the same
	 * wallpaper move as in onCreate runs again.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults)
	{
		// If request is cancelled, the result arrays are empty.

		if (grantResults.length > 0
			&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
		{
			try {
				File wallDir = getApplicationContext().getExternalFilesDir("wallpapers");
				File[] wallDirList = new File[0];
				if (wallDir != null) {
					wallDirList = wallDir.listFiles();
				}


				for (File file : wallDirList) {
					// Move to /wallzy/
					copyFile(file, new File(Environment.getExternalStorageDirectory() + "/wallzy/" + file.getName()));
				}
			}
			catch (Exception e){e.printStackTrace();}
		}
	}

	/**
	 * Creates the destination's parent folders, copies channel to channel, then deletes the
	 * source, so a call acts as a move. If opening or copying throws, the exception leaves before
	 * the delete and the source file stays.
	 */
	public void copyFile(File src, File dst) throws IOException {
		dst.getParentFile().mkdirs();
		FileChannel inChannel = new FileInputStream(src).getChannel();
		FileChannel outChannel = null;
		try
		{
			outChannel = new FileOutputStream(dst).getChannel();
			inChannel.transferTo(0, inChannel.size(), outChannel);
		}
		finally
		{
			if (inChannel != null)
				inChannel.close();
			if (outChannel != null)
				outChannel.close();
		}

		src.delete();

		// Registers the new path with the media scanner as a JPEG so it shows up in galleries; the
		// null callback means no completion notice comes back.
		MediaScannerConnection.scanFile(getApplicationContext(),
			new String[]{dst.getAbsolutePath()},
			new String[]{"image/jpeg"}, null);
	}

	/**
	 * Delete the files under the cache folder.
	 * @param context the context whose cache folder is cleared
	 */
	public static void clearCache(Context context) {
		// Exceptions are printed, not thrown, so the toast in onNavigationItemSelected shows even
		// if deletion stops part way.
		try{
			deleteRecursive(context.getCacheDir());
		}
		catch (Exception e){e.printStackTrace();}


	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Passes results on to the share callbacks created in the share button handler before the
		// superclass sees them.
		callbackManager.onActivityResult(requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Delete a file or directory recursively.
	 */
	public static boolean deleteRecursive(File fileOrDirectory) {
		// Returns true only when everything under the path and the path itself were deleted;
		// clearCache passes the cache directory itself, so on success that directory is removed
		// too.
		if (fileOrDirectory == null)
			return false;

		// A path that is neither a directory nor a file, such as one that does not exist, returns
		// false.
		if (!fileOrDirectory.isDirectory()){
			if (!fileOrDirectory.isFile())
				return false;
			else
				return fileOrDirectory.delete();
		}

		for (String childFileName : fileOrDirectory.list()) {
			File childFile = new File(fileOrDirectory, childFileName);
			// Stops at the first child that fails to delete, leaving later children and the
			// directory in place.
			if (!deleteRecursive(childFile))
				return false;
		}

		return fileOrDirectory.delete();
	}
}
