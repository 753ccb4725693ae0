// Stand-in for AndroidX MediaRouter, which Maven Central does not serve: only the phone's own
// default route exists (no cast device is ever found), so registered callbacks are never called.
package androidx.mediarouter.media;

import android.content.Context;
import android.net.Uri;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class MediaRouter {
    private static volatile MediaRouter instance;

    private final RouteInfo defaultRoute = new RouteInfo("DEFAULT_ROUTE", "Phone", null, null);
    private final List<RouteInfo> routes = Collections.singletonList(defaultRoute);
    private final List<Callback> callbacks = new CopyOnWriteArrayList<>();
    private RouteInfo selectedRoute = defaultRoute;

    private MediaRouter() {
    }

    public static MediaRouter getInstance(Context context) {
        if (instance == null) {
            synchronized (MediaRouter.class) {
                if (instance == null) {
                    instance = new MediaRouter();
                }
            }
        }
        return instance;
    }

    public List<RouteInfo> getRoutes() {
        return routes;
    }

    public RouteInfo getDefaultRoute() {
        return defaultRoute;
    }

    public RouteInfo getSelectedRoute() {
        return selectedRoute;
    }

    /** Only a route this router knows can be selected. */
    public void selectRoute(RouteInfo route) {
        if (route != null && routes.contains(route)) {
            selectedRoute = route;
        }
    }

    public void addCallback(MediaRouteSelector selector, Callback callback) {
        if (callback != null && !callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    public abstract static class Callback {
        public void onRouteAdded(MediaRouter router, RouteInfo route) {
        }

        public void onRouteRemoved(MediaRouter router, RouteInfo route) {
        }

        public void onRouteChanged(MediaRouter router, RouteInfo route) {
        }
    }

    public static class RouteInfo {
        private final String id;
        private final String name;
        private final String description;
        private final Uri iconUri;

        RouteInfo(String id, String name, String description, Uri iconUri) {
            this.id = id;
            this.name = name;
            this.description = description;
            this.iconUri = iconUri;
        }

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getDescription() {
            return description;
        }

        public Uri getIconUri() {
            return iconUri;
        }
    }
}
