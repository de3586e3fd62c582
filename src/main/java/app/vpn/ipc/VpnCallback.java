/*
 * Defines a cross-process callback for VPN events carried over Android Binder. A caller holds a
 * RemoteProxy that writes the interface token and each call's arguments into a Parcel and sends it
 * under a transaction code. The receiving Stub's onTransact reads them back in the same order and
 * invokes the matching method on itself. asInterface chooses between the proxy and the local
 * object. The transaction codes and descriptor form the contract both sides share, so each writer
 * and its reader must change together.
 */
package app.vpn.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.miderex.core.analyse.Traffic;
import com.miderex.core.model.Proxy;
import com.miderex.core.model.RealTimeTrafficLog;

public interface VpnCallback extends IInterface {

    /**
     * After the two nullable objects, the int travels before the long.
     */
    void reportTraffic(Traffic traffic, Proxy proxy, int direction, long length) throws RemoteException;

    void reportTrafficTotal(Traffic traffic, Proxy proxy, long latency) throws RemoteException;

    /**
     * Here the long is sent before the int, the reverse of reportTraffic, so each reader must
     * follow its own method's order.
     */
    void reportRealTimeTraffic(Traffic traffic, RealTimeTrafficLog rawTraffic, long time, int direction) throws RemoteException;

    void onStateChanged(int state) throws RemoteException;

    void onMessage(String message) throws RemoteException;

    /**
     * The receiving side: subclasses implement the five methods, and Binder delivers incoming
     * parcels to onTransact.
     */
    abstract class Stub extends Binder implements VpnCallback {

        public Stub() {
            // Attaching under the descriptor lets queryLocalInterface return this same object to
            // callers in the same process.
            this.attachInterface(this, descriptor);
        }

        /**
         * Returns null for a null binder. A binder attached locally with the same descriptor is
         * returned directly, so calls skip parceling. Any other binder is wrapped in a
         * RemoteProxy.
         */
        public static VpnCallback asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }

            IInterface localInterface = binder.queryLocalInterface(descriptor);

            if (localInterface instanceof VpnCallback) {
                return (VpnCallback) localInterface;
            }

