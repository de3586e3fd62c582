/*
 * Supplies the debug-log text for a step event, naming the thread that runs StepTask.
 */
package app.analysis;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

/* compiled from: BuryingPoint.kt */
public final class StepLog extends Lambda implements Function0 {
    /**
     * Holds no state, so one object serves every call.
     */
    public static final StepLog INSTANCE = new StepLog();

    public StepLog() {
        super(0);
    }

    @Override // kotlin.jvm.functions.Function0
    public java.lang.Object invoke() {
        java.lang.Thread currentThread = java.lang.Thread.currentThread();
        return "step analysis thread id=" + currentThread.getId();
    }
}
