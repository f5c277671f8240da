package com.huawei.phdkit;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

/**
 * discovery listener interface
 */
public interface DiscoveryListener extends IInterface {
    /**
     * on list device found callback
     *
     * @param devices the listing object
     *
     * @throws RemoteException the remote exception
     */
    void onDevicesFound(List<DvLiteDevice> devices) throws RemoteException;

    /**
     * Default implementation of the listener
     */
    class Default implements DiscoveryListener {
        /**
         * onDevicesFound method
         *
         * @param devices the list object
         *
         * @throws RemoteException the remote exception
         */
        @Override
        public final void onDevicesFound(List<DvLiteDevice> devices) throws RemoteException {
        }

        /**
         * asBinder method
         * @return null
         */
        @Override
        public IBinder asBinder() {
            return null;
        }
    }

    /**
     * Stub
     */
    abstract class Stub extends Binder implements DiscoveryListener {
        /**
         * constructor function of this class
         */
        public Stub() {
            // This descriptor must match the proxy's interface token and the value checked by
            // enforceInterface.
            attachInterface(this, "com.huawei.phdkit.DiscoveryListener");
        }

        /**
         * asInterface method
         *
         * @param binder the binder object
         *
         * @return the DiscoveryListener object
         */
        public static DiscoveryListener asInterface(IBinder binder) {
            // A null binder yields null rather than a proxy.
            if (binder == null) {
                return null;
            }
            IInterface iin = binder.queryLocalInterface("com.huawei.phdkit.DiscoveryListener");

            // A local stub is returned directly. Any other binder is wrapped in a Proxy.
            if (iin == null || !(iin instanceof DiscoveryListener)) {
                return new Proxy(binder);
            } else {
                return (DiscoveryListener) iin;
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
            if (code != 1) {
                // 1598968902 is IBinder.INTERFACE_TRANSACTION and is answered with the descriptor.
                // Other unknown codes go to Binder.
                if (code != 1598968902) {
                    return super.onTransact(code, data, reply, flag);
                }
                reply.writeString("com.huawei.phdkit.DiscoveryListener");
                return true;
            }
            data.enforceInterface("com.huawei.phdkit.DiscoveryListener");

            // A list written as null arrives here as null, and the callback receives null.
            List<DvLiteDevice> devices = data.createTypedArrayList(DvLiteDevice.CREATOR);
            onDevicesFound(devices);
            reply.writeNoException();
            // The list is written back after the callback so the proxy can refresh the caller's
            // entries.
            reply.writeTypedList(devices);
            return true;
        }

        /**
         * getDefaultImpl method
         *
         * @return the default implementation
         */
        public static DiscoveryListener getDefaultImpl() {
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
        static final class Proxy implements DiscoveryListener {
            /**
             * Used only when transact returns false, meaning the remote side did not handle the
             * code.
             */
            public static DiscoveryListener sDefaultImpl;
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
             * onDevicesFound method
             *
             * @param devices the list object
             *
             * @throws RemoteException the remote exception
             */
            @Override
            public final void onDevicesFound(List<DvLiteDevice> devices) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.huawei.phdkit.DiscoveryListener");
                    _data.writeTypedList(devices);

                    // If transact returns false and a default is set, the call goes to the
                    // default. Otherwise remote exceptions are rethrown.
                    if (remote.transact(1, _data, _reply, 0)
                            || DiscoveryListener.Stub.getDefaultImpl() == null) {
                        _reply.readException();
                        // Refills the caller's list in place from the devices in the reply.
                        _reply.readTypedList(devices, DvLiteDevice.CREATOR);
                    } else {
                        DiscoveryListener.Stub.getDefaultImpl().onDevicesFound(devices);
                    }
                } finally {
                    // Both parcels are recycled even when the call throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
