/*
 * Deferred log text for ProtectedDns, built on invoke, reporting that a hostname belongs to the
 * protected set.
 */
package app.device.info;

import kotlin.jvm.internal.Lambda;

public final class UsesVpnLogMessage extends Lambda implements kotlin.jvm.functions.Function0 {

    public final String hostname;

    public UsesVpnLogMessage(String s) {
        super(0);
        hostname = s;
    }

    @Override
    public Object invoke() {
        return hostname + " use vpn";
    }
}
