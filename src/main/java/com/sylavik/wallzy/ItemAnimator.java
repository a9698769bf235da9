/*
 * Abstract source of animators for a list row; callers start every animator in the returned array
 * together.
 */
package com.sylavik.wallzy;

import android.animation.Animator;
import android.view.View;

abstract class ItemAnimator {

    abstract Animator[] getSlideInAnimators(View view);

    abstract Animator[] getFadeInAnimators(View view);

    abstract Animator[] getPopInAnimators(View view);
}
