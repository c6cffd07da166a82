/*
 * Carries the handler channel argument of a setEventHandler call, read and filled through a plain
 * getter and setter pair.
 */
package app.tauri.deep_link;

import app.tauri.annotation.InvokeArg;
import app.tauri.plugin.Channel;

@InvokeArg
public final class SetEventHandlerArgs {
    private Channel handler;

    public final Channel getHandler() {
        return this.handler;
    }

    public final void setHandler(Channel handler) {
        this.handler = handler;
    }
}
