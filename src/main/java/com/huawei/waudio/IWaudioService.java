/*
 * Binder contract for the audio service. Clients ask whether it is enabled or running, start
 * stereo with an id, optional Bundle and listener, apply or query parameters in a Bundle, register
 * the two listener kinds under an id, and send events. Stub turns transaction codes 1 to 8 into
 * calls on the implementation, while Proxy writes the same arguments in the same order and reads
 * back a boolean or just the exception marker. asInterface returns a local object or a Proxy,
 * _HwParcel supplies the null-aware Bundle encoding both sides share, and Default answers false or
 * does nothing.
 */
package com.huawei.waudio;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public interface IWaudioService extends android.os.IInterface {
    boolean applyParams(Bundle config) throws RemoteException;

    boolean isEnabled() throws RemoteException;

    boolean isRunning() throws RemoteException;

    boolean queryParams(Bundle config) throws RemoteException;

    void registerAutoStereoListener(String id, IAutoStereoListener listener)
            throws RemoteException;

    void registerStereoListener(String id, IStereoListener listener)
            throws RemoteException;

    boolean sendEvent(String tag, String pkgName, String className, Bundle extras)
            throws RemoteException;

    boolean startStereo(String id, Bundle config, IStereoListener listener)
            throws RemoteException;

    /**
     * Receiving side of the service; subclasses implement the eight methods, and this class
     * decodes parcels into calls on them.
     */
    public static abstract class Stub extends Binder implements IWaudioService {
        public Stub() {
            attachInterface(this, "com.huawei.waudio.IWaudioService");
        }

        /**
         * Codes: 1 isEnabled, 2 startStereo, 3 isRunning, 4 applyParams, 5
         * registerAutoStereoListener, 6 registerStereoListener, 7 queryParams, 8 sendEvent; the
         * Proxy must send the same numbers.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            // Only user transaction codes carry the interface token
            if (code <= 0 || code > 0xffffff) {
                // Outside the user range only the descriptor query is handled here; other codes go
                // to Binder without a token check.
                if (code != INTERFACE_TRANSACTION) {
                    return super.onTransact(code, data, reply, flags);
                } else {
                    reply.writeString("com.huawei.waudio.IWaudioService");
                    return true;
                }
            } else {
                data.enforceInterface("com.huawei.waudio.IWaudioService");
            }

            switch (code) {
                case 1:
                    boolean isEnabled = isEnabled();
                    reply.writeNoException();
                    // Booleans go back as 1 or 0 after the no-exception marker, the order in which
                    // the Proxy reads them.
                    reply.writeInt(isEnabled ? 1 : 0);
                    return true;
                case 2:
                    // Reads the id, then the flagged Bundle, then a binder that asInterface turns
                    // into a local listener or a Proxy; a null binder yields a null listener.
                    boolean isStarted = startStereo(data.readString(), _HwParcel.readNullable(data, Bundle.CREATOR), IStereoListener.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    reply.writeInt(isStarted ? 1 : 0);
                    return true;
                case 3:
                    boolean isRunning = isRunning();
                    reply.writeNoException();
                    reply.writeInt(isRunning ? 1 : 0);
                    return true;
                case 4:
                    // applyParams receives the decoded Bundle, or null when the flag was 0.
                    boolean isApplied = applyParams(_HwParcel.readNullable(data, Bundle.CREATOR));
                    reply.writeNoException();
                    reply.writeInt(isApplied ? 1 : 0);
                    return true;
                case 5:
                    // Registration calls reply with the no-exception marker alone and no result
                    // int.
                    registerAutoStereoListener(data.readString(), IAutoStereoListener.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case 6:
                    registerStereoListener(data.readString(), IStereoListener.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case 7:
                    // The implementation works on a Bundle decoded from the parcel, and only the
                    // boolean is written back.
                    boolean isQueried = queryParams(_HwParcel.readNullable(data, Bundle.CREATOR));
                    reply.writeNoException();
                    reply.writeInt(isQueried ? 1 : 0);
                    return true;
                case 8:
                    // Three strings come before the flagged Bundle, matching the Proxy's write
                    // order.
                    boolean isSent = sendEvent(data.readString(), data.readString(), data.readString(), _HwParcel.readNullable(data, Bundle.CREATOR));
                    reply.writeNoException();
                    reply.writeInt(isSent ? 1 : 0);
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * A null binder gives null. A binder from this process that implements the interface is
         * returned as is, so calls run directly without parceling; anything else is wrapped in a
         * new Proxy.
         */
        public static IWaudioService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface("com.huawei.waudio.IWaudioService");
            if (iin == null || !(iin instanceof IWaudioService)) {
                return new Proxy(obj);
            }
            return (IWaudioService) iin;
        }

        /**
         * Caller-side implementation. Every method writes the token first, sends its code as a
         * two-way call, rethrows any reported exception through readException and recycles both
         * parcels in finally.
         */
        static final class Proxy implements IWaudioService {
            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            public final IBinder asBinder() {
                return this.remote;
            }

            public final void registerAutoStereoListener(String id, IAutoStereoListener listener) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.huawei.waudio.IWaudioService");
                    _data.writeString(id);
                    // writeStrongInterface sends the listener's binder so the service can call
                    // back into this process; a null listener is written as a null binder.
                    _data.writeStrongInterface(listener);
                    this.remote.transact(5, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public final void registerStereoListener(String id, IStereoListener listener) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.huawei.waudio.IWaudioService");
                    _data.writeString(id);
                    _data.writeStrongInterface(listener);
                    this.remote.transact(6, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Returns true unless the reply int is 0, the same test the other boolean methods make
             * in the opposite form.
             */
            public final boolean sendEvent(String tag, String pkgName, String className, Bundle extras) throws RemoteException {
                boolean result = true;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.huawei.waudio.IWaudioService");
                    _data.writeString(tag);
                    _data.writeString(pkgName);
                    _data.writeString(className);
                    // The Bundle goes after a presence flag, so a null extras is sent as flag 0
                    // with nothing following.
                    _HwParcel.writeNullable(_data, extras);
                    this.remote.transact(8, _data, _reply, 0);
                    _reply.readException();
                    if (_reply.readInt() == 0) {
                        result = false;
                    }
                    return result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Only the boolean comes back; config is written into the parcel and never read back
             * from the reply, so this method leaves the caller's Bundle as it was.
             */
            public final boolean queryParams(Bundle config) throws RemoteException {
                boolean result = false;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.huawei.waudio.IWaudioService");
                    _HwParcel.writeNullable(_data, config);
                    this.remote.transact(7, _data, _reply, 0);
                    _reply.readException();
                    if (_reply.readInt() != 0) {
                        result = true;
                    }
                    return result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Writes the id, the flagged config and the listener's binder in the order that case 2
             * of onTransact reads them.
             */
            public final boolean startStereo(String id, Bundle config, IStereoListener listener) throws RemoteException {
                boolean result = false;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.huawei.waudio.IWaudioService");
                    _data.writeString(id);
                    _HwParcel.writeNullable(_data, config);
                    _data.writeStrongInterface(listener);
                    this.remote.transact(2, _data, _reply, 0);
                    _reply.readException();
                    if (_reply.readInt() != 0) {
                        result = true;
                    }
                    return result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * The request carries only the token; the answer is the reply int, with nonzero
             * meaning true.
             */
            public final boolean isEnabled() throws RemoteException {
                boolean result = false;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.huawei.waudio.IWaudioService");
                    this.remote.transact(1, _data, _reply, 0);
                    _reply.readException();
                    if (_reply.readInt() != 0) {
                        result = true;
                    }
                    return result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Same shape as isEnabled, with code 3.
             */
            public final boolean isRunning() throws RemoteException {
                boolean result = false;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.huawei.waudio.IWaudioService");
                    this.remote.transact(3, _data, _reply, 0);
                    _reply.readException();
                    if (_reply.readInt() != 0) {
                        result = true;
                    }
                    return result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Code 4 with the flagged config; as with queryParams, the Bundle is not updated from
             * the reply.
             */
            public final boolean applyParams(Bundle config) throws RemoteException {
                boolean result = false;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.huawei.waudio.IWaudioService");
                    _HwParcel.writeNullable(_data, config);
                    this.remote.transact(4, _data, _reply, 0);
                    _reply.readException();
                    if (_reply.readInt() != 0) {
                        result = true;
                    }
                    return result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }

    /**
     * Implementation with no binder: boolean methods return false and registrations are ignored.
     */
    class Default implements IWaudioService {
        @Override
        public final void registerAutoStereoListener(String id, IAutoStereoListener listener) throws RemoteException {}

        @Override
        public final void registerStereoListener(String id, IStereoListener listener) throws RemoteException {}

        @Override
        public final boolean isEnabled() throws RemoteException {
            return false;
        }

        @Override
        public final boolean applyParams(Bundle config) throws RemoteException {
            return false;
        }

        @Override
        public final boolean startStereo(String id, Bundle config, IStereoListener listener) throws RemoteException {
            return false;
        }

        @Override
        public final boolean sendEvent(String tag, String pkgName, String className, Bundle extras) throws RemoteException {
            return false;
        }

        @Override
        public IBinder asBinder() {
            return null;
        }

        @Override
        public final boolean isRunning() throws RemoteException {
            return false;
        }

        @Override
        public final boolean queryParams(Bundle config) throws RemoteException {
            return false;
        }
    }

    // A leading int flag tells whether a parcelable follows (1) or it is null (0)
    final class _HwParcel {
        /**
         * Writes the flag, then the value's own fields with flags 0; the reader must call
         * readNullable at the same position to stay aligned.
         */
        static <T extends Parcelable> void writeNullable(Parcel parcel, T value) {
            if (value != null) {
                parcel.writeInt(1);
                value.writeToParcel(parcel, 0);
            } else {
                parcel.writeInt(0);
            }
        }

        /**
         * Any nonzero flag means a value is present; for example, a flag of 0 returns null after
         * consuming just four bytes, so the next read starts right after the flag.
         */
        static <T> T readNullable(Parcel parcel, Parcelable.Creator<T> creator) {
            return parcel.readInt() != 0 ? creator.createFromParcel(parcel) : null;
        }
    }
}
