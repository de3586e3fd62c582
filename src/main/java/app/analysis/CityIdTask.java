/*
 * Writes a city id into each of the three session builders the repository holds.
 * BuryingPoint.cityId launches this task. invokeSuspend logs a line, then passes the id to the
 * overview builder's recordCityId, the disconnect builder's recordCityId and the session
 * controller's withCount. Any builder that is null is skipped.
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
@DebugMetadata(c = "com.miderex.sdk.analysis.BuryingPoint$cityId$1", f = "BuryingPoint.kt", l = {}, m = "invokeSuspend")
public final class CityIdTask extends SuspendLambda implements Function2<Object, Object, Object> {
    public final int $cityId;

    @Override // kotlin.jvm.functions.Function2
    public final java.lang.Object invoke(java.lang.Object scope, java.lang.Object completion) {
        return ((CityIdTask) (java.lang.Object) create(scope, (Continuation) completion)).invokeSuspend(Unit.INSTANCE);
    }

    public CityIdTask(int cityId, Continuation continuation) {
        super(2, continuation);
        // The id is stored unchecked; zero or negative values reach the builders as they are.
        this.$cityId = cityId;
    }

    @Override // kotlin.coroutines.jvm.internal.BaseContinuationImpl
    public final Continuation<Unit> create(java.lang.Object value, Continuation<?> completion) {
        return (Continuation<Unit>) (Continuation) new CityIdTask(this.$cityId, completion);
    }

    @Override // kotlin.coroutines.jvm.internal.BaseContinuationImpl
    public final java.lang.Object invokeSuspend(java.lang.Object result) {
        IntrinsicsKt.getCOROUTINE_SUSPENDED();
        // Throws if the resume carried a failure; otherwise the body runs straight through.
        ResultKt.throwOnFailure(result);
        DebugLog.logMessage(BuryingPoint.getTag(BuryingPoint.INSTANCE), CityIdLog.INSTANCE);
        // Each builder is looked up again right before use, so one being null does not stop the
        // others from getting the id.
        ConnOverviewLog connectionOverviewCallback = BuryingPoint.trackerOf(BuryingPoint.INSTANCE).getConnectionOverviewCallback();
        if (connectionOverviewCallback != null) {
            connectionOverviewCallback.recordCityId(this.$cityId);
        }
        DisConnBuilder disConnBuilder = BuryingPoint.trackerOf(BuryingPoint.INSTANCE).getDisconnectCallback();
        if (disConnBuilder != null) {
            // Overview and disconnect builders both store the id through recordCityId.
            disConnBuilder.recordCityId(this.$cityId);
        }
        TrafficLogBuilder sessionController = BuryingPoint.trackerOf(BuryingPoint.INSTANCE).getSessionController();
        if (sessionController != null) {
            // The session controller takes the id through withCount. For example, cityId(42) ends
            // as recordCityId(42) twice and withCount(42).
            sessionController.withCount(this.$cityId);
        }
        return Unit.INSTANCE;
    }
}
