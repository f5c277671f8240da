package com.huawei.phdkit;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * data receive listener interface
 */
public interface DataReceiveListener extends IInterface {
    /**
     * onDataReceived method
     *
     * @param deviceData the deviceData object
     *
     * @throws RemoteException the remote exception
     */
    void onDataReceived(DeviceData deviceData) throws RemoteException;

    /**
     * Default implementation of the listener
     */
    class Default implements DataReceiveListener {
        /**
         * onDataReceived method
         *
         * @param deviceData the deviceData object
         *
         * @throws RemoteException the remote exception
         */
        @Override
        public final void onDataReceived(DeviceData deviceData) throws RemoteException {
        }

        /**
         * asBinder method
         *
         * @return null
         */
        @Override
        public IBinder asBinder() {
            // Has no binder, so this listener can only be used locally as a no-op.
            return null;
        }
    }

    /**
     * Stub
     */
    abstract class Stub extends Binder implements DataReceiveListener {
        /**
         * constructor function of this class
         */
        public Stub() {
            // This descriptor must match the token checked by enforceInterface below.
            attachInterface(this, "com.huawei.phdkit.DataReceiveListener");
        }

        /**
         * onTransact method
         *
         * @param code the code value
         * @param data data
         * @param reply the reply data
         * @param flag the flag value
         *
         * @return the transact value
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flag) throws RemoteException {
            DeviceData deviceData = null;
            if (code != 1) {
                // 1598968902 is IBinder.INTERFACE_TRANSACTION and is answered with the descriptor.
                // Other unknown codes go to Binder.
                if (code != 1598968902) {
                    return super.onTransact(code, data, reply, flag);
                }
                reply.writeString("com.huawei.phdkit.DataReceiveListener");
                return true;
            }
            data.enforceInterface("com.huawei.phdkit.DataReceiveListener");

            // A leading 0 marks a null DeviceData, which is then passed to onDataReceived as null.
            if (data.readInt() != 0) {
                deviceData = DeviceData.CREATOR.createFromParcel(data);
            }
            onDataReceived(deviceData);
            reply.writeNoException();
            // After the callback, the object is written back with a 1 marker and
            // PARCELABLE_WRITE_RETURN_VALUE, so the caller can read any changes. A 0 marker means
            // null.
            if (deviceData != null) {
                reply.writeInt(1);
                deviceData.writeToParcel(reply, 1);
            } else {
                reply.writeInt(0);
            }
            return true;
        }

        /**
         * asBinder method
         *
         * @return value of this
         */
        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
