package com.huawei.phdkit;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * data content callback
 */
public interface DataContentListener extends IInterface {
    /**
     * onMessage method
     *
     * @param str str
     * @param data the data string
     *
     * @throws RemoteException the remote exception
     */
    void onMessage(String str, String data) throws RemoteException;

    /**
     * onDeviceData method
     *
     * @param deviceData the deviceData object
     *
     * @throws RemoteException the remote exception
     */
    void onDeviceData(DeviceData deviceData) throws RemoteException;

    /**
     * Default class inner class
     */
    class Default implements DataContentListener {
        /**
         * onMessage method
         *
         * @param str str value
         * @param data the data string
         * 
         * @throws RemoteException the throws exception
         */
        @Override
        public final void onMessage(String str, String data) throws RemoteException {
        }

        /**
         * onDeviceData method
         *
         * @param deviceData the deviceData object
         *
         * @throws RemoteException the remote exception
         */
        @Override
        public final void onDeviceData(DeviceData deviceData) throws RemoteException {
        }

        /**
         * asBinder function
         *
         * @return value of null
         */
        @Override
        public IBinder asBinder() {
            return null;
        }
    }

    /**
     * Stub
     */
    abstract class Stub extends Binder implements DataContentListener {
        /**
         * constructor function of this class
         */
        public Stub() {
            // This descriptor must match the proxy's interface token and the value checked by
            // enforceInterface.
            attachInterface(this, "com.huawei.phdkit.DataContentListener");
        }

        /**
         * asInterface method
         *
         * @param binder the binder object
         *
         * @return DataContentListener object
         */
        public static DataContentListener asInterface(IBinder binder) {
            // A null binder yields null rather than a proxy.
            if (binder == null) {
                return null;
            }
            IInterface iin = binder.queryLocalInterface("com.huawei.phdkit.DataContentListener");

            // A local stub is returned directly. Any other binder is wrapped in a Proxy.
            if (iin == null || !(iin instanceof DataContentListener)) {
                return new Proxy(binder);
            } else {
                return (DataContentListener) iin;
            }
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
            // Stays null when the caller sent the 0 marker, and is then passed to onDeviceData as
            // null.
            DeviceData deviceData = null;
            if (code != 1) {
                if (code != 2) {
                    // 1598968902 is the value of IBinder.INTERFACE_TRANSACTION. Codes other than
                    // 1, 2 and this one go to Binder.
                    if (code != 1598968902) {
                        return super.onTransact(code, data, reply, flag);
                    }
                    reply.writeString("com.huawei.phdkit.DataContentListener");
                    return true;
                }
                data.enforceInterface("com.huawei.phdkit.DataContentListener");

                // A leading int of 0 marks a null DeviceData. Any other value means a full
                // DeviceData follows.
                if (data.readInt() != 0) {
                    deviceData = DeviceData.CREATOR.createFromParcel(data);
                }
                onDeviceData(deviceData);
                reply.writeNoException();
                // The object, possibly changed by onDeviceData, is written back with the same 1/0
                // marker so the proxy can copy its fields into the caller's instance. Flag 1 is
                // PARCELABLE_WRITE_RETURN_VALUE.
                if (deviceData != null) {
                    reply.writeInt(1);
                    deviceData.writeToParcel(reply, 1);
                } else {
                    reply.writeInt(0);
                }
                return true;
            }
            // Code 1 is onMessage, with two strings read in the order str, then data.
            data.enforceInterface("com.huawei.phdkit.DataContentListener");
            onMessage(data.readString(), data.readString());
            reply.writeNoException();
            return true;
        }

        /**
         * getDefaultImpl method
         *
         * @return the default implementation
         */
        public static DataContentListener getDefaultImpl() {
            return Proxy.sDefaultImpl;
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

        /**
         * Proxy class forwarding calls to the remote binder
         */
        static final class Proxy implements DataContentListener {
            /**
             * Used only when transact returns false, meaning the remote side did not handle the
             * code.
             */
            public static DataContentListener sDefaultImpl;
            private IBinder remote;

            Proxy(IBinder binder) {
                this.remote = binder;
            }

            /**
             * asBinder method
             *
             * @return remote parameter
             */
            @Override
            public final IBinder asBinder() {
                return this.remote;
            }

            /**
             * on message method
             *
             * @param str str
             * @param data the data string
             *
             * @throws RemoteException the remote exception
             */
            @Override
            public final void onMessage(String str, String data) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.huawei.phdkit.DataContentListener");
                    _data.writeString(str);
                    _data.writeString(data);
                    // If transact returns false and a default is set, the call goes to the default
                    // instead. Otherwise any remote exception is rethrown.
                    if (this.remote.transact(1, _data, _reply, 0)
                            || DataContentListener.Stub.getDefaultImpl() == null) {
                        _reply.readException();
                    } else {
                        DataContentListener.Stub.getDefaultImpl().onMessage(str, data);
                    }
                } finally {
                    // Both parcels are recycled even when transact or the default throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * onDeviceData method
             *
             * @param deviceData deviceData object
             *
             * @throws RemoteException the remote exception
             */
            @Override
            public final void onDeviceData(DeviceData deviceData) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.huawei.phdkit.DataContentListener");

                    // Uses the same 1/0 null marker that the stub reads.
                    if (deviceData != null) {
                        _data.writeInt(1);
                        deviceData.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }

                    if (this.remote.transact(2, _data, _reply, 0)
                            || DataContentListener.Stub.getDefaultImpl() == null) {
                        _reply.readException();
                        // Reply fields arrive in DeviceData.writeToParcel order: name, status,
                        // mode, length, bytes, version. A length outside 1 to 2047 leaves data at
                        // its previous value.
                        if (_reply.readInt() != 0) {
                            deviceData.name = _reply.readString();
                            deviceData.status = _reply.readInt();
                            deviceData.mode = _reply.readInt();
                            int length = _reply.readInt();
                            if (length > 0 && length < 2048) {
                                byte[] data = new byte[length];
                                _reply.readByteArray(data);
                                deviceData.data = data;
                            }
                            deviceData.version = _reply.readInt();
                        }
                    } else {
                        DataContentListener.Stub.getDefaultImpl().onDeviceData(deviceData);
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
