/* Stand-in for the activation SDK's configuration (outside SDK). */
package app.feature.module.activation.api.config;

public final class ActivationConfig {
    public final boolean mainProcess;
    public final String baseUrl;
    public final boolean didEnabled;
    public final DidSuccessCallback<Object> successCallback;
    public final DidErrorCallback<Object> errorCallback;

    private ActivationConfig(Builder builder) {
        mainProcess = builder.mainProcess;
        baseUrl = builder.baseUrl;
        didEnabled = builder.didEnabled;
        successCallback = builder.successCallback;
        errorCallback = builder.errorCallback;
    }

    public static final class Builder {
        private boolean mainProcess;
        private String baseUrl;
        private boolean didEnabled;
        private DidSuccessCallback<Object> successCallback;
        private DidErrorCallback<Object> errorCallback;

        public Builder setMainProcess(boolean mainProcess) {
            this.mainProcess = mainProcess;
            return this;
        }

        public Builder setBaseUrl(String baseUrl) {
            this.baseUrl = baseUrl;
            return this;
        }

        public Builder setDidPath(String path) {
            return this;
        }

        public Builder setInstallPath(String path) {
            return this;
        }

        public Builder setSigninPath(String path) {
            return this;
        }

        public Builder setDidEnabled(boolean enabled) {
            this.didEnabled = enabled;
            return this;
        }

        public Builder setInstallEnabled(boolean enabled) {
            return this;
        }

        public Builder setSigninEnabled(boolean enabled) {
            return this;
        }

        public Builder setDebug(boolean debug) {
            return this;
        }

        @SuppressWarnings("unchecked")
        public Builder setSuccessCallback(DidSuccessCallback callback) {
            this.successCallback = callback;
            return this;
        }

        @SuppressWarnings("unchecked")
        public Builder setErrorCallback(DidErrorCallback callback) {
            this.errorCallback = callback;
            return this;
        }

        public ActivationConfig build() {
            return new ActivationConfig(this);
        }
    }
}
