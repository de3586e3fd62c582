/*
 * Records one API call result without blocking the caller. BuryingPoint.apiCallResult builds this
 * task with the API name, the ok flag, a payload and the elapsed milliseconds, then launches it.
 * When the coroutine starts, invoke makes a fresh copy bound to the completion and runs
 * invokeSuspend. That method writes a debug line and passes all four values unchanged to the
 * repository's logApiCall.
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

/* compiled from: BuryingPoint.kt */
@DebugMetadata(c = "com.miderex.sdk.analysis.BuryingPoint$apiCallResult$1", f = "BuryingPoint.kt", l = {}, m = "invokeSuspend")
public final class ApiCallResultTask extends SuspendLambda implements Function2<Object, Object, Object> {
    public final java.lang.String $api;
    public final long $elapsedMs;
    public final boolean $ok;
    public final java.lang.Object $payload;

    @Override // kotlin.jvm.functions.Function2
    public final java.lang.Object invoke(java.lang.Object scope, java.lang.Object completion) {
        // create copies the captured values into a new instance, so each launch runs on its own
        // continuation.
        return ((ApiCallResultTask) (java.lang.Object) create(scope, (Continuation) completion)).invokeSuspend(Unit.INSTANCE);
    }

    public ApiCallResultTask(java.lang.String api, boolean ok, java.lang.Object payload, long elapsedMs, Continuation continuation) {
        super(2, continuation);
        this.$api = api;
        this.$ok = ok;
        this.$payload = payload;
        this.$elapsedMs = elapsedMs;
    }

    @Override // kotlin.coroutines.jvm.internal.BaseContinuationImpl
    public final Continuation<Unit> create(java.lang.Object value, Continuation<?> completion) {
        return (Continuation<Unit>) (Continuation) new ApiCallResultTask(this.$api, this.$ok, this.$payload, this.$elapsedMs, completion);
    }

    @Override // kotlin.coroutines.jvm.internal.BaseContinuationImpl
    public final java.lang.Object invokeSuspend(java.lang.Object result) {
        IntrinsicsKt.getCOROUTINE_SUSPENDED();
        // Rethrows if the coroutine was resumed with a failure; there is no suspension point, so
        // the body runs through in one step.
        ResultKt.throwOnFailure(result);
        DebugLog.logMessage(BuryingPoint.getTag(BuryingPoint.INSTANCE), ApiCallResultLog.INSTANCE);
        BuryingPoint.trackerOf(BuryingPoint.INSTANCE).logApiCall(this.$api, this.$ok, this.$payload, this.$elapsedMs);
        return Unit.INSTANCE;
    }
}
