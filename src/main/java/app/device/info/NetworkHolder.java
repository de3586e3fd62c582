/*
 * Holds an Android Network that the static setNetwork assigns, and as an interceptor forwards
 * every request unchanged.
 */
package app.device.info;

import okhttp3.Response;
import okhttp3.Interceptor;

import java.io.IOException;

import android.net.Network;

public final class NetworkHolder implements Interceptor {

    /**
     * Public and mutable, and null until setNetwork is called.
     */
    public Network network;

    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        return chain.proceed(chain.request());
    }

    public static final void setNetwork(NetworkHolder holder, Network value) {
        holder.network = value;
    }

}
