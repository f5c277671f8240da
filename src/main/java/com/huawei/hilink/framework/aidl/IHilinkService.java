/*
 * Defines the binder interface of the service and the Stub and Proxy that carry its calls between
 * processes. A client gets an IHilinkService from Stub.asInterface; across processes that is a
 * Proxy, which writes the interface token and the arguments into a Parcel, sends them under a
 * transaction code and blocks for the reply. The service extends Stub, whose onTransact checks the
 * token, reads the arguments in the same order, calls the implementation and writes back an
 * exception header, followed by an int result for the calls that return one. Callbacks travel as
 * strong binders and are turned back into interfaces on the receiving side.
 */
package com.huawei.hilink.framework.aidl;

import android.app.PendingIntent;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * HiLink Service Interface
 */
public interface IHilinkService extends IInterface
{
    /**
     * Hilink service Stub class
     */
    abstract class Stub extends Binder implements IHilinkService
    {
        /**
         * Interface token that every Proxy call writes and onTransact checks. It is also the key
         * under which attachInterface registers a local Stub, so both processes must use the
         * identical string.
         */
        private static final String DESCRIPTOR = "com.huawei.hilink.framework.aidl.IHilinkService";

        /**
         * Transaction codes shared by Proxy and onTransact, and each value must match on both
         * sides. The numbering does not follow the order of the interface methods: connect is 9
         * and disconnect is 5.
         */
        static final int TRANSACTION_discover = 1;
        static final int TRANSACTION_sendCall = 2;
        static final int TRANSACTION_registerHandler = 3;
        static final int TRANSACTION_registerIntent = 4;
        static final int TRANSACTION_disconnect = 5;
        static final int TRANSACTION_reportCall = 6;
        static final int TRANSACTION_addConnectionStateCallback = 7;
        static final int TRANSACTION_removeConnectionStateCallback = 8;
        static final int TRANSACTION_connect = 9;

