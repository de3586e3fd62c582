package app.device.info;

import aNAh.aNA_.aNAb.aNAo_2;
import aNAh.aNAr;

import aNAi.aNAa.aNAI;

@aNAh.aNAx.aNAi.aNA.aNAe_2(
        c = "com.miderex.sdk.net.okhttp.ProtectedInterceptor$1",
        f = "ProtectedInterceptor.kt",
        l = {},
        m = "invokeSuspend"
)
public final class ProtectedInterceptorSuspend extends aNAh.aNAx.aNAi.aNA.aNAj_2 implements aNAo_2<aNAI, aNAh.aNAx.aNAc_2<? super aNAr>, Object> {

    // The constructor leaves this null, so it must be assigned before use.
    public NetworkHolder networkHolder;

    protected ProtectedInterceptorSuspend() {
        super(0);
    }
}
