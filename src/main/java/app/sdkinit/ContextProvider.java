/*
 * Supplies the application object as the host Context for feature modules, and reports no current
 * activity.
 */
package app.sdkinit;

import android.content.Context;

import app.feature.module.base.api.ActivityProvider;
import app.feature.module.base.api.HostEnvironment;

import com.free.vpn.shoora.VpnApplication;

public final class ContextProvider implements HostEnvironment {

    @Override
    public Context getContext() {
        VpnApplication application = VpnApplication.Companion.getApplication();
        return application;
    }

    @Override
    public ActivityProvider getCurrentActivity() {
        return null;
    }
}
