/*
 * Defines the callback that discover takes, with a Stub that receives calls and a Proxy that sends
 * them. Found services arrive one per onServiceFound call as a ServiceRecord behind a 1/0 presence
 * marker, and failures arrive as an int code through onError. Both calls are one-way: the Proxy
 * does not wait and gets no reply, and the Stub writes none. The Proxy's write order and the
 * Stub's read order must stay the same.
 */
package com.huawei.hilink.framework.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Service discovery callback
 */
public interface IServiceFoundCallback extends IInterface
{
    /**
     * Service found callback Stub class
     */
    abstract class Stub extends Binder implements IServiceFoundCallback
    {
        /**
         * Token that Proxy writes and enforceInterface checks, also the key for attachInterface;
         * both sides must share it.
         */
        private static final String DESCRIPTOR = "com.huawei.hilink.framework.aidl.IServiceFoundCallback";

        /**
         * Codes that select onServiceFound or onError in onTransact; Proxy and Stub must use the
         * same values.
         */
        static final int TRANSACTION_onServiceFound = 1;
        static final int TRANSACTION_onError = 2;

        public Stub()
        {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Casts an IBinder object into an IServiceFoundCallback interface,
         * generating a proxy if needed.
         *
         * @param binder The interface to cast
         * @return null if the binder is null, the local interface if there is one, otherwise a proxy.
         */
        public static IServiceFoundCallback asInterface(IBinder binder)
        {
            if (binder == null)
            {
                return null;
            }

            // Gives the local Stub when the binder is in this process; otherwise a new Proxy wraps
            // it.
            IInterface riF = binder.queryLocalInterface(DESCRIPTOR);
            if ((riF != null) && (riF instanceof IServiceFoundCallback))
            {
                return (IServiceFoundCallback) riF;
            }
            // Remote object
            else
            {
                return new Proxy(binder);
            }
        }

        @Override
        public IBinder asBinder()
        {
            // Returns this Stub itself, so passing it to discover sends its own binder.
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
        {
            final String stringInterface = DESCRIPTOR;

            switch (code)
            {
                case INTERFACE_TRANSACTION:
                {
                    reply.writeString(stringInterface);
                    return true;
                }
                case TRANSACTION_onServiceFound:
                {
                    // Throws before reading when the parcel's token is not this interface's
                    // descriptor.
                    data.enforceInterface(stringInterface);

                    ServiceRecord serviceRecord;
                    // A 0 marker means the sender passed null, and onServiceFound then receives
                    // null.
                    if (data.readInt() != 0)
                    {
                        // The record is rebuilt through ServiceRecord.CREATOR, which must read
                        // type, name, port and address in the order ServiceRecord.writeToParcel
                        // writes them.
                        serviceRecord = ServiceRecord.CREATOR.createFromParcel(data);
                    }
                    else
                    {
                        serviceRecord = null;
                    }
                    onServiceFound(serviceRecord);
                    return true;
                }
                case TRANSACTION_onError:
                {
                    data.enforceInterface(stringInterface);

                    // The error code is the only argument of this transaction.
                    onError(data.readInt());
                    return true;
                }
                default:
                {
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        /**
         * IServiceFoundCallback Proxy class.
         */
        static final class Proxy implements IServiceFoundCallback
        {
            /**
             * Binder of the receiving callback object.
             */
            private IBinder remote;

            Proxy(IBinder remote)
            {
                this.remote = remote;
            }

            @Override
            public final IBinder asBinder()
            {
                return remote;
            }

            @Override
            public final void onServiceFound(ServiceRecord serviceRecord) throws RemoteException
            {
                // Only a data parcel is obtained, because one-way calls get no reply.
                Parcel data = Parcel.obtain();

                try
                {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // The 1/0 marker lets the Stub tell a null record apart from one with fields.
                    if (serviceRecord != null)
                    {
                        data.writeInt(1);
                        serviceRecord.writeToParcel(data, 0);
                    }
                    else
                    {
                        data.writeInt(0);
                    }

                    // FLAG_ONEWAY returns without waiting, so the receiver's exceptions never
                    // reach this caller.
                    remote.transact(TRANSACTION_onServiceFound, data, null, FLAG_ONEWAY);
                }
                finally
                {
                    data.recycle();
                }
            }

            @Override
            public final void onError(int code) throws RemoteException
            {
                Parcel data = Parcel.obtain();

                try
                {
                    data.writeInterfaceToken(DESCRIPTOR);

                    data.writeInt(code);

                    // One-way as well; the code is written as the only int after the token.
                    remote.transact(TRANSACTION_onError, data, null, FLAG_ONEWAY);
                }
                finally
                {
                    // Recycled in finally, so the parcel returns to the pool even when transact
                    // throws.
                    data.recycle();
                }
            }
        }
    }

    /**
     * Service found callback, triggered when a service is found on the discovery progress
     *
     * @param serviceRecord Service record found
     * @throws RemoteException exception when finding services
     */
    void onServiceFound(ServiceRecord serviceRecord) throws RemoteException;

    /**
     * Service found callback, triggered when an error occurs.
     *
     * @param code Error code
     * @throws RemoteException exception when discovering a service
     */
    void onError(int code) throws RemoteException;
}
