/*
 * Defines the binder contract for five event callbacks, in two halves that must agree byte for
 * byte. The proxy writes the interface token and then the arguments into a Parcel and makes a
 * blocking call. The stub checks the token, reads the arguments back in the same order and calls
 * its own implementation. A nullable parcelable goes over the wire as an int flag (1 present, 0
 * null) followed by its contents, and a boolean goes as an int 1 or 0. asInterface chooses between
 * the local object and a proxy, so code in the same process skips parceling.
 */
package com.huawei.android.airsharing.client;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.huawei.android.airsharing.api.Event;
import com.huawei.android.airsharing.api.ProjectionDevice;

/**
 * Binder contract through which the cast service reports events to a client: one transaction code
 * per callback of ICastEventListener.
 */
public interface IAidlHwListener extends IInterface {
    /**
     * The boolean result travels back as an int in the reply, so this is the only callback whose
     * caller learns anything beyond success or an exception.
     */
    boolean onEvent(int eventId, String type) throws RemoteException;

    /**
     * A null event is sent as a 0 flag and delivered as null.
     */
    void onEventHandle(Event event) throws RemoteException;

    void onProjectionDeviceUpdate(int eventId, ProjectionDevice device) throws RemoteException;

    void onMirrorUpdate(int eventId, String projectionDeviceId, String windowName, int status,
            boolean extendDisplayUsed) throws RemoteException;

    void onDisplayUpdate(int eventId, String projectionDeviceId, String windowName, int status)
            throws RemoteException;

    /**
     * A subclass such as EventListenerAgent supplies the five callbacks; the stub only decodes
     * transactions and routes them by code.
     */
    abstract class Stub extends Binder implements IAidlHwListener {
        /**
         * Both ends must use this exact string: writeInterfaceToken on the sending side and
         * enforceInterface here compare it, and a mismatch makes the call fail.
         */
        private static final String DESCRIPTOR = "com.huawei.android.airsharing.client.IAidlHwListener";
        /**
         * These codes are shared by the proxy and the stub; renumbering one side alone sends a
         * call to the wrong method.
         */
        static final int TRANSACTION_onEvent = 1;
        static final int TRANSACTION_onEventHandle = 2;
        static final int TRANSACTION_onProjectionDeviceUpdate = 3;
        static final int TRANSACTION_onMirrorUpdate = 4;
        static final int TRANSACTION_onDisplayUpdate = 5;

        public Stub() {
            // Registering the descriptor lets queryLocalInterface return this object to callers in
            // the same process.
            attachInterface(this, DESCRIPTOR);
        }

        public static IAidlHwListener asInterface(IBinder binder) {
            // No binder, such as before a service connects, yields no interface rather than a
            // proxy around null.
            if (binder == null) {
                return null;
            }
            IInterface iInterface = binder.queryLocalInterface(DESCRIPTOR);
            // In the same process the object itself is returned, so calls run directly on the
            // caller's thread.
            if (iInterface instanceof IAidlHwListener) {
                return (IAidlHwListener) iInterface;
            }
            // Across processes every call goes through Parcels to the remote binder.
            return new HwListenerProxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // Answers the standard descriptor query without any token check.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_onEvent: {
                    data.enforceInterface(DESCRIPTOR);
                    // eventId is read before type because the proxy writes them in that order;
                    // Java evaluates the arguments left to right.
                    boolean handled = onEvent(data.readInt(), data.readString());
                    reply.writeNoException();
                    // The exception status comes first because the proxy calls readException
                    // before it reads the result.
                    reply.writeInt(handled ? 1 : 0);
                    return true;
                }
                case TRANSACTION_onEventHandle:
                    data.enforceInterface(DESCRIPTOR);
                    // The leading int flag decides whether an Event follows; 0 gives null without
                    // reading any further.
                    onEventHandle(data.readInt() != 0 ? Event.CREATOR.createFromParcel(data) : null);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onProjectionDeviceUpdate: {
                    data.enforceInterface(DESCRIPTOR);
                    int eventId = data.readInt();
                    // The parcel holds eventId, then the null flag, then the device if the flag is
                    // nonzero.
                    onProjectionDeviceUpdate(eventId,
                            data.readInt() != 0 ? ProjectionDevice.CREATOR.createFromParcel(data) : null);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onMirrorUpdate:
                    data.enforceInterface(DESCRIPTOR);
                    // Reads int, string, string, int, int in the order the proxy writes them; a
                    // nonzero last int means extendDisplayUsed is true.
                    onMirrorUpdate(data.readInt(), data.readString(), data.readString(), data.readInt(),
                            data.readInt() != 0);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onDisplayUpdate:
                    data.enforceInterface(DESCRIPTOR);
                    onDisplayUpdate(data.readInt(), data.readString(), data.readString(), data.readInt());
                    reply.writeNoException();
                    return true;
                default:
                    // Codes not listed here fall through to Binder's default handling.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * Each method obtains two Parcels, writes the token and arguments, transacts, reads back
         * the exception status and recycles both Parcels.
         */
        static final class HwListenerProxy implements IAidlHwListener {
            private final IBinder remote;

            HwListenerProxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                // Returning the remote binder lets the proxy be passed on or unwrapped like the
                // original binder.
                return remote;
            }

            @Override
            public boolean onEvent(int eventId, String type) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(eventId);
                    data.writeString(type);
                    // Flags 0 make this a two-way call, so the caller blocks until the remote
                    // onTransact returns.
                    remote.transact(TRANSACTION_onEvent, data, reply, 0);
                    // Rethrows any exception the remote side wrote; it must come before reading
                    // the result int.
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    // Recycling in finally returns both Parcels to the pool even when transact or
                    // readException throws.
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onEventHandle(Event event) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (event != null) {
                        // The flag 1 tells the stub that a parcelled Event follows.
                        data.writeInt(1);
                        event.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    remote.transact(TRANSACTION_onEventHandle, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onProjectionDeviceUpdate(int eventId, ProjectionDevice device) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(eventId);
                    // A null device is sent as a lone 0 flag after eventId.
                    if (device != null) {
                        data.writeInt(1);
                        device.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    remote.transact(TRANSACTION_onProjectionDeviceUpdate, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onMirrorUpdate(int eventId, String projectionDeviceId, String windowName, int status,
                    boolean extendDisplayUsed) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(eventId);
                    data.writeString(projectionDeviceId);
                    data.writeString(windowName);
                    data.writeInt(status);
                    // The boolean is sent as 1 or 0, and the stub's nonzero check decodes it.
                    data.writeInt(extendDisplayUsed ? 1 : 0);
                    remote.transact(TRANSACTION_onMirrorUpdate, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onDisplayUpdate(int eventId, String projectionDeviceId, String windowName, int status)
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(eventId);
                    data.writeString(projectionDeviceId);
                    data.writeString(windowName);
                    data.writeInt(status);
                    remote.transact(TRANSACTION_onDisplayUpdate, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
