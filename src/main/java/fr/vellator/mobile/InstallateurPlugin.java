/*
 * Exposes two commands: installer hands an APK from the cache folder maj to the system installer,
 * and reseau reports whether the active network is unmetered. installer resolves with etat
 * "autorisation" after opening the unknown-sources settings when install permission is missing, or
 * "lancee" after starting the installer; every other outcome rejects with a message.
 */
package fr.vellator.mobile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import app.tauri.annotation.Command;
import app.tauri.annotation.TauriPlugin;
import app.tauri.plugin.Invoke;
import app.tauri.plugin.JSObject;
import app.tauri.plugin.Plugin;

import java.io.File;

import kotlin.jvm.internal.Intrinsics;

@TauriPlugin
public final class InstallateurPlugin extends Plugin {
   private final Activity activity;

   public InstallateurPlugin(Activity activity) {
      super(activity);
      this.activity = activity;
   }

    @Command
    public final void installer(Invoke invoke) {
      try {
         InstallerArgs args = invoke.parseArgs(InstallerArgs.class);
         // Both paths are made canonical so .. segments and symlinks are resolved before the
         // parent check; for example cache/maj/../x.apk becomes cache/x.apk and is refused.
         File updateDir = (new File(this.activity.getCacheDir(), "maj")).getCanonicalFile();
         File apkFile = (new File(args.getChemin())).getCanonicalFile();
         // Only APK files located directly in the update folder may be installed
         if (Intrinsics.areEqual(apkFile.getParentFile(), updateDir) && apkFile.getName().endsWith(".apk") && apkFile.isFile()) {
            JSObject result = new JSObject();
            // canRequestPackageInstalls exists from API 26 (O); older releases skip this check and
            // go straight to the installer.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !this.activity.getPackageManager().canRequestPackageInstalls()) {
               Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + this.activity.getPackageName()));
               this.activity.startActivity(settingsIntent);
               result.put("etat", "autorisation");
               invoke.resolve(result);
               return;
            }

            // The authority is the package name plus .fileprovider; getUriForFile throws if no
            // FileProvider with that authority covers the file, and the catch turns that into a
            // rejection.
            Uri apkUri = FileProvider.getUriForFile(this.activity, this.activity.getPackageName() + ".fileprovider", apkFile);
            Intent installIntent = (new Intent(Intent.ACTION_VIEW)).setDataAndType(apkUri, "application/vnd.android.package-archive").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            this.activity.startActivity(installIntent);
            result.put("etat", "lancee");
            invoke.resolve(result);
            return;
         }

         invoke.reject("APK hors du dossier de mise \u00e0 jour");
      } catch (Exception e) {
         String message = e.getMessage();
         if (message == null) {
            message = "installeur indisponible";
         }

         invoke.reject(message);
      }
   }

    @Command
    public final void reseau(Invoke invoke) {
      JSObject result = new JSObject();

      try {
         ConnectivityManager manager = (ConnectivityManager) this.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
         // libre is true only when some network is active and not metered; any exception gives
         // false, and the command still resolves.
         result.put("libre", manager.getActiveNetwork() != null && !manager.isActiveNetworkMetered());
      } catch (Exception e) {
         result.put("libre", false);
      }

      invoke.resolve(result);
   }
}
