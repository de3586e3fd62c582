/* Stand-in for the activation SDK's success callback (outside SDK). */
package app.feature.module.activation.api.config;

public interface DidSuccessCallback<T> {
    void onSuccess(T data);
}
