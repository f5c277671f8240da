/*
 * Defines the callback that sendCall takes for reporting responses, with a Stub for the receiving
 * process and a Proxy for the sending one. Both methods are one-way: the Proxy writes the token
 * and arguments and returns without waiting, and the Stub checks the token, reads the arguments
 * back in the same order and calls the implementation without writing a reply. Callers therefore
 * never learn whether the receiver handled a response or threw.
 */
package com.huawei.hilink.framework.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IResponseCallback extends IInterface
{
    /**
     * Response callback Stub class
     */
    abstract class Stub extends Binder implements IResponseCallback
    {
        /**
         * Token that Proxy writes and enforceInterface checks, also the key for attachInterface;
         * both processes must use the same string.
         */
        private static final String DESCRIPTOR = "com.huawei.hilink.framework.aidl.IResponseCallback";

        /**
         * Codes that select the method in onTransact; Proxy and Stub must agree on each value.
         */
        static final int TRANSACTION_onResponse = 1;
        static final int TRANSACTION_onResponseCode = 2;

        public Stub()
        {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Casts an IBinder object into an IResponseCallback interface,
         * generating a proxy if needed.
         *
         * @param binder The interface to cast
         * @return null if the binder is null, the local interface if there is one, otherwise a proxy.
         */
        public static IResponseCallback asInterface(IBinder binder)
        {
            if (binder == null)
            {
                return null;
            }

            // Gives the local Stub when the binder is in this process, so no parceling happens;
            // otherwise a Proxy wraps the binder.
            IInterface riF = binder.queryLocalInterface(DESCRIPTOR);
            if ((riF != null) && (riF instanceof IResponseCallback))
            {
                return (IResponseCallback) riF;
            }
            // Remote object
            else
            {
                return new Proxy(binder);
            }
        }

        /**
         * Returns this Stub itself, so passing the callback to sendCall sends its own binder.
         */
        @Override
        public IBinder asBinder()
        {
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
                case TRANSACTION_onResponse:
                {
                    data.enforceInterface(stringInterface);

                    // responseCode is read before responseDescription, the order in which
                    // Proxy.onResponse writes them.
                    int responseCode = data.readInt();
                    String responseDescription = data.readString();

                    onResponse(responseCode, responseDescription);

                    // Nothing is written to reply: the Proxy sends these codes one-way and
                    // supplies no reply parcel.
                    return true;
                }
                case TRANSACTION_onResponseCode:
                {
                    data.enforceInterface(stringInterface);

                    onResponseCode(data.readInt());

                    return true;
                }
                default:
                {
                    // Unknown codes fall through to the default handling in Binder.
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        /**
         * IResponseCallback Proxy class.
         */
        static final class Proxy implements IResponseCallback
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
            public final void onResponse(int responseCode, String responseDescription) throws RemoteException
            {
                // Only a data parcel is obtained, because a one-way call gets no reply.
                Parcel data = Parcel.obtain();

                try
                {
                    data.writeInterfaceToken(DESCRIPTOR);

                    data.writeInt(responseCode);
                    data.writeString(responseDescription);

                    // FLAG_ONEWAY returns at once without waiting for the receiver, so an
                    // exception thrown in the remote onResponse never reaches this caller.
                    remote.transact(TRANSACTION_onResponse, data, null, FLAG_ONEWAY);
                }
                finally
                {
                    data.recycle();
                }
            }

            @Override
            public final void onResponseCode(int responseCode) throws RemoteException
            {
                Parcel data = Parcel.obtain();

                try
                {
                    data.writeInterfaceToken(DESCRIPTOR);

                    data.writeInt(responseCode);

                    // Also one-way; the single int is the only argument that onTransact reads for
                    // this code.
                    remote.transact(TRANSACTION_onResponseCode, data, null, FLAG_ONEWAY);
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
     * Method called with a response
     *
     * @param responseCode response code
     * @param responseDescription response text
     * @throws RemoteException exception when processing a response
     */
    void onResponse(int responseCode, String responseDescription) throws RemoteException;

    /**
     * Method called when a response code arrives
     *
     * @param responseCode response code
     * @throws RemoteException exception when processing a response
     */
    void onResponseCode(int responseCode) throws RemoteException;
}
