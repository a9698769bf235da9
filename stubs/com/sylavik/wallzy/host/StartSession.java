// Stand-in for the device's launcher session (run by Start, not by the test command): launches
// MainActivity in Robolectric, runs the main looper and the app's background tasks until the
// first tab has loaded, then prints each visible view's id and text, one a line.
package com.sylavik.wallzy.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sylavik.wallzy.MainActivity;
import com.sylavik.wallzy.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartSession {

    @Test
    public void launch() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            RecyclerView list = activity.findViewById(R.id.trendingHolder);
            SwipeRefreshLayout refresh = activity.findViewById(R.id.swipeRefreshLayout);
            if (list != null && list.getAdapter() != null && list.getChildCount() > 0 && !refresh.isRefreshing()) {
                break;
            }
            Thread.sleep(50);
        }
        print(activity.getWindow().getDecorView());
    }

    static void print(View view) {
        // Views of the pages beside the current tab are laid out off screen.
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        String id = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : null;
        String text = view instanceof TextView ? ((TextView) view).getText().toString() : null;
        if (id != null || (text != null && !text.isEmpty())) {
            System.out.println((id != null ? id : view.getClass().getSimpleName()) + (text != null ? ": " + text : ""));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
