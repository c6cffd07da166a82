// Stand-in for the Tauri runtime's Plugin: the base of the app's plugins. It keeps the config the
// runtime loaded it with, answers and asks for the permissions of its @TauriPlugin aliases, and
// hands the activity's events on to the plugin's own hooks.
package app.tauri.plugin;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.webkit.WebView;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import app.tauri.PermissionState;
import app.tauri.annotation.Permission;
import app.tauri.annotation.TauriPlugin;

import fr.vellator.mobile.PermissionHelper;

import java.util.concurrent.atomic.AtomicInteger;

public class Plugin {
    private static final AtomicInteger requests = new AtomicInteger();

    private final Activity host;
    String config;

    public Plugin(Activity activity) {
        this.host = activity;
    }

    public void load(WebView webView) {}

    /** The config the runtime loaded this plugin with, read into the given class; null without one. */
    public <T> T getConfig(Class<T> type) {
        return config == null ? null : Invoke.parse(config, type);
    }

    private String[] permissions(String alias) {
        TauriPlugin plugin = getClass().getAnnotation(TauriPlugin.class);
        for (Permission permission : plugin == null ? new Permission[0] : plugin.permissions()) {
            if (permission.alias().equals(alias)) {
                return permission.strings();
            }
        }
        throw new IllegalArgumentException("no permission alias " + alias);
    }

    public PermissionState getPermissionState(String alias) {
        return PermissionHelper.hasAllPermissions(host, permissions(alias)) ? PermissionState.GRANTED : PermissionState.DENIED;
    }

    /** Asks the system for the alias's permissions; its answer calls the plugin's callback with the invoke. */
    public void requestPermissionForAlias(String alias, Invoke invoke, String callbackName) {
        ActivityResultLauncher<?>[] launcher = new ActivityResultLauncher<?>[1];
        ActivityResultLauncher<String[]> request = ((ComponentActivity) host).getActivityResultRegistry().register(
                "tauri-permission-" + requests.incrementAndGet(),
                new ActivityResultContracts.RequestMultiplePermissions(),
                result -> {
                    launcher[0].unregister();
                    try {
                        getClass().getMethod(callbackName, Invoke.class).invoke(this, invoke);
                    } catch (Exception e) {
                        invoke.reject(e.toString());
                    }
                });
        launcher[0] = request;
        request.launch(permissions(alias));
    }

    public void onNewIntent(Intent intent) {}

    public void onConfigurationChanged(Configuration newConfig) {}

    protected void onResume() {}

    protected void onPause() {}

    protected void onStop() {}

    protected void onRestart() {}

    protected void onDestroy() {}

    public final void triggerOnResume$tauri_android_release(Activity activity) {
        onResume();
    }

    public final void triggerOnPause$tauri_android_release(Activity activity) {
        onPause();
    }

    public final void triggerOnStop$tauri_android_release(Activity activity) {
        onStop();
    }

    public final void triggerOnRestart$tauri_android_release(Activity activity) {
        onRestart();
    }

    public final void triggerOnDestroy$tauri_android_release(Activity activity) {
        onDestroy();
    }
}
