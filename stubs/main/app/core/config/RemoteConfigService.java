/* Stand-in for the remote-config SDK's service (outside SDK): configs over RemoteConfigManager. */
package app.core.config;

import app.feature.module.remoteconfig.core.RemoteConfigManager;

public class RemoteConfigService {
    public RemoteConfig getRemoteConfig(String configId, String placementId) {
        return new RemoteConfig(configId, RemoteConfigManager.INSTANCE.getValue(configId, placementId));
    }
}
