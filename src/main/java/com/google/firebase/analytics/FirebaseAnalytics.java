/*
 * Wraps a dn delegate: getInstance obtains an instance through dn.a(context).n(), and logEvent
 * forwards the event name and parameter bundle to delegate.m().a.
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresPermission;
import android.support.annotation.Size;

import com.google.android.gms.internal.dn;

public final class FirebaseAnalytics {
   private final dn delegate;

   public FirebaseAnalytics(dn delegate) {
      com.google.android.gms.common.internal.c.a(delegate);
      this.delegate = delegate;
   }

   @RequiresPermission(
      allOf = {"android.permission.INTERNET", "android.permission.ACCESS_NETWORK_STATE", "android.permission.WAKE_LOCK"}
   )
   public static FirebaseAnalytics getInstance(Context context) {
      return dn.a(context).n();
   }

   public void logEvent(@NonNull @Size(max = 32L,min = 1L) String name, Bundle params) {
      this.delegate.m().a(name, params);
   }

   public static class UserProperty {
   }

   public static class Event {
   }

   public static class Param {
   }
}
