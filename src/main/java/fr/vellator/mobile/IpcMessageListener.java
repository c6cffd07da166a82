/*
 * Adapts WebViewCompat's message listener to the Ipc bridge: only the message's data string goes
 * on, while the view, source origin, main-frame flag and reply proxy are all dropped.
 */
package fr.vellator.mobile;

import android.net.Uri;
import android.webkit.WebView;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;

// Hands each message that the page posts on "ipc" to the bridge.
public final class IpcMessageListener implements WebViewCompat.WebMessageListener {
    private final Ipc ipc;

    public IpcMessageListener(Ipc ipc) {
        this.ipc = ipc;
    }

    @Override
    public void onPostMessage(WebView view, WebMessageCompat message, Uri sourceOrigin, boolean isMainFrame, JavaScriptReplyProxy replyProxy) {
        ipc.postMessage(message.getData());
    }
}
