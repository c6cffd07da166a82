/*
 * A WebView that holds a fixed id string given at construction and turns JavaScript on as soon as
 * it is built.
 */
package fr.vellator.mobile;

import android.content.Context;
import android.webkit.WebView;

public class RustWebView extends WebView {
    private final String webViewId;

    public RustWebView(Context context, String webViewId) {
        super(context);
        this.webViewId = webViewId;
        getSettings().setJavaScriptEnabled(true);
    }

    public final String getWebViewId() {
        return this.webViewId;
    }
}
