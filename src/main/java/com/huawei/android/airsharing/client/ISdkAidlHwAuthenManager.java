/*
 * Defines a one-method Binder interface whose only call, getAuthenBinder, hands back another
 * IBinder from the serving process. Stub.asInterface gives callers either the local object or a
 * SdkAidlHwAuthenManagerProxy; the proxy sends transaction 1 and reads the binder from the reply,
 * while Stub.onTransact answers code 1 by calling getAuthenBinder and writing its result. Default
 * returns null from both of its methods.
 */
package com.huawei.android.airsharing.client;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ISdkAidlHwAuthenManager extends IInterface {

    /**
     * Stub extends Binder but does not implement asBinder, so a concrete subclass must supply it
     * along with getAuthenBinder.
     */
    public static abstract class Stub extends Binder implements ISdkAidlHwAuthenManager {
        private static final String DESCRIPTOR = "com.huawei.android.airsharing.client.ISdkAidlHwAuthenManager";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * A binder from this process yields the local object directly; any other binder is wrapped
         * in a proxy, and a null binder gives null.
         */
        public static ISdkAidlHwAuthenManager asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin == null || !(iin instanceof ISdkAidlHwAuthenManager)) {
                return new SdkAidlHwAuthenManagerProxy(obj);
            }
            return (ISdkAidlHwAuthenManager) iin;
        }

        @Override // android.os.Binder
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Code 1 is the one real call; a reserved code is answered with DESCRIPTOR alone, and
            // anything else goes to Binder's default handling.
            if (code != 1) {
                if (code != 1598968902) {
                    return super.onTransact(code, data, reply, flags);
                }
                reply.writeString(DESCRIPTOR);
                return true;
            }
            data.enforceInterface(DESCRIPTOR);
            IBinder _result = getAuthenBinder();
            reply.writeNoException();
            // writeStrongBinder accepts null, so a null result reaches the proxy as a null
            // IBinder.
            reply.writeStrongBinder(_result);
            return true;
        }

        static final class SdkAidlHwAuthenManagerProxy implements ISdkAidlHwAuthenManager {
            public static ISdkAidlHwAuthenManager defaultImpl;
            private IBinder remote;

            SdkAidlHwAuthenManagerProxy(IBinder binder) {
                this.remote = binder;
            }

            @Override // android.os.IInterface
            public final IBinder asBinder() {
                return this.remote;
            }

            @Override // com.huawei.android.airsharing.client.ISdkAidlHwAuthenManager
            public final IBinder getAuthenBinder() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    // When the remote does not handle code 1 and a default implementation is set,
                    // that implementation supplies the binder; otherwise readException rethrows
                    // any remote exception before the binder is read.
                    if (this.remote.transact(1, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                        return _reply.readStrongBinder();
                    }
                    return Stub.getDefaultImpl().getAuthenBinder();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        public static ISdkAidlHwAuthenManager getDefaultImpl() {
            return SdkAidlHwAuthenManagerProxy.defaultImpl;
        }
    }

    class Default implements ISdkAidlHwAuthenManager {
        @Override // android.os.IInterface
        public IBinder asBinder() {
            return null;
        }

        @Override // com.huawei.android.airsharing.client.ISdkAidlHwAuthenManager
        public final IBinder getAuthenBinder() throws RemoteException {
            return null;
        }
    }

    IBinder getAuthenBinder() throws RemoteException;
}
