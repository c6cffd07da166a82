/*
 * Drives MainActivity under Robolectric so that plugin commands can be run the way the page runs
 * them. launch wipes the static PluginManager state and sets up the activity. load registers a
 * plugin on the webview in the content frame. run calls a command through PluginManager.a, then
 * idles the main looper so that work the plugin posted has finished before the test reads the
 * invoke's answer. micro sets RECORD_AUDIO, and answerPermission delivers the system's reply to a
 * pending request. Calls go launch, load, then run, since run finds plugins by name in the map
 * that launch empties.
 */
package fr.vellator.mobile;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.ViewGroup;

import app.tauri.plugin.Invoke;
import app.tauri.plugin.JSObject;
import app.tauri.plugin.Plugin;
import app.tauri.plugin.PluginManager;

import java.util.Arrays;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** MainActivity under Robolectric, with the runtime's part done as Example does it. */
final class Harness {
    private Harness() {}

    /** Launches MainActivity with a runtime that has no plugin and no activity left from another test. */
    static ActivityController<MainActivity> launch(Intent intent) {
        // The PluginManager fields are static and outlive a test, so the plugins, registered
        // activities and current activity of an earlier test are dropped before the new activity
        // is built.
        PluginManager.d.clear();
        PluginManager.b.clear();
        PluginManager.c = null;
        // setup takes the activity through create, start, resume and visible, so its content view
        // and webview exist when the controller comes back.
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    static RustWebView webView(MainActivity activity) {
        // Relies on the RustWebView being the first child of the content frame; another layout
        // gives a ClassCastException or null here.
        return (RustWebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    static <P extends Plugin> P load(MainActivity activity, String name, P plugin, String config) {
        activity.getPluginManager().load(webView(activity), name, plugin, config);
        // Idles so that anything load posts to the main thread has run before the test inspects
        // the plugin.
        idle();
        return plugin;
    }

    /** Runs a command as the page does, lets the main thread work, and gives the invoke. */
    static Invoke run(String plugin, String command, String args) {
        // An unknown command, or one that throws, still gives an invoke, rejected with the
        // message, so failures are read from the answer rather than caught here.
        Invoke invoke = PluginManager.a.run(plugin, command, args);
        idle();
        return invoke;
    }

    /** The data the invoke resolved with, null while it waits. */
    static JSObject answer(Invoke invoke) {
        // getNow never blocks; on a rejected invoke it throws CompletionException instead of
        // giving null.
        return invoke.answer.getNow(null);
    }

    /** RECORD_AUDIO granted or not, as the user left it. */
    static void micro(MainActivity activity, boolean granted) {
        if (granted) {
            // The grant is set on the application, so permission checks made through the activity
            // see it.
            shadowOf(activity.getApplication()).grantPermissions("android.permission.RECORD_AUDIO");
        } else {
            shadowOf(activity.getApplication()).denyPermissions("android.permission.RECORD_AUDIO");
        }
    }

    /** The system's answer to the permission request the activity made last, as the system gives it. */
    static void answerPermission(MainActivity activity, boolean granted) {
        // Must follow a request made through the activity; with none, getLastRequestedPermission
        // gives null and this line throws.
        String[] permissions = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        if (granted) {
            // Only a grant changes the application's permissions, so later checks agree with the
            // answer; a denial leaves them as micro set them.
            shadowOf(activity.getApplication()).grantPermissions(permissions);
        }
        int[] results = new int[permissions.length];
        Arrays.fill(results, granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        // The platform's permission request runs as an activity started for a result, and its
        // answer comes back as that result, with the names and codes in these two extras; Activity
        // turns it into onRequestPermissionsResult, which reaches the callback the plugin
        // registered.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", permissions)
                        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
        idle();
    }

    static void idle() {
        // Runs what is due on the paused main looper without moving the clock, so delayed tasks
        // such as a timeout stay queued.
        shadowOf(getMainLooper()).idle();
    }
}
