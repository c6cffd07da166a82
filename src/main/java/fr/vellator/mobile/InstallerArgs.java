package fr.vellator.mobile;

import app.tauri.annotation.InvokeArg;

import unnamed.Checks;

@InvokeArg
public final class InstallerArgs {
   public String chemin;

   public final String getChemin() {
      String chemin = this.chemin;
      if (chemin != null) {
         return chemin;
      } else {
         Checks.throwUninitialized("chemin");
         throw null;
      }
   }

   public final void setChemin(String chemin) {
      this.chemin = chemin;
   }
}
