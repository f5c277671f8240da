/*
 * Binder contract for a stereo listener with six callbacks that return nothing: a state change
 * with a flag, start, stop, pause, resume, and a result with an int code, each carrying a reason
 * string. Stub maps transaction codes 1 to 6 back onto those methods. Proxy writes the interface
 * token and arguments and sends the matching code. asInterface picks a local Stub or a Proxy for a
 * given binder, and Default does nothing for every callback.
 */
package com.huawei.waudio;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IStereoListener extends android.os.IInterface {
    void onPause(String reason)
            throws RemoteException;

    void onResult(int result, String reason)
            throws RemoteException;

    void onResume(String reason)
            throws RemoteException;

    void onStart(String reason)
            throws RemoteException;

    void onStateChanged(boolean on, String reason)
            throws RemoteException;

    void onStop(String reason)
            throws RemoteException;

    /**
     * Base class for the receiving side; subclasses supply the six callbacks, and this class turns
     * incoming parcels into calls on them.
     */
    public static abstract class Stub extends Binder implements IStereoListener {
        /**
         * Returns the stub itself, so the binder handed to another process is this object.
         */
        public IBinder asBinder() {
            return this;
        }

        /**
         * Codes 1 to 6 map in order to onStateChanged, onStart, onStop, onPause, onResume and
         * onResult; these numbers must stay in step with the Proxy.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            // Only user transaction codes carry the interface token
            if (code > 0 && code <= 0xffffff) {
                data.enforceInterface("com.huawei.waudio.IStereoListener");
            }
            // INTERFACE_TRANSACTION lies outside the user range, so it skips the token check
            // above; it is answered with the descriptor below.
            if (code != INTERFACE_TRANSACTION) {
                switch (code) {
                    case 1:
                        // The boolean travels as an int and is read before the reason string, as
                        // the Proxy writes it; any nonzero value counts as true.
                        onStateChanged(data.readInt() != 0, data.readString());
                        // No return value is written, only the no-exception marker that the
                        // caller's readException expects.
                        reply.writeNoException();
                        break;
                    case 2:
                        onStart(data.readString());
                        reply.writeNoException();
                        break;
                    case 3:
                        onStop(data.readString());
                        reply.writeNoException();
                        break;
                    case 4:
                        onPause(data.readString());
                        reply.writeNoException();
                        break;
                    case 5:
                        onResume(data.readString());
                        reply.writeNoException();
                        break;
                    case 6:
                        onResult(data.readInt(), data.readString());
                        reply.writeNoException();
                        break;
                    default:
                        // Unknown codes fall through to Binder's own handling.
                        return super.onTransact(code, data, reply, flags);
                }
                return true;
            }
            reply.writeString("com.huawei.waudio.IStereoListener");
            return true;
        }

        /**
         * Caller-side implementation that forwards each callback over the wrapped binder and
         * recycles both parcels in finally blocks.
         */
        static final class Proxy implements IStereoListener {
            private IBinder remote;

            Proxy(IBinder binder) {
                remote = binder;
            }

            public final IBinder asBinder() {
                return remote;
            }

            /**
             * Sends code 1 with the flag encoded as 1 or 0, followed by the reason.
             */
            public final void onStateChanged(boolean on, String reason) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.huawei.waudio.IStereoListener");
                    int onValue;
                    if (on) {
                        onValue = 1;
                    } else {
                        onValue = 0;
                    }
                    _data.writeInt(onValue);
                    _data.writeString(reason);
                    // Flags 0 make the call two-way, so the caller waits until the listener's
                    // method has run, and readException can then rethrow an exception the listener
                    // reported.
                    remote.transact(1, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Sends code 2 with only the token and the reason; the Stub reads the reason after
             * enforcing the token.
             */
            public final void onStart(String reason) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.huawei.waudio.IStereoListener");
                    _data.writeString(reason);
                    remote.transact(2, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Code 3, with the same layout as onStart.
             */
            public final void onStop(String reason) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.huawei.waudio.IStereoListener");
                    _data.writeString(reason);
                    remote.transact(3, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Code 4, with the same layout as onStart.
             */
            public final void onPause(String reason) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.huawei.waudio.IStereoListener");
                    _data.writeString(reason);
                    remote.transact(4, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Code 5, with the same layout as onStart.
             */
            public final void onResume(String reason) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.huawei.waudio.IStereoListener");
                    _data.writeString(reason);
                    remote.transact(5, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Code 6; the result int is written before the reason, matching the Stub's read order.
             */
            public final void onResult(int result, String reason) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.huawei.waudio.IStereoListener");
                    _data.writeInt(result);
                    _data.writeString(reason);
                    remote.transact(6, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        /**
         * Registers this object under the descriptor so that queryLocalInterface on its own binder
         * finds it.
         */
        public Stub() {
            attachInterface(this, "com.huawei.waudio.IStereoListener");
        }

        /**
         * Returns null for a null binder and the local object when the binder lives in this
         * process and implements the interface; otherwise it returns a new Proxy on each call.
         */
        public static IStereoListener asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface iin = binder.queryLocalInterface("com.huawei.waudio.IStereoListener");
            if (iin == null || !(iin instanceof IStereoListener)) {
                return new Proxy(binder);
            }
            return (IStereoListener) iin;
        }
    }

    /**
     * No-op listener with no binder; every callback returns without effect.
     */
    class Default implements IStereoListener {
        @Override
        public final void onResult(int result, String reason) throws RemoteException {}

        @Override
        public final void onStart(String reason) throws RemoteException {}

        @Override
        public final void onStateChanged(boolean on, String reason) throws RemoteException {}

        @Override
        public IBinder asBinder() {
            return null;
        }

        @Override
        public final void onStop(String reason) throws RemoteException {}

        @Override
        public final void onPause(String reason) throws RemoteException {}

        @Override
        public final void onResume(String reason) throws RemoteException {}
    }
}
