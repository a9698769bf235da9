/*
 * Carries native ad request options as an immutable value: a Builder collects settings through
 * chained setters, and build copies them into a new NativeAdOptions, whose getters only return the
 * copied fields.
 */
package com.google.android.gms.ads.nativead;

import android.support.annotation.Nullable;

import com.google.android.gms.ads.j;
import com.google.android.gms.internal.re;

@re
public final class NativeAdOptions {
   private final boolean returnUrlsForImageAssets;
   private final int imageOrientation;
   private final boolean requestMultipleImages;
   private final int adChoicesPlacement;
   private final j videoOptions;

   /**
    * Values are copied at construction, so later setter calls on the same Builder affect only
    * options built afterwards; videoOptions is copied as a reference to the same object.
    */
   private NativeAdOptions(NativeAdOptions.Builder builder) {
      this.returnUrlsForImageAssets = builder.returnUrlsForImageAssets;
      this.imageOrientation = builder.imageOrientation;
      this.requestMultipleImages = builder.requestMultipleImages;
      this.adChoicesPlacement = builder.adChoicesPlacement;
      this.videoOptions = builder.videoOptions;
   }

   public boolean getReturnUrlsForImageAssets() {
      return this.returnUrlsForImageAssets;
   }

   public int getImageOrientation() {
      return this.imageOrientation;
   }

   public boolean getRequestMultipleImages() {
      return this.requestMultipleImages;
   }

   public int getAdChoicesPlacement() {
      return this.adChoicesPlacement;
   }

   /**
    * Null when setVideoOptions was never called on the builder or was given null.
    */
   @Nullable
   public j getVideoOptions() {
      return this.videoOptions;
   }

   public static final class Builder {
      /**
       * These defaults apply for any setter that is not called: no image URLs, orientation 0, a
       * single image, ad choices placement 1 and no video options.
       */
      private boolean returnUrlsForImageAssets = false;
      private int imageOrientation = 0;
      private boolean requestMultipleImages = false;
      private int adChoicesPlacement = 1;
      private j videoOptions;

      public NativeAdOptions.Builder setReturnUrlsForImageAssets(boolean returnUrlsForImageAssets) {
         this.returnUrlsForImageAssets = returnUrlsForImageAssets;
         return this;
      }

      public NativeAdOptions.Builder setImageOrientation(int imageOrientation) {
         this.imageOrientation = imageOrientation;
         return this;
      }

      public NativeAdOptions.Builder setAdChoicesPlacement(int adChoicesPlacement) {
         this.adChoicesPlacement = adChoicesPlacement;
         return this;
      }

      public NativeAdOptions.Builder setVideoOptions(j videoOptions) {
         this.videoOptions = videoOptions;
         return this;
      }

      public NativeAdOptions.Builder setRequestMultipleImages(boolean requestMultipleImages) {
         this.requestMultipleImages = requestMultipleImages;
         return this;
      }

      /**
       * The builder stays usable after build, so one builder can produce several option objects
       * that differ by the setters called in between.
       */
      public NativeAdOptions build() {
         return new NativeAdOptions(this);
      }
   }
}
