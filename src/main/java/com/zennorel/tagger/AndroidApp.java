/*
 * An Application subclass that creates the object returned by getAnalytics on first use and
 * reports the first persisted content URI permission.
 */
package com.zennorel.tagger;

import android.annotation.TargetApi;
import android.app.Application;
import android.content.UriPermission;
import android.net.Uri;
import android.os.Build;

import com.google.android.gms.measurement.internal.aj;
import com.google.firebase.a.a;

import java.util.List;

public class AndroidApp extends Application
{


   private a analytics;

   /**
    * The first call fills the field from aj.a(this).g, and later calls return that same object.
    */
   public final a getAnalytics()
   {
      if (analytics == null)
      {
         analytics = aj.a(this).g;
      }
      return analytics;
   }

   /**
    * Returns the URI of the first entry in the persisted permission list, or null when the list is
    * null or empty.
    */
   @TargetApi(Build.VERSION_CODES.KITKAT)
   public final Uri getPersistedUri()
   {
      Uri uri = null;
      List<UriPermission> list = this.getContentResolver().getPersistedUriPermissions();
      if (list != null && list.size() > 0)
      {
         UriPermission uriPermission = list.get(0);
         uri = uriPermission.getUri();
      }
      return uri;

   }
}
