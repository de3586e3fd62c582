/*
 * Stand-in for the activation SDK (outside SDK; sign-in services are not rebuilt). It gives the
 * device an id of its own, kept in the app's preferences, and answers the callbacks as the real
 * service does once its did, install and sign-in requests succeed.
 */
package app.feature.module.activation.api;

import android.content.Context;
import android.content.SharedPreferences;

import app.feature.common.env.CommonEnv;
import app.feature.module.activation.api.config.ActivationConfig;
import app.feature.module.base.api.DeviceIdProvider;

import com.heflash.feature.activation.publish.entity.DidEntity;

import java.util.UUID;

public class ActivationService implements DeviceIdProvider {
    private ActivationConfig config;

    public void start(ActivationConfig config) {
        this.config = config;
        if (!config.didEnabled) {
            return;
        }
        try {
            DidEntity entity = new DidEntity(obtainDid());
            if (config.successCallback != null) {
                config.successCallback.onSuccess(entity);
            }
        } catch (RuntimeException e) {
            if (config.errorCallback != null) {
                config.errorCallback.onError(e);
            }
        }
    }

    /** App activation after start-up; it only needs the did to exist. */
    public void activate() {
        if (config != null) {
            obtainDid();
        }
    }

    @Override
    public String getDid() {
        Context context = CommonEnv.getContext();
        return context == null ? null : prefs(context).getString("did", null);
    }

    @Override
    public String androidId() {
        Context context = CommonEnv.getContext();
        return context == null ? null
                : android.provider.Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
    }

    private String obtainDid() {
        Context context = CommonEnv.getContext();
        if (context == null) {
            throw new IllegalStateException("no host context");
        }
        SharedPreferences prefs = prefs(context);
        String did = prefs.getString("did", null);
        if (did == null) {
            did = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("did", did).apply();
        }
        return did;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("activation", Context.MODE_PRIVATE);
    }
}
