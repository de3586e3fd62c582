/* Plain stand-in for the ads SDK's ad-info holder (outside SDK): it holds no ad info here. */
package app.ads.info;

import java.util.Collections;
import java.util.Map;

public final class AdInfoHolder {
    private AdInfoHolder() {
    }

    public static Map<String, String> getInfoMap() {
        return Collections.emptyMap();
    }
}
