/*
 * Passes the outer service's configure intent back to the service's own onIntentUpdated. invoke
 * makes a fresh instance through create, which casts the value to CoroutineScope without keeping
 * it, and then calls invokeSuspend with Unit directly, so the update runs inside invoke. There is
 * no suspension point, so the body returns Unit unless it throws.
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
import com.miderex.core.BaseVpnService;

@DebugMetadata(c = "com.miderex.core.BaseVpnService$handleConnection$1$5", f = "BaseVpnService.kt", l = {}, m = "invokeSuspend")
public final class HandleConnectionUpdate extends SuspendLambda implements Function2<Object, Object, Object>{
    public final FdScope scope;

    @Override
    public final Object invokeSuspend(final Object result) {
        IntrinsicsKt.getCOROUTINE_SUSPENDED();
        // Rethrows a failed result before the service is touched.
        ResultKt.throwOnFailure(result);
      // The service is taken from the scope on each run, not when the lambda is built.
      final  BaseVpnService baseVpnService = this.scope.outerService;
        // getConfigureIntent is evaluated first; its result is what onIntentUpdated receives.
        baseVpnService.onIntentUpdated(BaseVpnService.getConfigureIntent(baseVpnService));
        return Unit.INSTANCE;
    }

    public HandleConnectionUpdate(final FdScope scope, final Continuation completion) {
        super(2, completion);
        this.scope = scope;

    }
    @Override
    public final Continuation<Unit> create(final Object value, final Continuation<?> completion) {
        // A null completion throws before the new instance exists.
        Intrinsics.checkNotNullParameter(completion, "completion");
        final HandleConnectionUpdate handleConnectionUpdate = new HandleConnectionUpdate(this.scope, completion);
        // The value must be a CoroutineScope; it is not kept.
        final CoroutineScope coroutineScope = (CoroutineScope) value;
        return (Continuation<Unit>) (Continuation) handleConnectionUpdate;
    }

    @Override
    public final Object invoke(final Object value, final Object completion) {
        return((HandleConnectionUpdate)(Object)this.create(value, (Continuation) completion)).invokeSuspend(Unit.INSTANCE);
    }
}