        public Stub()
        {
            // Registers this object under DESCRIPTOR so that queryLocalInterface returns it, which
            // lets asInterface skip parceling for callers in the same process.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Casts an IBinder object into an IHilinkService interface,
         * generating a proxy if needed.
         *
         * @param binder The interface to cast
         * @return null if the binder is null, the local interface if there is one, otherwise a proxy.
         */
        public static IHilinkService asInterface(IBinder binder)
        {
            if (binder == null)
            {
                return null;
            }

            // Gives the registered Stub when the binder lives in this process; for a remote binder
            // it gives null, and a Proxy wraps the binder instead.
            IInterface riF = binder.queryLocalInterface(DESCRIPTOR);
            if ((riF != null) && (riF instanceof IHilinkService))
            {
                return (IHilinkService) riF;
            }
            // Remote object
            else
            {
                return new Proxy(binder);
            }
        }

        /**
         * Dispatches one incoming transaction. Returning true marks the code as handled, and the
         * reply parcel then goes back to the Proxy waiting in transact.
         */
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
        {
            final String stringInterface = DESCRIPTOR;

            switch (code)
            {
                // Answers the standard descriptor query with DESCRIPTOR, with no token check for
                // this code.
                case INTERFACE_TRANSACTION:
                {
                    reply.writeString(stringInterface);
                    return true;
                }
                case TRANSACTION_discover:
                {
                    // Throws when the parcel does not start with this interface's token, before
                    // any argument is read.
                    data.enforceInterface(stringInterface);

                    DiscoverRequest discoverRequest;
                    // The Proxy writes 1 before a non-null request and 0 for null. A 0 here gives
                    // a null request and reads no request fields, so the implementation must
                    // accept null.
                    if (data.readInt() != 0)
                    {
                        discoverRequest = DiscoverRequest.CREATOR.createFromParcel(data);
                    }
                    else
                    {
                        discoverRequest = null;
                    }

                    // A null binder gives a null callback; a binder from another process becomes
                    // an IServiceFoundCallback Proxy whose calls are one-way.
                    IServiceFoundCallback serviceFoundCallback = IServiceFoundCallback.Stub.asInterface(data.readStrongBinder());

                    int result = discover(discoverRequest, serviceFoundCallback);

                    // The reply layout is the exception header followed by the int result,
                    // matching readException and then readInt in Proxy.discover.
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_sendCall:
                {
                    data.enforceInterface(stringInterface);

                    CallRequest callRequest;
                    if (data.readInt() != 0)
                    {
                        callRequest = CallRequest.CREATOR.createFromParcel(data);
                    }
                    else
                    {
                        callRequest = null;
                    }

                    // Read after the request, in the order Proxy.sendCall writes them; reading it
                    // first would take request bytes for the binder.
                    IResponseCallback responseCallback = IResponseCallback.Stub.asInterface(data.readStrongBinder());

                    int result = sendCall(callRequest, responseCallback);

                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_registerHandler:
                {
                    data.enforceInterface(stringInterface);

                    // serviceName and featureName are read in the order Proxy.registerHandler
                    // writes contextName and feature.
                    String serviceName = data.readString();
                    String featureName = data.readString();
                    IRequestHandler requestHandler = IRequestHandler.Stub.asInterface(data.readStrongBinder());

                    int result = registerHandler(serviceName, featureName, requestHandler);

                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_registerIntent:
                {
                    data.enforceInterface(stringInterface);

                    String serviceName = data.readString();
                    String featureName = data.readString();

                    PendingIntent intent;
                    // The PendingIntent uses the same 1/0 presence marker and is rebuilt through
                    // its platform CREATOR.
                    if (data.readInt() != 0)
                    {
                        intent = PendingIntent.CREATOR.createFromParcel(data);
                    }
                    else
                    {
                        intent = null;
                    }

                    int result = registerIntent(serviceName, featureName, intent);

                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                // Placed here although its code, 9, is the highest; the position of a case in the
                // switch has no effect on dispatch.
                case TRANSACTION_connect:
                {
                    data.enforceInterface(stringInterface);

                    ConnectRequest connectRequest;
                    if (data.readInt() != 0)
                    {
                        connectRequest = ConnectRequest.CREATOR.createFromParcel(data);
                    }
                    else
                    {
                        connectRequest = null;
                    }

                    IConnectResultCallback connectResultCallback = IConnectResultCallback.Stub.asInterface(data.readStrongBinder());

                    int result = connect(connectRequest, connectResultCallback);

                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_disconnect:
                {
                    data.enforceInterface(stringInterface);

                    String deviceId = data.readString();

                    disconnect(deviceId);
                    // disconnect returns nothing, so the reply holds only the exception header
                    // that Proxy.disconnect reads.
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_reportCall:
                {
                    data.enforceInterface(stringInterface);

                    // serviceType and operationType come before the optional request, matching the
                    // write order in Proxy.reportCall.
                    int serviceType = data.readInt();
                    String operationType = data.readString();

                    CallRequest callRequest;
                    if (data.readInt() != 0)
                    {
                        callRequest = CallRequest.CREATOR.createFromParcel(data);
                    }
                    else
                    {
                        callRequest = null;
                    }

                    int result = reportCall(serviceType, operationType, callRequest);

                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_addConnectionStateCallback:
                {
                    data.enforceInterface(stringInterface);

                    // asInterface builds a new Proxy for each remote binder it is given, so the
                    // add and remove calls for one client get different objects; only the binder
                    // from asBinder() stays the same between them.
                    IConnectionStateCallback callback = IConnectionStateCallback.Stub.asInterface(data.readStrongBinder());

                    addConnectionStateCallback(callback);

                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_removeConnectionStateCallback:
                {
                    data.enforceInterface(stringInterface);

                    IConnectionStateCallback callback = IConnectionStateCallback.Stub.asInterface(data.readStrongBinder());

                    removeConnectionStateCallback(callback);

                    reply.writeNoException();
                    return true;
                }
                default:
                {
                    // Unknown codes go to the default handling in Binder, which returns false for
                    // codes it does not recognise.
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        /**
         * IHilinkService Proxy class.
         */
        static final class Proxy implements IHilinkService
        {
            /**
             * Binder of the remote service; every call on this proxy transacts on it.
             */
            private IBinder remote;

            Proxy(IBinder remote)
            {
                this.remote = remote;
            }

            @Override
            public final IBinder asBinder()
            {
                // Returns the wrapped remote binder, so passing this proxy on sends the service's
                // binder rather than a new one.
                return remote;
            }

            @Override
            public final int discover(DiscoverRequest request, IServiceFoundCallback callback) throws RemoteException
            {
                // Both parcels come from the platform pool and are recycled in finally, even when
                // transact or readException throws.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                int result;

                try
                {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // The 1/0 marker lets onTransact tell a null request apart from one with
                    // fields.
                    if (request != null)
                    {
                        data.writeInt(1);
                        request.writeToParcel(data, 0);
                    }
                    else
                    {
                        data.writeInt(0);
                    }
                    // A null callback goes out as a null binder, which asInterface on the service
                    // side turns back into null.
                    data.writeStrongBinder((callback != null) ? callback.asBinder() : null);
                    // Flag 0 makes this a blocking two-way call that returns only after the
                    // service has filled the reply.
                    remote.transact(TRANSACTION_discover, data, reply, 0);

                    // Rethrows an exception that the service reported in the reply header; only
                    // after that is the int result read.
                    reply.readException();
                    result = reply.readInt();
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public final int registerHandler(String contextName, String feature, IRequestHandler handler) throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                int result;

                try
                {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(contextName);
                    data.writeString(feature);
                    // The handler travels as a binder, so the service can call handleRequest back
                    // in this process.
                    data.writeStrongBinder((handler != null) ? handler.asBinder() : null);
                    remote.transact(TRANSACTION_registerHandler, data, reply, 0);

                    reply.readException();
                    result = reply.readInt();
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }

                return result;
            }

            @Override
            public final int registerIntent(String contextName, String feature, PendingIntent intent) throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                int result;

                try
                {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(contextName);
                    data.writeString(feature);
                    // A null intent is sent as the marker 0 alone, and onTransact then passes null
                    // to registerIntent.
                    if (intent != null)
                    {
                        data.writeInt(1);
                        intent.writeToParcel(data, 0);
                    }
                    else
                    {
                        data.writeInt(0);
                    }
                    remote.transact(TRANSACTION_registerIntent, data, reply, 0);

                    reply.readException();
                    result = reply.readInt();
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }

                return result;
            }

            @Override
            public final int connect(ConnectRequest request, IConnectResultCallback callback) throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                int result;

                try
                {
                    data.writeInterfaceToken(DESCRIPTOR);

                    if (request != null)
                    {
                        data.writeInt(1);
                        request.writeToParcel(data, 0);
                    }
                    else
                    {
                        data.writeInt(0);
                    }

                    // Written after the request, because onTransact reads the request first and
                    // then the callback binder.
                    data.writeStrongBinder((callback != null) ? callback.asBinder() : null);

                    remote.transact(TRANSACTION_connect, data, reply, 0);

                    reply.readException();
                    result = reply.readInt();
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }

                return result;
            }

            @Override
            public final void disconnect(String deviceId) throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try
                {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(deviceId);
                    remote.transact(TRANSACTION_disconnect, data, reply, 0);

                    // Needed even though there is no result, so that an exception reported by the
                    // service reaches the caller.
                    reply.readException();
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public final int reportCall(int serviceType, String operationType, CallRequest callRequest) throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                int result;

                try
                {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // The order serviceType, operationType, marker, request must match the reads
                    // for TRANSACTION_reportCall in onTransact.
                    data.writeInt(serviceType);
                    data.writeString(operationType);

                    if (callRequest != null)
                    {
                        data.writeInt(1);
                        callRequest.writeToParcel(data, 0);
                    }
                    else
                    {
                        data.writeInt(0);
                    }

                    remote.transact(TRANSACTION_reportCall, data, reply, 0);

                    reply.readException();
                    result = reply.readInt();
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }

                return result;
            }

            @Override
            public final int sendCall(CallRequest request, IResponseCallback response) throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                int result;

                try
                {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (request != null)
                    {
                        data.writeInt(1);
                        request.writeToParcel(data, 0);
                    }
                    else
                    {
                        data.writeInt(0);
                    }
                    // A null response callback goes out as a null binder, and the service receives
                    // null.
                    data.writeStrongBinder((response != null) ? response.asBinder() : null);
                    remote.transact(TRANSACTION_sendCall, data, reply, 0);

                    reply.readException();
                    result = reply.readInt();
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }

                return result;
            }

            @Override
            public final void addConnectionStateCallback(IConnectionStateCallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // The service side turns this binder back into an IConnectionStateCallback
                    // with asInterface.
                    data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    remote.transact(TRANSACTION_addConnectionStateCallback, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public final void removeConnectionStateCallback(IConnectionStateCallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    remote.transact(TRANSACTION_removeConnectionStateCallback, data, reply, 0);
                    // The reply carries only the exception header, since
                    // removeConnectionStateCallback returns nothing.
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }

    /**
     * Start the discovery process for available services
     *
     * @param discoverRequest request parameters used to detect services
     * @param serviceFoundCallback service found callback
     * @return result code
     * @throws RemoteException exception when discovering service
     */
    int discover(DiscoverRequest discoverRequest, IServiceFoundCallback serviceFoundCallback) throws RemoteException;

    /**
     * Register a handler to handle requests for the given context and feature
     *
     * @param contextName The context name.
     * @param featureName The feature name.
     * @param handler Request handler.
     * @return result code
     * @throws RemoteException exception when registering handler
     */
    int registerHandler(String contextName, String featureName, IRequestHandler handler) throws RemoteException;

    /**
     * Register a PendingIntent to a specified feature in a context
     *
     * @param contextName The context name.
     * @param featureName The feature name.
     * @param pendingIntent PendingIntent
     * @see PendingIntent
     * @return result code
     * @throws RemoteException exception when registering intent
     */
    int registerIntent(String contextName, String featureName, PendingIntent pendingIntent) throws RemoteException;

    /**
     * Connect to the specified device
     *
     * @param connectRequest Request object to connect to the device
     * @param connectResultCallback Connect result callback
     * @return result code
     * @throws RemoteException exception when connecting to device
     */
    int connect(ConnectRequest connectRequest, IConnectResultCallback connectResultCallback) throws RemoteException;

    /**
     * Disconnect from the specified device
     *
     * @param deviceId The device id
     * @throws RemoteException exception when disconnecting from device
     */
    void disconnect(String deviceId) throws RemoteException;

    /**
     * Report a call
     *
     * @param serviceMode Service mode
     * @param operationType Operation type
     * @param callRequest Call object
     * @return result code
     * @throws RemoteException exception when reporting a call
     */
    int reportCall(int serviceMode, String operationType, CallRequest callRequest) throws RemoteException;

    /**
     * Send a request to another device
     *
     * @param callRequest Call object
     * @param responseCallback Response callback
     * @return result code
     * @throws RemoteException exception when sending a call
     */
    int sendCall(CallRequest callRequest, IResponseCallback responseCallback) throws RemoteException;

    /**
     * Add connection state callback to listen to device connects and disconnects events
     *
     * @param callback {@link IConnectionStateCallback} connection state callback
     * @throws RemoteException exception when listening to device connection and disconnection events
     */
    void addConnectionStateCallback(IConnectionStateCallback callback) throws RemoteException;

    /**
     * Remove connection state callback created
     *
     * @param callback {@link IConnectionStateCallback} connection state callback
     * @throws RemoteException exception when unsubscribing connection state callback
     */
    void removeConnectionStateCallback(IConnectionStateCallback callback) throws RemoteException;
}
