package app.device.info;

import aNAh.aNA_.aNAc.aNAk_2;

import aNAm.aNAB;

import android.net.Uri;

/**
 * Holds the values from one URL rewrite. The text is assembled in invoke, not in the constructor.
 */
public final class BaseUrlLogMessage extends aNAk_2 implements aNAh.aNA_.aNAb.aNA {
    public final String newPathBase;
    public final String oldPath;
    public final String oldPathBase;
    public final String newPathFinal;
    public final BaseUrlInterceptor interceptor;
    public final Uri newBaseUri;

    public BaseUrlLogMessage(String newPathBase, String oldPath, String oldPathBase, String newPathFinal, BaseUrlInterceptor interceptor, Uri newBaseUri, aNAB request) {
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

        // String.valueOf prints "null" when the URI is absent.
        return "old initial url=" + BaseUrlInterceptor.getInitialUrl(interceptor) + " current base url=" + String.valueOf(newBaseUri) + " newPathBase=" + newPathBase + " oldPath=" + oldPath + " oldPathBase=" + oldPathBase + " newPathFinal=" + newPathFinal;
    }
}
