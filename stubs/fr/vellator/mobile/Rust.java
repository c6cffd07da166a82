// Stand-in for the app's native core (the Rust library that the Tauri build links in): its entry
// points log what they receive through Logger, and its page-request handler serves the app's
// assets/ at https://tauri.localhost/, a Range request as a 206 with only those bytes.
package fr.vellator.mobile;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Rust {
    public static final String PAGE = "https://tauri.localhost/";
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

    private Rust() {}

    public static void ipc(String webViewId, String url, String message) {
        Logger.Companion.log("ipc", webViewId, url, message);
    }

    public static void onFirstActivityCreate() {
        Logger.Companion.log("onFirstActivityCreate");
    }

    public static void onFirstActivityCreateWry() {
        Logger.Companion.log("onFirstActivityCreateWry");
    }

    /** The core's response to a page request, or null for what it does not serve. */
    public static WebResourceResponse handleRequest(RustWebView webView, WebResourceRequest request) {
        Uri url = request.getUrl();
        if (!url.toString().startsWith(PAGE)) {
            return null;
        }
        String path = url.getPath().endsWith("/") ? url.getPath() + "index.html" : url.getPath();
        byte[] body;
        try (InputStream in = webView.getContext().getAssets().open(path.substring(1))) {
            body = in.readAllBytes();
        } catch (IOException e) {
            return null;
        }
        String type = URLConnection.guessContentTypeFromName(path);
        Map<String, String> headers = new HashMap<>();
        String range = request.getRequestHeaders() == null ? null : request.getRequestHeaders().get("Range");
        Matcher matcher = range == null ? null : RANGE.matcher(range);
        if (matcher != null && matcher.matches() && Long.parseLong(matcher.group(1)) < body.length) {
            int start = Integer.parseInt(matcher.group(1));
            int end = matcher.group(2).isEmpty() ? body.length - 1 : (int) Math.min(Long.parseLong(matcher.group(2)), body.length - 1);
            headers.put("Content-Range", "bytes " + start + "-" + end + "/" + body.length);
            return new WebResourceResponse(type, null, 206, "Partial Content", headers,
                    new ByteArrayInputStream(body, start, end - start + 1));
        }
        return new WebResourceResponse(type, null, 200, "OK", headers, new ByteArrayInputStream(body));
    }
}
