/*
 * Returns a view's alpha, scale, translation and rotation to rest, centers its pivot on the
 * measured size, and clears the interpolator and start delay of its compat property animator, so
 * rows that are not animated again show normally.
 */
package com.sylavik.wallzy;

import android.support.v4.view.ViewCompat;
import android.view.View;

final class ViewResetter {

    public static void resetView(View view) {
        ViewCompat.setAlpha(view, 1);
        ViewCompat.setScaleY(view, 1);
        ViewCompat.setScaleX(view, 1);
        ViewCompat.setTranslationY(view, 0);
        ViewCompat.setTranslationX(view, 0);
        ViewCompat.setRotation(view, 0);
        ViewCompat.setRotationY(view, 0);
        ViewCompat.setRotationX(view, 0);
        ViewCompat.setPivotY(view, view.getMeasuredHeight() / 2);
        ViewCompat.setPivotX(view, view.getMeasuredWidth() / 2);
        ViewCompat.animate(view).setInterpolator(null).setStartDelay(0);
    }

}
