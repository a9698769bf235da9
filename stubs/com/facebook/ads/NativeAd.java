// Stand-in for Facebook Audience Network's native ad: loads at once with placeholder words and images whose URLs lead nowhere.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class NativeAd implements Ad {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Image icon = new Image("file:///nonexistent/ad_icon.png", 128);
    private final Image coverImage = new Image("file:///nonexistent/ad_cover.png", 360);
    private final Image adChoicesIcon = new Image("file:///nonexistent/ad_choices.png", 32);
    private AdListener listener;
    private boolean loaded;

    public NativeAd(Context context, String placementId) {
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    /** Reports onAdLoaded later on the main looper, to whichever listener is set by then. */
    public void loadAd() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                loaded = true;
                if (listener != null) listener.onAdLoaded(NativeAd.this);
            }
        });
    }

    public boolean isAdLoaded() {
        return loaded;
    }

    public String getAdTitle() {
        return "Sample Ad";
    }

    public String getAdSubtitle() {
        return "Sponsored";
    }

    public String getAdBody() {
        return "Placeholder ad text.";
    }

    public String getAdCallToAction() {
        return "Learn More";
    }

    public String getAdSocialContext() {
        return "Sponsored";
    }

    public Image getAdIcon() {
        return icon;
    }

    public Image getAdCoverImage() {
        return coverImage;
    }

    public Image getAdChoicesIcon() {
        return adChoicesIcon;
    }

    /** A click on the view is reported to the listener as an ad click. */
    public void registerViewForInteraction(View view) {
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.onAdClicked(NativeAd.this);
            }
        });
    }

    public static class Image {
        private final String url;
        private final int height;

        Image(String url, int height) {
            this.url = url;
            this.height = height;
        }

        public String getUrl() {
            return url;
        }

        public int getHeight() {
            return height;
        }
    }
}
