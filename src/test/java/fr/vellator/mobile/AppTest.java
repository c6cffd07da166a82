/*
 * Robolectric tests of the app shell: the launched MainActivity, the plugins' lifecycle callbacks,
 * the ipc bridge, asset serving with byte ranges, SkippedPrefixInputStream and PermissionHelper.
 * Each test launches through Harness and checks the Kame log, the shadow webview or the returned
 * data.
 */
package fr.vellator.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import app.tauri.plugin.Plugin;
import app.tauri.plugin.PluginManager;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /**
     * The messages logged under the tag Kame, in logging order. They accumulate within a test, so
     * the counts below include the two start-up entries.
     */
    private static List<String> logged() {
        return ShadowLog.getLogsForTag("Kame").stream().map(log -> log.msg).collect(Collectors.toList());
    }

    /**
     * A minimal request: a main-frame GET for url with the given headers, neither a redirect nor
     * started by a gesture.
     */
    private static WebResourceRequest request(String url, Map<String, String> headers) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return headers; }
        };
    }

    @Test
    public void startShowsThePageEdgeToEdgeAndRegistersTheActivity() {
        MainActivity activity = Harness.launch(null).get();

        // The window is set not to fit system windows, so the page is drawn edge to edge and the
        // insets listener below has to supply the padding.
        assertFalse(activity.getWindow().decorFitsSystemWindows());
        RustWebView webView = Harness.webView(activity);
        assertEquals("main", webView.getWebViewId());
        assertTrue(shadowOf(webView).getWebViewClient() instanceof RustWebViewClient);
        assertEquals(Rust.PAGE, shadowOf(webView).getLastLoadedUrl());
        // These two start-up entries, in this order, make up the whole Kame log right after
        // launch.
        assertEquals(List.of("onFirstActivityCreate", "onFirstActivityCreateWry"), logged());
        assertSame(activity, PluginManager.c);
        assertTrue(PluginManager.b.containsKey(activity));

        View content = activity.findViewById(android.R.id.content);
        // Insets.of takes left, top, right and bottom, so the values 1, 2, 3 and 4 must come back
        // as the content view's paddings in that same order.
        ViewCompat.dispatchApplyWindowInsets(content, new WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(1, 2, 3, 4)).build());
        assertArrayEquals(new int[] {1, 2, 3, 4}, new int[] {content.getPaddingLeft(), content.getPaddingTop(),
                content.getPaddingRight(), content.getPaddingBottom()});
    }

    /**
     * A plugin that records, by name and in call order, each lifecycle callback that reaches it.
     */
    static final class Recorder extends Plugin {
        final List<String> seen = new ArrayList<>();

        Recorder(MainActivity activity) { super(activity); }
        @Override public void onNewIntent(Intent intent) { seen.add("intent"); }
        @Override public void onConfigurationChanged(Configuration config) { seen.add("configuration"); }
        @Override protected void onResume() { seen.add("resume"); }
        @Override protected void onPause() { seen.add("pause"); }
        @Override protected void onStop() { seen.add("stop"); }
        @Override protected void onRestart() { seen.add("restart"); }
        @Override protected void onDestroy() { seen.add("destroy"); }
    }

    @Test
    public void lifecycleReachesEveryPluginAndDestroyUnregisters() {
        ActivityController<MainActivity> first = Harness.launch(null);
        // The recorder is loaded after launch, so the first create and resume never reach it.
        Recorder recorder = Harness.load(first.get(), "recorder", new Recorder(first.get()), null);
        Configuration landscape = new Configuration(first.get().getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // The new intent and the configuration change come before the lifecycle walk, so intent
        // and configuration head the recorded list.
        first.newIntent(new Intent(Intent.ACTION_VIEW)).configurationChange(landscape);
        // A full pause, stop, restart, start and resume cycle; Recorder records nothing for start,
        // so the list has no entry for it.
        first.pause().stop().restart().start().resume();
        assertEquals(List.of("intent", "configuration", "pause", "stop", "restart", "resume"),
                recorder.seen);

        // A second activity is launched and then destroyed; the recorder, although loaded under
        // the first, is still expected to see destroy.
        ActivityController<MainActivity> second = org.robolectric.Robolectric.buildActivity(MainActivity.class).setup();
        assertSame(second.get(), PluginManager.c);
        second.pause().stop().destroy();
        assertTrue(recorder.seen.contains("destroy"));
        assertFalse(PluginManager.b.containsKey(second.get()));
        assertSame("the first still registered becomes current", first.get(), PluginManager.c);
        first.pause().stop().destroy();
        assertNull(PluginManager.c);
    }

    @Test
    public void ipcMessageReachesTheCoreWithThePageStartedLast() {
        MainActivity activity = Harness.launch(null).get();
        RustWebView webView = Harness.webView(activity);
        // The Ipc object is found as the webview's JavaScript interface named ipc.
        Ipc ipc = (Ipc) shadowOf(webView).getJavascriptInterface("ipc");
        RustWebViewClient client = (RustWebViewClient) shadowOf(webView).getWebViewClient();
        // Two page starts: only the later one, /b, should be joined to the message.
        client.onPageStarted(webView, "https://tauri.localhost/a", null);
        client.onPageStarted(webView, "https://tauri.localhost/b", null);

        ipc.postMessage("{\"cmd\":1}");
        ipc.postMessage(null);

        // The expected entry has the form ipc/webview id/current URL/message, here main, then /b,
        // then the JSON text.
        assertEquals("ipc/main/https://tauri.localhost/b/{\"cmd\":1}", logged().get(logged().size() - 1));
        // Three entries: the two start-up logs and the one message; the null message adds nothing.
        assertEquals(3, logged().size());
    }

    @Test
    public void pageRequestsAreServedFromAssetsWithRanges() throws Exception {
        MainActivity activity = Harness.launch(null).get();
        RustWebView webView = Harness.webView(activity);
        RustWebViewClient client = (RustWebViewClient) shadowOf(webView).getWebViewClient();
        byte[] page;
        try (InputStream in = activity.getAssets().open("index.html")) {
            page = in.readAllBytes();
        }

        // A request for Rust.PAGE itself is served as the whole index.html asset.
        WebResourceResponse whole = client.shouldInterceptRequest(webView, request(Rust.PAGE, Map.of()));
        assertEquals(200, whole.getStatusCode());
        assertArrayEquals(page, whole.getData().readAllBytes());

        // Range bytes=5-9 is inclusive, so the body holds the five bytes at offsets 5 to 9.
        WebResourceResponse part = client.shouldInterceptRequest(webView,
                request(Rust.PAGE + "index.html", Map.of("Range", "bytes=5-9")));
        assertEquals(206, part.getStatusCode());
        assertEquals("bytes 5-9/" + page.length, part.getResponseHeaders().get("Content-Range"));
        InputStream body = part.getData();
        // The count of 10 is the 5 prefix bytes plus the 5 body bytes.
        assertEquals(10, body.available());
        // Skipping 5 uses up only the prefix, as the WebView does when it moves to the range
        // start, so the body is read from its first byte.
        assertEquals(5, body.skip(5));
        assertEquals(5, body.available());
        assertArrayEquals(java.util.Arrays.copyOfRange(page, 5, 10), body.readAllBytes());

        // A foreign host and a missing asset both give null, which leaves the request to the
        // WebView.
        assertNull(client.shouldInterceptRequest(webView, request("https://example.org/", Map.of())));
        assertNull(client.shouldInterceptRequest(webView, request(Rust.PAGE + "absent.js", Map.of())));
    }

    @Test
    public void skippedPrefixIsSkippedWithoutTouchingTheBody() throws Exception {
        // A prefix of 10 over a 4-byte body: skip(4) leaves 6 prefix bytes, and skip(20) is capped
        // at those 6 without entering the body. read then returns the first body byte, skip(2)
        // passes the next two, and one byte is left.
        SkippedPrefixInputStream in = new SkippedPrefixInputStream(10, new ByteArrayInputStream(new byte[] {1, 2, 3, 4}));
        assertEquals(0, in.skip(0));
        assertEquals(4, in.skip(4));
        assertEquals(6, in.skip(20));
        assertEquals(1, in.read());
        assertEquals(2, in.skip(2));
        assertEquals(1, in.available());
        // The prefix plus the body byte here exceed the int range that available returns; the
        // expected answer is 0.
        assertEquals(0, new SkippedPrefixInputStream(Integer.MAX_VALUE, new ByteArrayInputStream(new byte[1])).available());
    }

    @Test
    public void permissionsAreCheckedAgainstGrantsAndTheManifest() {
        MainActivity activity = Harness.launch(null).get();
        String[] both = {"android.permission.RECORD_AUDIO", "android.permission.INTERNET"};
        shadowOf(activity.getApplication()).grantPermissions("android.permission.INTERNET");
        // Only INTERNET is granted at this point, so the pair is not yet complete.
        assertFalse(PermissionHelper.hasAllPermissions(activity, both));
        shadowOf(activity.getApplication()).grantPermissions("android.permission.RECORD_AUDIO");
        assertTrue(PermissionHelper.hasAllPermissions(activity, both));

        // The single-permission check follows the manifest: REQUEST_INSTALL_PACKAGES passes, while
        // CAMERA, never granted, fails.
        assertTrue(PermissionHelper.hasPermission(activity, "android.permission.REQUEST_INSTALL_PACKAGES"));
        assertFalse(PermissionHelper.hasPermission(activity, "android.permission.CAMERA"));
    }
}
