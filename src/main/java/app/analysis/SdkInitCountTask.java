/*
 * Counts one SDK initialisation without blocking the caller. BuryingPoint.sdkInitCount launches
 * this task, which logs a line and calls the repository's logSdkInitCount with no arguments.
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
@DebugMetadata(c = "com.miderex.sdk.analysis.BuryingPoint$sdkInitCount$1", f = "BuryingPoint.kt", l = {}, m = "invokeSuspend")
public final class SdkInitCountTask extends SuspendLambda implements Function2<Object, Object, Object> {

    @Override // kotlin.jvm.functions.Function2
    public final java.lang.Object invoke(java.lang.Object scope, java.lang.Object completion) {
        // invoke builds a new instance through create and runs it with Unit as the resume value.
        return ((SdkInitCountTask) (java.lang.Object) create(scope, (Continuation) completion)).invokeSuspend(Unit.INSTANCE);
    }

    public SdkInitCountTask(Continuation continuation) {
        super(2, continuation);
    }

    @Override // kotlin.coroutines.jvm.internal.BaseContinuationImpl
    public final Continuation<Unit> create(java.lang.Object value, Continuation<?> completion) {
        return (Continuation<Unit>) (Continuation) new SdkInitCountTask(completion);
    }

    @Override // kotlin.coroutines.jvm.internal.BaseContinuationImpl
    public final java.lang.Object invokeSuspend(java.lang.Object result) {
        IntrinsicsKt.getCOROUTINE_SUSPENDED();
        // Throws if resumed with a failure; there is no suspension, so one pass completes the
        // task.
        ResultKt.throwOnFailure(result);
        DebugLog.logMessage(BuryingPoint.getTag(BuryingPoint.INSTANCE), SdkInitCountLog.INSTANCE);
        // The repository is fetched at run time, so the count goes to whichever instance
        // AnalysisRepository.Companion returns then.
        BuryingPoint.trackerOf(BuryingPoint.INSTANCE).logSdkInitCount();
        return Unit.INSTANCE;
    }
}
