/*
 * Asks the outer service of its FdScope to kill leftover processes, and logs the
 * ClearOldProcessLog message through DebugLog when killAllOldProcess returns false. invoke builds
 * a new instance through create, which only checks that the value is a CoroutineScope, and then
 * calls invokeSuspend directly with Unit. The body has no suspension point, so the whole cleanup
 * runs inside the invoke call.
 */
package app.vpn.core.stop;

import kotlin.Unit;
import kotlin.ResultKt;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.coroutines.jvm.internal.DebugMetadata;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlinx.coroutines.CoroutineScope;
import app.tunnel.util.DebugLog;
import com.miderex.core.BaseVpnService;

@DebugMetadata(c = "com.miderex.core.BaseVpnService$handleConnection$1$4", f = "BaseVpnService.kt", l = {}, m = "invokeSuspend")
public final class ClearOldProcessErrorHandler extends SuspendLambda implements Function2<Object, Object, Object>{
    public final FdScope scope;
    @Override
    public final Object invokeSuspend(Object result) {
        IntrinsicsKt.getCOROUTINE_SUSPENDED();
        // Rethrows a failed result before any process is killed; invoke passes Unit, so that path
        // never throws here.
        ResultKt.throwOnFailure(result);
        // A null folder means the default, /proc.
        if (!BaseVpnService.killAllOldProcess(this.scope.outerService, null)){
            // The message is handed over as a function object, so the text comes from
            // ClearOldProcessLog.INSTANCE.
            DebugLog.logMessage(BaseVpnService.getTag(), ClearOldProcessLog.INSTANCE);
        }
        return Unit.INSTANCE;
    }

    public ClearOldProcessErrorHandler(final FdScope scope, final Continuation completion) {
        super(2, completion);
        this.scope = scope;
    }
    @Override
    public final Continuation<Unit> create(final Object value, final Continuation<?> completion) {
        // A null completion throws here, before any instance is made.
        Intrinsics.checkNotNullParameter(completion, "completion");
        final ClearOldProcessErrorHandler clearOldProcessErrorHandler = new ClearOldProcessErrorHandler(scope, completion);
        // The value must be a CoroutineScope; it is not kept.
        final CoroutineScope coroutineScope = (CoroutineScope) value;
        return (Continuation<Unit>) (Continuation) clearOldProcessErrorHandler;
    }

    @Override
    public final Object invoke(final Object value, final Object completion) {
        // Returns Unit unless killing or logging throws.
        return((ClearOldProcessErrorHandler)(Object)create(value, (Continuation) completion)).invokeSuspend(Unit.INSTANCE);
    }
}
