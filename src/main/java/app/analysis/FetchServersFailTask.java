/*
 * Closes the connection-overview record as a failure when fetching servers fails.
 * BuryingPoint.fetchServersFail launches this task, and reportFetchServersFail forwards to it.
 * invokeSuspend logs a line. If the repository has an overview builder, it then counts a retry,
 * writes -1 for the VPS id, marks the status false, writes -1 for the delay, stamps the time, sets
 * pending and calls finish, in that order.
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
@DebugMetadata(c = "com.miderex.sdk.analysis.BuryingPoint$fetchServersFail$1", f = "BuryingPoint.kt", l = {}, m = "invokeSuspend")
public final class FetchServersFailTask extends SuspendLambda implements Function2<Object, Object, Object> {

    @Override // kotlin.jvm.functions.Function2
    public final java.lang.Object invoke(java.lang.Object scope, java.lang.Object completion) {
        return ((FetchServersFailTask) (java.lang.Object) create(scope, (Continuation) completion)).invokeSuspend(Unit.INSTANCE);
    }

    public FetchServersFailTask(Continuation continuation) {
        super(2, continuation);
    }

    @Override // kotlin.coroutines.jvm.internal.BaseContinuationImpl
    public final Continuation<Unit> create(java.lang.Object value, Continuation<?> completion) {
        return (Continuation<Unit>) (Continuation) new FetchServersFailTask(completion);
    }

    @Override // kotlin.coroutines.jvm.internal.BaseContinuationImpl
    public final java.lang.Object invokeSuspend(java.lang.Object result) {
        IntrinsicsKt.getCOROUTINE_SUSPENDED();
        ResultKt.throwOnFailure(result);
        DebugLog.logMessage(BuryingPoint.getTag(BuryingPoint.INSTANCE), FetchServersFailLog.INSTANCE);
        ConnOverviewLog connectionOverviewCallback = BuryingPoint.trackerOf(BuryingPoint.INSTANCE).getConnectionOverviewCallback();
        if (connectionOverviewCallback != null) {
            // The retry is recorded before the outcome, through the same call TriesTask makes.
            connectionOverviewCallback.recordRetry();
            if (connectionOverviewCallback != null) {
                // The VPS id and the delay below are both written as -1, the same delay value
                // TestGoogleErrorTask records.
                connectionOverviewCallback.recordVpsId(-1);
                if (connectionOverviewCallback != null) {
                    connectionOverviewCallback.recordStatus(false);
                    if (connectionOverviewCallback != null) {
                        connectionOverviewCallback.recordDelay(-1L);
                        if (connectionOverviewCallback != null) {
                            // recordTime takes no argument, so the builder stamps the time itself,
                            // here right before the record is closed.
                            connectionOverviewCallback.recordTime();
                            if (connectionOverviewCallback != null) {
                                // Pending is always true on this path, unlike SuccessTask, which
                                // derives it from the not-using-proxy apps collection.
                                connectionOverviewCallback.recordPending(true);
                                if (connectionOverviewCallback != null) {
                                    // finish runs only after the six writes above, so the closed
                                    // record carries the failure values.
                                    connectionOverviewCallback.finish();
                                }
                            }
                        }
                    }
                }
            }
        }
        return Unit.INSTANCE;
    }
}
