/*
 * Plain stand-in for the Play install-referrer client (Google's library, not on Maven Central).
 * There is no Play Store on this host, so the connection always ends with SERVICE_UNAVAILABLE (2).
 */
package app.referrer.install.api;

import android.content.Context;

public final class ReferrerClient {
    public static final int SERVICE_UNAVAILABLE = 2;

    private ReferrerClient() {
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void startConnection(ReferrerClientListener listener) {
        // Calls back at once, before startConnection returns, whereas Google's client binds the
        // Play Store service asynchronously.
        listener.onInstallReferrerSetupFinished(SERVICE_UNAVAILABLE);
    }

    /** Only reachable after a successful setup, which this host never gives. */
    public ReferrerDetails getReferrerDetails() {
        throw new IllegalStateException("Service not connected");
    }

    public void endConnection() {
    }

    public static final class Builder {
        public ReferrerClient build() {
            return new ReferrerClient();
        }
    }
}
