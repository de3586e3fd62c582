/* Stand-in for the remote-config SDK's options (outside SDK). */
package app.feature.module.remoteconfig.core;

import android.content.Context;

public final class RemoteConfigOptions {
    public final Context context;
    public final String host;
    public final String path;
    public final long fetchIntervalSeconds;

    private RemoteConfigOptions(Builder builder) {
        context = builder.context;
        host = builder.host;
        path = builder.path;
        fetchIntervalSeconds = builder.fetchInterval;
    }

    public static final class Builder {
        private final Context context;
        private String host;
        private String path;
        private long fetchInterval;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setHost(String host) {
            this.host = host;
            return this;
        }

        public Builder setPath(String path) {
            this.path = path;
            return this;
        }

        public Builder setFetchInterval(long seconds) {
            this.fetchInterval = seconds;
            return this;
        }

        public RemoteConfigOptions build() {
            return new RemoteConfigOptions(this);
        }
    }
}
