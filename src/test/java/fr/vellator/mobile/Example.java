/*
 * Prints rather than asserts: log messages go to standard output, and after each command send
 * idles the main looper and prints the answer, (waiting), or the rejection's message.
 */
package fr.vellator.mobile;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;

import app.tauri.deep_link.DeepLinkPlugin;
import app.tauri.plugin.Invoke;
import app.tauri.plugin.PluginManager;

import java.util.concurrent.CompletionException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The README's start: launches MainActivity under Robolectric with a link, does the Tauri
 * runtime's part (loads the four plugins into its webview, runs a few commands as the page would,
 * posts one ipc message) and prints each answer.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void start() {
        ShadowLog.stream = System.out;
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/partage/42"));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, link).setup().get();
        System.out.println("MainActivity started, registered: " + (PluginManager.c == activity));

        // WryActivity sets the webview as the content view, so it is the content frame's first
        // child.
        RustWebView webView = (RustWebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // The runtime side that loads plugins into the webview and runs commands on them as the
        // page would.
        PluginManager runtime = activity.getPluginManager();
        runtime.load(webView, "dictee", new DicteePlugin(activity), null);
        runtime.load(webView, "rythme", new RythmePlugin(activity), null);
        runtime.load(webView, "installateur", new InstallateurPlugin(activity), null);
        runtime.load(webView, "deep-link", new DeepLinkPlugin(activity),
                "{\"mobile\": [{\"host\": \"example.org\", \"pathPrefix\": [\"/partage\"]}]}");

        send(runtime, "installateur", "reseau", "{}");
        send(runtime, "installateur", "installer", "{\"chemin\": \"/sdcard/autre.apk\"}");
        send(runtime, "dictee", "reglage", "{\"quoi\": \"micro\"}");
        send(runtime, "dictee", "commencer", "{\"session\": 1, \"langue\": \"fr-FR\"}");
        send(runtime, "rythme", "commencer", "{\"demander\": false}");
        send(runtime, "deep-link", "getCurrent", "{}");

        Ipc ipc = (Ipc) shadowOf(webView).getJavascriptInterface("ipc");
        ipc.postMessage("{\"cmd\": \"bonjour\"}");
    }

    /**
     * Runs one command, idles the main looper so that work posted there completes, then reads
     * invoke.answer without blocking.
     */
    private static void send(PluginManager runtime, String plugin, String command, String args) {
        Invoke invoke = runtime.run(plugin, command, args);
        shadowOf(getMainLooper()).idle();
        String answer = "(waiting)";
        try {
            // join runs only when isDone is true, so it never blocks.
            answer = invoke.answer.isDone() ? String.valueOf(invoke.answer.join()) : answer;
        } catch (CompletionException e) {
            // join wraps a failure in CompletionException, and the cause carries the rejection
            // message.
            answer = "rejected: " + e.getCause().getMessage();
        }
        System.out.println(plugin + "." + command + " " + args + " -> " + answer);
    }
}
