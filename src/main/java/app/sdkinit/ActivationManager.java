/*
 * Configures and starts device activation through the ActivationService found by ServiceLocator,
 * giving it the base URL from InitHelper and three fixed endpoint paths. startActivation registers
 * the config with one ActivationCallback for both outcomes, and a success stops the statistics
 * service that InitHelper.init started. InitHelper.init runs startActivation before initSdk posts
 * ActivationInitTask, which calls startAppActivation. getDid reads the device id from a
 * DeviceIdProvider, not from the activation service.
 */
package app.sdkinit;

import app.feature.module.activation.api.ActivationService;
import app.feature.module.activation.api.config.ActivationConfig;
import app.feature.module.activation.api.config.DidErrorCallback;
import app.feature.module.activation.api.config.DidSuccessCallback;
import app.feature.module.base.api.DeviceIdProvider;
import app.feature.module.base.core.ServiceLocator;

import com.free.vpn.shoora.VpnApplication;
import com.heflash.feature.activation.publish.entity.DidEntity;

public final class ActivationManager {

    public static final ActivationManager instance = new ActivationManager();

    /**
     * Looks up the DeviceIdProvider registered with ServiceLocator; getDid null-checks the result.
     */
    public final DeviceIdProvider getActivationService() {
        return ServiceLocator.get(DeviceIdProvider.class);
    }

    public final String getBaseUrl() {
        return InitHelper.INSTANCE.getBaseUrl();
    }

    public final String getDid() {
        DeviceIdProvider service = getActivationService();
        // Yields null when no provider is registered, so callers must handle a missing device id.
        return service != null ? service.getDid() : null;
    }

    public final String getDidPath() {
        return "/api/dev/device/get_did2";
    }

    public final String getInstallPath() {
        return "/api/dev/device/install2";
    }

    public final String getSigninPath() {
        return "/api/dev/device/signin2";
    }

    /**
     * One instance serves as both the success and the error callback: success shuts down the
     * statistics service, and errors are dropped.
     */
    public static final class ActivationCallback implements DidSuccessCallback<DidEntity>, DidErrorCallback<DidEntity> {

        @Override
        public void onSuccess(DidEntity data) {
            StatisticsHelper.INSTANCE.stopStatistics();
        }

        @Override
        public void onError(Exception e) {
            // Activation errors are ignored.
        }
    }

    public final void startActivation() {
        ActivationService activationService = ServiceLocator.get(ActivationService.class);
        ActivationCallback callback = new ActivationCallback();
        ActivationConfig.Builder request = new ActivationConfig.Builder();
        VpnApplication application = VpnApplication.Companion.getApplication();
        // Tells the activation config whether it is running in the app's main process.
        request.setMainProcess(application.isMainProcess());
        request.setBaseUrl(getBaseUrl());
        request.setDidPath(getDidPath());
        request.setInstallPath(getInstallPath());
        request.setSigninPath(getSigninPath());
        // All three requests are enabled, and each uses its own path under the same base URL.
        request.setDidEnabled(true);
        request.setInstallEnabled(true);
        request.setSigninEnabled(true);
        request.setDebug(false);
        request.setSuccessCallback(callback);
        request.setErrorCallback(callback);
        activationService.start(request.build());
    }

    public final void startAppActivation() {
        ServiceLocator.get(ActivationService.class).activate();
    }
}
