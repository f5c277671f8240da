/*
 * Delivers one filled shared-memory buffer and a parameter map across a binder in a single two-way
 * call. The producing side holds a Proxy from asInterface and calls onVirCameraBufferDone. The
 * receiving side extends Stub; its onTransact unpacks the buffer and the map and calls its own
 * implementation. A null buffer travels as a 0 marker and arrives as null, so the implementation
 * can be handed null.
 */
package com.huawei.dmsdpsdk;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.SharedMemory;
import java.util.Map;

/**
 * A filled virtual camera buffer with its frame parameters (transaction 1).
 */
public interface ICameraDataCallback extends IInterface {
    void onVirCameraBufferDone(SharedMemory buffer, Map<String, Object> params) throws RemoteException;

    abstract class Stub extends Binder implements ICameraDataCallback {
        /**
         * Written by the Proxy's writeInterfaceToken and checked by enforceInterface; a mismatch
         * throws SecurityException before anything is read.
         */
        private static final String DESCRIPTOR = "com.huawei.dmsdpsdk.ICameraDataCallback";

        /**
         * The code both ends must share; if it differs, the call falls through to
         * Binder.onTransact.
         */
        static final int TRANSACTION_onVirCameraBufferDone = 1;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * A binder of this process gives the local object; any other is wrapped in a Proxy.
         */
        public static ICameraDataCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof ICameraDataCallback) {
                return (ICameraDataCallback) iin;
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
            switch (code) {
                case TRANSACTION_onVirCameraBufferDone: {
                    data.enforceInterface(DESCRIPTOR);
                    // Reads the marker the Proxy wrote: 1 means SharedMemory data follows, 0 means
                    // the buffer is null.
                    SharedMemory _buffer = data.readInt() != 0 ? SharedMemory.CREATOR.createFromParcel(data) : null;
                    // Rebuilds the map after the buffer, matching the Proxy's write order, and
                    // loads Parcelable values with the implementing class's loader.
                    Map<String, Object> _params = data.readHashMap(getClass().getClassLoader());
                    onVirCameraBufferDone(_buffer, _params);
                    // Reached only after the implementation has returned normally; the reply then
                    // holds just the exception header.
                    reply.writeNoException();
                    return true;
                }
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements ICameraDataCallback {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void onVirCameraBufferDone(SharedMemory buffer, Map<String, Object> params) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if (buffer != null) {
                        _data.writeInt(1);
                        // SharedMemory is parcelled as a file descriptor, which the binder passes
                        // on to the receiving process.
                        buffer.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // Written after the buffer so the Stub's reads line up; every map value must
                    // be a type Parcel can write.
                    _data.writeMap(params);
                    // Flags 0 makes this a two-way call, so the producer waits until the
                    // receiver's implementation has finished.
                    remote.transact(TRANSACTION_onVirCameraBufferDone, _data, _reply, 0);
                    // Rethrows any exception the receiving side reported.
                    _reply.readException();
                } finally {
                    // Both parcels are recycled whether or not the transaction succeeded.
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
