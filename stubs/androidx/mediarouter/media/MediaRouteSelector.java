// Stand-in for AndroidX MediaRouter, which Maven Central does not serve: a selector that selects
// nothing, as no media route provider (cast receiver) is known here.
package androidx.mediarouter.media;

public final class MediaRouteSelector {
    public static final MediaRouteSelector EMPTY = new MediaRouteSelector();

    private MediaRouteSelector() {
    }
}
