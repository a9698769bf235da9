/*
 * Gives ItemAnimator three sets of animators that grow a view to full size while fading it from
 * half to full opacity.
 */
package com.sylavik.wallzy;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.view.View;

class ScaleFadeAnimator extends ItemAnimator {
    @Override
    Animator[] getSlideInAnimators(View v) {
        // Starts at three quarters of full size and keeps the view's current pivot.
        return new Animator[]{ObjectAnimator.ofFloat(v, "scaleX", 0.75f, 1f),
                ObjectAnimator.ofFloat(v, "scaleY", 0.75f, 1f),
                ObjectAnimator.ofFloat(v, View.ALPHA, 0.5f, 1f)};
    }

    @Override
    Animator[] getFadeInAnimators(View v) {
        // The pivot is set from the view's x position plus its width and its y position, so the
        // view grows from that corner; pop-in below uses x minus the width instead.
        v.setPivotX(v.getX() + v.getWidth());
        v.setPivotY(v.getY());
        return new Animator[]{ObjectAnimator.ofFloat(v, "scaleX", 0.5f, 1f),
                ObjectAnimator.ofFloat(v, "scaleY", 0.5f, 1f),
                ObjectAnimator.ofFloat(v, View.ALPHA, 0.5f, 1f)};
    }

    @Override
    Animator[] getPopInAnimators(View v) {
        v.setPivotX(v.getX() - v.getWidth());
        v.setPivotY(v.getY());
        return new Animator[]{ObjectAnimator.ofFloat(v, "scaleX", 0.5f, 1f),
                ObjectAnimator.ofFloat(v, "scaleY", 0.5f, 1f),
                ObjectAnimator.ofFloat(v, View.ALPHA, 0.5f, 1f)};
    }
}
