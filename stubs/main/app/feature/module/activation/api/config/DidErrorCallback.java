/* Stand-in for the activation SDK's error callback (outside SDK). */
package app.feature.module.activation.api.config;

public interface DidErrorCallback<T> {
    void onError(Exception e);
}
