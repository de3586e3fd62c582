/*
 * Opens a new analytics session. BuryingPoint.start launches this task, which resets the shared
 * AnalysisHelper, then readies each builder the repository holds. The overview builder is
 * invalidated and then marked started. The disconnect builder and the session controller are
 * marked started, and a null builder is skipped.
 */
package app.analysis;

import app.conn.log.AnalysisHelper;
import app.conn.log.ConnOverviewLog;
import app.conn.log.DisConnBuilder;
import app.conn.log.TrafficLogBuilder;
import app.tunnel.util.DebugLog;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.coroutines.jvm.internal.DebugMetadata;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

/* compiled from: BuryingPoint.kt */
@DebugMetadata(c = "com.miderex.sdk.analysis.BuryingPoint$start$1", f = "BuryingPoint.kt", l = {}, m = "invokeSuspend")
public final class StartTask extends SuspendLambda implements Function2<Object, Object, Object> {

    @Override // kotlin.jvm.functions.Function2
    public final java.lang.Object invoke(java.lang.Object scope, java.lang.Object completion) {
        return ((StartTask) (java.lang.Object) create(scope, (Continuation) completion)).invokeSuspend(Unit.INSTANCE);
    }

    public StartTask(Continuation continuation) {
        super(2, continuation);
    }

    @Override // kotlin.coroutines.jvm.internal.BaseContinuationImpl
    public final Continuation<Unit> create(java.lang.Object value, Continuation<?> completion) {
        return (Continuation<Unit>) (Continuation) new StartTask(completion);
    }

    @Override // kotlin.coroutines.jvm.internal.BaseContinuationImpl
    public final java.lang.Object invokeSuspend(java.lang.Object result) {
        IntrinsicsKt.getCOROUTINE_SUSPENDED();
        // Rethrows a failed resume; the body has no suspension point.
        ResultKt.throwOnFailure(result);
        DebugLog.logMessage(BuryingPoint.getTag(BuryingPoint.INSTANCE), StartLog.INSTANCE);
        // The reset comes before any builder is touched, so the helper is reset before the new
        // session's marks are set.
        AnalysisHelper.instance.reset();
        ConnOverviewLog connectionOverviewCallback = BuryingPoint.trackerOf(BuryingPoint.INSTANCE).getConnectionOverviewCallback();
        if (connectionOverviewCallback != null) {
            connectionOverviewCallback.invalidate();
        }
        // The overview builder is fetched twice. If the repository hands back a different instance
        // between the two lookups, invalidate and markStarted land on different objects.
        ConnOverviewLog connectionOverviewCallback2 = BuryingPoint.trackerOf(BuryingPoint.INSTANCE).getConnectionOverviewCallback();
        if (connectionOverviewCallback2 != null) {
            connectionOverviewCallback2.markStarted();
        }
        DisConnBuilder disConnBuilder = BuryingPoint.trackerOf(BuryingPoint.INSTANCE).getDisconnectCallback();
        if (disConnBuilder != null) {
            disConnBuilder.markStarted();
        }
        TrafficLogBuilder sessionController = BuryingPoint.trackerOf(BuryingPoint.INSTANCE).getSessionController();
        if (sessionController != null) {
            // start runs as its own coroutine. Events launched right after it, such as vpsId or
            // cityId, may therefore reach the builders before these marks are set.
            sessionController.markStart();
        }
        return Unit.INSTANCE;
    }
}
