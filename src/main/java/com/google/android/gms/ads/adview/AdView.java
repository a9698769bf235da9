/*
 * Hosts at most one child view: onMeasure takes the first visible child's measured size, or, when
 * there is no such child, the size from getAdSize, then applies the suggested minimums and the
 * parent's measure specs; onLayout centers that same child. The listener, size and ad unit id
 * accessors all forward to the adManager field.
 */
package com.google.android.gms.ads.adview;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.d_2;
import com.google.android.gms.internal.ke;
import com.google.android.gms.internal.re;
import com.google.android.gms.internal.vc;

@re
public final class AdView extends ViewGroup {
   private ke adManager;

   protected AdView() {
      super(null);
   }

   public com.google.android.gms.ads.a_2 getAdListener() {
      return this.adManager.b();
   }

   public d_2 getAdSize() {
      return this.adManager.c();
   }

   public String getAdUnitId() {
      return this.adManager.e();
   }

   @Override
   protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
      // Only the first child is placed, centered within this view. It is skipped when it is
      // GONE. Example: a view 400 pixels wide with a 320-pixel child gives
      // childLeft 40. An odd remainder rounds down.
      View child = this.getChildAt(0);
      if(child != null && child.getVisibility() != View.GONE) {
         int childWidth = child.getMeasuredWidth();
         int childHeight = child.getMeasuredHeight();
         // center the child inside this view
         int childLeft = (right - left - childWidth) / 2;
         int childTop = (bottom - top - childHeight) / 2;
         // Coordinates given to layout are relative to this view, so only the differences right -
         // left and bottom - top matter, not the absolute left and top.
         child.layout(childLeft, childTop, childWidth + childLeft, childHeight + childTop);
      }

   }

   @Override
   protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
      d_2 adSize = null;
      int height = 0;
      int width = 0;
      View child = this.getChildAt(0);
      if(child != null && child.getVisibility() != View.GONE) {
         this.measureChild(child, widthMeasureSpec, heightMeasureSpec);
         width = child.getMeasuredWidth();
         height = child.getMeasuredHeight();
      } else {
         // A NullPointerException from getAdSize is caught and passed to vc.b with a message;
         // adSize then stays null, so width and height stay 0 and only the suggested minimums
         // count.
         try {
            adSize = this.getAdSize();
         } catch (NullPointerException e) {
            vc.b("Unable to retrieve ad size.", e);
         }

         if(adSize != null) {
            Context context = this.getContext();
            width = adSize.b(context);
            height = adSize.a(context);
         }
      }

      int measuredWidth = Math.max(width, this.getSuggestedMinimumWidth());
      height = Math.max(height, this.getSuggestedMinimumHeight());
      // resolveSize lets the parent's spec decide: with a content width of 320, an EXACTLY 400
      // spec gives 400, AT_MOST 300 gives 300, and UNSPECIFIED gives 320.
      this.setMeasuredDimension(resolveSize(measuredWidth, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
   }

   public void setAdListener(com.google.android.gms.ads.a_2 adListener) {
      this.adManager.a(adListener);
   }

   public void setAdSize(d_2 adSize) {
      // The single size is wrapped in a one-element array before it is passed on.
      this.adManager.a(new d_2[]{adSize});
   }

   public void setAdUnitId(String adUnitId) {
      this.adManager.a(adUnitId);
   }
}
