/*
 * Collects connection settings in public fields and chained setters, and build passes all of them
 * to ConnectionConfig in one call.
 */
package app.net.api;

import java.util.List;

public final class ConnectionConfigBuilder {
    public String baseUrl;

    public Boolean secure;

    public Boolean autoReconnect;

    public List<String> excludedHosts;

    public List<Integer> ports;

    /**
     * These defaults apply unless overridden: three retries, a 30000 ms timeout and a 10000 ms
     * retry delay.
     */
    public int retryCount = 3;

    public long timeoutMillis = 30000;

    public long retryDelayMillis = 10000;

    public ConnectionConfigBuilder() { }

    public ConnectionConfig build() {
        return new ConnectionConfig(
                baseUrl,
                secure,
                autoReconnect,
                excludedHosts,
                ports,
                retryCount,
                timeoutMillis,
                retryDelayMillis
        );
    }

    public ConnectionConfigBuilder setAutoReconnect(boolean autoReconnect) {
        // The primitive argument is boxed, so once this setter runs the field can no longer be
        // null.
        this.autoReconnect = autoReconnect;
        return this;
    }

    public ConnectionConfigBuilder setRetryCount(int retryCount) {
        this.retryCount = retryCount;
        return this;
    }

    public ConnectionConfigBuilder setTimeoutMillis(long timeoutMillis) {
        this.timeoutMillis = timeoutMillis;
        return this;
    }
}
