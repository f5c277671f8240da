/*
 * Binder interface through which sensor values reach a listener. On the caller's side Proxy
 * parcels a SensorData into transaction 1; on the receiving side Stub.onTransact unparcels it and
 * calls onSensorChanged. Both sides must share the descriptor string and the flag-then-payload
 * layout, otherwise enforceInterface throws or the data misparses.
 */
package com.huawei.dmsdpsdk.sensor;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * New values of a subscribed virtual sensor (transaction 1).
 */
public interface ISensorDataListener extends IInterface {
    void onSensorChanged(SensorData data) throws RemoteException;

    abstract class Stub extends Binder implements ISensorDataListener {
        /**
         * Written at the start of every transaction and checked by enforceInterface, so both ends
         * must hold the same string.
         */
        private static final String DESCRIPTOR = "com.huawei.dmsdpsdk.sensor.ISensorDataListener";

        static final int TRANSACTION_onSensorChanged = 1;

        public Stub() {
            // Registers this object under DESCRIPTOR, so queryLocalInterface in asInterface finds
            // it for callers in the same process.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * A binder of this process gives the local object; any other is wrapped in a Proxy.
         */
        public static ISensorDataListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof ISensorDataListener) {
                return (ISensorDataListener) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // INTERFACE_TRANSACTION asks which interface this binder implements, and the answer is
            // the descriptor.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            switch (code) {
                case TRANSACTION_onSensorChanged: {
                    data.enforceInterface(DESCRIPTOR);
                    // The leading int is the flag Proxy writes: 0 means the caller passed null,
                    // and any other value means a SensorData follows.
                    SensorData _data = data.readInt() != 0 ? SensorData.CREATOR.createFromParcel(data) : null;
                    onSensorChanged(_data);
                    // Written even though the method returns nothing, because Proxy's
                    // readException reads this reply header.
                    reply.writeNoException();
                    return true;
                }
                default:
                    // Codes other than 1 go to Binder, which handles its own system codes and
                    // returns false for the rest.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements ISensorDataListener {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void onSensorChanged(SensorData data) throws RemoteException {
                // Both parcels are recycled in finally, so they go back to the pool even when
                // transact or readException throws.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if (data != null) {
                        _data.writeInt(1);
                        data.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    remote.transact(TRANSACTION_onSensorChanged, _data, _reply, 0);
                    // Rethrows on this side any exception the remote onTransact reported.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
