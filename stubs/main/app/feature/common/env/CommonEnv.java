/* Stand-in for the feature framework's environment (outside SDK): the host app's context. */
package app.feature.common.env;

import android.content.Context;

import app.feature.module.base.api.HostEnvironment;
import app.feature.module.base.core.ServiceLocator;

public final class CommonEnv {
    private CommonEnv() {
    }

    /** The context of the registered host environment, or null before the app registers one. */
    public static Context getContext() {
        HostEnvironment host = ServiceLocator.get(HostEnvironment.class);
        return host == null ? null : host.getContext();
    }
}
