/*
 * Lifecycle observer that reacts only to onCreate, calling Rust.onFirstActivityCreate and then
 * Rust.onFirstActivityCreateWry; its other callbacks do nothing.
 */
package fr.vellator.mobile;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

public final class WryLifecycleObserver implements DefaultLifecycleObserver {
    /**
     * The private constructor makes this the only instance this class creates.
     */
    public static final fr.vellator.mobile.WryLifecycleObserver INSTANCE = new WryLifecycleObserver();
    
    private WryLifecycleObserver() {
        super();
    }

    @java.lang.Override
    public final void onStart(LifecycleOwner owner) {
    }

    @java.lang.Override
    public final void onResume(LifecycleOwner owner) {
    }

    @java.lang.Override
    public final void onPause(LifecycleOwner owner) {
    }

    @java.lang.Override
    public final void onStop(LifecycleOwner owner) {
    }

    @java.lang.Override
    public final void onDestroy(LifecycleOwner owner) {
    }
    
    @java.lang.Override
    public final void onCreate(LifecycleOwner owner) {
        // Runs before the second call, which is skipped if this one throws.
        Rust.onFirstActivityCreate();
        Rust.onFirstActivityCreateWry();
    }
}
