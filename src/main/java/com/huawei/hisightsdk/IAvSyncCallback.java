/*
 * Binder plumbing for a one-method callback that delivers a sync type and an array of timestamps.
 * A receiver extends Stub and implements onAvSync, and onTransact unpacks incoming calls into it.
 * A sender gets its handle from asInterface, which returns the local Stub when the binder lives in
 * this process and otherwise wraps the binder in AvSyncCallbackProxy, which packs the same
 * arguments in the same order.
 */
package com.huawei.hisightsdk;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder contract through which the player sink reports A/V sync timestamps.
 */
public interface IAvSyncCallback extends IInterface {
    void onAvSync(int type, long[] stamps) throws RemoteException;

    abstract class Stub extends Binder implements IAvSyncCallback {
        private static final String DESCRIPTOR = "com.huawei.hisightsdk.IAvSyncCallback";
        static final int TRANSACTION_onAvSync = 1;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IAvSyncCallback asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface iInterface = binder.queryLocalInterface(DESCRIPTOR);
            if (iInterface == null || !(iInterface instanceof IAvSyncCallback)) {
                return new IAvSyncCallback.Stub.AvSyncCallbackProxy(binder);
            }
            return (IAvSyncCallback) iInterface;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Only user call codes are checked for the descriptor token; the descriptor query
            // below arrives without one.
            if (code > 0 && code <= IBinder.LAST_CALL_TRANSACTION) {
                data.enforceInterface(DESCRIPTOR);
            }
            // 1598968902 is the interface descriptor query
            if (code != 1598968902) {
                // Any code other than 1 and the descriptor query falls through to Binder's default
                // handling.
                if (code != TRANSACTION_onAvSync) {
                    return super.onTransact(code, data, reply, flags);
                }
                // Reads the int and then the long array, the order in which the proxy writes them.
                this.onAvSync(data.readInt(), data.createLongArray());
                reply.writeNoException();
                return true;
            }
            reply.writeString(DESCRIPTOR);
            return true;
        }

        static final class AvSyncCallbackProxy implements IAvSyncCallback {
            private IBinder remote;

            AvSyncCallbackProxy(IBinder iBinder) {
                this.remote = iBinder;
            }

            @Override
            public final IBinder asBinder() {
                return this.remote;
            }

            @Override
            public final void onAvSync(int type, long[] stamps) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    data.writeInt(type);
                    data.writeLongArray(stamps);
                    // Flags 0 make this a two-way call that blocks until the receiver replies;
                    // readException then rethrows any exception the receiver reported, and the
                    // finally recycles both parcels.
                    this.remote.transact(TRANSACTION_onAvSync, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
