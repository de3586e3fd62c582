/*
 * Plain stand-in for the ads SDK's native-ad cache (ad services are not rebuilt): a load gives a
 * placeholder ad at once, and get hands each cached ad out once.
 */
package app.sdk.core.ads.mediation.config.cache;

import app.sdk.core.ads.mediation.config.model.LoadedNativeAd;

import java.util.concurrent.ConcurrentHashMap;

public final class AdCache {
    private static final ConcurrentHashMap<String, LoadedNativeAd> cache = new ConcurrentHashMap<>();

    private AdCache() {
    }

    public static boolean isLoaded(String placementId) {
        return cache.containsKey(placementId);
    }

    public static void load(String placementId, AdCacheListener listener) {
        cache.put(placementId, new LoadedNativeAd(placementId));
        listener.onAdLoaded(true);
    }

    public static void preload(String placementId) {
        cache.putIfAbsent(placementId, new LoadedNativeAd(placementId));
    }

    public static LoadedNativeAd get(String placementId) {
        return cache.remove(placementId);
    }
}
