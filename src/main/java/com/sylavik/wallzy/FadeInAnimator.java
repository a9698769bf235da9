/*
 * Gives all three entry animations of ItemAnimator the same effect, the view's alpha rising from
 * 0.5 to 1, built in getSlideInAnimators and reused by the other two.
 */
package com.sylavik.wallzy;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.view.View;

class FadeInAnimator extends ItemAnimator {
    @Override
    Animator[] getSlideInAnimators(View view) {
        Animator anim = ObjectAnimator.ofFloat(view, View.ALPHA, 0.5f, 1f);
        return new Animator[] {anim};
    }

    @Override
    Animator[] getFadeInAnimators(View view) {
        return getSlideInAnimators(view);
    }

    @Override
    Animator[] getPopInAnimators(View view) {
        return getSlideInAnimators(view);
    }
}
