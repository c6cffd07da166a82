/*
 * Command argument holding langue, which stays "fr-FR" when the caller omits it.
 */
package fr.vellator.mobile;

import app.tauri.annotation.InvokeArg;

@InvokeArg
public final class DicteeLangueArgs {
   private String langue = "fr-FR";

   public final String getLangue() {
      return this.langue;
   }

   public final void setLangue(String langue) {
      this.langue = langue;
   }
}
