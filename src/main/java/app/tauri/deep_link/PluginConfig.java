/*
 * Root of the plugin config read by DeepLinkPlugin.load; mobile starts empty, and an empty list
 * makes DeepLinkPlugin reject every link.
 */
package app.tauri.deep_link;

import app.tauri.annotation.InvokeArg;

import java.util.List;

import kotlin.collections.EmptyList;

@InvokeArg
public final class PluginConfig {
    private List<AssociatedDomain> mobile;

    public PluginConfig(){
        super();
        this.mobile = EmptyList.INSTANCE;
    }

    public final List<AssociatedDomain> getMobile() {
        return this.mobile;
    }

    public final void setMobile(List<AssociatedDomain> mobile) {
        this.mobile = mobile;
    }
}
