/*
 * Initializes the interstitial ad cache with the application, bracketing the call with startup
 * trace sections. It then schedules ad preloading 200 ms later on the main handler.
 */
package app.sdkinit;

import com.free.vpn.shoora.VpnApplication;

import ads.cache.InterstitialAd;

/**
 * Initializes the ad manager.
 */
public final class AdManagerInitTask implements Runnable {

    public static final AdManagerInitTask INSTANCE = new AdManagerInitTask();

    @Override
    public final void run() {
        InitHelper.INSTANCE.info("init ad manager");
        InitHelper.INSTANCE.traceSection("ad-manager-start");
        InterstitialAd.instance.init(VpnApplication.Companion.getApplication());
        InitHelper.INSTANCE.traceSection("ad-manager");
        InitHelper.INSTANCE.debug("init ad end");
        // Because this is posted, PreloadAdsTask runs only after this init has returned.
        InitHelper.INSTANCE.postDelayed(200, PreloadAdsTask.INSTANCE);
    }
}
