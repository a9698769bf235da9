/*
 * Sets the system wallpaper from the image file named by the broadcast's "filePath" extra, then
 * logs an analytics event carrying that path. A missing extra or an unreadable file throws inside
 * the try, so the error is only printed and no event is logged.
 */
package com.sylavik.wallzy;

import android.app.WallpaperManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.io.BufferedInputStream;
import java.io.FileInputStream;

/**
 * Receives the "Set Wallpaper" notification action and sets the system wallpaper from the
 * "filePath" extra.
 */
public class SetWallpaper extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String filePath = intent.getStringExtra("filePath");
        try {
            BufferedInputStream stream = new BufferedInputStream(new FileInputStream(filePath));
            WallpaperManager.getInstance(context).setStream(stream);
            stream.close();
            Bundle bundle = new Bundle();
            bundle.putString("filePath", filePath);
            Analytics.getInstance(context.getApplicationContext()).logEvent(Analytics.notificationWallpaperSet, bundle);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
