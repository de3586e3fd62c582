/*
 * Writes a VPS id into each of the three session builders. BuryingPoint.vpsId launches this task.
 * invokeSuspend logs a line, then passes the id to the overview builder's recordVpsId, the
 * disconnect builder's recordVpsId and the session controller's withDuration, skipping any builder
 * that is null.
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
@DebugMetadata(c = "com.miderex.sdk.analysis.BuryingPoint$vpsId$1", f = "BuryingPoint.kt", l = {}, m = "invokeSuspend")
public final class VpsIdTask extends SuspendLambda implements Function2<Object, Object, Object> {
    public final int $vpsId;

    @Override // kotlin.jvm.functions.Function2
    public final java.lang.Object invoke(java.lang.Object scope, java.lang.Object completion) {
        return ((VpsIdTask) (java.lang.Object) create(scope, (Continuation) completion)).invokeSuspend(Unit.INSTANCE);
    }

    public VpsIdTask(int vpsId, Continuation continuation) {
        super(2, continuation);
        // Stored unchecked; FetchServersFailTask writes -1 through the overview builder's
        // recordVpsId on its own path.
        this.$vpsId = vpsId;
    }

    @Override // kotlin.coroutines.jvm.internal.BaseContinuationImpl
    public final Continuation<Unit> create(java.lang.Object value, Continuation<?> completion) {
        return (Continuation<Unit>) (Continuation) new VpsIdTask(this.$vpsId, completion);
    }

    @Override // kotlin.coroutines.jvm.internal.BaseContinuationImpl
    public final java.lang.Object invokeSuspend(java.lang.Object result) {
        IntrinsicsKt.getCOROUTINE_SUSPENDED();
        // Rethrows a failed resume; the body has no suspension point.
        ResultKt.throwOnFailure(result);
        DebugLog.logMessage(BuryingPoint.getTag(BuryingPoint.INSTANCE), VpsIdLog.INSTANCE);
        // Each builder is looked up right before its write, so a missing one does not stop the
        // rest.
        ConnOverviewLog connectionOverviewCallback = BuryingPoint.trackerOf(BuryingPoint.INSTANCE).getConnectionOverviewCallback();
        if (connectionOverviewCallback != null) {
            connectionOverviewCallback.recordVpsId(this.$vpsId);
        }
        DisConnBuilder disConnBuilder = BuryingPoint.trackerOf(BuryingPoint.INSTANCE).getDisconnectCallback();
        if (disConnBuilder != null) {
            disConnBuilder.recordVpsId(this.$vpsId);
        }
        TrafficLogBuilder sessionController = BuryingPoint.trackerOf(BuryingPoint.INSTANCE).getSessionController();
        if (sessionController != null) {
            // The session controller takes the id through withDuration. For example, vpsId(7) ends
            // as recordVpsId(7) twice and withDuration(7).
            sessionController.withDuration(this.$vpsId);
        }
        return Unit.INSTANCE;
    }
}
