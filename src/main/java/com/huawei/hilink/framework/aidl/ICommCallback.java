/*
 * Binder interface that sends a message (package name, status, error text and payload) one way
 * across processes. Stub is the receiving side: it unpacks incoming transactions and calls
 * onCommMessage. Proxy is the sending side and writes the same four values in the same order.
 * asInterface chooses between the local object and a Proxy.
 */
package com.huawei.hilink.framework.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ICommCallback extends IInterface {
    void onCommMessage(String packageName, int status, String errStr, String payload)
        throws RemoteException;

    public abstract class Stub extends Binder implements ICommCallback {
        private static final String DESCRIPTOR = "com.huawei.hilink.framework.aidl.ICommCallback";

        /**
         * Both sides must agree on this code, which is the first user transaction number.
         */
        static final int TRANSACTION_onCommMessage = (IBinder.FIRST_CALL_TRANSACTION + 0);

        public Stub() {
            // Registering the descriptor lets queryLocalInterface return this object when the
            // caller is in the same process.
            attachInterface(this, DESCRIPTOR);
        }

        public static ICommCallback asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            // A binder from this process yields the Stub itself, with no parceling, while a remote
            // binder gets a new Proxy on each call.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof ICommCallback))) {
                return ((ICommCallback) iin);
            }
            return new ICommCallback.Stub.Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
            throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_onCommMessage: {
                    // enforceInterface rejects a parcel whose interface token is not this
                    // descriptor; the reads then follow the Proxy's write order: string, int,
                    // string, string.
                    data.enforceInterface(DESCRIPTOR);
                    java.lang.String _arg0;
                    _arg0 = data.readString();
                    int _arg1;
                    _arg1 = data.readInt();
                    java.lang.String _arg2;
                    _arg2 = data.readString();
                    java.lang.String _arg3;
                    _arg3 = data.readString();
                    this.onCommMessage(_arg0, _arg1, _arg2, _arg3);
                    // Nothing is written to reply because the call is one way.
                    return true;
                }
                default:
            }
            return super.onTransact(code, data, reply, flags);
        }

        static final class Proxy implements ICommCallback {
            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void onCommMessage(String packageName, int status, String errStr,
                String payload) throws RemoteException {

                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(packageName);
                    data.writeInt(status);
                    data.writeString(errStr);
                    data.writeString(payload);

                    // FLAG_ONEWAY makes transact return without waiting for the receiver, so no
                    // reply parcel is passed.
                    remote.transact(Stub.TRANSACTION_onCommMessage, data, null,
                        IBinder.FLAG_ONEWAY);
                } finally {
                    // The parcel is recycled in finally so it goes back to the pool even when
                    // transact throws.
                    data.recycle();
                }
            }
        }
    }
}
