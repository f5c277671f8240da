package com.huawei.phdkit;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Device state listener interface
 */
public interface DeviceStateListener extends IInterface {
    /**
     * on device state changed method
     *
     * @param dvLiteDevice dvLiteDevice
     * @param change the change value
     *
     * @throws RemoteException the remote exception
     */
    void onDeviceStateChanged(DvLiteDevice dvLiteDevice, int change) throws RemoteException;

    /**
     * onStateChanged method
     *
     * @throws RemoteException remote exception
     */
    void onStateChanged() throws RemoteException;

    /**
     * Default implementation of the listener
     */
    class Default implements DeviceStateListener {
        /**
         * onDeviceStateChanged method
         *
         * @param dvLiteDevice the dvLiteDevice object
         * @param change the change value
         *
         * @throws RemoteException the remote exception
         */
        @Override
        public final void onDeviceStateChanged(DvLiteDevice dvLiteDevice, int change) throws RemoteException {
        }

        /**
         * onStateChanged method
         *
         * @throws RemoteException the remote exception
         */
        @Override
        public final void onStateChanged() throws RemoteException {
        }

        /**
         * asBinder method
         *
         * @return null
         */
        @Override
        public IBinder asBinder() {
            return null;
        }
    }

    /**
     * Stub class
     */
    abstract class Stub extends Binder implements DeviceStateListener {
        /**
         * constructor function of this class
         */
        public Stub() {
            // This descriptor must match the proxy's interface token and the value checked by
            // enforceInterface.
            attachInterface(this, "com.huawei.phdkit.DeviceStateListener");
        }

        /**
         * asInterface method
         *
         * @param binder the binder object
         *
         * @return the DeviceStateListener object
         */
        public static DeviceStateListener asInterface(IBinder binder) {
            // A null binder yields null rather than a proxy.
            if (binder == null) {
                return null;
            }
            IInterface iin = binder.queryLocalInterface("com.huawei.phdkit.DeviceStateListener");
            // A local stub is returned directly. Any other binder is wrapped in a Proxy.
            if (iin == null || !(iin instanceof DeviceStateListener)) {
                return new Proxy(binder);
            } else {
                return (DeviceStateListener) iin;
            }
        }

        /**
         * onTransact method
         *
         * @param code the code value
         * @param data the data
         * @param reply the reply data
         * @param flag the flag value
         *
         * @return true
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flag) throws RemoteException {
            DvLiteDevice dvLiteDevice = null;
            if (code != 1) {
                if (code != 2) {
                    // 1598968902 is IBinder.INTERFACE_TRANSACTION. Codes other than 1, 2 and this
                    // one go to Binder.
                    if (code != 1598968902) {
                        return super.onTransact(code, data, reply, flag);
                    }
                    reply.writeString("com.huawei.phdkit.DeviceStateListener");
                    return true;
                }
                // Code 2 is onStateChanged, which carries nothing besides the interface token.
                data.enforceInterface("com.huawei.phdkit.DeviceStateListener");
                onStateChanged();
                reply.writeNoException();
                return true;
            }
            data.enforceInterface("com.huawei.phdkit.DeviceStateListener");

            // A leading 0 marks a null device, which is then passed to the callback as null.
            if (data.readInt() != 0) {
                dvLiteDevice = DvLiteDevice.CREATOR.createFromParcel(data);
            }
            // The change value follows the device in the parcel, so it must be read after the
            // device.
            onDeviceStateChanged(dvLiteDevice, data.readInt());
            reply.writeNoException();
            // The device is written back after the callback with a 1/0 marker, so the proxy can
            // copy its fields.
            if (dvLiteDevice != null) {
                reply.writeInt(1);
                dvLiteDevice.writeToParcel(reply, 1);
            } else {
                reply.writeInt(0);
            }
            return true;
        }

        /**
         * getDefaultImpl method
         *
         * @return the default implementation
         */
        public static DeviceStateListener getDefaultImpl() {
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
         * Proxy class
         */
        static final class Proxy implements DeviceStateListener {
            /**
             * Used only when transact returns false, meaning the remote side did not handle the
             * code.
             */
            public static DeviceStateListener sDefaultImpl;
            private IBinder remote;

            Proxy(IBinder binder) {
                this.remote = binder;
            }

            /**
             * asBinder method
             *
             * @return Ibinder object
             */
            @Override
            public IBinder asBinder() {
                return remote;
            }

            /**
             * onDeviceStateChanged method
             *
             * @param dvLiteDevice the dvLiteDevice object
             * @param change the change value
             *
             * @throws RemoteException the remote exception
             */
            @Override
            public final void onDeviceStateChanged(DvLiteDevice dvLiteDevice, int change) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.huawei.phdkit.DeviceStateListener");

                    if (dvLiteDevice != null) {
                        _data.writeInt(1);
                        dvLiteDevice.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }

                    // The change value goes after the device, matching the stub's read order.
                    _data.writeInt(change);
                    // If transact returns false and a default is set, the call goes to the
                    // default. Otherwise remote exceptions are rethrown.
                    if (remote.transact(1, _data, _reply, 0)
                            || DeviceStateListener.Stub.getDefaultImpl() == null) {
                        _reply.readException();

                        // Copies the returned fields into the caller's object in the order
                        // deviceId, deviceType, length, bytes, deviceName. A length outside 1 to
                        // 2047 leaves data unchanged.
                        if (_reply.readInt() != 0) {
                            dvLiteDevice.deviceId = _reply.readString();
                            dvLiteDevice.deviceType = _reply.readInt();
                            int length = _reply.readInt();
                            if (length > 0 && length < 2048) {
                                byte[] bytes = new byte[length];
                                _reply.readByteArray(bytes);
                                dvLiteDevice.data = bytes;
                            }
                            dvLiteDevice.deviceName = _reply.readString();
                        }
                    } else {
                        DeviceStateListener.Stub.getDefaultImpl().onDeviceStateChanged(dvLiteDevice, change);
                    }
                } finally {
                    // Both parcels are recycled even when the call throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * onStateChanged method
             *
             * @throws RemoteException the remote exception
             */
            @Override
            public final void onStateChanged() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.huawei.phdkit.DeviceStateListener");
                    // Code 2 sends only the interface token.
                    if (remote.transact(2, _data, _reply, 0)
                            || DeviceStateListener.Stub.getDefaultImpl() == null) {
                        _reply.readException();
                    } else {
                        DeviceStateListener.Stub.getDefaultImpl().onStateChanged();
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
