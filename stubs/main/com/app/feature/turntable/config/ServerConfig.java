/* Stand-in for the turntable feature's server settings (outside SDK): the host app's backend. */
package com.app.feature.turntable.config;

import app.feature.module.base.api.DeviceIdProvider;
import app.feature.module.base.core.ServiceLocator;
import app.sdkinit.InitHelper;

public final class ServerConfig {
    private static final ServerConfig INSTANCE = new ServerConfig();

    public static ServerConfig get() {
        return INSTANCE;
    }

    public String baseUrl() {
        return InitHelper.INSTANCE.getBaseUrl() + "/api/turntable/";
    }

    /** The device's id, which the backend keys the invites on. */
    public String token() {
        DeviceIdProvider provider = ServiceLocator.get(DeviceIdProvider.class);
        String did = provider == null ? null : provider.getDid();
        return did == null ? "" : did;
    }
}
