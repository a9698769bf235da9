/*
 * Fragment base for tabs, so the host can report tab selection, pausing and resuming.
 */
package com.sylavik.wallzy;

import android.support.v4.app.Fragment;

public abstract class BaseTabFragment extends Fragment {
    abstract void onTabSelected();
    abstract void onPaused();
    abstract void onResumed();
}
