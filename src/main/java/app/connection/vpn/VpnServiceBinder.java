/*
 * Stub.asInterface picks the transport: inside the service's process it returns the Stub subclass
 * itself, and elsewhere a RemoteProxy that writes each call into a Parcel and transacts.
 * Stub.onTransact reads the same layout back and dispatches to the abstract methods the service
 * side implements. Both sides must agree on the descriptor and on the transaction codes at the
 * bottom, which are numbered in declaration order from FIRST_CALL_TRANSACTION.
 */
package app.connection.vpn;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import app.vpn.ipc.VpnCallback;

import java.util.List;

/**
 * Control contract of the VPN service: the client reads the running state and registers its
 * callback; the service side starts, stops and reconfigures the tunnel. Each call is one Binder
 * transaction whose parcel layout is fixed by the Stub and RemoteProxy below.
 */
public interface VpnServiceBinder extends IInterface {

    /** 0 idle, 1 connecting, 2 connected, 3x stopping, 4 stopped. */
    int getActiveState() throws RemoteException;

    /**
     * The callback travels as a strong binder, so the receiving side gets a binder for the
     * caller's VpnCallback object rather than a copy.
     */
    void registerCallback(VpnCallback callback) throws RemoteException;

    void startVpn() throws RemoteException;

    void stopVpn(int reason) throws RemoteException;

    void changeServers() throws RemoteException;

    /**
     * A null list is written as a null marker, and createStringArrayList reads it back as null.
     */
    void changeSettings(List<String> apps) throws RemoteException;

    void replaceOtherVpn() throws RemoteException;

    void changeNotificationSetting() throws RemoteException;

    abstract class Stub extends Binder implements VpnServiceBinder {

        /**
         * attachInterface records this object under descriptor, so queryLocalInterface in the same
         * process returns it and no parcels are used.
         */
        public Stub() {
            this.attachInterface(this, descriptor);
        }

