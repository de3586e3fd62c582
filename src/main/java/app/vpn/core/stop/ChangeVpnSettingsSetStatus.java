/*
 * A no-argument callback that disconnects the outer service of its ApplyAppListAction with type 33
 * and returns Unit.
 */
package app.vpn.core.stop;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import com.miderex.core.BaseVpnService;
import com.miderex.core.BaseVpnService.ApplyAppListAction;

public final class ChangeVpnSettingsSetStatus extends Lambda implements Function0 {
    public final ApplyAppListAction service;

    @Override
    public Object invoke() {
        // outerService is read when the callback runs, not when it is built.
        BaseVpnService.disconnectWithTypeOf(this.service.outerService, 33);
        return Unit.INSTANCE;
    }

    public ChangeVpnSettingsSetStatus(ApplyAppListAction service) {
        super(0);
        this.service = service;
    }
}
