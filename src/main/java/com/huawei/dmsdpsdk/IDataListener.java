/*
 * Delivers a block of bytes from a device to a listener across a binder in one synchronous call.
 * The Proxy writes the interface token, a presence flag with the device, the data type and the
 * byte array. Stub.onTransact checks the token, reads these back in that order and calls
 * onDataReceive. Both sides must keep that order.
 */
package com.huawei.dmsdpsdk;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Data a remote device sent for a data type the app registered for (transaction 1).
 */
public interface IDataListener extends IInterface {
    void onDataReceive(DMSDPDevice device, int dataType, byte[] data) throws RemoteException;

    abstract class Stub extends Binder implements IDataListener {
        /**
         * Token checked by enforceInterface and returned for the descriptor query.
         */
        private static final String DESCRIPTOR = "com.huawei.dmsdpsdk.IDataListener";

        /**
         * Shared by Proxy and Stub; changing it on one side alone leaves the call unanswered by
         * this case.
         */
        static final int TRANSACTION_onDataReceive = 1;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * A binder of this process gives the local object; any other is wrapped in a Proxy.
         */
        public static IDataListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IDataListener) {
                return (IDataListener) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            switch (code) {
                case TRANSACTION_onDataReceive: {
                    data.enforceInterface(DESCRIPTOR);
                    // A 0 flag gives a null device; any other value means a DMSDPDevice follows.
                    DMSDPDevice _device = data.readInt() != 0 ? DMSDPDevice.CREATOR.createFromParcel(data) : null;
                    int _dataType = data.readInt();
                    // Reads the length-prefixed array that writeByteArray wrote; a null array sent
                    // by the Proxy arrives as null.
                    byte[] _data = data.createByteArray();
                    onDataReceive(_device, _dataType, _data);
                    reply.writeNoException();
                    return true;
                }
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IDataListener {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void onDataReceive(DMSDPDevice device, int dataType, byte[] data) throws RemoteException {
                // The Parcels are pooled and are recycled in finally, even when the call throws.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if (device != null) {
                        _data.writeInt(1);
                        device.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    _data.writeInt(dataType);
                    _data.writeByteArray(data);
                    // Flags 0 makes this a blocking call that waits for the reply.
                    remote.transact(TRANSACTION_onDataReceive, _data, _reply, 0);
                    // Rethrows any exception the Stub side wrote; otherwise it consumes the
                    // success header.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
