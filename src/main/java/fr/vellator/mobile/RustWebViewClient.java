/*
 * Records the URL of the page started last and serves every resource request through
 * Rust.handleRequest. A 206 partial answer gets its body wrapped in a SkippedPrefixInputStream,
 * using the start offset parsed from its Content-Range header.
 */
package fr.vellator.mobile;

import android.graphics.Bitmap;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class RustWebViewClient extends WebViewClient {
    // La page démarrée en dernier, que Ipc joint à chaque message.
    public String currentUrl = "about:blank";

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        this.currentUrl = url;
        super.onPageStarted(view, url, favicon);
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        // A null response lets the WebView fetch the request itself. The cast throws
        // ClassCastException if this client is set on any WebView other than a RustWebView.
        WebResourceResponse response = Rust.handleRequest((RustWebView) view, request);
        if (response != null && response.getStatusCode() == 206) {
            // The WebView skips to the range start itself: the body already starts there.
            String range = response.getResponseHeaders().get("Content-Range");
            // Example: "bytes 5-9/120" gives the text between index 6 and the dash, "5", so
            // rangeStart is 5.
            long rangeStart = Long.parseLong(range.substring("bytes ".length(), range.indexOf('-')));
            response.setData(new SkippedPrefixInputStream(rangeStart, response.getData()));
        }
        return response;
    }
}
