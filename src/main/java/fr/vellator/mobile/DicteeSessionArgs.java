/*
 * Command argument pairing a session number with langue; session stays 0 and langue "fr-FR" when
 * the caller omits them.
 */
package fr.vellator.mobile;

import app.tauri.annotation.InvokeArg;

@InvokeArg
public final class DicteeSessionArgs {
   private long session;
   private String langue = "fr-FR";

   public final String getLangue() {
      return this.langue;
   }

   public final void setLangue(String langue) {
      this.langue = langue;
   }

    public final long getSession() {
        return this.session;
    }

    public final void setSession(long session) {
        this.session = session;
    }
}
