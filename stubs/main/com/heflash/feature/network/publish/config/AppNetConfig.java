/* Stand-in for the network SDK's configuration (outside SDK). */
package com.heflash.feature.network.publish.config;

public final class AppNetConfig {
    public final String appName;
    public final CrashReporter crashReporter;
    public final ParamProvider paramProvider;

    private AppNetConfig(Builder builder) {
        appName = builder.appName;
        crashReporter = builder.crashReporter;
        paramProvider = builder.paramProvider;
    }

    public static final class Builder {
        private final String appName;
        private CrashReporter crashReporter;
        private ParamProvider paramProvider;

        public Builder(String appName) {
            this.appName = appName;
        }

        public Builder configCrashReporter(CrashReporter reporter) {
            this.crashReporter = reporter;
            return this;
        }

        public Builder configParamProvider(ParamProvider provider) {
            this.paramProvider = provider;
            return this;
        }

        public AppNetConfig build() {
            return new AppNetConfig(this);
        }
    }
}
