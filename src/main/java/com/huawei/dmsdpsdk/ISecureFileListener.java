/*
 * Declares a binder interface with no methods: the Stub only answers the descriptor query and the
 * Proxy only wraps a binder. An implementation is useful only as a binder object that can be
 * passed to, and held by, another process.
 */
package com.huawei.dmsdpsdk;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Secure file listener an app hands to the sink service; the service only keeps it.
 */
public interface ISecureFileListener extends IInterface {
    abstract class Stub extends Binder implements ISecureFileListener {
        /**
         * Returned for the descriptor query and matched by queryLocalInterface in asInterface.
         */
        private static final String DESCRIPTOR = "com.huawei.dmsdpsdk.ISecureFileListener";


        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * A binder of this process gives the local object; any other is wrapped in a Proxy.
         */
        public static ISecureFileListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof ISecureFileListener) {
                return (ISecureFileListener) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // No codes are defined, so every transaction other than the descriptor query goes to
            // Binder's default handling.
            switch (code) {
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements ISecureFileListener {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                // The wrapped binder is the whole of the Proxy's state, and no calls are made
                // through it.
                return remote;
            }
        }
    }
}
