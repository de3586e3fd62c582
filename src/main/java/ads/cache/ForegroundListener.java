/*
 * Reacts to the application's background and foreground switches. It shows a back-app interstitial
 * when the shared AppLifecycle flags allow it, and resets those flags afterwards.
 */
package ads.cache;

import app.vpn.common.core.connect.analytics.Analytics;

import com.free.vpn.shoora.VpnApplication;
import com.google.android.gms.ads.AdActivity;

public final class ForegroundListener implements VpnApplication.AppStatusListener {

    @Override
    public void onEnterBackground() {
        // Shows the back-app interstitial only when no ad activity is on top and one is pending
        if (((!AppLifecycle.companion.getEnabled()) && !(VpnApplication.Companion.getInstance().getTopActivity() instanceof AdActivity)) && AppLifecycle.companion.getAdShowPending()) {
            Analytics.INSTANCE.logEvent("back_app_trigger", "");
            InterstitialAd.instance.showInterstitial("back_app_interstitial");
            // Runs whether or not the show succeeded, so the next back-app ad can start loading.
            InterstitialAd.instance.prepare("back_app_interstitial", null);
        }
        AppLifecycle.companion.setBackgrounded(false);
        AppLifecycle.companion.setEnabled(false);
    }

    @Override
    public void onEnterForeground() {
        AppLifecycle.Companion companion = AppLifecycle.companion;
        // Leaving the app sets backgrounded to false, so enabled stays false unless other code
        // sets backgrounded in between. That keeps the next background switch able to show an ad.
        companion.setEnabled(companion.getBackgrounded());
    }
}
