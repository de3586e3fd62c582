/* Stand-in for the ads SDK's context holder (outside SDK). */
package app.sdk.core.ads.mediation.platform.context;

import android.content.Context;

public final class AndroidContextProvider {
    public final Context context;

    public AndroidContextProvider(Context context) {
        this.context = context.getApplicationContext();
    }
}
