/*
 * Pairs the one-method gate interface with a Stub, which the service extends, and a Proxy, which
 * callers get from asInterface. The Proxy writes the interface token and the app info string, then
 * sends code 1. The Stub checks the token, runs the implementation and replies with the binder it
 * returned, or with a null binder.
 */
package com.huawei.dmsdpsdk;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The source service's gate binder: getAuthcation (1) records the caller and hands out the
 * IDMSDPAdapter binder when the caller passes the permission check, else null.
 */
public interface IBinderAuthcation extends IInterface {
    IBinder getAuthcation(String appInfo) throws RemoteException;

    abstract class Stub extends Binder implements IBinderAuthcation {
        /**
         * Both ends must use the same string: writeInterfaceToken writes it, and enforceInterface
         * throws SecurityException when the incoming token differs.
         */
        private static final String DESCRIPTOR = "com.huawei.dmsdpsdk.IBinderAuthcation";

        /**
         * Proxy and Stub must agree on this code; a different value on one side lands in Binder's
         * default handling instead of getAuthcation.
         */
        static final int TRANSACTION_getAuthcation = 1;

        public Stub() {
            // Registers this object under DESCRIPTOR so that queryLocalInterface in the same
            // process returns it rather than a Proxy.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * A binder of this process gives the local object; any other is wrapped in a Proxy.
         */
        public static IBinderAuthcation asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IBinderAuthcation) {
                return (IBinderAuthcation) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Answers the framework's descriptor query directly, without calling getAuthcation.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            switch (code) {
                case TRANSACTION_getAuthcation: {
                    data.enforceInterface(DESCRIPTOR);
                    String _appInfo = data.readString();
                    IBinder _result = getAuthcation(_appInfo);
                    reply.writeNoException();
                    // A null result is written as a null binder, and the Proxy's readStrongBinder
                    // then returns null to the caller.
                    reply.writeStrongBinder(_result);
                    return true;
                }
                default:
                    // Codes other than 1 go to Binder.onTransact.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IBinderAuthcation {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public IBinder getAuthcation(String appInfo) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(appInfo);
                    // Flags 0 makes the call two-way, so the caller blocks until the service has
                    // replied.
                    remote.transact(TRANSACTION_getAuthcation, _data, _reply, 0);
                    // Rethrows an exception the service side reported, before any attempt to read
                    // the binder.
                    _reply.readException();
                    IBinder _result = _reply.readStrongBinder();
                    return _result;
                } finally {
                    // Both parcels go back to the pool even when transact or readException throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
