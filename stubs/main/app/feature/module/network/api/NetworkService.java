/*
 * Stand-in for the network SDK (outside SDK). It keeps the app's configuration, whose crash
 * reporter and public parameters the SDK's requests would use.
 */
package app.feature.module.network.api;

import com.heflash.feature.network.publish.config.AppNetConfig;

public class NetworkService {
    private volatile AppNetConfig config;

    public void init(AppNetConfig config) {
        this.config = config;
    }

    public AppNetConfig getConfig() {
        return config;
    }
}
