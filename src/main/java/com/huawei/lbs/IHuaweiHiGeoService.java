/*
 * Binder plumbing for the location service: nine calls that cover callback registration, batching,
 * remote GPS data, geofences and vehicle callbacks. A service extends Stub, whose onTransact reads
 * each call's arguments, invokes the matching method and writes the result. A client gets its
 * handle from asInterface and talks through Proxy, whose call helper writes the token and
 * arguments, makes a blocking transact and reads the reply. Each argument order in Proxy has to
 * match the read order in onTransact, or the service reads the wrong values.
 */
package com.huawei.lbs;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.huawei.lbs.batch.IHwSdkToServiceBatchCallback;
import com.huawei.lbs.geofence.HmsGeofenceRequest;
import com.huawei.lbs.vehicle.IHwSdkToServiceVehicleCallback;

import java.util.List;

/**
 * Binder interface of the location service (com.huawei.lbs/com.huawei.lbs.HwLBSService). Codes 1 to
 * 9 follow the order of the methods below.
 */
public interface IHuaweiHiGeoService extends IInterface {
    boolean registerSdkToLbsCallback(IHwSdkToLbsCallback callback, String packageName) throws RemoteException;

    boolean unregisterSdkToLbsCallback(IHwSdkToLbsCallback callback, String packageName) throws RemoteException;

    boolean startBatch(String packageName) throws RemoteException;

    void registerHwSdkToServiceBatchCallback(IHwSdkToServiceBatchCallback callback, String packageName)
            throws RemoteException;

    boolean writeRemoteGpsData(String gpsData) throws RemoteException;

    /**
     * Returns the service's fence id for each request, in request order.
     */
    int[] addGeofence(List<HmsGeofenceRequest> requests, String packageName) throws RemoteException;

    void removeGeofence(int[] fenceIds, String packageName) throws RemoteException;

    void registerHwSdkToServiceVehicleCallback(IHwSdkToServiceVehicleCallback callback, String packageName)
            throws RemoteException;

    void unregisterHwSdkToServiceVehicleCallback(IHwSdkToServiceVehicleCallback callback, String packageName)
            throws RemoteException;

    abstract class Stub extends Binder implements IHuaweiHiGeoService {
        private static final String DESCRIPTOR = "com.huawei.lbs.IHuaweiHiGeoService";

