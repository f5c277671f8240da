package com.huawei.hilink.framework.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Request handler implemented by applications to handle other device requests
 */
public interface IRequestHandler extends IInterface
{
    /**
     * Request handler Stub class
     */
    abstract class Stub extends Binder implements IRequestHandler
    {
        /**
         * Token for this callback interface. The proxy held by the calling process and this stub
         * must use the same string.
         */
        private static final String DESCRIPTOR = "com.huawei.hilink.framework.aidl.IRequestHandler";

        /**
         * The only transaction, always sent one-way.
         */
        static final int TRANSACTION_handleRequest = 1;

        public Stub()
        {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Casts an IBinder object into an IRequestHandler interface,
         * generating a proxy if needed.
         *
         * @param binder The interface to cast.
         * @return null if the binder is null, the local interface if there is one, otherwise a proxy.
         */
        public static IRequestHandler asInterface(IBinder binder)
        {
            if (binder == null)
            {
                return null;
            }

            IInterface riF = binder.queryLocalInterface(DESCRIPTOR);
            if ((riF != null) && (riF instanceof IRequestHandler))
            {
                return (IRequestHandler) riF;
            }
            // Remote object
            else
            {
                return new Proxy(binder);
            }
        }

        /**
         * The stub is its own binder. Passing it to registerHandler sends this object, and the
         * receiving process gets a proxy that calls back into it.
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
                case TRANSACTION_handleRequest:
                {
                    data.enforceInterface(stringInterface);

                    // Presence flag first. CallRequestCreator returns null for a request failing
                    // validation, so handleRequest must accept null.
                    CallRequest callRequest;
                    if (data.readInt() != 0)
                    {
                        callRequest = CallRequest.CREATOR.createFromParcel(data);
                    }
                    else
                    {
                        callRequest = null;
                    }
                    // A one-way call: nothing is written to the reply, and anything thrown here
                    // never reaches the caller.
                    handleRequest(callRequest);
                    return true;
                }
                default:
                {
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        /**
         * IRequestHandler Proxy class.
         */
        static final class Proxy implements IRequestHandler
        {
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
            public final void handleRequest(CallRequest callRequest) throws RemoteException
            {
                Parcel data = Parcel.obtain();

                try
                {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (callRequest != null)
                    {
                        data.writeInt(1);
                        callRequest.writeToParcel(data, 0);
                    }
                    else
                    {
                        data.writeInt(0);
                    }

                    // FLAG_ONEWAY with a null reply parcel means transact returns without waiting.
                    // The caller gets no result and no exception from the handler.
                    remote.transact(TRANSACTION_handleRequest, data, null, FLAG_ONEWAY);
                }
                finally
                {
                    // Only one parcel is obtained, since a one-way call has no reply to recycle.
                    data.recycle();
                }
            }
        }
    }

    /**
     * Method to be implemented by applications to handle other device requests. Override this method to handle any request type and process the content
     * accordingly
     *
     * @param request request to be processed
     * @throws RemoteException exception when processing a call
     */
    void handleRequest(CallRequest request) throws RemoteException;
}
