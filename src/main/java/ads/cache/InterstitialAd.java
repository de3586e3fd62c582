/*
 * Fronts the fullscreen ad manager for interstitial placements. init builds the mediation config
 * from a stored or default URL and hands it to a service-located listener. prepare and
 * loadInterstitials preload placements, and showInterstitial shows one when the app's frequency
 * rules allow it, then records the show. A single static instance, created in the static block,
 * reads a preference-backed flag that chooses serial or parallel loading, and all logging goes
 * through the Loggable defaults under one tag.
 */
package ads.cache;

import app.ads.frequency.AdFrequencyController;
import app.core.common.base.ext.Loggable;
import app.common.prefs.PrefsModel;
import app.sdk.core.ads.fullscreen.engine.control.frequency.FrequencyCapper;
import app.sdk.core.ads.fullscreen.engine.manager.AdManager;
import app.sdk.core.ads.mediation.config.AdConfig;
import app.sdk.core.ads.mediation.config.AdConfigListener;
import app.sdk.core.ads.mediation.platform.context.AndroidContextProvider;
import app.feature.module.base.core.ServiceLocator;
import app.sdk.core.storage.prefs.AppPrefs;

import kotlin.reflect.KProperty;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Reflection;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.PropertyReference1Impl;
import kotlin.Unit;

import android.content.Context;

import java.util.List;

public final class InterstitialAd extends PrefsModel implements Loggable {
    /**
     * Holds the property reference that the preference delegate receives whenever
     * getInterstitialSerial reads it.
     */
    public static final KProperty[] delegates;
    public static final InterstitialAd instance;
    public static final kotlin.properties.ReadOnlyProperty interstitialSerialDelegate;

    // Property reference and preference-backed delegate for "interstitialSerial"
    static {
        // The reference must exist before delegates is filled, and instance must exist before
        // booleanPref is called on it, so these steps have to stay in this order.
        PropertyReference1Impl serialProperty = new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(InterstitialAd.class), "interstitialSerial", "getInterstitialSerial()Z");
        Reflection.property1(serialProperty);
        delegates = new KProperty[] {serialProperty};
        instance = new InterstitialAd();
        // Defaults to true, so loading is serial until a stored preference says otherwise.
        interstitialSerialDelegate = instance.booleanPref("interstitial_serial", true);
    }

    public InterstitialAd() {
        super("ad", "buss");
    }

    @Override
    public String getTAG() {
        return "ad-manager";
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

    public final void init(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        AdConfigListener configListener = ServiceLocator.get(AdConfigListener.class);
        // A saved config_url wins; the literal is used only when none is stored.
        String configUrl = AppPrefs.INSTANCE.getPrefs("buss", "ad").getString("config_url", "https://api.mediation.example/vapi/adserver/mediation/get");
        FrequencyCapper.setDebug(false);
        // Any exception while building or delivering the config is logged and swallowed, so init
        // does not throw for it. In that case the preloader's debug flag is not set by this call.
        try {
            AdConfig.AdConfigBuilder configBuilder = new AdConfig.AdConfigBuilder();
            configBuilder.setContextProvider(new AndroidContextProvider(context));
            configBuilder.setDebug(false);
            configBuilder.setUrl(configUrl);
            configBuilder.setTestMode(false);
            AdConfig config = configBuilder.build();
            if (configListener != null) {
                configListener.onConfigLoaded(config);
            }
            AdManager.AdPreloader.setDebug(false);
        } catch (Exception e) {
            Loggable.DefaultImpls.log(this, "error", e, false);
        }
    }

    public final void prepare(String placementId, Function1<? super Boolean, Unit> callback) {
        Intrinsics.checkNotNullParameter(placementId, "placementId");
        logInfo("prepareInterstitialAd: " + placementId);
        // callback may be null, as it is from ForegroundListener and loadInterstitials, and is
        // passed straight to the preloader.
        AdManager.preload(placementId, false, callback);
    }

    /**
     * Returns true only when the frequency check passes and the manager reports a show. Any
     * Throwable, including one from the frequency check, is logged and gives false.
     */
    public final boolean showInterstitial(String placementId) {
        Intrinsics.checkNotNullParameter(placementId, "placementId");
        try {
            // The app's frequency rules decide first; a show that happens is counted by them.
            if (!AdFrequencyController.INSTANCE.canShowPlacement(placementId, null)) {
                return false;
            }
            boolean show = AdManager.show(placementId, false);
            if (show) {
                // Only successful shows are counted, so a failed attempt does not use up the
                // placement's allowance.
                AdFrequencyController.INSTANCE.recordShow(placementId);
                logInfo("showInterstitialAd: " + placementId);
            }
            return show;
        } catch (Throwable e) {
            Loggable.DefaultImpls.log(this, "showInterstitialAd error", e, false);
            return false;
        }
    }

    public final void loadInterstitials(List<String> placementIds) {
        Intrinsics.checkNotNullParameter(placementIds, "placementIds");
        // With serial loading on, the whole list goes to the preloader in one call. Otherwise each
        // id gets its own prepare, all started in turn without waiting for results. An empty list
        // logs a size of 0 in serial mode and prepares nothing in parallel mode.
        if (getInterstitialSerial()) {
            logDebug("load interstitial serial: " + placementIds.size());
            AdManager.AdPreloader.preloadSerial(placementIds);
        } else {
            logDebug("load interstitial parallel");
            for (String placementId : placementIds) {
                logInfo("load interstitial: " + placementId);
                instance.prepare(placementId, null);
            }
        }
    }

    public void logDebug(String text) {
        Intrinsics.checkNotNullParameter(text, "text");
        Loggable.DefaultImpls.logDebug(this, text);
    }

    public void logInfo(String text) {
        Intrinsics.checkNotNullParameter(text, "text");
        Loggable.DefaultImpls.logInfo(this, text);
    }

    public final boolean getInterstitialSerial() {
        // Reads through the delegate with the stored property reference, and the cast unboxes the
        // stored Boolean.
        return (Boolean) interstitialSerialDelegate.getValue(this, delegates[0]);
    }
}