        /**
         * Both sides must agree on these numbers; INTERFACE_TRANSACTION is handled apart from
         * them.
         */
        static final int TRANSACTION_registerSdkToLbsCallback = 1;
        static final int TRANSACTION_unregisterSdkToLbsCallback = 2;
        static final int TRANSACTION_startBatch = 3;
        static final int TRANSACTION_registerHwSdkToServiceBatchCallback = 4;
        static final int TRANSACTION_writeRemoteGpsData = 5;
        static final int TRANSACTION_addGeofence = 6;
        static final int TRANSACTION_removeGeofence = 7;
        static final int TRANSACTION_registerHwSdkToServiceVehicleCallback = 8;
        static final int TRANSACTION_unregisterHwSdkToServiceVehicleCallback = 9;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IHuaweiHiGeoService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // The local Stub itself is returned when the binder lives in this process, so calls
            // skip parceling; any other binder is wrapped in a Proxy. A null binder gives null.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IHuaweiHiGeoService) {
                return (IHuaweiHiGeoService) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // The descriptor query is answered first, before the token check, because it carries
            // no token.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // Codes outside 1 to 9 go to Binder's default handling, so the switch only ever sees
            // known codes.
            if (code < TRANSACTION_registerSdkToLbsCallback || code > TRANSACTION_unregisterHwSdkToServiceVehicleCallback) {
                return super.onTransact(code, data, reply, flags);
            }
            // Each known code must start with the descriptor token; enforceInterface throws
            // SecurityException on a mismatch.
            data.enforceInterface(DESCRIPTOR);
            switch (code) {
                case TRANSACTION_registerSdkToLbsCallback: {
                    // Reads the callback binder and then the package name; asInterface turns a
                    // null binder back into a null callback.
                    boolean result = registerSdkToLbsCallback(
                            IHwSdkToLbsCallback.Stub.asInterface(data.readStrongBinder()), data.readString());
                    reply.writeNoException();
                    // Booleans travel as ints, 1 for true and 0 for false, and the proxy treats
                    // any non-zero int as true.
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_unregisterSdkToLbsCallback: {
                    boolean result = unregisterSdkToLbsCallback(
                            IHwSdkToLbsCallback.Stub.asInterface(data.readStrongBinder()), data.readString());
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_startBatch: {
                    boolean result = startBatch(data.readString());
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                // Void calls write only the no-exception marker, which the proxy's readException
                // consumes.
                case TRANSACTION_registerHwSdkToServiceBatchCallback:
                    registerHwSdkToServiceBatchCallback(
                            IHwSdkToServiceBatchCallback.Stub.asInterface(data.readStrongBinder()), data.readString());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_writeRemoteGpsData: {
                    boolean result = writeRemoteGpsData(data.readString());
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_addGeofence: {
                    // Builds the HmsGeofenceRequest objects with their CREATOR from the typed list
                    // the proxy wrote; the returned id array is written back as it is.
                    int[] result = addGeofence(data.createTypedArrayList(HmsGeofenceRequest.CREATOR), data.readString());
                    reply.writeNoException();
                    reply.writeIntArray(result);
                    return true;
                }
                case TRANSACTION_removeGeofence:
                    // Fence ids come first, then the package name, matching the proxy.
                    removeGeofence(data.createIntArray(), data.readString());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_registerHwSdkToServiceVehicleCallback:
                    registerHwSdkToServiceVehicleCallback(
                            IHwSdkToServiceVehicleCallback.Stub.asInterface(data.readStrongBinder()), data.readString());
                    reply.writeNoException();
                    return true;
                // The range check leaves code 9 as the only value that reaches default, so default
                // unregisters the vehicle callback.
                default:
                    unregisterHwSdkToServiceVehicleCallback(
                            IHwSdkToServiceVehicleCallback.Stub.asInterface(data.readStrongBinder()), data.readString());
                    reply.writeNoException();
                    return true;
            }
        }

        /**
         * Client side of the interface, holding the remote binder; each method delegates to call
         * with a writer for its arguments and a reader for its result.
         */
        static final class Proxy implements IHuaweiHiGeoService {
            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            /**
             * Sends one call; the data parcel is filled by the writer and the reply is handed to
             * the reader after the remote exception check.
             */
            private <T> T call(int code, ParcelWriter writer, ParcelReader<T> reader) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    // The token goes first so that the stub's enforceInterface accepts the call.
                    data.writeInterfaceToken(DESCRIPTOR);
                    writer.write(data);
                    // Flags 0 make a two-way call that blocks until the service replies.
                    this.remote.transact(code, data, reply, 0);
                    reply.readException();
                    return reader.read(reply);
                } finally {
                    // Both parcels are recycled on every path, including a failed transact or a
                    // failing reader.
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * A null callback is sent as a null binder instead of failing on asBinder.
             */
            private static IBinder binderOf(IInterface callback) {
                return callback != null ? callback.asBinder() : null;
            }

            @Override
            public boolean registerSdkToLbsCallback(IHwSdkToLbsCallback callback, String packageName)
                    throws RemoteException {
                // Writes the binder and then the name, the order in which the stub reads them.
                return call(TRANSACTION_registerSdkToLbsCallback, data -> {
                    data.writeStrongBinder(binderOf(callback));
                    data.writeString(packageName);
                }, reply -> reply.readInt() != 0);
            }

            @Override
            public boolean unregisterSdkToLbsCallback(IHwSdkToLbsCallback callback, String packageName)
                    throws RemoteException {
                return call(TRANSACTION_unregisterSdkToLbsCallback, data -> {
                    data.writeStrongBinder(binderOf(callback));
                    data.writeString(packageName);
                }, reply -> reply.readInt() != 0);
            }

            @Override
            public boolean startBatch(String packageName) throws RemoteException {
                // The package name is the only argument; the int reply becomes true when it is
                // non-zero.
                return call(TRANSACTION_startBatch, data -> data.writeString(packageName), reply -> reply.readInt() != 0);
            }

            @Override
            public void registerHwSdkToServiceBatchCallback(IHwSdkToServiceBatchCallback callback, String packageName)
                    throws RemoteException {
                // Void methods pass a reader that returns null; call still runs readException, so
                // a remote failure is thrown here.
                call(TRANSACTION_registerHwSdkToServiceBatchCallback, data -> {
                    data.writeStrongBinder(binderOf(callback));
                    data.writeString(packageName);
                }, reply -> null);
            }

            @Override
            public boolean writeRemoteGpsData(String gpsData) throws RemoteException {
                // Sends the GPS string as it is and reads the same 1-or-0 boolean reply.
                return call(TRANSACTION_writeRemoteGpsData, data -> data.writeString(gpsData), reply -> reply.readInt() != 0);
            }

            @Override
            public int[] addGeofence(List<HmsGeofenceRequest> requests, String packageName) throws RemoteException {
                // writeTypedList writes each request's own parcel form; the reply's int array is
                // read back with createIntArray, which the stub filled with writeIntArray.
                return call(TRANSACTION_addGeofence, data -> {
                    data.writeTypedList(requests);
                    data.writeString(packageName);
                }, Parcel::createIntArray);
            }

            @Override
            public void removeGeofence(int[] fenceIds, String packageName) throws RemoteException {
                call(TRANSACTION_removeGeofence, data -> {
                    // The ids are written as an int array, which the stub reads with
                    // createIntArray.
                    data.writeIntArray(fenceIds);
                    data.writeString(packageName);
                }, reply -> null);
            }

            @Override
            public void registerHwSdkToServiceVehicleCallback(IHwSdkToServiceVehicleCallback callback,
                    String packageName) throws RemoteException {
                // Uses the same binder-then-name layout as the batch callback registration.
                call(TRANSACTION_registerHwSdkToServiceVehicleCallback, data -> {
                    data.writeStrongBinder(binderOf(callback));
                    data.writeString(packageName);
                }, reply -> null);
            }

            @Override
            public void unregisterHwSdkToServiceVehicleCallback(IHwSdkToServiceVehicleCallback callback,
                    String packageName) throws RemoteException {
                call(TRANSACTION_unregisterHwSdkToServiceVehicleCallback, data -> {
                    data.writeStrongBinder(binderOf(callback));
                    data.writeString(packageName);
                }, reply -> null);
            }

            /**
             * Fills the data parcel after the token.
             */
            private interface ParcelWriter {
                void write(Parcel data);
            }

            /**
             * Maps the reply to the method's result, such as reply.readInt() != 0 for boolean
             * calls or null for void ones.
             */
            private interface ParcelReader<T> {
                T read(Parcel reply);
            }
        }
    }
}
