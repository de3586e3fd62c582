/*
 * Closes the disconnect record for a session. BuryingPoint.disconnectEnd launches this task with
 * the session's Traffic totals, which may be null, and an int code. If the repository holds a
 * disconnect builder, invokeSuspend records the duration, the peak and total receive and send
 * figures, the code when it is 4, and a pending flag from the not-using-proxy apps, then calls
 * finish. A second debug line with that apps collection is written whether or not a builder
 * existed.
 */
package app.analysis;

import app.connection.servers.SettingsStore;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.coroutines.jvm.internal.Boxing;
import kotlin.coroutines.jvm.internal.DebugMetadata;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

import app.conn.log.DisConnBuilder;
import app.tunnel.util.DebugLog;

import com.miderex.core.analyse.Traffic;

import java.util.Collection;

/* compiled from: BuryingPoint.kt */
@DebugMetadata(c = "com.miderex.sdk.analysis.BuryingPoint$disconnectEnd$1", f = "BuryingPoint.kt", l = {}, m = "invokeSuspend")
public final class DisconnectEndTask extends SuspendLambda implements Function2<Object, Object, Object> {
    // The int passed to disconnectEnd; only the value 4 is written into the record.
    public final int $code;
    public final Traffic $traffic;

    @Override // kotlin.jvm.functions.Function2
    public final java.lang.Object invoke(java.lang.Object scope, java.lang.Object completion) {
        return ((DisconnectEndTask) (java.lang.Object) create(scope, (Continuation) completion)).invokeSuspend(Unit.INSTANCE);
    }

    public DisconnectEndTask(Traffic traffic, int code, Continuation continuation) {
        super(2, continuation);
        this.$traffic = traffic;
        this.$code = code;
    }

    @Override // kotlin.coroutines.jvm.internal.BaseContinuationImpl
    public final Continuation<Unit> create(java.lang.Object value, Continuation<?> completion) {
        return (Continuation<Unit>) (Continuation) new DisconnectEndTask(this.$traffic, this.$code, completion);
    }

    @Override // kotlin.coroutines.jvm.internal.BaseContinuationImpl
    public final java.lang.Object invokeSuspend(java.lang.Object result) {
        // Boxed, so a null Traffic can be written as null instead of as a zero figure.
        Long maxRx;
        Long rxTotal;
        Long maxTx;
        Long txTotal;
        IntrinsicsKt.getCOROUTINE_SUSPENDED();
        ResultKt.throwOnFailure(result);
        DebugLog.logMessage(BuryingPoint.getTag(BuryingPoint.INSTANCE), DisconnectEndLog.INSTANCE);
        DisConnBuilder disConnBuilder = BuryingPoint.trackerOf(BuryingPoint.INSTANCE).getDisconnectCallback();
        if (disConnBuilder != null) {
            // Duration comes first. It takes no argument, so the builder derives it from its own
            // state.
            disConnBuilder.recordDuration();
            if (disConnBuilder != null) {
                Traffic traffic = this.$traffic;
                if (traffic != null) {
                    // Receive peak. With traffic null, this figure and the three below are all
                    // recorded as null, so a disconnect with no traffic sample sends null, null,
                    // null, null.
                    maxRx = Boxing.boxLong(traffic.getRxSpeedMax());
                } else {
                    maxRx = null;
                }
                disConnBuilder.recordMaxRx(maxRx);
                if (disConnBuilder != null) {
                    Traffic traffic2 = this.$traffic;
                    if (traffic2 != null) {
                        rxTotal = Boxing.boxLong(traffic2.getRxTotal());
                    } else {
                        rxTotal = null;
                    }
                    disConnBuilder.recordRxTotal(rxTotal);
                    if (disConnBuilder != null) {
                        Traffic traffic3 = this.$traffic;
                        if (traffic3 != null) {
                            maxTx = Boxing.boxLong(traffic3.getTxSpeedMax());
                        } else {
                            maxTx = null;
                        }
                        disConnBuilder.recordMaxTx(maxTx);
                        if (disConnBuilder != null) {
                            Traffic traffic4 = this.$traffic;
                            if (traffic4 != null) {
                                txTotal = Boxing.boxLong(traffic4.getTxTotal());
                            } else {
                                txTotal = null;
                            }
                            disConnBuilder.recordTxTotal(txTotal);
                            if (disConnBuilder != null) {
                                // Only code 4 reaches recordSize. For example, disconnectEnd(t, 2)
                                // skips the call, so an earlier recordSize from UserStopTask or
                                // ChangeVpnTask is the last one this record received.
                                if (this.$code == 4) {
                                    disConnBuilder.recordSize(this.$code);
                                }
                                Collection lastNotUsingProxyApps = SettingsStore.INSTANCE.getLastNotUsingProxyApps();
                                // Pending is true when the not-using-proxy collection is null or
                                // empty, and false when at least one app is listed; SuccessTask
                                // computes the same flag for the overview builder.
                                disConnBuilder.recordPending(lastNotUsingProxyApps == null || lastNotUsingProxyApps.isEmpty());
                                if (disConnBuilder != null) {
                                    // finish is called after every record call, so all the values
                                    // above are on the builder when it runs.
                                    disConnBuilder.finish();
                                }
                            }
                        }
                    }
                }
            }
        }
        // Runs even when no disconnect builder exists, so the apps collection is logged every time
        // the task runs.
        DebugLog.logMessage(BuryingPoint.getTag(BuryingPoint.INSTANCE), DisconnectEndProxyLog.INSTANCE);
        return Unit.INSTANCE;
    }
}
