/*
 * Binder contract for one remote callback, sendEvent, which takes three strings and an optional
 * Bundle and returns a boolean. Stub receives calls on the implementing side and unpacks the
 * arguments in a fixed order, and Proxy packs them in that same order on the calling side.
 * asInterface chooses between the local object and a Proxy, and Default answers false without any
 * IPC.
 */
package com.huawei.waudio;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IAutoStereoListener extends android.os.IInterface {
    boolean sendEvent(String version, String pkgName, String className, Bundle config)
            throws RemoteException;

    public static abstract class Stub extends Binder implements IAutoStereoListener {
        /**
         * Dispatches incoming transactions; only code 1 maps to sendEvent, and every other code in
         * the user range goes to Binder's own handler.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            // Only user transaction codes carry the interface token
            if (code <= 0 || code > 0xffffff) {
                // The descriptor query is answered with the interface name so a peer can check
                // what this binder implements.
                if (code != INTERFACE_TRANSACTION) {
                    return super.onTransact(code, data, reply, flags);
                } else {
                    reply.writeString("com.huawei.waudio.IAutoStereoListener");
                    return true;
                }
            } else {
                data.enforceInterface("com.huawei.waudio.IAutoStereoListener");
            }

            if (code != 1) {
                return super.onTransact(code, data, reply, flags);
            }
            // Arguments are read in the Proxy's write order: three strings, then an int flag where
            // nonzero means a Bundle follows. writeNoException must come before the result int
            // because the caller's readException consumes it first.
            boolean result = sendEvent(data.readString(), data.readString(), data.readString(), data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null);
            reply.writeNoException();
            reply.writeInt(result ? 1 : 0);
            return true;
        }

        static final class Proxy implements IAutoStereoListener {
            private IBinder remote;

            Proxy(IBinder iBinder) {
                remote = iBinder;
            }

            public final IBinder asBinder() {
                return remote;
            }

            /**
             * Blocks until the remote side replies; a zero result int yields false and any other
             * value yields true.
             */
            public final boolean sendEvent(String version, String pkgName, String className, Bundle config) throws RemoteException {
                boolean _result = true;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.huawei.waudio.IAutoStereoListener");
                    _data.writeString(version);
                    _data.writeString(pkgName);
                    _data.writeString(className);
                    if (config != null) {
                        _data.writeInt(1);
                        config.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // Flags 0 make this a two-way call, so the reply is filled before transact
                    // returns.
                    remote.transact(1, _data, _reply, 0);
                    _reply.readException();
                    if (_reply.readInt() == 0) {
                        _result = false;
                    }
                    return _result;
                } finally {
                    // Both parcels go back to the pool even when transact or readException throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        public Stub() {
            attachInterface(this, "com.huawei.waudio.IAutoStereoListener");
        }

        public static IAutoStereoListener asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface queryLocalInterface = iBinder.queryLocalInterface("com.huawei.waudio.IAutoStereoListener");
            // A local Stub in this process is returned directly so calls skip marshalling; any
            // other binder is wrapped in a new Proxy.
            if (queryLocalInterface == null || !(queryLocalInterface instanceof IAutoStereoListener)) {
                return new Proxy(iBinder);
            }
            return (IAutoStereoListener) queryLocalInterface;
        }
    }

    /**
     * Implementation that ignores events, reports false and has no binder behind it.
     */
    class Default implements IAutoStereoListener {
        @Override
        public final boolean sendEvent(String version, String pkgName, String className, Bundle config) throws RemoteException {
            return false;
        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    }
}
