package fr.vellator.mobile;

import android.webkit.JavascriptInterface;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.chromium.support_lib_boundary.WebViewProviderBoundaryInterface;

import unnamed.IpcMessageListener;
import unnamed.ListenerInvocationHandler;
import unnamed.MultiPurposeAdapter;
import unnamed.ProviderAdapter;
import unnamed.WebViewFeatures;
import unnamed.WebViewProviders;

public final class Ipc {
   public final RustWebView webView;
   public final RustWebViewClient webViewClient;
   public static final ExecutorService executor = Executors.newSingleThreadExecutor();

    public Ipc(RustWebView webView, RustWebViewClient webViewClient) {
        this.webView = webView;
        this.webViewClient = webViewClient;
       if (WebViewFeatures.isFeatureSupported("WEB_MESSAGE_LISTENER")) {
          Set<String> allowedOrigins = Collections.singleton("*");
          IpcMessageListener callback = new IpcMessageListener(this);
          if (!WebViewFeatures.WEB_MESSAGE_LISTENER.isSupportedByWebView()) {
             throw new UnsupportedOperationException("This method is not supported by the current version of the framework and the current WebView APK");
          }
          ProviderAdapter provider = WebViewProviders.getProvider(webView);
          String[] origins = allowedOrigins.toArray(new String[0]);
          WebViewProviderBoundaryInterface boundary = provider.boundary;
          MultiPurposeAdapter adapter = new MultiPurposeAdapter(0, callback);
          boundary.addWebMessageListener("ipc", origins, new ListenerInvocationHandler(adapter));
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
