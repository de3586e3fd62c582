/*
 * Wraps another response callback so failures are retried. While retries remain and the failed
 * response object is a Request, that request is resent instead of reporting the failure. Otherwise
 * the failure goes to the wrapped callback, and successes pass straight through.
 */
package app.network.retry;

import app.sdk.base.network.api.ApiClient;
import app.sdk.base.network.request.Request;

public class RetryCallback<T> implements ApiClient.ResponseCallback<T> {

    public int maxRetries;
    /**
     * Counts resends over this instance's whole life; nothing resets it, even on success.
     */
    public int retryCount;
    public ApiClient.ResponseCallback<T> callback;

    public RetryCallback(int maxRetries, ApiClient.ResponseCallback<T> callback) {
        this.maxRetries = maxRetries;
        this.callback = callback;
        this.retryCount = 0;
    }

    @Override
    public void onResponseFailure(Exception exception, Object response) {
        if (callback != null) {
            // With maxRetries 2, the first two failures resend and the third is reported.
            if (retryCount < maxRetries) {
                retryCount++;
                // Retry the request using the original request object
                if (response instanceof Request) {
                    ((Request) response).sendRequest();
                } else {
                    // Notify the original callback of the failure
                    callback.onResponseFailure(exception, response);
                }
            } else {
                // Notify the original callback of the failure
                callback.onResponseFailure(exception, response);
            }
        }
    }

    @Override
    public void onResponseSuccess(T data,Object response,boolean cached) {
        if (callback != null) {
            callback.onResponseSuccess(data, response, cached);
        }
    }

}
