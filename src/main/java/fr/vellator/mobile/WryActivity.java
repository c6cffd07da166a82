/*
 * Builds the activity's only view on create: a RustWebView with the id main, its RustWebViewClient
 * and an Ipc over both. It then loads Rust.PAGE and adds the shared lifecycle observer.
 */
package fr.vellator.mobile;

import android.os.Bundle;

import androidx.activity.ComponentActivity;

public abstract class WryActivity extends ComponentActivity {
    public abstract boolean isFeatureEnabled();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RustWebView webView = new RustWebView(this, "main");
        RustWebViewClient webViewClient = new RustWebViewClient();
        // The client is set before the first load so that onPageStarted records the main page's
        // URL.
        webView.setWebViewClient(webViewClient);
        new Ipc(webView, webViewClient);
        setContentView(webView);
        webView.loadUrl(Rust.PAGE);
        getLifecycle().addObserver(WryLifecycleObserver.INSTANCE);
    }
}
