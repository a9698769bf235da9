// Stand-in for the Facebook share dialog: there is no share app or network here, so a link share is only logged.
package com.facebook.share.widget;

import android.app.Activity;
import android.util.Log;

import com.facebook.share.model.ShareLinkContent;

public class ShareDialog {
    public ShareDialog(Activity activity) {
    }

    public static boolean canShow(Class<?> contentType) {
        return contentType == ShareLinkContent.class;
    }

    public void show(Object content) {
        if (!(content instanceof ShareLinkContent)) {
            Log.w("FacebookShare", "Cannot share " + content);
            return;
        }
        ShareLinkContent link = (ShareLinkContent) content;
        String hashtag = link.getShareHashtag() == null ? null : link.getShareHashtag().getHashtag();
        Log.i("FacebookShare", "share " + link.getContentUrl() + " " + hashtag);
    }
}
