// Stand-in for the cast app SDK's IRemoteCtrlEventProcessor binder: the cast app hands remote
// control data (event type, length, bytes) to this app through it.
package com.huawei.android.airsharing.api;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IRemoteCtrlEventProcessor extends IInterface {
    int process(int eventType, int len, byte[] data) throws RemoteException;

    abstract class Stub extends Binder implements IRemoteCtrlEventProcessor {
        private static final String DESCRIPTOR = "com.huawei.android.airsharing.api.IRemoteCtrlEventProcessor";
        static final int TRANSACTION_process = 1;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IRemoteCtrlEventProcessor asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface iInterface = binder.queryLocalInterface(DESCRIPTOR);
            if (iInterface instanceof IRemoteCtrlEventProcessor) {
                return (IRemoteCtrlEventProcessor) iInterface;
            }
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code != TRANSACTION_process) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(DESCRIPTOR);
            int result = process(data.readInt(), data.readInt(), data.createByteArray());
            reply.writeNoException();
            reply.writeInt(result);
            return true;
        }

        static final class Proxy implements IRemoteCtrlEventProcessor {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public int process(int eventType, int len, byte[] data) throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken(DESCRIPTOR);
                    parcel.writeInt(eventType);
                    parcel.writeInt(len);
                    parcel.writeByteArray(data);
                    remote.transact(TRANSACTION_process, parcel, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    parcel.recycle();
                }
            }
        }
    }
}
