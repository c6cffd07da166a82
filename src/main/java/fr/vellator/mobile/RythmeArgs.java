/*
 * Carries the single boolean demander argument of a rythme command, read through getDemander.
 */
package fr.vellator.mobile;

import app.tauri.annotation.InvokeArg;

@InvokeArg
public final class RythmeArgs {
   private boolean demander;

   public final boolean getDemander() {
      return this.demander;
   }

   public final void setDemander(boolean demander) {
      this.demander = demander;
   }
}
