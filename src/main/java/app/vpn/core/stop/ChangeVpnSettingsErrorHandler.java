/*
 * Handles an exception raised while applying VPN settings: it logs the exception under the service
 * tag with the ProcessPollExitMessage text, then disconnects the outer service with type 32.
 * invoke makes a fresh instance through create, which stores its first argument as the exception,
 * and then runs invokeSuspend at once, so each call gets its own exception field.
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
import app.tunnel.util.DebugLog;
import com.miderex.core.BaseVpnService;
import com.miderex.core.BaseVpnService.ApplyAppListAction;

@DebugMetadata(c = "com.miderex.core.BaseVpnService$changeVpnSettings$1$3", f = "BaseVpnService.kt", l = {}, m = "invokeSuspend")
public final class ChangeVpnSettingsErrorHandler extends SuspendLambda implements Function2<Object, Object, Object>{
    public final ApplyAppListAction service;
    // Set only by create from the first invoke argument; a value that is not an Exception makes
    // that cast throw ClassCastException.
    public Exception exception;
    @Override
    public final Object invokeSuspend(Object result) {
        IntrinsicsKt.getCOROUTINE_SUSPENDED();
        // Rethrows a failed result before anything is logged; invoke always passes Unit, so on
        // that path this never throws.
        ResultKt.throwOnFailure(result);
        DebugLog.logMessageWithError(BaseVpnService.getTag(), ProcessPollExitMessage.INSTANCE, this.exception);
        // Runs after logging, so the exception is recorded even if the disconnect throws.
        BaseVpnService.disconnectWithTypeOf(service.outerService, 32);
        return Unit.INSTANCE;
    }
    public ChangeVpnSettingsErrorHandler(ApplyAppListAction service, Continuation completion) {
        super(2, completion);
        this.service = service;
    }

    @Override
    public final Continuation<Unit> create(Object value, Continuation<?> completion) {
        Intrinsics.checkNotNullParameter(completion, "completion");
        ChangeVpnSettingsErrorHandler create = new ChangeVpnSettingsErrorHandler(service, completion);
        create.exception = (Exception) value;
        return (Continuation<Unit>) (Continuation) create;
    }
    @Override
     public final Object invoke(Object value, Object completion) {
        // The completion must be a Continuation; the body has no suspension point, so this returns
        // Unit unless the body throws.
        return ((ChangeVpnSettingsErrorHandler) (Object) create(value, (Continuation) completion)).invokeSuspend(Unit.INSTANCE);
    }
}
