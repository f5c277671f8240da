/*
 * Binder interface that reports a connection result, either alone or with an error code, one way
 * across processes. Stub receives transactions and dispatches them by code to the two methods.
 * Proxy sends them by writing the interface token and then the int arguments. The transaction
 * codes and the argument order are the contract between the two sides.
 */
package com.huawei.hilink.framework.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * 包装平台连接设备结果回调
 */
public interface IConnectResultCallback extends IInterface {
    /**
     * 通过此接口返回连接结果
     *
     * @param ret 连接结果
     * @throws RemoteException 远程异常
     */
    void onConnectResult(int ret) throws RemoteException;

    /**
     * 通过此接口返回连接结果及错误码
     *
     * @param ret    连接结果
     * @param actErr 连接结果错误码
     * @throws RemoteException 远程异常
     */
    void onConnectResultWithCode(int ret, int actErr) throws RemoteException;

    /**
     * IConnectResultCallback的Stub实现
     */
    public abstract class Stub extends Binder implements IConnectResultCallback {
        private static final String DESCRIPTOR =
            "com.huawei.hilink.framework.aidl.IConnectResultCallback";

        static final int TRANSACTION_onConnectResult = (IBinder.FIRST_CALL_TRANSACTION + 0);

        /**
         * Codes are numbered in method order from FIRST_CALL_TRANSACTION, so onConnectResult is +0
         * and onConnectResultWithCode is +1; renumbering breaks the match with the other process
         * unless both sides change.
         */
        static final int TRANSACTION_onConnectResultWithCode = (IBinder.FIRST_CALL_TRANSACTION + 1);

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * 将IBinder转换为IConnectResultCallback
         *
         * @param obj 入参
         * @return IConnectResultCallback返回类型
         */
        public static IConnectResultCallback asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            // A local object is returned as is, so calls in the same process skip parceling; any
            // other binder is wrapped in a new Proxy.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof IConnectResultCallback))) {
                return ((IConnectResultCallback) iin);
            }
            return new IConnectResultCallback.Stub.Proxy(obj);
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
                    // Answers the standard interface-descriptor query with this interface's name.
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_onConnectResult: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0;
                    _arg0 = data.readInt();
                    this.onConnectResult(_arg0);
                    return (true);
                }
                case TRANSACTION_onConnectResultWithCode: {
                    // The two ints are read as result then code, the order in which the Proxy
                    // writes them.
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0;
                    _arg0 = data.readInt();
                    int _arg1;
                    _arg1 = data.readInt();
                    this.onConnectResultWithCode(_arg0, _arg1);
                    // One-way calls expect no reply, so reply is left untouched and true marks the
                    // code as handled.
                    return (true);
                }
                default:
            }
            // Codes not listed fall through to Binder's own handling.
            return super.onTransact(code, data, reply, flags);
        }

        static final class Proxy implements IConnectResultCallback {
            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void onConnectResult(int ret) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(ret);
                    // The call is one way: transact returns once the data is queued, and a failure
                    // in the receiver does not come back here.
                    remote.transact(Stub.TRANSACTION_onConnectResult, data, null,
                        IBinder.FLAG_ONEWAY);
                } finally {
                    // Recycling in finally returns the parcel to the pool on both success and
                    // exception.
                    data.recycle();
                }
            }

            @Override
            public void onConnectResultWithCode(int ret, int actErr) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(ret);
                    data.writeInt(actErr);
                    remote.transact(Stub.TRANSACTION_onConnectResultWithCode, data, null,
                        IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }
        }
    }
}
