/*
 * Builds a lookup from each ConnectModel.ConnectState ordinal to a small case number, so a switch
 * can branch on 1, 2 or 3 instead of on the enum itself.
 */
package app.connect;

import com.free.vpn.shoora.main.model.ConnectModel;

/**
 * ConnectModel.ConnectState 的 switch 映射表
 */
public final class ConnectStateMap {
    /**
     * The array is sized by the enum's constant count, and any constant not set below keeps the
     * value 0.
     */
    public static final int[] $SwitchMap$com$free$vpn$shoora$main$model$ConnectModel$ConnectState =
            new int[ConnectModel.ConnectState.values().length];

    static {
        $SwitchMap$com$free$vpn$shoora$main$model$ConnectModel$ConnectState[ConnectModel.ConnectState.Unconnected.ordinal()] = 1;
        $SwitchMap$com$free$vpn$shoora$main$model$ConnectModel$ConnectState[ConnectModel.ConnectState.Connecting.ordinal()] = 2;
        $SwitchMap$com$free$vpn$shoora$main$model$ConnectModel$ConnectState[ConnectModel.ConnectState.Connected.ordinal()] = 3;
    }
}
