/*
 * Records a step number in the connection-overview builder. BuryingPoint.step launches this task
 * with an int, and invokeSuspend logs a line and passes the int to recordStep.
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
@DebugMetadata(c = "com.miderex.sdk.analysis.BuryingPoint$step$1", f = "BuryingPoint.kt", l = {}, m = "invokeSuspend")
public final class StepTask extends SuspendLambda implements Function2<Object, Object, Object> {
    // The step passed to BuryingPoint.step, forwarded as is with no range check.
    public final int $step;

    @Override // kotlin.jvm.functions.Function2
    public final java.lang.Object invoke(java.lang.Object scope, java.lang.Object completion) {
        // invoke goes through create, so each launch runs a fresh instance bound to its own
        // completion.
        return ((StepTask) (java.lang.Object) create(scope, (Continuation) completion)).invokeSuspend(Unit.INSTANCE);
    }

    public StepTask(int step, Continuation continuation) {
        super(2, continuation);
        this.$step = step;
    }

    @Override // kotlin.coroutines.jvm.internal.BaseContinuationImpl
    public final Continuation<Unit> create(java.lang.Object value, Continuation<?> completion) {
        return (Continuation<Unit>) (Continuation) new StepTask(this.$step, completion);
    }

    @Override // kotlin.coroutines.jvm.internal.BaseContinuationImpl
    public final java.lang.Object invokeSuspend(java.lang.Object result) {
        IntrinsicsKt.getCOROUTINE_SUSPENDED();
        // Throws if resumed with a failure; otherwise the body completes in one pass.
        ResultKt.throwOnFailure(result);
        DebugLog.logMessage(BuryingPoint.getTag(BuryingPoint.INSTANCE), StepLog.INSTANCE);
        ConnOverviewLog connectionOverviewCallback = BuryingPoint.trackerOf(BuryingPoint.INSTANCE).getConnectionOverviewCallback();
        // Only the overview builder gets the step; if the repository has none, the value is
        // dropped.
        if (connectionOverviewCallback != null) {
            connectionOverviewCallback.recordStep(this.$step);
        }
        return Unit.INSTANCE;
    }
}
