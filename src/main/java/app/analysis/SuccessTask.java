/*
 * Closes the connection-overview record as a success. BuryingPoint.success launches this task,
 * which logs a line. If the repository has an overview builder, the task sets the status to true,
 * stamps the time, sets pending from the not-using-proxy apps collection and calls finish.
 */
package app.analysis;

import app.connection.servers.SettingsStore;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.coroutines.jvm.internal.DebugMetadata;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

import app.conn.log.ConnOverviewLog;
import app.tunnel.util.DebugLog;

import java.util.Collection;

/* compiled from: BuryingPoint.kt */
@DebugMetadata(c = "com.miderex.sdk.analysis.BuryingPoint$success$1", f = "BuryingPoint.kt", l = {}, m = "invokeSuspend")
public final class SuccessTask extends SuspendLambda implements Function2<Object, Object, Object> {

    @Override // kotlin.jvm.functions.Function2
    public final java.lang.Object invoke(java.lang.Object scope, java.lang.Object completion) {
        return ((SuccessTask) (java.lang.Object) create(scope, (Continuation) completion)).invokeSuspend(Unit.INSTANCE);
    }

    public SuccessTask(Continuation continuation) {
        super(2, continuation);
    }

    @Override // kotlin.coroutines.jvm.internal.BaseContinuationImpl
    public final Continuation<Unit> create(java.lang.Object value, Continuation<?> completion) {
        return (Continuation<Unit>) (Continuation) new SuccessTask(completion);
    }

    @Override // kotlin.coroutines.jvm.internal.BaseContinuationImpl
    public final java.lang.Object invokeSuspend(java.lang.Object result) {
        IntrinsicsKt.getCOROUTINE_SUSPENDED();
        ResultKt.throwOnFailure(result);
        DebugLog.logMessage(BuryingPoint.getTag(BuryingPoint.INSTANCE), SuccessLog.INSTANCE);
        ConnOverviewLog connectionOverviewCallback = BuryingPoint.trackerOf(BuryingPoint.INSTANCE).getConnectionOverviewCallback();
        if (connectionOverviewCallback != null) {
            // Status true is the counterpart of the false that FetchServersFailTask writes. No
            // retry, VPS id or delay is written here, so those values come only from earlier
            // events such as vpsId and testGoogleSuccess.
            connectionOverviewCallback.recordStatus(true);
            if (connectionOverviewCallback != null) {
                connectionOverviewCallback.recordTime();
                if (connectionOverviewCallback != null) {
                    Collection lastNotUsingProxyApps = SettingsStore.INSTANCE.getLastNotUsingProxyApps();
                    // Pending is true when the collection is null or empty. For example, an empty
                    // set gives true and one listed app gives false.
                    connectionOverviewCallback.recordPending(lastNotUsingProxyApps == null || lastNotUsingProxyApps.isEmpty());
                    if (connectionOverviewCallback != null) {
                        // finish runs last, so the status, time and pending flag are already on
                        // the builder.
                        connectionOverviewCallback.finish();
                    }
                }
            }
        }
        return Unit.INSTANCE;
    }
}
