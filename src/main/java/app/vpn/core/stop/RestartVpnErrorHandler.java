/*
 * Handles an exception caught while restarting the VPN: it logs the exception under the service
 * tag with the RestartVpnPollExitLog text, then disconnects the SetupVpnAction's outer service
 * with type 32, the same type ChangeVpnSettingsErrorHandler uses. create stores the incoming value
 * as the exception on a new instance, and invoke runs that instance's invokeSuspend at once.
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
import com.miderex.core.BaseVpnService.SetupVpnAction;

@DebugMetadata(c = "com.miderex.core.BaseVpnService$restartVPN$1$2", f = "BaseVpnService.kt", l = {}, m = "invokeSuspend")
public final class RestartVpnErrorHandler extends SuspendLambda implements Function2<Object, Object, Object>{
    // Assigned only in create; before that it is null.
    public Exception exception;
    public final SetupVpnAction service;

    @Override
    public final Object invokeSuspend(Object $result){
        IntrinsicsKt.getCOROUTINE_SUSPENDED();
        // invoke passes Unit, so this never throws on that path.
        ResultKt.throwOnFailure($result);
        DebugLog.logMessageWithError(BaseVpnService.getTag(), RestartVpnPollExitLog.INSTANCE, this.exception);
        // Runs after logging, so the exception is recorded even if the disconnect throws.
        BaseVpnService.disconnectWithTypeOf(service.outerService, 32);

        return Unit.INSTANCE;
    }
    public RestartVpnErrorHandler(SetupVpnAction service,Continuation completion){
        super(2, completion);
        this.service = service;
    }

    @Override
    public final Continuation<Unit> create(Object value, Continuation<?> completion) {
        Intrinsics.checkNotNullParameter(completion, "completion");
        RestartVpnErrorHandler create = new RestartVpnErrorHandler(service, completion);
        // A value that is not an Exception makes this cast throw ClassCastException.
        create.exception = (Exception) value;

        return (Continuation<Unit>) (Continuation) create;

    }

    @Override
    public final Object invoke(Object value, Object completion){
        return ((RestartVpnErrorHandler)(Object)this.create(value, (Continuation) completion)).invokeSuspend(Unit.INSTANCE);
    }

}
