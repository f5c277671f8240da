/*
 * Binder contract of the AiLife core service, with a service-side Stub and a client-side Proxy. A
 * client gets an IAiLifeCoreService from asInterface. The Proxy writes the interface token, the
 * arguments and then the callback binder into a parcel and makes a blocking transact. The Stub
 * reads them back in the same order and calls the matching method. Transaction codes are eight
 * consecutive values from FIRST_CALL_TRANSACTION, and the two dispatch overloads use different
 * codes. Only getCount returns a value in the reply.
 */
package com.huawei.hilink.framework.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of the AiLife core service. Every call but getCount answers through the
 * ICommCallback it is given.
 */
public interface IAiLifeCoreService extends IInterface {
    /**
     * The service's version; 0 means this client has no permission.
     */
    int getCount() throws RemoteException;

    /**
     * Permission check of the bound client.
     */
    void update(ICommCallback callback) throws RemoteException;

    /**
     * Announces the client: its process name, or an ActionInfo as JSON.
     */
    void lookup(String clientInfo, ICommCallback callback) throws RemoteException;

    /**
     * Stops the local scan with this id.
     */
    void unbind(String scanId, ICommCallback callback) throws RemoteException;

    /**
     * Devices of a home from the given source (0 local, 1 cloud), as a JSON list.
     */
    void dispatch(int source, String homeId, ICommCallback callback) throws RemoteException;

    /**
     * The account's homes, as a JSON list.
     */
    void dispatch(ICommCallback callback) throws RemoteException;

    /**
     * The command travels as a single string, written before the callback binder.
     */
    void sendLocalCommand(String command, ICommCallback callback) throws RemoteException;

    /**
     * Starts a local scan with the JSON parameters; the scan id comes back with code 9104 and the
     * devices found with code 9101.
     */
    void k(String scanParams, ICommCallback callback) throws RemoteException;

    public abstract class Stub extends Binder implements IAiLifeCoreService {
        private static final String DESCRIPTOR = "com.huawei.hilink.framework.aidl.IAiLifeCoreService";

        /**
         * The codes must stay consecutive. onTransact's range check treats every code from
         * getCount's to k's as handled, and any code in range that the switch does not name goes
         * to k.
         */
        static final int TRANSACTION_getCount = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_update = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_lookup = (IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_unbind = (IBinder.FIRST_CALL_TRANSACTION + 3);
        static final int TRANSACTION_dispatchDevices = (IBinder.FIRST_CALL_TRANSACTION + 4);
        static final int TRANSACTION_dispatchHomes = (IBinder.FIRST_CALL_TRANSACTION + 5);
        static final int TRANSACTION_sendLocalCommand = (IBinder.FIRST_CALL_TRANSACTION + 6);
        static final int TRANSACTION_k = (IBinder.FIRST_CALL_TRANSACTION + 7);

        public Stub() {
            // Registers this object under DESCRIPTOR, so that queryLocalInterface in asInterface
            // returns it to callers in the same process.
            attachInterface(this, DESCRIPTOR);
        }

        public static IAiLifeCoreService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // A binder from this process yields the Stub itself, so calls run directly without
            // parcels; a remote binder is wrapped in a Proxy.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IAiLifeCoreService) {
                return (IAiLifeCoreService) iin;
            }
            return new IAiLifeCoreService.Stub.Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // INTERFACE_TRANSACTION is the framework's descriptor query, and it is answered before
            // the token check.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // Codes outside this interface's range go to Binder's own handling.
            if (code < TRANSACTION_getCount || code > TRANSACTION_k) {
                return super.onTransact(code, data, reply, flags);
            }
            // Throws SecurityException when the parcel does not start with this interface's token,
            // as written by the Proxy.
            data.enforceInterface(DESCRIPTOR);
            switch (code) {
                // getCount returns here because it is the only call that writes a result after the
                // no-exception marker.
                case TRANSACTION_getCount: {
                    int result = this.getCount();
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_update:
                    this.update(ICommCallback.Stub.asInterface(data.readStrongBinder()));
                    break;
                case TRANSACTION_lookup:
                    this.lookup(data.readString(), ICommCallback.Stub.asInterface(data.readStrongBinder()));
                    break;
                case TRANSACTION_unbind:
                    this.unbind(data.readString(), ICommCallback.Stub.asInterface(data.readStrongBinder()));
                    break;
                // Reads the int before the string, matching the order in which Proxy.dispatch
                // writes them; if either side changed the order, the parcel would be misread.
                case TRANSACTION_dispatchDevices: {
                    int source = data.readInt();
                    String homeId = data.readString();
                    this.dispatch(source, homeId, ICommCallback.Stub.asInterface(data.readStrongBinder()));
                    break;
                }
                case TRANSACTION_dispatchHomes:
                    this.dispatch(ICommCallback.Stub.asInterface(data.readStrongBinder()));
                    break;
                case TRANSACTION_sendLocalCommand:
                    this.sendLocalCommand(data.readString(), ICommCallback.Stub.asInterface(data.readStrongBinder()));
                    break;
                // After the range check, only TRANSACTION_k can reach this branch.
                default:
                    this.k(data.readString(), ICommCallback.Stub.asInterface(data.readStrongBinder()));
                    break;
            }
            // For the callback-based calls the reply carries only the no-exception marker, which
            // the Proxy's readException consumes.
            reply.writeNoException();
            return true;
        }

        static final class Proxy implements IAiLifeCoreService {
            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public int getCount() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Flags 0 make the call synchronous, so the reply holds the result once
                    // transact returns.
                    remote.transact(Stub.TRANSACTION_getCount, data, reply, 0);
                    // Rethrows an exception written by the service instead of reading it as the
                    // int.
                    reply.readException();
                    return reply.readInt();
                } finally {
                    // Both parcels go back to the pool even when transact or readException throws.
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void update(ICommCallback callback) throws RemoteException {
                call(Stub.TRANSACTION_update, null, callback);
            }

            @Override
            public void lookup(String clientInfo, ICommCallback callback) throws RemoteException {
                call(Stub.TRANSACTION_lookup, clientInfo, callback);
            }

            @Override
            public void unbind(String scanId, ICommCallback callback) throws RemoteException {
                call(Stub.TRANSACTION_unbind, scanId, callback);
            }

            @Override
            public void dispatch(int source, String homeId, ICommCallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(source);
                    data.writeString(homeId);
                    // A null callback is sent as a null binder, and the Stub's asInterface then
                    // hands the method a null callback.
                    data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    remote.transact(Stub.TRANSACTION_dispatchDevices, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void dispatch(ICommCallback callback) throws RemoteException {
                call(Stub.TRANSACTION_dispatchHomes, null, callback);
            }

            @Override
            public void sendLocalCommand(String command, ICommCallback callback) throws RemoteException {
                call(Stub.TRANSACTION_sendLocalCommand, command, callback);
            }

            @Override
            public void k(String scanParams, ICommCallback callback) throws RemoteException {
                call(Stub.TRANSACTION_k, scanParams, callback);
            }

            // Writes the optional string, then the callback; the homes query has no string.
            private void call(int code, String arg, ICommCallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // update also takes no string. The Stub reads none for these two codes, so
                    // writing one would shift the callback binder. Every other code sends its
                    // string, null included.
                    if (code != Stub.TRANSACTION_update && code != Stub.TRANSACTION_dispatchHomes) {
                        data.writeString(arg);
                    }
                    data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    remote.transact(code, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
