/*
 * Supplies the debug-log text for a userStop event, naming the thread that runs UserStopTask.
 */
package app.analysis;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

/* compiled from: BuryingPoint.kt */
public final class UserStopLog extends Lambda implements Function0 {
    /**
     * Stateless, so one shared instance serves every call.
     */
    public static final UserStopLog INSTANCE = new UserStopLog();

    public UserStopLog() {
        super(0);
    }

    @Override // kotlin.jvm.functions.Function0
    public java.lang.Object invoke() {
        java.lang.Thread currentThread = java.lang.Thread.currentThread();
        return "userStop analysis thread id=" + currentThread.getId();
    }
}
