/*
 * Supplies the first debug line of a disconnectEnd event, naming the thread that runs
 * DisconnectEndTask; DisconnectEndProxyLog gives the second.
 */
package app.analysis;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

/* compiled from: BuryingPoint.kt */
public final class DisconnectEndLog extends Lambda implements Function0 {
    /**
     * One shared stateless instance.
     */
    public static final DisconnectEndLog INSTANCE = new DisconnectEndLog();

    public DisconnectEndLog() {
        super(0);
    }

    @Override // kotlin.jvm.functions.Function0
    public java.lang.Object invoke() {
        java.lang.Thread currentThread = java.lang.Thread.currentThread();
        return "disconnectEnd analysis thread id=" + currentThread.getId();
    }
}
