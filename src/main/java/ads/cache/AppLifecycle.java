/*
 * Keeps three process-wide ad-timing flags in volatile static fields, which the lifecycle listener
 * and other ad code share through the Companion accessors. register turns the enabled flag on and
 * installs a ForegroundListener on the application singleton. That listener then updates the flags
 * on each background and foreground switch.
 */
package ads.cache;

import kotlin.jvm.internal.DefaultConstructorMarker;

import com.free.vpn.shoora.VpnApplication;

public final class AppLifecycle {
    public static final Companion companion = new Companion(null);
    public static final AppLifecycle INSTANCE = new AppLifecycle();
    public static volatile boolean backgrounded;
    /**
     * Starts true, and register sets it true again, so the first move to the background afterwards
     * shows no back-app ad. ForegroundListener later copies backgrounded into it.
     */
    public static volatile boolean enabled = true;

    public static final class Companion {

        public Companion() {
        }

        public final boolean getEnabled() {
            return AppLifecycle.enabled;
        }

        public final void setEnabled(boolean enabled) {
            AppLifecycle.enabled = enabled;
        }

        public final AppLifecycle getInstance() {
            return AppLifecycle.INSTANCE;
        }

        public final boolean getBackgrounded() {
            return AppLifecycle.backgrounded;
        }

        public final void setBackgrounded(boolean backgrounded) {
            AppLifecycle.backgrounded = backgrounded;
        }

        public final boolean getAdShowPending() {
            return AppLifecycle.adShowPending;
        }

        public final void setAdShowPending(boolean adShowPending) {
            AppLifecycle.adShowPending = adShowPending;
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

    public static volatile boolean adShowPending;

    /**
     * Each call installs a fresh listener in place of whatever listener the application held, and
     * resets enabled.
     */
    public final void register() {
        enabled = true;
        VpnApplication.Companion.getInstance().setAppStatusListener(new ForegroundListener());
    }
}
