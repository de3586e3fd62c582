/*
 * Supplies the debug-log text for an API-call-result event, naming the thread that runs the
 * event's coroutine.
 */
package app.analysis;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

/* compiled from: BuryingPoint.kt */
public final class ApiCallResultLog extends Lambda implements Function0 {
    /**
     * One shared instance; the lambda holds no state, so every log call can reuse it.
     */
    public static final ApiCallResultLog INSTANCE = new ApiCallResultLog();

    public ApiCallResultLog() {
        super(0);
    }

    @Override // kotlin.jvm.functions.Function0
    public java.lang.Object invoke() {
        java.lang.Thread currentThread = java.lang.Thread.currentThread();
        return "apiCallResult analysis thread id=" + currentThread.getId();
    }
}
