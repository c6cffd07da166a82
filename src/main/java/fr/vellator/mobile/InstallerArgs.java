/*
 * Command argument for installer holding the APK path in chemin; getChemin throws when the caller
 * supplied none, and installer's catch reports that as a rejection.
 */
package fr.vellator.mobile;

import app.tauri.annotation.InvokeArg;

import kotlin.jvm.internal.Intrinsics;

@InvokeArg
public final class InstallerArgs {
   public String chemin;

   public final String getChemin() {
      String chemin = this.chemin;
      if (chemin != null) {
         return chemin;
      } else {
         Intrinsics.throwUninitializedPropertyAccessException("chemin");
         throw null;
      }
   }

   public final void setChemin(String chemin) {
      this.chemin = chemin;
   }
}
