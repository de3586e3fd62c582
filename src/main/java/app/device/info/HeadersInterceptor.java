/*
 * Replaces every header of each outgoing request with the fixed Headers given at construction,
 * then continues the chain. Headers already on the request are dropped, not merged.
 */
package app.device.info;

import okhttp3.Response;
import okhttp3.Headers;
import okhttp3.Interceptor;

import java.io.IOException;

public final class HeadersInterceptor implements Interceptor {

    public final Headers headers;

    public HeadersInterceptor(Headers headers) {
        this.headers = headers;
    }

    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        return chain.proceed(chain.request().newBuilder().headers(headers).build());
    }
}
