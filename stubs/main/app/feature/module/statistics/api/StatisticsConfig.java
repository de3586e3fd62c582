/* Stand-in for the statistics SDK's configuration (outside SDK). */
package app.feature.module.statistics.api;

public final class StatisticsConfig {
    public final boolean debug;
    public final String host;
    public final String path;
    public final boolean uploadEnabled;

    private StatisticsConfig(Builder builder) {
        debug = builder.debug;
        host = builder.host;
        path = builder.path;
        uploadEnabled = builder.uploadEnabled;
    }

    public static final class Builder {
        private boolean debug;
        private String host;
        private String path;
        private boolean uploadEnabled;

        public Builder setDebug(boolean debug) {
            this.debug = debug;
            return this;
        }

        public Builder setHost(String host) {
            this.host = host;
            return this;
        }

        public Builder setPath(String path) {
            this.path = path;
            return this;
        }

        public Builder setUploadEnabled(boolean uploadEnabled) {
            this.uploadEnabled = uploadEnabled;
            return this;
        }

        public StatisticsConfig build() {
            return new StatisticsConfig(this);
        }
    }
}
