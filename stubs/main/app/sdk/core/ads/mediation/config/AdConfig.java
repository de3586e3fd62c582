/* Stand-in for the ads SDK's configuration (outside SDK). */
package app.sdk.core.ads.mediation.config;

import app.sdk.core.ads.mediation.platform.context.AndroidContextProvider;

public final class AdConfig {
    public final AndroidContextProvider contextProvider;
    public final String url;

    private AdConfig(AdConfigBuilder builder) {
        contextProvider = builder.contextProvider;
        url = builder.url;
    }

    public static final class AdConfigBuilder {
        private AndroidContextProvider contextProvider;
        private String url;

        public AdConfigBuilder setContextProvider(AndroidContextProvider provider) {
            this.contextProvider = provider;
            return this;
        }

        public AdConfigBuilder setDebug(boolean debug) {
            return this;
        }

        public AdConfigBuilder setUrl(String url) {
            this.url = url;
            return this;
        }

        public AdConfigBuilder setTestMode(boolean testMode) {
            return this;
        }

        public AdConfig build() {
            return new AdConfig(this);
        }
    }
}
