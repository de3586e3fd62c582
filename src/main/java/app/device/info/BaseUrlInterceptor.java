/*
 * Moves OkHttp requests aimed at the host of the construction URL onto the base URL that ApiUrls
 * currently reports. It swaps the scheme and host and rebuilds the path, while the query and other
 * URL parts carry over through newBuilder. Requests to other hosts pass through untouched, and
 * each rewrite is logged through a BaseUrlLogMessage.
 */
package app.device.info;

import kotlin.text.StringsKt;
import kotlin.jvm.internal.Intrinsics;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;

import java.io.IOException;

import android.net.Uri;
import android.text.TextUtils;

import app.net.endpoint.ApiUrls;
import app.tunnel.util.DebugLog;

/**
 * Redirects requests aimed at the host of the initial URL to the current base URL.
 */
public final class BaseUrlInterceptor implements Interceptor {
    public final String initialUrl;

    public final Uri baseUri;

    public BaseUrlInterceptor(String url) {
        initialUrl = url;
        baseUri = Uri.parse(url);
    }

    public static final String getInitialUrl(BaseUrlInterceptor interceptor) {
        return interceptor.initialUrl;
    }

    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        Request request = chain.request();
        String host = request.url().host();
        Uri oldBaseUrl = baseUri;
        // Only the host is compared, so the scheme, port and path of the request play no part in
        // the match.
        if (!Intrinsics.areEqual(host, oldBaseUrl.getHost())) {
            return chain.proceed(request);
        }
        // The base is read on every matching request, so a changed base URL takes effect on the
        // next call without rebuilding the interceptor.
        Uri newBaseUrl = Uri.parse(ApiUrls.INSTANCE.getBaseUrl());
        HttpUrl.Builder newHttpUrl = request.url().newBuilder();
        String scheme = newBaseUrl.getScheme();
        newHttpUrl.scheme(scheme == null ? request.url().scheme() : scheme);
        String newHost = newBaseUrl.getHost();
        newHttpUrl.host(newHost == null ? request.url().host() : newHost);
        String encodedPath = newBaseUrl.getEncodedPath();
        String oldPath = request.url().encodedPath();
        String oldPathBase;
        if (!Intrinsics.areEqual(baseUri.getEncodedPath(), "/")) {
            oldPathBase = baseUri.getEncodedPath();
            if (oldPathBase == null) {
                oldPathBase = "";
            }
        } else {
            oldPathBase = "";
        }
        String newPath;
        // With no path in the new base, newPath stays null.
        if (encodedPath != null) {
            // Example: old base path /api/, request path /api/users and new base path /v2/ give
            // /v2/users. With a root old base nothing is stripped, so /v2/ plus /users is
            // /v2//users, which the slash collapse turns into /v2/users. Every occurrence of the
            // old base path is removed, not only a leading one.
            newPath = StringsKt.replace(encodedPath + StringsKt.replace(oldPath, oldPathBase, "", false), "//", "/", false);
        } else {
            newPath = null;
        }
        DebugLog.logMessage("FirebaseRepository", new BaseUrlLogMessage(encodedPath, oldPath, oldPathBase, newPath, this, newBaseUrl, request));
        // A null or empty newPath leaves the request path as it was.
        if (!TextUtils.isEmpty(newPath)) {
            newHttpUrl.encodedPath(newPath);
        }
        Request.Builder requestBuilder = request.newBuilder();
        requestBuilder.url(newHttpUrl.build());
        return chain.proceed(requestBuilder.build());
    }

}
