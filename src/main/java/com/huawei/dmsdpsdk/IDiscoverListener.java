/*
 * Reports discovered and lost devices across a binder as two synchronous calls that differ only in
 * transaction code. Each Proxy method sends the interface token, then a presence flag, followed by
 * the device when it is not null. Stub.onTransact checks the token and rebuilds the device, or
 * null for a zero flag. It then calls onDeviceFound or onDeviceLost. Because the two payloads are
 * identical, only the code tells the events apart.
 */
package com.huawei.dmsdpsdk;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Discovery callbacks: a device found (1) or lost (2).
 */
public interface IDiscoverListener extends IInterface {
    void onDeviceFound(DMSDPDevice device) throws RemoteException;

    void onDeviceLost(DMSDPDevice device) throws RemoteException;

    abstract class Stub extends Binder implements IDiscoverListener {
        /**
         * Token every request must carry; it is matched by enforceInterface and by
         * queryLocalInterface in asInterface.
         */
        private static final String DESCRIPTOR = "com.huawei.dmsdpsdk.IDiscoverListener";

        /**
         * These codes alone separate found from lost, so swapping them on one side reverses the
         * events the listener sees.
         */
        static final int TRANSACTION_onDeviceFound = 1;
        static final int TRANSACTION_onDeviceLost = 2;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * A binder of this process gives the local object; any other is wrapped in a Proxy.
         */
        public static IDiscoverListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IDiscoverListener) {
                return (IDiscoverListener) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // The descriptor query is answered before the switch, without a token check.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            switch (code) {
                case TRANSACTION_onDeviceFound: {
                    data.enforceInterface(DESCRIPTOR);
                    // Presence flag from the Proxy: 0 means a null device, and anything else means
                    // a DMSDPDevice follows.
                    DMSDPDevice _device = data.readInt() != 0 ? DMSDPDevice.CREATOR.createFromParcel(data) : null;
                    onDeviceFound(_device);
                    // Success header that the Proxy's readException consumes.
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onDeviceLost: {
                    data.enforceInterface(DESCRIPTOR);
                    // Same decoding as the found case; only the method called differs.
                    DMSDPDevice _device = data.readInt() != 0 ? DMSDPDevice.CREATOR.createFromParcel(data) : null;
                    onDeviceLost(_device);
                    reply.writeNoException();
                    return true;
                }
                default:
                    // Unknown codes go to Binder's default handling.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IDiscoverListener {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void onDeviceFound(DMSDPDevice device) throws RemoteException {
                // Both Parcels are taken from the pool and returned in finally, whether or not
                // transact throws.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Writes the flag the Stub reads before the device; a null device sends only
                    // the 0.
                    if (device != null) {
                        _data.writeInt(1);
                        device.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // Synchronous call, because the flags are 0; it blocks until the listener has
                    // run.
                    remote.transact(TRANSACTION_onDeviceFound, _data, _reply, 0);
                    // Rethrows an exception written by the listener's side; otherwise it consumes
                    // the success header.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onDeviceLost(DMSDPDevice device) throws RemoteException {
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
                    // Same payload as onDeviceFound, sent under the lost code.
                    remote.transact(TRANSACTION_onDeviceLost, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
