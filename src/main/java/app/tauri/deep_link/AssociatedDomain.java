/*
 * Holds one accepted-link rule read from plugin config: a host, a list of schemes, and four lists
 * of path rules (exact, glob pattern, prefix, suffix) that DeepLinkPlugin.isAllowedUrl checks in
 * that order. Path lists start empty and schemes start as https and http, so an entry that names
 * only a host accepts any path on either scheme.
 */
package app.tauri.deep_link;

import app.tauri.annotation.InvokeArg;

import java.util.List;

import kotlin.collections.EmptyList;
import kotlin.collections.CollectionsKt;

@InvokeArg
public final class AssociatedDomain {
    private List<String> pathPattern;
    private List<String> pathPrefix;
    private List<String> pathSuffix;
    private List<String> path;
    /**
     * Default used when config omits scheme; isAllowedUrl compares each entry to the link's scheme
     * ignoring case.
     */
    private List<String> scheme = CollectionsKt.listOf(new String[]{"https", "http"});
    /**
     * Null unless configured; a null host makes isAllowedUrl accept any host for this entry.
     */
    private String host;

    public AssociatedDomain() {
        EmptyList empty = EmptyList.INSTANCE;
        this.path = empty;
        this.pathPattern = empty;
        this.pathPrefix = empty;
        this.pathSuffix = empty;
    }

    public final String getHost() {
        return this.host;
    }

    public final List<String> getPath() {
        return this.path;
    }

    public final List<String> getPathPattern() {
        return this.pathPattern;
    }

    public final List<String> getPathPrefix() {
        return this.pathPrefix;
    }

    public final List<String> getPathSuffix() {
        return this.pathSuffix;
    }

    public final List<String> getScheme() {
        return this.scheme;
    }

    public final void setHost(String host) {
        this.host = host;
    }

    public final void setPath(List<String> path) {
        this.path = path;
    }

    public final void setPathPattern(List<String> pathPattern) {
        this.pathPattern = pathPattern;
    }

    public final void setPathPrefix(List<String> pathPrefix) {
        this.pathPrefix = pathPrefix;
    }

    public final void setPathSuffix(List<String> pathSuffix) {
        this.pathSuffix = pathSuffix;
    }

    public final void setScheme(List<String> scheme) {
        this.scheme = scheme;
    }
}
