package app.device.info;

import aNAh.aNAG.aNAn_2;
import aNAh.aNA_.aNAc.aNAj_2;

import aNAm.aNAB;
import aNAm.aNAD;
import aNAm.aNAv;
import aNAm.aNAw;

import android.net.Uri;
import android.text.TextUtils;

import app.net.endpoint.ApiUrls;
import app.tunnel.util.DebugLog;

/**
 * Redirects requests aimed at the host of the initial URL to the current base URL.
 */
public final class BaseUrlInterceptor implements aNAw {
    /**
     * Only requests whose host equals the host of this URL are rewritten.
     */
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
    public aNAD aNA(aNAw.aNA chain) {
        aNAB request = chain.aNAe();
        String host = request.aNAh().aNAf();
        Uri oldBaseUrl = baseUri;
        // Other hosts go through unchanged.
        if (!aNAj_2.aNA(host, oldBaseUrl.getHost())) {
            return chain.aNA(request);
        }
        // The base URL is read again for every request, so changes to it apply without rebuilding
        // this interceptor.
        Uri newBaseUrl = Uri.parse(ApiUrls.INSTANCE.getBaseUrl());
        aNAv.aNA newHttpUrl = request.aNAh().aNAh();
        String scheme = newBaseUrl.getScheme();
        // The request keeps its own scheme or host when the current base URL lacks one.
        newHttpUrl.aNAf(scheme == null ? request.aNAh().aNAm() : scheme);
        String newHost = newBaseUrl.getHost();
        newHttpUrl.aNAb(newHost == null ? request.aNAh().aNAf() : newHost);
        String encodedPath = newBaseUrl.getEncodedPath();
        String oldPath = request.aNAh().aNAb();
        String oldPathBase;
        // A root path "/" gives an empty oldPathBase.
        if (!aNAj_2.aNA(baseUri.getEncodedPath(), "/")) {
            oldPathBase = baseUri.getEncodedPath();
            if (oldPathBase == null) {
                oldPathBase = "";
            }
        } else {
            oldPathBase = "";
        }
        String str;
        // With no path in the new base, str stays null.
        if (encodedPath != null) {
            str = aNAn_2.aNA(encodedPath + aNAn_2.aNA(oldPath, oldPathBase, "", false, 4, null), "//", "/", false, 4, null);
        } else {
            str = null;
        }
        DebugLog.logMessage("FirebaseRepository", new BaseUrlLogMessage(encodedPath, oldPath, oldPathBase, str, this, newBaseUrl, request));
        // A null or empty str leaves the request path as it was.
        if (!TextUtils.isEmpty(str)) {
            newHttpUrl.aNA(str);
        }
        aNAB.aNA requestBuilder = request.aNAf();
        requestBuilder.aNA(newHttpUrl.aNA());
        return chain.aNA(requestBuilder.aNA());
    }

}
