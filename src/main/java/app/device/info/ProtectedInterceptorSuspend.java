/*
 * Coroutine body class that carries a NetworkHolder reference for when it runs. Its debug metadata
 * names invokeSuspend and lists no suspension lines.
 */
package app.device.info;

import kotlin.jvm.functions.Function2;
import kotlin.Unit;

import kotlinx.coroutines.CoroutineScope;

@kotlin.coroutines.jvm.internal.DebugMetadata(
        c = "com.miderex.sdk.net.okhttp.ProtectedInterceptor$1",
        f = "ProtectedInterceptor.kt",
        l = {},
        m = "invokeSuspend"
)
public final class ProtectedInterceptorSuspend extends kotlin.coroutines.jvm.internal.SuspendLambda implements Function2<CoroutineScope, kotlin.coroutines.Continuation<? super Unit>, Object> {

    public NetworkHolder networkHolder;

    protected ProtectedInterceptorSuspend() {
        super(0);
    }
}
