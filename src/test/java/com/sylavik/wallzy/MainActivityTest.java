package com.sylavik.wallzy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.Toolbar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.setUp();
    }

    @Test
    public void launchShowsThreeIconTabsTitledByTheSelectedOne() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        TestSupport.idleUntil(() -> activity.tabs != null);
        TabLayout tabs = activity.findViewById(R.id.tabs);
        assertEquals(3, tabs.getTabCount());
        assertEquals("What's Hot", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());
        assertEquals(3, activity.tabIconViews.size());
        assertTrue(activity.tabIconViews.get(1).getAlpha() < 1);
    }
}
