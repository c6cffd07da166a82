/*
 * Robolectric tests of DeepLinkPlugin under MainActivity. A link given at launch or by a later
 * intent reaches getCurrent and the setEventHandler channel only when its action views and its URL
 * passes the configured mobile domains. isAllowedUrl is checked against the scheme and host rules
 * and the four path rules.
 */
package fr.vellator.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import app.tauri.deep_link.DeepLinkPlugin;
import app.tauri.plugin.Channel;
import app.tauri.plugin.JSObject;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class DeepLinkTest {
    /**
     * A single domain: http or https links on example.org whose path starts with /partage.
     */
    private static final String CONFIG = "{\"mobile\": [{\"host\": \"example.org\", \"pathPrefix\": [\"/partage\"]}]}";

    private static Intent view(String url) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }

    @Test
    public void linksAtLaunchAndLaterReachGetCurrentAndTheChannel() {
        ActivityController<MainActivity> controller = Harness.launch(view("https://example.org/partage/1"));
        // The plugin is loaded after launch, yet it still sees the link carried by the launch
        // intent.
        Harness.load(controller.get(), "deep-link", new DeepLinkPlugin(controller.get()), CONFIG);
        assertEquals("https://example.org/partage/1",
                Harness.answer(Harness.run("deep-link", "getCurrent", "{}")).optString("url"));

        List<String> events = new ArrayList<>();
        // Channel.open returns the id passed as handler; each event sent on it adds its url to the
        // list.
        long channel = Channel.open(event -> events.add(event.optString("url")));
        assertEquals("{}", Harness.answer(Harness.run("deep-link", "setEventHandler",
                "{\"handler\": " + channel + "}")).toString());
        controller.newIntent(view("https://example.org/partage/2"));
        // The path /autre falls outside /partage, so it sends nothing.
        controller.newIntent(view("https://example.org/autre"));
        // ACTION_MAIN is not a view action, so /partage/3 is dropped even though its URL passes.
        controller.newIntent(new Intent(Intent.ACTION_MAIN, Uri.parse("https://example.org/partage/3")));
        // The org.chromium.arc view action counts like ACTION_VIEW.
        controller.newIntent(new Intent("org.chromium.arc.intent.action.VIEW", Uri.parse("https://example.org/partage/4")));

        assertEquals(List.of("https://example.org/partage/2", "https://example.org/partage/4"), events);
        // getCurrent follows the last accepted link, /partage/4, not the refused ones after
        // /partage/2.
        assertEquals("https://example.org/partage/4",
                Harness.answer(Harness.run("deep-link", "getCurrent", "{}")).optString("url"));
    }

    @Test
    public void launchWithoutALinkLeavesNoUrl() {
        // A link on another host leaves getCurrent with no url key at all instead of holding the
        // refused link.
        MainActivity activity = Harness.launch(view("https://ailleurs.org/partage/1")).get();
        Harness.load(activity, "deep-link", new DeepLinkPlugin(activity), CONFIG);
        JSObject current = Harness.answer(Harness.run("deep-link", "getCurrent", "{}"));
        assertFalse(current.has("url"));
    }

    /**
     * Each call builds and loads a new plugin under the name deep-link with its own config.
     */
    private static DeepLinkPlugin plugin(MainActivity activity, String config) {
        return Harness.load(activity, "deep-link", new DeepLinkPlugin(activity), config);
    }

    @Test
    public void allowedUrlsFollowTheDomains() {
        MainActivity activity = Harness.launch(null).get();
        // Neither a missing config nor an empty mobile list allows anything.
        assertFalse(plugin(activity, null).isAllowedUrl("https://example.org/"));
        assertFalse(plugin(activity, "{\"mobile\": []}").isAllowedUrl("https://example.org/"));

        // A domain with no fields allows any host and path, but only the http and https schemes,
        // compared without case; a string with no scheme, or null, is refused.
        DeepLinkPlugin any = plugin(activity, "{\"mobile\": [{}]}");
        assertTrue(any.isAllowedUrl("HTTP://anything.org/any/path"));
        assertFalse(any.isAllowedUrl("ftp://anything.org/"));
        assertFalse(any.isAllowedUrl("example.org/sans-schema"));
        assertFalse(any.isAllowedUrl(null));

        // One domain with every rule: the scheme vellator, the host Example.org, and four path
        // rules of which any one may match.
        DeepLinkPlugin rules = plugin(activity, "{\"mobile\": [{\"scheme\": [\"vellator\"], \"host\": \"Example.org\","
                + " \"path\": [\"/exact\"], \"pathPattern\": [\"/motif/.*\\\\.txt\"], \"pathPrefix\": [\"/pre\"],"
                + " \"pathSuffix\": [\".apk\"]}]}");
        // Scheme and host compare without case; /exact must match the whole path, so /exact/plus
        // fails.
        assertTrue(rules.isAllowedUrl("VELLATOR://example.ORG/exact"));
        assertFalse(rules.isAllowedUrl("vellator://example.org/exact/plus"));
        // pathPattern must match the whole path, so a.txt2 fails; the escaped dot matches only a
        // dot.
        assertTrue(rules.isAllowedUrl("vellator://example.org/motif/a.txt"));
        assertFalse(rules.isAllowedUrl("vellator://example.org/motif/a.txt2"));
        // /prefixe starts with /pre, so the prefix rule passes.
        assertTrue(rules.isAllowedUrl("vellator://example.org/prefixe"));
        assertTrue(rules.isAllowedUrl("vellator://example.org/x/y.apk"));
        assertFalse(rules.isAllowedUrl("vellator://example.org/autre"));
        assertFalse(rules.isAllowedUrl("vellator://autre.org/exact"));
        // Once a scheme is listed, https is no longer allowed.
        assertFalse(rules.isAllowedUrl("https://example.org/exact"));

        // Domains are tried in turn: a.org's first rule refuses /y/1 but the second accepts it,
        // b.org with no path rule allows any path, and /z on a.org matches neither rule.
        DeepLinkPlugin next = plugin(activity, "{\"mobile\": [{\"host\": \"a.org\", \"path\": [\"/x\"]},"
                + " {\"host\": \"a.org\", \"pathPrefix\": [\"/y\"]}, {\"host\": \"b.org\"}]}");
        assertTrue(next.isAllowedUrl("https://a.org/y/1"));
        assertTrue(next.isAllowedUrl("https://b.org/z"));
        assertFalse(next.isAllowedUrl("https://a.org/z"));
    }
}
