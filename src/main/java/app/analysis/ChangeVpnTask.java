/*
 * Records a change-VPN event in the disconnect builder. BuryingPoint.changeVpn launches this task,
 * which logs a line and, if the repository has a disconnect builder, calls its recordSize(1).
 */
package app.analysis;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.coroutines.jvm.internal.DebugMetadata;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

import app.conn.log.DisConnBuilder;
import app.tunnel.util.DebugLog;

/* compiled from: BuryingPoint.kt */
@DebugMetadata(c = "com.miderex.sdk.analysis.BuryingPoint$changeVpn$1", f = "BuryingPoint.kt", l = {}, m = "invokeSuspend")
public final class ChangeVpnTask extends SuspendLambda implements Function2<Object, Object, Object> {

    @Override // kotlin.jvm.functions.Function2
    public final java.lang.Object invoke(java.lang.Object scope, java.lang.Object completion) {
        // invoke first builds a fresh instance through create, then runs its body with Unit as the
        // resume value.
        return ((ChangeVpnTask) (java.lang.Object) create(scope, (Continuation) completion)).invokeSuspend(Unit.INSTANCE);
    }

    public ChangeVpnTask(Continuation continuation) {
        super(2, continuation);
    }

    @Override // kotlin.coroutines.jvm.internal.BaseContinuationImpl
    public final Continuation<Unit> create(java.lang.Object value, Continuation<?> completion) {
        return (Continuation<Unit>) (Continuation) new ChangeVpnTask(completion);
    }

    @Override // kotlin.coroutines.jvm.internal.BaseContinuationImpl
    public final java.lang.Object invokeSuspend(java.lang.Object result) {
        IntrinsicsKt.getCOROUTINE_SUSPENDED();
        // Throws if resumed with a failure; otherwise the body finishes without suspending.
        ResultKt.throwOnFailure(result);
        DebugLog.logMessage(BuryingPoint.getTag(BuryingPoint.INSTANCE), ChangeVpnLog.INSTANCE);
        DisConnBuilder disConnBuilder = BuryingPoint.trackerOf(BuryingPoint.INSTANCE).getDisconnectCallback();
        if (disConnBuilder != null) {
            // This event passes 1. UserStopTask passes 0 and DisconnectEndTask passes 4 to the
            // same method, all on the builder instance the repository returns.
            disConnBuilder.recordSize(1);
        }
        return Unit.INSTANCE;
    }
}
