/*
 * Records one auto event, with its attempt number, in each of the three session builders the
 * repository holds. BuryingPoint.auto launches this task. invokeSuspend logs a line, then hands
 * the same int to the connection-overview builder's recordAttempt, the disconnect builder's
 * recordAttempt and the session controller's withCode.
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
import app.conn.log.DisConnBuilder;
import app.conn.log.TrafficLogBuilder;
import app.tunnel.util.DebugLog;

/* compiled from: BuryingPoint.kt */
@DebugMetadata(c = "com.miderex.sdk.analysis.BuryingPoint$auto$1", f = "BuryingPoint.kt", l = {}, m = "invokeSuspend")
public final class AutoTask extends SuspendLambda implements Function2<Object, Object, Object> {
    public final int $attempt;

    @Override // kotlin.jvm.functions.Function2
    public final java.lang.Object invoke(java.lang.Object scope, java.lang.Object completion) {
        return ((AutoTask) (java.lang.Object) create(scope, (Continuation) completion)).invokeSuspend(Unit.INSTANCE);
    }

    public AutoTask(int attempt, Continuation continuation) {
        super(2, continuation);
        this.$attempt = attempt;
    }

    @Override // kotlin.coroutines.jvm.internal.BaseContinuationImpl
    public final Continuation<Unit> create(java.lang.Object value, Continuation<?> completion) {
        return (Continuation<Unit>) (Continuation) new AutoTask(this.$attempt, completion);
    }

    @Override // kotlin.coroutines.jvm.internal.BaseContinuationImpl
    public final java.lang.Object invokeSuspend(java.lang.Object result) {
        IntrinsicsKt.getCOROUTINE_SUSPENDED();
        // Rethrows a failed resume; no suspension follows, so the whole body runs in one dispatch.
        ResultKt.throwOnFailure(result);
        DebugLog.logMessage(BuryingPoint.getTag(BuryingPoint.INSTANCE), AutoLog.INSTANCE);
        // Each builder is fetched fresh from the repository and may be null. A null builder just
        // misses the value, and the other two still get it.
        ConnOverviewLog connectionOverviewCallback = BuryingPoint.trackerOf(BuryingPoint.INSTANCE).getConnectionOverviewCallback();
        if (connectionOverviewCallback != null) {
            connectionOverviewCallback.recordAttempt(this.$attempt);
        }
        DisConnBuilder disConnBuilder = BuryingPoint.trackerOf(BuryingPoint.INSTANCE).getDisconnectCallback();
        if (disConnBuilder != null) {
            disConnBuilder.recordAttempt(this.$attempt);
        }
        TrafficLogBuilder sessionController = BuryingPoint.trackerOf(BuryingPoint.INSTANCE).getSessionController();
        if (sessionController != null) {
            // The session controller stores the attempt through withCode. For example, auto(3)
            // leads to recordAttempt(3) twice and withCode(3).
            sessionController.withCode(this.$attempt);
        }
        return Unit.INSTANCE;
    }
}
