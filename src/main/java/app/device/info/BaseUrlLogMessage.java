/*
 * Deferred log text for one base-URL rewrite. The interceptor hands over the path pieces it
 * computed, and invoke joins them with the initial and current base URLs into a single line.
 */
package app.device.info;

import kotlin.jvm.internal.Lambda;

import okhttp3.Request;

import android.net.Uri;

public final class BaseUrlLogMessage extends Lambda implements kotlin.jvm.functions.Function0 {
    public final String newPathBase;
    public final String oldPath;
    public final String oldPathBase;
    public final String newPathFinal;
    public final BaseUrlInterceptor interceptor;
    public final Uri newBaseUri;

    public BaseUrlLogMessage(String newPathBase, String oldPath, String oldPathBase, String newPathFinal, BaseUrlInterceptor interceptor, Uri newBaseUri, Request request) {
        super(0);
        this.newPathBase = newPathBase;
        this.oldPath = oldPath;
        this.oldPathBase = oldPathBase;
        this.newPathFinal = newPathFinal;
        this.interceptor = interceptor;
        this.newBaseUri = newBaseUri;
    }

    @Override
    public Object invoke() {

        // newPathBase is the encoded path of the new base and newPathFinal is the rebuilt path,
        // which is null when the new base has no path. String concatenation prints a null as the
        // text null.
        return "old initial url=" + BaseUrlInterceptor.getInitialUrl(interceptor) + " current base url=" + String.valueOf(newBaseUri) + " newPathBase=" + newPathBase + " oldPath=" + oldPath + " oldPathBase=" + oldPathBase + " newPathFinal=" + newPathFinal;
    }
}
