/*
 * Zero-argument function object that AdManagerInitTask schedules 200 ms after ad init. It prepares
 * the connect-finish interstitial and loads the home banner native ad.
 */
package app.sdkinit;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import ads.cache.InterstitialAd;
import ads.cache.NativeAd;

/**
 * Preloads ads.
 */
public final class PreloadAdsTask extends Lambda implements Function0 {

    public static final PreloadAdsTask INSTANCE = new PreloadAdsTask();

    public PreloadAdsTask() {
        // Arity 0 matches Function0.
        super(0);
    }

    @Override
    public Object invoke() {
        execute();
        return Unit.INSTANCE;
    }

    public final void execute() {
        InitHelper.INSTANCE.debug("preload ad");
        InterstitialAd.instance.prepare("connect_finish_interstitial", null);
        NativeAd.loadAd("home_banner", null);
    }
}
