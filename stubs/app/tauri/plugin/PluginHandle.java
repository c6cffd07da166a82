// Stand-in for the Tauri runtime's PluginHandle: a loaded plugin, field b as the code reads it.
package app.tauri.plugin;

public final class PluginHandle {
    public final Plugin b;

    public PluginHandle(Plugin plugin) {
        this.b = plugin;
    }
}
