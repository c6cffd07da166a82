/*
 * Forwards messages posted from page script through the name ipc to Rust.ipc, adding the web view
 * id and the client's current URL. Where WebView supports message listeners, one is registered for
 * every origin ("*"). Otherwise this object's postMessage is exposed as a JavaScript interface
 * under the same name.
 */
package fr.vellator.mobile;

import android.webkit.JavascriptInterface;

import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

public final class Ipc {
   public final RustWebView webView;
   public final RustWebViewClient webViewClient;
   public static final ExecutorService executor = Executors.newSingleThreadExecutor();

    public Ipc(RustWebView webView, RustWebViewClient webViewClient) {
        this.webView = webView;
        this.webViewClient = webViewClient;
       if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
          WebViewCompat.addWebMessageListener(webView, "ipc", Collections.singleton("*"), new IpcMessageListener(this));
       } else {
          webView.addJavascriptInterface(this, "ipc");
       }

    }

    @JavascriptInterface
    public final void postMessage(String message) {
       if (message != null) {
          Rust.ipc(this.webView.getWebViewId(), this.webViewClient.currentUrl, message);
       }

    }

    public static final class Companion {}
}
