package com.huawei.lbs.vehicle;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * com.huawei.lbs.vehicle service callback
 */
public interface IHwSdkToServiceVehicleCallback extends IInterface {
    /**
     * on message method
     *
     * @param data the message data
     * @throws RemoteException remote exception
     */
    void onMessage(String data) throws RemoteException;

    /**
     * Stub class extends the binder class
     */
    abstract class Stub extends Binder implements IHwSdkToServiceVehicleCallback {
        /**
         * The constructor for this class.
         *
         * @see #attachInterface(IInterface, String)
         */
        public Stub() {
            // This descriptor must match the token the proxy writes and the one onTransact
            // enforces, or every call is rejected.
            attachInterface(this, "com.huawei.lbs.vehicle.IHwSdkToServiceVehicleCallback");
        }

        /**
         * asInterface method
         *
         * @param obj the interface object
         */
        public static IHwSdkToServiceVehicleCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // In the same process the binder is this stub itself, so calls skip parceling. Any
            // other binder is wrapped in a Proxy that marshals each call.
            IInterface localInterface = obj.queryLocalInterface("com.huawei.lbs.vehicle.IHwSdkToServiceVehicleCallback");
            if ((localInterface != null) && (localInterface instanceof IHwSdkToServiceVehicleCallback)) {
                return (IHwSdkToServiceVehicleCallback) localInterface;
            }

            return new IHwSdkToServiceVehicleCallback.Stub.Proxy(obj);
        }

        /**
         * on transaction method
         *
         * @param code code value
         * @param data parcel types data
         * @param reply reply parcel value
         * @param flags flags values
         * @return boolean values
         * @throws RemoteException RemoteException
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            switch (code) {
                // Answers the framework's descriptor query. The reply carries only the descriptor
                // string.
                case IBinder.INTERFACE_TRANSACTION: {
                    reply.writeString("com.huawei.lbs.vehicle.IHwSdkToServiceVehicleCallback");
                    return true;
                }
                case TRANSACTION_onMessage: {
                    // Throws if the parcel's leading interface token differs from this descriptor,
                    // so foreign parcels never reach onMessage.
                    data.enforceInterface("com.huawei.lbs.vehicle.IHwSdkToServiceVehicleCallback");
                    this.onMessage(data.readString());
                    // The no-exception header lets the proxy's readException return normally.
                    reply.writeNoException();
                    return true;
                }
            }
            // Unknown codes go to Binder, which handles the standard framework transactions or
            // returns false.
            return super.onTransact(code, data, reply, flags);
        }
        /**
         * Function as binder method
         *
         * @return value of this
         */
        public IBinder asBinder() {
            return this;
        }

        /**
         * Proxy class inner class
         */
        static final class Proxy implements IHwSdkToServiceVehicleCallback {
            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            /**
             * asBinder method
             *
             * @return the value
             */
            public final IBinder asBinder() {
                return this.remote;
            }

            /**
             * onMessage method
             *
             * @param data message data string
             * @throws RemoteException remote exception
             */
            public final void onMessage(String data) throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken("com.huawei.lbs.vehicle.IHwSdkToServiceVehicleCallback");
                    parcel.writeString(data);
                    // Code 1 must equal TRANSACTION_onMessage. Flags 0 make this a blocking
                    // two-way call, so an exception thrown remotely is rethrown by readException.
                    this.remote.transact(1, parcel, reply, 0);
                    reply.readException();
                } finally {
                    // Both parcels are returned to the pool even when transact throws.
                    reply.recycle();
                    parcel.recycle();
                }
            }
        }

        static final int TRANSACTION_onMessage = 1;
    }
}
