/*
 * Holds a bundle of per-ad extras and two override flags for subclasses, and supplies destroy,
 * prepareForClick, trackView and untrackView hooks that do nothing unless a subclass overrides
 * them.
 */
package com.google.android.gms.ads.mediation;

import android.os.Bundle;
import android.view.View;

import com.google.android.gms.internal.re;

@re
public abstract class NativeMediationExtras {
   /**
    * getExtras returns this same Bundle, so callers add extras by writing into it; both flags
    * start false.
    */
   protected Bundle extras = new Bundle();
   protected boolean overridesClickHandling;
   protected boolean overridesImpressionRecording;

   public void destroy() {
   }

   public final Bundle getExtras() {
      return this.extras;
   }

   public final boolean isOverridesClickHandling() {
      return this.overridesClickHandling;
   }

   public final boolean isOverridesImpressionRecording() {
      return this.overridesImpressionRecording;
   }

   public void prepareForClick(View view) {
   }

   public final void setOverridesClickHandling(boolean overridesClickHandling) {
      this.overridesClickHandling = overridesClickHandling;
   }

   public final void setOverridesImpressionRecording(boolean overridesImpressionRecording) {
      this.overridesImpressionRecording = overridesImpressionRecording;
   }

   public void trackView(View view) {
   }

   public void untrackView(View view) {
   }
}
