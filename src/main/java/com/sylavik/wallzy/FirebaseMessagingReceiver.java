/*
 * Handles push messages: when the data payload has a "dailyWall" key, it fetches the day's
 * wallpaper record for the feed saved in preferences, downloads its thumbnail into the cache
 * directory and posts a big-picture notification that opens WallpaperActivity. fetchUrl and
 * downloadFile share the retryCount field as their attempt counter, so each caller resets it
 * before use. Native ad loading is posted to the main looper before the fetched record is checked.
 */
package com.sylavik.wallzy;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import okhttp3.CacheControl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class FirebaseMessagingReceiver extends FirebaseMessagingService {
	Wallpaper dailyWall;
	Analytics analytics;
	/**
	 * Attempt counter shared by fetchUrl and downloadFile; it is only reset by onMessageReceived
	 * and downloadFile.
	 */
	int retryCount = 0;

	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {

		PreferenceStore.getInstance(getApplicationContext());
		System.out.println("Notification Received");
		analytics = Analytics.getInstance(getApplicationContext());

		Bundle bundle = new Bundle();
		// Logged for every received message, before the payload is checked.
		analytics.logEvent(Analytics.notificationReceived, bundle);

		// Check if message contains a data payload.
		if (remoteMessage.getData().size() > 0) {
			if (remoteMessage.getData().containsKey("dailyWall")) {
				System.out.println("Downloading Walls");
				// Falls back to "mainFeed" when no feed preference is stored.
				String feedToSubscribe = PreferenceStore.getInstance(getApplicationContext()).getString("dailyWallFeed", "mainFeed");
				Analytics.log("Subscribed Feed : " + feedToSubscribe);
				// Reset so fetchUrl gets its full set of retries even if an earlier message used
				// up the counter.
				retryCount = 0;
				String json = fetchUrl("/getDailyData.php?feed=" + feedToSubscribe);
				dailyWall = Wallpaper.parseJson(json);
				// onMessageReceived runs on a background thread, so the ad request is handed to
				// the UI thread.
				final Handler handler = new Handler(Looper.getMainLooper());
				handler.post(new Runnable() {
					@Override
					public void run() {
						AdManager adManager = AdManager.getInstance(getApplicationContext());
						adManager.loadNativeAds(1, getApplicationContext());
					}
				});
				// isInsideDir must pass before downloadFile, so a fileName such as "../x" is never
				// written outside the cache. An existing file counts as downloaded.
				if (json != null && dailyWall != null) {
					//we have our daily wall here so lets download the thumbnail for it
					if (isInsideDir(getApplicationContext().getCacheDir(), dailyWall.fileName)
							&& downloadFile(dailyWall.thumbUrl, getApplicationContext().getCacheDir() + "/" + dailyWall.fileName)) {
						Bundle wallpaperBundle = new Bundle();
						wallpaperBundle.putString("id", dailyWall.id);
						analytics.logEvent(Analytics.notificationWallpaperDownloaded, wallpaperBundle);
						Bitmap bitmap = BitmapFactory.decodeFile(getApplicationContext().getCacheDir() + "/" + dailyWall.fileName);

						NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext());
						final NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle();
						bigPictureStyle.bigPicture(bitmap);
						bigPictureStyle.setBigContentTitle("Daily wallpaper is here");
						builder.setStyle(bigPictureStyle);
						builder.setAutoCancel(true);
						builder.setPriority(NotificationCompat.PRIORITY_HIGH);
						builder.setContentTitle("Daily wallpaper is here");
						builder.setSmallIcon(R.drawable.ic_notification_icon);
						builder.setDefaults(NotificationCompat.DEFAULT_ALL);
						Intent intent = new Intent(this, WallpaperActivity.class);
						intent.putExtra("json", dailyWall.toJson().toString());
						// FLAG_CANCEL_CURRENT replaces any earlier intent with request code 0, so
						// the tap carries this wallpaper's JSON.
						PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
						Intent setIntent = new Intent(this, SetWallpaper.class);
						setIntent.putExtra("filePath", dailyWall.getDownloadPath(getApplicationContext()));
						PendingIntent.getBroadcast(this, 1, setIntent, PendingIntent.FLAG_ONE_SHOT);
						Intent editIntent = new Intent(this, WallpaperEditerActivity.class);
						editIntent.putExtra("filePath", dailyWall.getDownloadPath(getApplicationContext()));
						editIntent.putExtra("wallpaper", dailyWall.toJson().toString());
						PendingIntent.getActivity(this, 2, editIntent, PendingIntent.FLAG_ONE_SHOT);
						builder.setContentIntent(contentIntent);
						NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
						// Fixed id 1 means a new daily notification replaces the previous one.
						notificationManager.notify(1, builder.build());
					}
				}
			}
		}
	}

	/**
	 * Compares canonical paths after "..", "." and symbolic links are resolved. The separator is
	 * appended so that a sibling such as "cache2" does not match "cache", and a name that resolves
	 * to baseDir itself returns false.
	 */
	private static boolean isInsideDir(File baseDir, String name) {
		if (baseDir == null || name == null || name.isEmpty()) {
			return false;
		}
		try {
			String base = baseDir.getCanonicalPath();
			String target = new File(baseDir, name).getCanonicalPath();
			return target.startsWith(base + File.separator);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	private String fetchUrl(String path) {
		String response = null;


		OkHttpClient client = new OkHttpClient.Builder().followSslRedirects(true).followRedirects(true).build();
		try {
			// The base URL comes from the "wallzy.api" system property. FORCE_NETWORK skips the
			// HTTP cache so each day's data is fresh.
			Request request = new Request.Builder()
					.url(System.getProperty("wallzy.api", "http://api.example/wallzy") + path)
					.cacheControl(CacheControl.FORCE_NETWORK)
					.build();

			Response res = client.newCall(request).execute();
			// A non-success status still returns its body; only exceptions trigger a retry.
			response = res.body().string();
		} catch (Exception e) {
			// Recursive retry: starting from 0, retries run while the counter is 0 to 4, giving
			// six attempts in all before it gives up and returns null.
			if (retryCount++ < 5) {
				response = fetchUrl(path);
			} else {
				e.printStackTrace();
			}
		}
		return response;
	}

	Boolean downloadFile(String url, String path) {
		File file = new File(path);
		// If the file already exists, no request is made and the method returns true.
		if (!file.exists()) {
			OkHttpClient client = new OkHttpClient.Builder().build();
			retryCount = 0;
			// Counter values 0 to 4 give five attempts. Each failure deletes the file before the
			// next try.
			while (retryCount++ < 5) {
				try {
					Request request = new Request.Builder()
							.url(url)
							.build();

					Response response = client.newCall(request).execute();
					if (!response.isSuccessful()) {
						response.close();
						throw new IOException("Unexpected code " + response);
					}


					// The whole body is read into memory before the file is created, so a failed
					// read leaves no file behind.
					byte[] fileInBytes = response.body().bytes();

					if (!file.exists()) {
						file.createNewFile();
					}

					FileOutputStream fos = new FileOutputStream(path);
					try {
						fos.write(fileInBytes);
					} finally {
						fos.close();
					}
					return true;
				} catch (Exception e) {
					// A partly written file would pass as a finished download later.
					file.delete();
					e.printStackTrace();
				}
			}
			return false;
		}
		return true;
	}
}
