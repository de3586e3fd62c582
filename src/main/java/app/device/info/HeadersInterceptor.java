package app.device.info;

import aNAm.aNAD;
import aNAm.aNAu;
import aNAm.aNAw;

/**
 * Adds the headers given at construction to every request; the same set is used for all calls.
 */
public final class HeadersInterceptor implements aNAw {

    public final aNAu headers;

    public HeadersInterceptor(aNAu headers) {
        this.headers = headers;
    }

    @Override
    public aNAD aNA(aNAw.aNA chain) {
        return chain.aNA(chain.aNAe().aNAf().aNA(headers).aNA());
    }
}