        /**
         * A null binder gives null. A binder whose queryLocalInterface returns this interface is
         * used directly; any other binder is wrapped in RemoteProxy, so each call crosses the
         * process boundary.
         */
        public static VpnServiceBinder asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface localInterface = binder.queryLocalInterface(descriptor);
            if (localInterface instanceof VpnServiceBinder) {
                return (VpnServiceBinder) localInterface;
            }
            return new RemoteProxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Answers the framework's descriptor query directly, without the token check that the
            // known codes get.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(descriptor);
                return true;
            }
            // The range test relies on the eight codes being consecutive; any code outside the
            // span from getActiveState's code to changeNotificationSetting's goes to Binder's
            // default handling.
            if (code < TRANSACTION_getActiveState || code > TRANSACTION_changeNotificationSetting) {
                return super.onTransact(code, data, reply, flags);
            }
            // enforceInterface throws SecurityException before any method runs when the token
            // written by RemoteProxy.request differs from descriptor.
            data.enforceInterface(descriptor);
            switch (code) {
                // This is the only call with a result, so it writes its int after writeNoException
                // and returns here rather than using the shared reply below.
                case TRANSACTION_getActiveState:
                    int state = getActiveState();
                    reply.writeNoException();
                    reply.writeInt(state);
                    return true;
                case TRANSACTION_registerCallback:
                    registerCallback(VpnCallback.Stub.asInterface(data.readStrongBinder()));
                    break;
                case TRANSACTION_startVpn:
                    startVpn();
                    break;
                case TRANSACTION_stopVpn:
                    stopVpn(data.readInt());
                    break;
                case TRANSACTION_changeServers:
                    changeServers();
                    break;
                case TRANSACTION_changeSettings:
                    changeSettings(data.createStringArrayList());
                    break;
                case TRANSACTION_replaceOtherVpn:
                    replaceOtherVpn();
                    break;
                default:
                    changeNotificationSetting();
                    break;
            }
            // readException on the sending side checks for this marker; void calls send nothing
            // more.
            reply.writeNoException();
            return true;
        }

        /** Sending side: marshals each call and runs a synchronous transact on the remote binder. */
        public static class RemoteProxy implements VpnServiceBinder {
            /**
             * Every transaction goes through this binder, and asBinder returns it rather than this
             * proxy.
             */
            public IBinder remote;

            public RemoteProxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            /**
             * Flags 0 make the transaction synchronous rather than one-way, so the caller blocks
             * until the service returns. data is recycled in every case. The reply goes to the
             * caller, who must recycle it; on failure it is recycled here before the exception is
             * rethrown. readException rethrows any exception the service side wrote into the
             * reply.
             */
            private Parcel call(int code, Parcel data) throws RemoteException {
                Parcel reply = Parcel.obtain();
                try {
                    remote.transact(code, data, reply, 0);
                    reply.readException();
                    return reply;
                } catch (RemoteException | RuntimeException e) {
                    reply.recycle();
                    throw e;
                } finally {
                    data.recycle();
                }
            }

            /**
             * Every request starts with the interface token that onTransact checks with
             * enforceInterface.
             */
            private static Parcel request() {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(descriptor);
                return data;
            }

            @Override
            public int getActiveState() throws RemoteException {
                Parcel reply = call(TRANSACTION_getActiveState, request());
                try {
                    return reply.readInt();
                } finally {
                    reply.recycle();
                }
            }

            @Override
            public void registerCallback(VpnCallback callback) throws RemoteException {
                Parcel data = request();
                data.writeStrongBinder(callback == null ? null : callback.asBinder());
                // The reply carries only the success marker, so it is recycled at once.
                call(TRANSACTION_registerCallback, data).recycle();
            }

            @Override
            public void startVpn() throws RemoteException {
                call(TRANSACTION_startVpn, request()).recycle();
            }

            @Override
            public void stopVpn(int reason) throws RemoteException {
                Parcel data = request();
                data.writeInt(reason);
                call(TRANSACTION_stopVpn, data).recycle();
            }

            @Override
            public void changeServers() throws RemoteException {
                call(TRANSACTION_changeServers, request()).recycle();
            }

            @Override
            public void changeSettings(List<String> apps) throws RemoteException {
                Parcel data = request();
                data.writeStringList(apps);
                call(TRANSACTION_changeSettings, data).recycle();
            }

            @Override
            public void replaceOtherVpn() throws RemoteException {
                call(TRANSACTION_replaceOtherVpn, request()).recycle();
            }

            @Override
            public void changeNotificationSetting() throws RemoteException {
                call(TRANSACTION_changeNotificationSetting, request()).recycle();
            }
        }
    }

    /**
     * The codes run consecutively from FIRST_CALL_TRANSACTION in this order; reordering or
     * inserting one changes the numbers, so sender and receiver must be built from the same list.
     */
    int TRANSACTION_getActiveState = IBinder.FIRST_CALL_TRANSACTION;
    int TRANSACTION_registerCallback = IBinder.FIRST_CALL_TRANSACTION + 1;
    int TRANSACTION_startVpn = IBinder.FIRST_CALL_TRANSACTION + 2;
    int TRANSACTION_stopVpn = IBinder.FIRST_CALL_TRANSACTION + 3;
    int TRANSACTION_changeServers = IBinder.FIRST_CALL_TRANSACTION + 4;
    int TRANSACTION_changeSettings = IBinder.FIRST_CALL_TRANSACTION + 5;
    int TRANSACTION_replaceOtherVpn = IBinder.FIRST_CALL_TRANSACTION + 6;
    int TRANSACTION_changeNotificationSetting = IBinder.FIRST_CALL_TRANSACTION + 7;

    /**
     * Written as the interface token of every request and checked on receipt, so both processes
     * must use the same string.
     */
    String descriptor = "com.miderex.core.IVpnServiceInterface";
}
