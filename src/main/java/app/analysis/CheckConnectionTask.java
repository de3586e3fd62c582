/*
 * Passes a real-time traffic sample to the repository without blocking the caller.
 * BuryingPoint.checkConnection captures the Traffic totals, the RealTimeTrafficLog, a time and a
 * type int, then launches this task. invokeSuspend logs a line, then calls logRealtimeTraffic with
 * all four values in that order.
 */
package app.analysis;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.coroutines.jvm.internal.DebugMetadata;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

import app.tunnel.util.DebugLog;

import com.miderex.core.analyse.Traffic;
import com.miderex.core.model.RealTimeTrafficLog;

/* compiled from: BuryingPoint.kt */
@DebugMetadata(c = "com.miderex.sdk.analysis.BuryingPoint$checkConnection$1", f = "BuryingPoint.kt", l = {}, m = "invokeSuspend")
public final class CheckConnectionTask extends SuspendLambda implements Function2<Object, Object, Object> {
    public final RealTimeTrafficLog $log;
    // Holds the type argument given to checkConnection; it goes out as the last parameter of
    // logRealtimeTraffic.
    public final int $request;
    public final long $time;
    public final Traffic $traffic;

    @Override // kotlin.jvm.functions.Function2
    public final java.lang.Object invoke(java.lang.Object scope, java.lang.Object completion) {
        return ((CheckConnectionTask) (java.lang.Object) create(scope, (Continuation) completion)).invokeSuspend(Unit.INSTANCE);
    }

    public CheckConnectionTask(Traffic traffic, RealTimeTrafficLog realTimeTrafficLog, long time, int request, Continuation continuation) {
        super(2, continuation);
        this.$traffic = traffic;
        this.$log = realTimeTrafficLog;
        this.$time = time;
        this.$request = request;
    }

    @Override // kotlin.coroutines.jvm.internal.BaseContinuationImpl
    public final Continuation<Unit> create(java.lang.Object value, Continuation<?> completion) {
        // create copies the four captured values, so they stay tied to the call that launched the
        // task.
        return (Continuation<Unit>) (Continuation) new CheckConnectionTask(this.$traffic, this.$log, this.$time, this.$request, completion);
    }

    @Override // kotlin.coroutines.jvm.internal.BaseContinuationImpl
    public final java.lang.Object invokeSuspend(java.lang.Object result) {
        IntrinsicsKt.getCOROUTINE_SUSPENDED();
        // Rethrows a failure result; with no suspension point, the task ends after this single
        // pass.
        ResultKt.throwOnFailure(result);
        DebugLog.logMessage(BuryingPoint.getTag(BuryingPoint.INSTANCE), CheckConnectionLog.INSTANCE);
        // The traffic and log objects are used by reference. The repository sees their state when
        // the task runs, not when checkConnection was called.
        BuryingPoint.trackerOf(BuryingPoint.INSTANCE).logRealtimeTraffic(this.$traffic, this.$log, this.$time, this.$request);
        return Unit.INSTANCE;
    }
}
