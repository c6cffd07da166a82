// Stand-in for the Tauri runtime's PluginManager, with the lettered names the code reads: a (the
// manager), b (registered activities), c (current activity), d (loaded plugins by name), c(activity).
// The runtime's part: loads a plugin with its config for a webview, and runs a named command of a
// loaded plugin with JSON arguments, as the runtime does when the page invokes it.
package app.tauri.plugin;

import android.webkit.WebView;

import androidx.activity.ComponentActivity;

import app.tauri.annotation.Command;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;

public final class PluginManager {
    public static final PluginManager a = new PluginManager();
    public static final LinkedHashMap<ComponentActivity, Boolean> b = new LinkedHashMap<>();
    public static ComponentActivity c;
    public static final LinkedHashMap<String, PluginHandle> d = new LinkedHashMap<>();

    public static void c(ComponentActivity activity) {
        b.put(activity, true);
        c = activity;
    }

    /** Loads a plugin into the webview under its name; config is its JSON config, or null. */
    public void load(WebView webView, String name, Plugin plugin, String config) {
        plugin.config = config;
        plugin.load(webView);
        d.put(name, new PluginHandle(plugin));
    }

    /** Runs a command of a loaded plugin with its JSON arguments; the invoke carries the answer. */
    public Invoke run(String name, String command, String args) {
        Invoke invoke = new Invoke(args);
        try {
            Plugin plugin = d.get(name).b;
            Method method = plugin.getClass().getMethod(command, Invoke.class);
            if (!method.isAnnotationPresent(Command.class)) {
                throw new NoSuchMethodException(name + "." + command);
            }
            method.invoke(plugin, invoke);
        } catch (InvocationTargetException e) {
            invoke.reject(String.valueOf(e.getCause().getMessage()));
        } catch (Exception e) {
            invoke.reject(e.toString());
        }
        return invoke;
    }
}