            return new RemoteProxy(binder);
        }

        /**
         * This is the fallback the proxies use when transact returns false. It is null until
         * something assigns RemoteProxy.defaultImpl.
         */
        public static VpnCallback getDefaultImpl() {
            return RemoteProxy.defaultImpl;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Each branch checks the interface token, reads fields in exactly the order the proxy
            // wrote them, and calls the method. It then writes the success header that the proxy's
            // readException consumes.
            switch (code) {
                // Answers the descriptor query without a token check.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(descriptor);
                    return true;
                }

                case TRANSACTION_onStateChanged: {
                    data.enforceInterface(descriptor);
                    onStateChanged(data.readInt());
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_onMessage: {
                    data.enforceInterface(descriptor);
                    onMessage(data.readString());
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_reportTrafficTotal: {
                    data.enforceInterface(descriptor);

                    Traffic traffic;
                    // A leading int marks presence: nonzero means a Traffic follows, and zero
                    // means null was sent and nothing follows.
                    if (data.readInt() != 0) {
                        traffic = Traffic.CREATOR.createFromParcel(data);
                    } else {
                        traffic = null;
                    }

                    Proxy proxy;
                    if (data.readInt() != 0) {
                        proxy = Proxy.CREATOR.createFromParcel(data);
                    } else {
                        proxy = null;
                    }

                    // The long is read last because the proxy writes it after both objects.
                    reportTrafficTotal(traffic, proxy, data.readLong());
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_reportRealTimeTraffic: {
                    data.enforceInterface(descriptor);

                    Traffic traffic;
                    if (data.readInt() != 0) {
                        traffic = Traffic.CREATOR.createFromParcel(data);
                    } else {
                        traffic = null;
                    }

                    RealTimeTrafficLog realTimeTrafficLog;
                    if (data.readInt() != 0) {
                        realTimeTrafficLog = RealTimeTrafficLog.CREATOR.createFromParcel(data);
                    } else {
                        realTimeTrafficLog = null;
                    }

                    // Java evaluates arguments left to right, so the long is read before the int,
                    // matching the proxy's writeLong then writeInt.
                    reportRealTimeTraffic(traffic, realTimeTrafficLog, data.readLong(), data.readInt());
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_reportTraffic: {
                    data.enforceInterface(descriptor);

                    Traffic traffic;
                    if (data.readInt() != 0) {
                        traffic = Traffic.CREATOR.createFromParcel(data);
                    } else {
                        traffic = null;
                    }

                    Proxy proxy;
                    if (data.readInt() != 0) {
                        proxy = Proxy.CREATOR.createFromParcel(data);
                    } else {
                        proxy = null;
                    }

                    // The int is read before the long to match reportTraffic's write order;
                    // swapping these two reads would misread the data.
                    reportTraffic(traffic, proxy, data.readInt(), data.readLong());
                    reply.writeNoException();
                    return true;
                }
                // Other codes fall through to Binder's default handling.
                default: {
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        /**
         * The calling side: each method parcels its arguments, sends them to the remote binder,
         * and recycles both parcels however the call ends.
         */
        public static class RemoteProxy implements VpnCallback {

            public static VpnCallback defaultImpl;

            /**
             * This is the binder every call is sent to; asBinder returns it.
             */
            public IBinder remote;

            public RemoteProxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void onStateChanged(int state) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(descriptor);
                    data.writeInt(state);

                    // Flag 0 makes transact wait for the remote to finish. If it returns true, or
                    // no fallback is set, readException rethrows any exception the remote wrote.
                    // Only when transact returns false and a default implementation exists does
                    // the call go to that implementation instead.
                    if (remote.transact(Stub.TRANSACTION_onStateChanged, data, reply, 0) || Stub.getDefaultImpl() == null) {
                        reply.readException();
                        return;
                    }

                    Stub.getDefaultImpl().onStateChanged(state);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onMessage(String message) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {

                    data.writeInterfaceToken(descriptor);
                    data.writeString(message);

                    if (remote.transact(Stub.TRANSACTION_onMessage, data, reply, 0) || Stub.getDefaultImpl() == null) {
                        reply.readException();
                        return;
                    }

                    Stub.getDefaultImpl().onMessage(message);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void reportTraffic(Traffic traffic, Proxy proxy, int code, long time) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(descriptor);

                    // Each object is written as a presence flag followed by its own fields. For
                    // example, null traffic and a non-null proxy write 0, then 1 followed by the
                    // proxy's fields.
                    if (traffic != null) {
                        data.writeInt(1);
                        traffic.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }

                    if (proxy != null) {
                        data.writeInt(1);
                        proxy.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }

                    // The int goes before the long to match the stub's reportTraffic reads.
                    data.writeInt(code);
                    data.writeLong(time);

                    if (remote.transact(Stub.TRANSACTION_reportTraffic, data, reply, 0) || Stub.getDefaultImpl() == null) {
                        reply.readException();
                        return;
                    }

                    Stub.getDefaultImpl().reportTraffic(traffic, proxy, code, time);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void reportTrafficTotal(Traffic traffic, Proxy proxy, long time) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(descriptor);

                    if (traffic != null) {
                        data.writeInt(1);
                        traffic.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }

                    if (proxy != null) {
                        data.writeInt(1);
                        proxy.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }

                    data.writeLong(time);

                    if (remote.transact(Stub.TRANSACTION_reportTrafficTotal, data, reply, 0) || Stub.getDefaultImpl() == null) {
                        reply.readException();
                        return;
                    }

                    Stub.getDefaultImpl().reportTrafficTotal(traffic, proxy, time);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void reportRealTimeTraffic(Traffic traffic, RealTimeTrafficLog log, long time, int code) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(descriptor);

                    if (traffic != null) {
                        data.writeInt(1);
                        traffic.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }

                    if (log != null) {
                        data.writeInt(1);
                        log.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }

                    // The long goes before the int, the reverse of reportTraffic, as the stub
                    // reads them.
                    data.writeLong(time);
                    data.writeInt(code);

                    if (remote.transact(Stub.TRANSACTION_reportRealTimeTraffic, data, reply, 0) || Stub.getDefaultImpl() == null) {
                        reply.readException();
                        return;
                    }

                    Stub.getDefaultImpl().reportRealTimeTraffic(traffic, log, time, code);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }

    // Transaction codes
    static final int TRANSACTION_onStateChanged = IBinder.FIRST_CALL_TRANSACTION + 0;
    /**
     * Codes start at FIRST_CALL_TRANSACTION, which is 1: onStateChanged is 1, reportTraffic 2,
     * onMessage 3, reportTrafficTotal 4 and reportRealTimeTraffic 5. These values identify each
     * call, not the order of the declarations, so a peer must use the same numbers.
     */
    static final int TRANSACTION_onMessage = IBinder.FIRST_CALL_TRANSACTION + 2;
    static final int TRANSACTION_reportTraffic = IBinder.FIRST_CALL_TRANSACTION + 1;
    static final int TRANSACTION_reportTrafficTotal = IBinder.FIRST_CALL_TRANSACTION + 3;
    static final int TRANSACTION_reportRealTimeTraffic = IBinder.FIRST_CALL_TRANSACTION + 4;

    // Interface descriptor
    static final String descriptor = "com.miderex.core.IVpnServiceInterfaceCallback";
}
