/*
 * Writes a delay into the connection-overview builder. BuryingPoint.testGoogleSuccess launches
 * this task with the delay, and invokeSuspend logs a line and passes the delay to recordDelay.
 */
package app.analysis;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.coroutines.jvm.internal.DebugMetadata;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

import app.conn.log.ConnOverviewLog;
import app.tunnel.util.DebugLog;

/* compiled from: BuryingPoint.kt */
@DebugMetadata(c = "com.miderex.sdk.analysis.BuryingPoint$testGoogleSuccess$1", f = "BuryingPoint.kt", l = {}, m = "invokeSuspend")
public final class TestGoogleSuccessTask extends SuspendLambda implements Function2<Object, Object, Object> {
    // The delay exactly as passed to testGoogleSuccess; no range check is made before it is
    // written.
    public final long $delay;

    @Override // kotlin.jvm.functions.Function2
    public final java.lang.Object invoke(java.lang.Object scope, java.lang.Object completion) {
        return ((TestGoogleSuccessTask) (java.lang.Object) create(scope, (Continuation) completion)).invokeSuspend(Unit.INSTANCE);
    }

    public TestGoogleSuccessTask(long delay, Continuation continuation) {
        super(2, continuation);
        this.$delay = delay;
    }

    @Override // kotlin.coroutines.jvm.internal.BaseContinuationImpl
    public final Continuation<Unit> create(java.lang.Object value, Continuation<?> completion) {
        // create copies the delay into a new instance bound to the given completion.
        return (Continuation<Unit>) (Continuation) new TestGoogleSuccessTask(this.$delay, completion);
    }

    @Override // kotlin.coroutines.jvm.internal.BaseContinuationImpl
    public final java.lang.Object invokeSuspend(java.lang.Object result) {
        IntrinsicsKt.getCOROUTINE_SUSPENDED();
        // Throws if the resume carried a failure; no suspension follows.
        ResultKt.throwOnFailure(result);
        DebugLog.logMessage(BuryingPoint.getTag(BuryingPoint.INSTANCE), TestGoogleSuccessLog.INSTANCE);
        ConnOverviewLog connectionOverviewCallback = BuryingPoint.trackerOf(BuryingPoint.INSTANCE).getConnectionOverviewCallback();
        if (connectionOverviewCallback != null) {
            // For example, testGoogleSuccess(250) ends as recordDelay(250). If the repository has
            // no overview builder, the value is dropped.
            connectionOverviewCallback.recordDelay(this.$delay);
        }
        return Unit.INSTANCE;
    }
}
