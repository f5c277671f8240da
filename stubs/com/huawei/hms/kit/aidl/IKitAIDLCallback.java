// Stand-in for the HMS host app's kit AIDL callback (com.huawei.hms.kit.aidl.IKitAIDLCallback): the
// host answers a kit request by calling call() with the reply JSON.
package com.huawei.hms.kit.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IKitAIDLCallback extends IInterface {
    void call(KitDataBuffer buffer) throws RemoteException;

    abstract class Stub extends Binder implements IKitAIDLCallback {
        private static final String DESCRIPTOR = "com.huawei.hms.kit.aidl.IKitAIDLCallback";
        static final int TRANSACTION_call = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IKitAIDLCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IKitAIDLCallback) {
                return (IKitAIDLCallback) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == TRANSACTION_call) {
                data.enforceInterface(DESCRIPTOR);
                call(data.readInt() != 0 ? KitDataBuffer.CREATOR.createFromParcel(data) : null);
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        static final class Proxy implements IKitAIDLCallback {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void call(KitDataBuffer buffer) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (buffer != null) {
                        data.writeInt(1);
                        buffer.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    remote.transact(TRANSACTION_call, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }
        }
    }
}
