/*
 * Lets one process deliver an event, an int id plus a string, to a handler in another process over
 * Binder and get a boolean back. Stub.asInterface hands back the local Stub when the binder lives
 * in this process and otherwise wraps it in EventListenerProxy. The proxy writes the interface
 * token, the int and the string. On the receiving side Stub.onTransact checks the token, reads the
 * values in the same order, runs handleEvent and replies with a status header and 0 or 1. Default
 * answers false and has no binder.
 */
package com.huawei.hisightsdk;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IEventListener extends IInterface {
    boolean handleEvent(int eventId, String eventInfo) throws RemoteException;

    abstract class Stub extends Binder implements IEventListener {
        private static final String DESCRIPTOR = "com.huawei.hisightsdk.IEventListener";
        /**
         * The proxy sends this code and onTransact tests for it, so both must use the same value.
         */
        static final int TRANSACTION_handleEvent = 1;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IEventListener asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface iInterface = binder.queryLocalInterface(DESCRIPTOR);
            if (iInterface == null || !(iInterface instanceof IEventListener)) {
                return new IEventListener.Stub.EventListenerProxy(binder);
            }
            return (IEventListener) iInterface;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // enforceInterface throws SecurityException when the leading token is not DESCRIPTOR.
            // The descriptor query code is above LAST_CALL_TRANSACTION, so it skips this check.
            if (code > 0 && code <= IBinder.LAST_CALL_TRANSACTION) {
                data.enforceInterface(DESCRIPTOR);
            }
            // 1598968902 is the interface descriptor query
            if (code != 1598968902) {
                if (code != TRANSACTION_handleEvent) {
                    return super.onTransact(code, data, reply, flags);
                }
                // The int is read before the string, which is the order the proxy writes them.
                boolean handleEvent = this.handleEvent(data.readInt(), data.readString());
                reply.writeNoException();
                reply.writeInt(handleEvent ? 1 : 0);
                return true;
            }
            reply.writeString(DESCRIPTOR);
            return true;
        }

        static final class EventListenerProxy implements IEventListener {
            private IBinder remote;

            EventListenerProxy(IBinder iBinder) {
                this.remote = iBinder;
            }

            @Override
            public final IBinder asBinder() {
                return this.remote;
            }

            @Override
            public final boolean handleEvent(int eventId, String eventInfo) throws RemoteException {
                boolean flag = false;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    data.writeInt(eventId);
                    data.writeString(eventInfo);
                    this.remote.transact(TRANSACTION_handleEvent, data, reply, 0);
                    reply.readException();
                    int readInt = reply.readInt();
                    // Any non-zero int counts as true, and onTransact writes only 1 or 0.
                    if (readInt != 0) {
                        flag = true;
                    }
                    return flag;
                } finally {
                    // Both pooled parcels are recycled even when transact or readException throws.
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }

    class Default implements IEventListener {
        @Override
        public IBinder asBinder() {
            return null;
        }

        @Override
        public final boolean handleEvent(int eventId, String eventInfo) throws RemoteException {
            return false;
        }
    }
}
