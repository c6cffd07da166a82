/*
 * Wraps one RythmePlugin step together with its Invoke so that the step can be posted as a
 * Runnable. The task code picks the step: release the capture and resolve, resolve a poll still
 * pending with an empty result, or start the capture and answer with its code.
 */
package fr.vellator.mobile;

import app.tauri.plugin.Invoke;
import app.tauri.plugin.JSArray;
import app.tauri.plugin.JSObject;

// The tasks that RythmePlugin posts on the main thread: 3 and 2 start the capture, 1 ends a poll
// still waiting, 0 stops the capture.
public final class PluginTask implements Runnable {
    private final RythmePlugin plugin;
    private final Invoke invoke;
    private final int task;

    public PluginTask(RythmePlugin plugin, Invoke invoke, int task) {
        this.plugin = plugin;
        this.invoke = invoke;
        this.task = task;
    }

    @Override
    public void run() {
        switch (task) {
            case 0:
                plugin.liberer();
                invoke.resolve();
                break;
            case 1:
                // The identity test and the reset of pendingInvoke happen under the plugin's
                // rafales lock, so together they form one step. Only the invoke this task was
                // built for is resolved; a poll already answered or replaced is left untouched.
                synchronized (plugin.rafales) {
                    if (plugin.pendingInvoke == invoke) {
                        plugin.pendingInvoke = null;
                        JSObject object = new JSObject();
                        // A poll ended this way answers with an empty trames list.
                        object.put("trames", new JSArray());
                        invoke.resolve(object);
                    }
                }
                break;
            default:
                // Codes 2, 3 and any other value not handled above all start the capture;
                // repondreCode answers the invoke from the result of demarrer.
                RythmePlugin.repondreCode(invoke, plugin.demarrer());
        }
    }
}
