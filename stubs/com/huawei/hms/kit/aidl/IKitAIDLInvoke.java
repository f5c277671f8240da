// Stand-in for the HMS host app's kit service interface (com.huawei.hms.kit.aidl.IKitAIDLInvoke),
// bound with action com.huawei.hms.kit.kitservice: one asynchronous JSON call per request.
package com.huawei.hms.kit.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IKitAIDLInvoke extends IInterface {
    void kitAsyncCall(KitDataBuffer buffer, IKitAIDLCallback callback) throws RemoteException;

    abstract class Stub extends Binder implements IKitAIDLInvoke {
        private static final String DESCRIPTOR = "com.huawei.hms.kit.aidl.IKitAIDLInvoke";
        static final int TRANSACTION_kitAsyncCall = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IKitAIDLInvoke asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IKitAIDLInvoke) {
                return (IKitAIDLInvoke) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == TRANSACTION_kitAsyncCall) {
                data.enforceInterface(DESCRIPTOR);
                KitDataBuffer buffer = data.readInt() != 0 ? KitDataBuffer.CREATOR.createFromParcel(data) : null;
                kitAsyncCall(buffer, IKitAIDLCallback.Stub.asInterface(data.readStrongBinder()));
                reply.writeNoException();
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        static final class Proxy implements IKitAIDLInvoke {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void kitAsyncCall(KitDataBuffer buffer, IKitAIDLCallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (buffer != null) {
                        data.writeInt(1);
                        buffer.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    remote.transact(TRANSACTION_kitAsyncCall, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
