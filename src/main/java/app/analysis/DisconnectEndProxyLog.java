/*
 * Supplies the closing debug line of a disconnectEnd event: "proxyAll=" followed by the current
 * SettingsStore.getLastNotUsingProxyApps collection, read at the moment invoke runs.
 */
package app.analysis;

import app.connection.servers.SettingsStore;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

/* compiled from: BuryingPoint.kt */
public final class DisconnectEndProxyLog extends Lambda implements Function0 {
    public static final DisconnectEndProxyLog INSTANCE = new DisconnectEndProxyLog();

    public DisconnectEndProxyLog() {
        super(0);
    }

    @Override // kotlin.jvm.functions.Function0
    public java.lang.Object invoke() {
        // A null collection prints as "null" through string concatenation.
        return "proxyAll=" + SettingsStore.INSTANCE.getLastNotUsingProxyApps();
    }
}
