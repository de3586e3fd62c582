/*
 * Deferred log text for ProtectedDns, built on invoke, reporting that a hostname is outside the
 * protected set.
 */
package app.device.info;

import kotlin.jvm.internal.Lambda;

public final class NoVpnLogMessage extends Lambda implements kotlin.jvm.functions.Function0 {

    public final String hostname;

    public NoVpnLogMessage(String s) {
        super(0);
        hostname = s;
    }

    @Override
    public Object invoke() {
        return hostname + " doesn't use vpn";
    }
}
