/*
 * Supplies the debug-log text for a testGoogleError event, with the id of the thread that handles
 * it.
 */
package app.analysis;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

/* compiled from: BuryingPoint.kt */
public final class TestGoogleErrorLog extends Lambda implements Function0 {
    /**
     * One shared stateless instance used by every run.
     */
    public static final TestGoogleErrorLog INSTANCE = new TestGoogleErrorLog();

    public TestGoogleErrorLog() {
        super(0);
    }

    @Override // kotlin.jvm.functions.Function0
    public java.lang.Object invoke() {
        java.lang.Thread currentThread = java.lang.Thread.currentThread();
        return "testGoogleError analysis thread id=" + currentThread.getId();
    }
}
