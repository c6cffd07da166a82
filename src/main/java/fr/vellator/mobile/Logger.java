/*
 * Joins the given parts with "/" and logs them at info level under tag Kame; nothing is logged
 * when no parts are given.
 */
package fr.vellator.mobile;

import android.text.TextUtils;
import android.util.Log;

public final class Logger {
   public static final class Companion {
      public static void log(String... parts) {
         if (parts.length == 0) {
            return;
         }
         Log.i("Kame", TextUtils.join("/", parts));
      }
   }
}
