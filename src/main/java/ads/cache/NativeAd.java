/*
 * Gives access to cached native ads per placement id, each gated by a switch preference that
 * defaults to on. loadAd starts a cache load only when nothing is loaded yet. getAd returns
 * whatever is cached and may top the cache up. pickAd hands an ad to its callback, either at once
 * from the cache or after a load through PreloadCallback, and then asks the cache to preload the
 * next one.
 */
package ads.cache;

import app.core.common.base.ext.Loggable;
import app.sdk.core.ads.mediation.config.cache.AdCache;
import app.sdk.core.ads.mediation.config.cache.AdCacheListener;
import app.sdk.core.ads.mediation.config.model.LoadedNativeAd;
import app.sdk.core.storage.prefs.AppPrefs;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.Unit;

public final class NativeAd implements Loggable {
    public static final NativeAd INSTANCE = new NativeAd();

    @Override
    public String getTAG() {
        return "ad-native";
    }

    @Override
    public void log(String text, Throwable exception, boolean debug) {
        Intrinsics.checkNotNullParameter(text, "text");
        Intrinsics.checkNotNullParameter(exception, "exception");
        Loggable.DefaultImpls.log(this, text, exception, debug);
    }

    @Override
    public void logException(Throwable exception) {
        Intrinsics.checkNotNullParameter(exception, "exception");
        Loggable.DefaultImpls.logException(this, exception);
    }

    public void logInfo(String text) {
        Intrinsics.checkNotNullParameter(text, "text");
        Loggable.DefaultImpls.logInfo(this, text);
    }

    /**
     * Never calls callback when the placement is switched off or already has a loaded ad.
     * Otherwise callback, if given, receives the load result once the cache reports it.
     */
    public static final void loadAd(final String id, final Function1<? super Boolean, Unit> callback) {
        Intrinsics.checkNotNullParameter(id, "id");
        if (INSTANCE.isEnabled(id)) {
            if (!AdCache.isLoaded(id)) {
                INSTANCE.logInfo("load ad, " + id);
                AdCache.load(id, new AdCacheListener() {
                    @Override
                    public final void onAdLoaded(boolean it) {
                        NativeAd.INSTANCE.logInfo("load ad, " + id + ", result: " + it);
                        if (callback != null) {
                            callback.invoke(it);
                        }
                    }
                });
            } else {
                INSTANCE.logInfo("load has cache, " + id);
            }
        }
    }

    /**
     * Returns null when the placement is switched off or the cache is empty. With load true and
     * nothing loaded, it also starts a load whose result this call does not wait for.
     */
    public final LoadedNativeAd getAd(String placementId, boolean load) {
        Intrinsics.checkNotNullParameter(placementId, "placementId");
        if (!isEnabled(placementId)) {
            return null;
        }
        LoadedNativeAd cache = AdCache.get(placementId);
        logInfo("get ad " + placementId + ", cache: " + (cache != null));
        if (!AdCache.isLoaded(placementId) && load) {
            logInfo("preload next");
            loadAd(placementId, null);
        }
        return cache;
    }

    /**
     * The callback's first argument tells how the ad arrived: true when it came straight from the
     * cache, false when PreloadCallback delivers it after a load. A switched-off placement never
     * gets a callback.
     */
    public final void pickAd(String placementId, Function2<? super Boolean, ? super LoadedNativeAd, Unit> callback) {
        Intrinsics.checkNotNullParameter(placementId, "placementId");
        Intrinsics.checkNotNullParameter(callback, "callback");
        if (!isEnabled(placementId)) {
            return;
        }
        LoadedNativeAd ad = AdCache.get(placementId);
        logInfo("pick ad " + placementId + ", cache: " + (ad != null));
        if (ad == null) {
            AdCache.load(placementId, new PreloadCallback(placementId, callback));
            return;
        }
        callback.invoke(true, ad);
        logInfo("preload next, " + placementId);
        AdCache.preload(placementId);
    }

    /**
     * Each id reads its own preference group under buss, and a missing switch key counts as on.
     */
    public final boolean isEnabled(String id) {
        Intrinsics.checkNotNullParameter(id, "id");
        return AppPrefs.INSTANCE.getPrefs("buss", id).getBoolean("switch", true);
    }
}
