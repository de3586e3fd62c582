/*
 * Stand-in for the feature-module framework's service locator (outside SDK, not served by any
 * registry). The SDK stand-ins in stubs/ provide their own services; the app registers its
 * providers (host environment, feedback UI) with register().
 */
package app.feature.module.base.core;

import app.feature.module.activation.api.ActivationService;
import app.feature.module.base.api.DeviceIdProvider;
import app.feature.module.network.api.NetworkService;
import app.feature.module.statistics.api.StatisticsService;

import java.util.HashMap;
import java.util.Map;

public final class ServiceLocator {
    private static final Map<Class<?>, Object> services = new HashMap<>();

    static {
        ActivationService activation = new ActivationService();
        services.put(ActivationService.class, activation);
        services.put(DeviceIdProvider.class, activation);
        services.put(StatisticsService.class, new StatisticsService());
        services.put(NetworkService.class, new NetworkService());
        services.put(app.core.config.RemoteConfigService.class, new app.core.config.RemoteConfigService());
    }

    private ServiceLocator() {
    }

    public static synchronized <T> void register(Class<T> type, T service) {
        services.put(type, service);
    }

    /** The registered service, or null when none is registered for the type. */
    public static synchronized <T> T get(Class<T> type) {
        return type.cast(services.get(type));
    }
}
