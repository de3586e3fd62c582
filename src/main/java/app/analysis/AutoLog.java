/*
 * Supplies the debug-log text for the auto event, with the id of the running thread. The text
 * begins with "start analysis", like StartLog's, so the two events read alike in the log.
 */
package app.analysis;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

/* compiled from: BuryingPoint.kt */
public final class AutoLog extends Lambda implements Function0 {
    public static final AutoLog INSTANCE = new AutoLog();

    public AutoLog() {
        super(0);
    }

    @Override // kotlin.jvm.functions.Function0
    public java.lang.Object invoke() {
        java.lang.Thread currentThread = java.lang.Thread.currentThread();
        return "start analysis thread id=" + currentThread.getId();
    }
}
