/*
 * Plain stand-in for the ads SDK's interstitial manager (ad services are not rebuilt). A preload
 * readies a placeholder interstitial at once; show opens it (the placeholder AdActivity, which
 * shows the word "Ad") when one is ready, and uses it up.
 */
package app.sdk.core.ads.fullscreen.engine.manager;

import android.content.Context;
import android.content.Intent;

import app.feature.common.env.CommonEnv;

import com.google.android.gms.ads.AdActivity;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class AdManager {
    private static final Set<String> ready = ConcurrentHashMap.newKeySet();

    private AdManager() {
    }

    public static void preload(String placementId, boolean force, Function1<? super Boolean, Unit> callback) {
        ready.add(placementId);
        if (callback != null) {
            callback.invoke(true);
        }
    }

    public static boolean show(String placementId, boolean force) {
        Context context = CommonEnv.getContext();
        if (context == null || !ready.remove(placementId)) {
            return false;
        }
        context.startActivity(new Intent(context, AdActivity.class)
                .putExtra("placement", placementId)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        return true;
    }

    public static final class AdPreloader {
        private AdPreloader() {
        }

        public static void setDebug(boolean debug) {
        }

        public static void preloadSerial(List<String> placementIds) {
            for (String id : placementIds) {
                preload(id, false, null);
            }
        }
    }
}
