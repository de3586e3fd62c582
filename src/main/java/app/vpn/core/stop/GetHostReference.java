/*
 * A two-argument function reference bound to a BaseVpnService. invoke casts both arguments to
 * String, rejects nulls and forwards them to the service's resolveHost. getName, getOwner and
 * getSignature describe the target to Kotlin reflection as getHost on BaseVpnService, taking two
 * Strings and returning a List.
 */
package app.vpn.core.stop;

import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.FunctionReference;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KDeclarationContainer;
import com.miderex.core.BaseVpnService;

public final class GetHostReference extends FunctionReference implements Function2 {
    public GetHostReference(final BaseVpnService baseVpnService) {

       super(2, baseVpnService);
    }

    @Override
    public Object invoke(final Object o, final Object o2) {
        final String host = (String) o;
        final String requestAddress = (String) o2;
        // Null arguments throw here, reported as p1 and p2, before the service is reached.
        Intrinsics.checkNotNullParameter(host, "p1");
        Intrinsics.checkNotNullParameter(requestAddress, "p2");
        // receiver is the service given to the constructor.
        BaseVpnService service = (BaseVpnService)this.receiver;
        return service.resolveHost(host, requestAddress);
    }
    @Override
    public final String getName() {

        return "getHost";
    }

    @Override
    public final KDeclarationContainer getOwner() {
        return Reflection.getOrCreateKotlinClass(BaseVpnService.class);
    }

   @Override
   public final String getSignature() {
        return "getHost(Ljava/lang/String;Ljava/lang/String;)Ljava/util/List;";
    }
}
