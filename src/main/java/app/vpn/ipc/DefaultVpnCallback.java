/*
 * Implements every VpnCallback method on top of the Binder stub with an empty body, so each
 * incoming traffic report, state change and message is discarded. A subclass can override only the
 * events it needs.
 */
package app.vpn.ipc;

import android.os.RemoteException;

import com.miderex.core.analyse.Traffic;
import com.miderex.core.model.Proxy;
import com.miderex.core.model.RealTimeTrafficLog;

public class DefaultVpnCallback extends VpnCallback.Stub {

    @Override
    public void reportTraffic(Traffic traffic, Proxy proxy, int code, long time) throws RemoteException {
    }

    @Override
    public void reportTrafficTotal(Traffic traffic, Proxy proxy, long time) throws RemoteException {
    }

    @Override
    public void reportRealTimeTraffic(Traffic traffic, RealTimeTrafficLog realTimeTraffic, long time, int byteReceived) throws RemoteException {
    }

    @Override
    public void onStateChanged(int state) throws RemoteException {
    }

    @Override
    public void onMessage(String message) throws RemoteException {
    }

}
