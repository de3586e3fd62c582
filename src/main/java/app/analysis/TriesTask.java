/*
 * Records a retry in the connection-overview builder. BuryingPoint.tries launches this task, which
 * logs a line and calls recordRetry if the repository has an overview builder.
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
@DebugMetadata(c = "com.miderex.sdk.analysis.BuryingPoint$tries$1", f = "BuryingPoint.kt", l = {}, m = "invokeSuspend")
public final class TriesTask extends SuspendLambda implements Function2<Object, Object, Object> {

    @Override // kotlin.jvm.functions.Function2
    public final java.lang.Object invoke(java.lang.Object scope, java.lang.Object completion) {
        // invoke builds a new instance through create and runs it with Unit as the resume value.
        return ((TriesTask) (java.lang.Object) create(scope, (Continuation) completion)).invokeSuspend(Unit.INSTANCE);
    }

    public TriesTask(Continuation continuation) {
        super(2, continuation);
    }

    @Override // kotlin.coroutines.jvm.internal.BaseContinuationImpl
    public final Continuation<Unit> create(java.lang.Object value, Continuation<?> completion) {
        return (Continuation<Unit>) (Continuation) new TriesTask(completion);
    }

    @Override // kotlin.coroutines.jvm.internal.BaseContinuationImpl
    public final java.lang.Object invokeSuspend(java.lang.Object result) {
        IntrinsicsKt.getCOROUTINE_SUSPENDED();
        // Rethrows a failed resume; with no suspension, the body ends in one pass.
        ResultKt.throwOnFailure(result);
        DebugLog.logMessage(BuryingPoint.getTag(BuryingPoint.INSTANCE), TriesLog.INSTANCE);
        ConnOverviewLog connectionOverviewCallback = BuryingPoint.trackerOf(BuryingPoint.INSTANCE).getConnectionOverviewCallback();
        if (connectionOverviewCallback != null) {
            // recordRetry takes no argument; FetchServersFailTask makes the same call right before
            // it closes the record.
            connectionOverviewCallback.recordRetry();
        }
        return Unit.INSTANCE;
    }
}
