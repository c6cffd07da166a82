/*
 * Filters incoming view intents against configured link rules and passes accepted URLs to the web
 * side. load reads PluginConfig before checking the launch intent, and onNewIntent applies the
 * same test to later intents. An accepted URL is kept in url for getCurrent. It is also sent on
 * eventChannel, but only if setEventHandler has already stored one, so a link accepted before that
 * can be reached only through getCurrent.
 */
package app.tauri.deep_link;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.PatternMatcher;
import android.webkit.WebView;

import app.tauri.annotation.Command;
import app.tauri.annotation.TauriPlugin;
import app.tauri.plugin.Channel;
import app.tauri.plugin.Invoke;
import app.tauri.plugin.JSObject;
import app.tauri.plugin.Plugin;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

@TauriPlugin
public final class DeepLinkPlugin extends Plugin {
    public final Activity hostActivity;
    public String url;
    public Channel eventChannel;
    public PluginConfig config;

    public DeepLinkPlugin(Activity activity) {
        super(activity);
        this.hostActivity = activity;
    }

    /**
     * Returns true when any configured domain accepts the link. A null config, an empty mobile
     * list, a string Uri.parse throws on, or a link without a scheme always gives false.
     */
    public final boolean isAllowedUrl(String candidate) {
        PluginConfig config = this.config;
        if (config == null) {
            return false;
        } else if (config.getMobile().isEmpty()) {
            return false;
        }

        Uri uri;
        try {
            uri = Uri.parse(candidate);
        } catch (Exception e) {
            return false;
        }

        String scheme = uri.getScheme();
        if (scheme == null) {
            return false;
        }

        String host = uri.getHost();
        // A missing path is tested as the empty string, so the rule checks below never meet null.
        String path = uri.getPath();
        if (path == null) {
            path = "";
        }

        // Domains are tried in list order and the first that accepts the link wins; a domain that
        // rejects only ends its own checks. For example, scheme HTTPS and path /app/x pass a
        // domain with no host, https among its schemes and pathPrefix /app, because the scheme
        // test ignores case and the prefix matches.
        for (AssociatedDomain domain : config.getMobile()) {
            for (String domainScheme : domain.getScheme()) {
                if (!StringsKt.equals(domainScheme, scheme, true)) {
                    continue;
                }

                // The first matching scheme decides for this domain
                if (domain.getHost() != null && !StringsKt.equals(host, domain.getHost(), true)) {
                    break;
                }

                for (String exactPath : domain.getPath()) {
                    if (Intrinsics.areEqual(exactPath, path)) {
                        return true;
                    }
                }

                for (String pattern : domain.getPathPattern()) {
                    boolean matches = false;
                    try {
                        // PatternMatcher simple glob treats '.' as any character and '*' as
                        // repeating the previous one, and must match the whole path, so /item/.*
                        // matches /item/42.
                        matches = new PatternMatcher(pattern, PatternMatcher.PATTERN_SIMPLE_GLOB).match(path);
                    } catch (Exception e) {
                        // an invalid pattern counts as no match
                    }
                    if (matches) {
                        return true;
                    }
                }

                for (String prefix : domain.getPathPrefix()) {
                    if (path.startsWith(prefix)) {
                        return true;
                    }
                }

                for (String suffix : domain.getPathSuffix()) {
                    if (path.endsWith(suffix)) {
                        return true;
                    }
                }

                // A domain without any path rule accepts every path
                if (!domain.getPath().isEmpty() || !domain.getPathPattern().isEmpty()
                        || !domain.getPathPrefix().isEmpty() || !domain.getPathSuffix().isEmpty()) {
                    // Some path rule exists and none matched, so this domain rejects the link and
                    // checking moves to the next domain.
                    break;
                }

                return true;
            }
        }

        return false;
    }

    @Command
    public final void getCurrent(Invoke invoke) {
        JSObject result = new JSObject();
        result.put("url", this.url);
        invoke.resolve(result);
    }

    @Override
    public final void load(WebView webView) {
        // Config must be read before the intent check, since isAllowedUrl rejects everything while
        // config is null.
        this.config = this.getConfig(PluginConfig.class);
        super.load(webView);
        Intent intent = this.hostActivity.getIntent();
        String action = intent.getAction();
        String data = intent.getDataString();
        if (!(Intrinsics.areEqual(action, Intent.ACTION_VIEW) || Intrinsics.areEqual(action, "org.chromium.arc.intent.action.VIEW")) || data == null || !this.isAllowedUrl(data)) {
            return;
        }

        this.url = data;
        JSObject event = new JSObject();
        event.put("url", this.url);
        Channel channel = this.eventChannel;
        if (channel != null) {
            channel.send(event);
        }

    }

    @Override
    public final void onNewIntent(Intent intent) {
        String action = intent.getAction();
        String data = intent.getDataString();
        if (!(Intrinsics.areEqual(action, Intent.ACTION_VIEW) || Intrinsics.areEqual(action, "org.chromium.arc.intent.action.VIEW")) || data == null || !this.isAllowedUrl(data)) {
            return;
        }

        this.url = data;
        JSObject event = new JSObject();
        event.put("url", this.url);
        Channel channel = this.eventChannel;
        if (channel != null) {
            channel.send(event);
        }

    }

    @Command
    public final void setEventHandler(Invoke invoke) {
        SetEventHandlerArgs args = invoke.parseArgs(SetEventHandlerArgs.class);
        // Replaces any earlier channel; later accepted links go only to this one.
        this.eventChannel = args.getHandler();
        invoke.resolve();
    }

    public static final class Companion {}
}
