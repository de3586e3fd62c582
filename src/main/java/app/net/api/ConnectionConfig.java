/*
 * Holds the connection settings produced by ConnectionConfigBuilder and exposes them through
 * getters.
 */
package app.net.api;

import java.util.List;

public final class ConnectionConfig {
    public ConnectionConfig(String baseUrl, Boolean secure, Boolean autoReconnect, List<String> excludedHosts,
                     List<Integer> ports, int retryCount, long timeoutMillis, long retryDelayMillis) {
        this.secure = secure;
        this.autoReconnect = autoReconnect;
        this.retryCount = retryCount;
        this.timeoutMillis = timeoutMillis;
        this.retryDelayMillis = retryDelayMillis;
    }

    /**
     * The field is boxed, so null means the builder never set it.
     */
    public Boolean secure;

    public Boolean autoReconnect;

    public int retryCount;

    /**
     * Both durations are in milliseconds, matching the builder defaults of 30000 and 10000.
     */
    public long timeoutMillis;

    public long retryDelayMillis;

    public int getRetryCount() {
        return retryCount;
    }

    public Boolean getSecure() {
        return secure;
    }

    public Boolean getAutoReconnect() {
        return autoReconnect;
    }

    public long getTimeoutMillis() {
        return timeoutMillis;
    }

    public long getRetryDelayMillis() {
        return retryDelayMillis;
    }
}
