package fr.vellator.mobile;

import unnamed.LifecycleHost;
import unnamed.LifecycleListener;

public final class WryLifecycleObserver implements LifecycleListener {
    /**
     * Single shared instance, since the constructor is private.
     */
    public static final fr.vellator.mobile.WryLifecycleObserver INSTANCE = new WryLifecycleObserver();
    
    private WryLifecycleObserver() {
        super();
    }

    @java.lang.Override
    public final void onStart(LifecycleHost owner) {
    }

    @java.lang.Override
    public final void onResume(LifecycleHost owner) {
    }

    @java.lang.Override
    public final void onPause(LifecycleHost owner) {
    }

    @java.lang.Override
    public final void onStop(LifecycleHost owner) {
    }

    @java.lang.Override
    public final void onDestroy(LifecycleHost owner) {
    }
    
    @java.lang.Override
    public final void onCreate(LifecycleHost owner) {
        // Only creation does any work. It calls both Rust hooks, in this order.
        Rust.onFirstActivityCreate();
        Rust.onFirstActivityCreateWry();
    }
}
