/*
 * Finishes a pickAd call that found no cached native ad. When the load ends, it passes the newly
 * cached ad to the callback with false as the first argument, then asks the cache to preload
 * another.
 */
package ads.cache;

import app.sdk.core.ads.mediation.config.cache.AdCache;
import app.sdk.core.ads.mediation.config.cache.AdCacheListener;
import app.sdk.core.ads.mediation.config.model.LoadedNativeAd;

import kotlin.jvm.functions.Function2;

public final class PreloadCallback implements AdCacheListener {
    public final Function2 callback;
    public final String placementId;

    public PreloadCallback(String placementId, Function2 callback) {
        this.placementId = placementId;
        this.callback = callback;
    }

    @Override
    public final void onAdLoaded(boolean it) {
        NativeAd.INSTANCE.logInfo("load ad " + this.placementId + ", result: " + it);
        // A failed load, or a success that still leaves the cache empty, never calls the callback.
        // The preload below runs in every case.
        if (it) {
            LoadedNativeAd ad = AdCache.get(this.placementId);
            if (ad != null) {
                this.callback.invoke(false, ad);
            }
        }
        NativeAd.INSTANCE.logInfo("preload next, " + this.placementId);
        AdCache.preload(this.placementId);
    }
}
