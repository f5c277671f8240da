/*
 * Binder callback type that declares no methods of its own. Stub answers only the descriptor
 * query, and asInterface wraps a binder from another process in a proxy that carries no calls.
 * Both sides can exchange it as a binder and identify it by its descriptor, but no method calls
 * travel over it.
 */
package com.huawei.lbs;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Interface for kit sdk callback.
 *
 */
public interface IHwSdkToLbsCallback extends IInterface {

    abstract class Stub extends Binder implements IHwSdkToLbsCallback {

        /**
         * Descriptor used for attachInterface, queryLocalInterface and the descriptor query reply.
         */
        private static final String DESCRIPTOR = "com.huawei.lbs.IHwSdkToLbsCallback";

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * 将IBinder对象转换成IHwSdkToLbsCallback接口.
         *
         * @return
         *          <code>null</code>: binder为空，<code>IHwSdkToLbsCallback</code>: 转换成功.
         */
        public static IHwSdkToLbsCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            /* 同一进程时直接返回本地接口，否则创建代理 */
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if ((iin != null && iin instanceof IHwSdkToLbsCallback)) {
                return (IHwSdkToLbsCallback)iin;
            }
            return new LbsCallbackProxy(obj);
        }

        @Override
        public IBinder asBinder() {
            // The Stub itself is the binder, so a local instance is passed as itself.
            return this;
        }

        /**
         * 只处理接口描述符查询.
         */
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Proxy for a binder from another process; having no interface methods, it only hands back
         * the wrapped binder.
         */
        static final class LbsCallbackProxy implements IHwSdkToLbsCallback {

            private IBinder remote;

            LbsCallbackProxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }
        }
    }
}
