package app.connect.anim;

import android.content.Context;

import com.free.vpn.shoora.main.conn_anim.ConnectAnimInterface;
import com.free.vpn.shoora.main.conn_anim.LsConnectStateView;

/**
 * 负责创建 ConnectAnimInterface 实现。
 * 当前使用 LsConnectStateView。
 */
public final class ConnectAnimFactory {

    /**
     * Holds no state, so one instance serves every caller.
     */
    public static final ConnectAnimFactory INSTANCE = new ConnectAnimFactory();

    /**
     * Each call builds a new view bound to the given context, never a cached one.
     */
    public final ConnectAnimInterface create(Context context) {
        // No attributes and the default style.
        return new LsConnectStateView(context, null, 0);
    }
}
