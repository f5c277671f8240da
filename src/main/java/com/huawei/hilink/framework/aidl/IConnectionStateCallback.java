/*
 * Binder interface that pushes connection state changes and state errors one way across processes.
 * Stub unpacks an incoming transaction, checks its interface token and calls
 * onConnectionStateChanged or onConnectionStateError according to the code. Proxy writes the token
 * and one int, then sends it without waiting. Both sides must use the same codes and argument
 * order.
 */
package com.huawei.hilink.framework.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * 平台连接状态回调接口
 */
public interface IConnectionStateCallback extends IInterface {
    /**
     * 以此方法返回链接状态
     *
     * @param state 连接状态
     * @throws RemoteException 远程异常
     */
    void onConnectionStateChanged(int state) throws RemoteException;

    /**
     * 以此方法返回链接状态出错信息
     *
     * @param errorCode 错误码
     * @throws RemoteException 远程异常
     */
    void onConnectionStateError(int errorCode) throws RemoteException;

    public abstract class Stub extends Binder implements IConnectionStateCallback {
        private static final String DESCRIPTOR =
            "com.huawei.hilink.framework.aidl.IConnectionStateCallback";

        /**
         * State changes use code FIRST_CALL_TRANSACTION + 0 and errors use + 1; swapping them
         * would route a state value to the error method.
         */
        static final int TRANSACTION_onConnectionStateChanged = (IBinder.FIRST_CALL_TRANSACTION
            + 0);

        static final int TRANSACTION_onConnectionStateError = (IBinder.FIRST_CALL_TRANSACTION + 1);

        public Stub() {
            // attachInterface registers this object under the descriptor, so asInterface in the
            // same process gets it back directly.
            attachInterface(this, DESCRIPTOR);
        }

        public static IConnectionStateCallback asInterface(IBinder obj) {
            // A null binder gives null rather than a Proxy wrapping nothing.
            if ((obj == null)) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof IConnectionStateCallback))) {
                return ((IConnectionStateCallback) iin);
            }
            return new IConnectionStateCallback.Stub.Proxy(obj);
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
                case TRANSACTION_onConnectionStateChanged: {
                    // The token check throws SecurityException when the parcel was written for a
                    // different interface.
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0;
                    _arg0 = data.readInt();
                    this.onConnectionStateChanged(_arg0);
                    return true;
                }
                case TRANSACTION_onConnectionStateError: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0;
                    _arg0 = data.readInt();
                    this.onConnectionStateError(_arg0);
                    return true;
                }
                default:
            }
            // Other codes, including unknown ones, are left to Binder.
            return super.onTransact(code, data, reply, flags);
        }

        static final class Proxy implements IConnectionStateCallback {
            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void onConnectionStateChanged(int connectionState) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(connectionState);
                    // With FLAG_ONEWAY the reply parcel is null and transact does not block on the
                    // receiving process.
                    remote.transact(Stub.TRANSACTION_onConnectionStateChanged, data, null,
                        IBinder.FLAG_ONEWAY);
                } finally {
                    // Recycled in finally so the pooled parcel is returned even if transact throws
                    // RemoteException.
                    data.recycle();
                }
            }

            @Override
            public void onConnectionStateError(int errorCode) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // The error code is the only payload after the token, matching the single
                    // readInt in onTransact.
                    data.writeInt(errorCode);
                    remote.transact(Stub.TRANSACTION_onConnectionStateError, data, null,
                        IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }
        }
    }
}
