/*
 * Command argument holding quoi, an empty string when the caller omits it.
 */
package fr.vellator.mobile;

import app.tauri.annotation.InvokeArg;

@InvokeArg
public final class DicteeReglageArgs {
   private String quoi = "";

   public final String getQuoi() {
      return this.quoi;
   }

   public final void setQuoi(String quoi) {
      this.quoi = quoi;
   }
}
