/*
 * Binder plumbing for a single call that passes an event type, a length and a byte array and
 * returns an int. A receiver extends Stub and implements updateDisplayInfo; onTransact unpacks the
 * arguments, calls the method and writes the int back. A caller gets its handle from asInterface:
 * the local Stub within the same process, or a DisplayInfoChangeProcessorProxy around a remote
 * binder.
 */
package com.huawei.hisightsdk;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder contract through which the player sink hands display information changes (an event type
 * and its bytes) to the sink device.
 */
public interface IDisplayInfoChangeProcessor extends IInterface {
    int updateDisplayInfo(int eventType, int length, byte[] data) throws RemoteException;

    abstract class Stub extends Binder implements IDisplayInfoChangeProcessor {
        private static final String DESCRIPTOR = "com.huawei.hisightsdk.IDisplayInfoChangeProcessor";
        static final int TRANSACTION_updateDisplayInfo = 1;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder gives a null handle.
         */
        public static IDisplayInfoChangeProcessor asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface iInterface = binder.queryLocalInterface(DESCRIPTOR);
            if (iInterface == null || !(iInterface instanceof IDisplayInfoChangeProcessor)) {
                return new IDisplayInfoChangeProcessor.Stub.DisplayInfoChangeProcessorProxy(binder);
            }
            return (IDisplayInfoChangeProcessor) iInterface;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Only user call codes must carry the descriptor token; the descriptor query is
            // answered without one.
            if (code > 0 && code <= IBinder.LAST_CALL_TRANSACTION) {
                data.enforceInterface(DESCRIPTOR);
            }
            // 1598968902 is the interface descriptor query
            if (code != 1598968902) {
                // Any other code goes to Binder's default handling.
                if (code != TRANSACTION_updateDisplayInfo) {
                    return super.onTransact(code, data, reply, flags);
                }
                // Arguments are read in the order the proxy writes them: event type, length, then
                // the bytes. The length is passed on as it was given.
                int result = this.updateDisplayInfo(data.readInt(), data.readInt(), data.createByteArray());
                reply.writeNoException();
                // The result follows the no-exception marker, which the proxy's readException
                // consumes before it reads the int.
                reply.writeInt(result);
                return true;
            }
            reply.writeString(DESCRIPTOR);
            return true;
        }

        static final class DisplayInfoChangeProcessorProxy implements IDisplayInfoChangeProcessor {
            private IBinder remote;

            DisplayInfoChangeProcessorProxy(IBinder iBinder) {
                this.remote = iBinder;
            }

            @Override
            public final IBinder asBinder() {
                return this.remote;
            }

            @Override
            public final int updateDisplayInfo(int eventType, int length, byte[] data) throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken(Stub.DESCRIPTOR);
                    parcel.writeInt(eventType);
                    parcel.writeInt(length);
                    parcel.writeByteArray(data);
                    // Blocks until the receiver replies; readException rethrows a remote exception
                    // before the int is read, and the finally recycles both parcels on every path.
                    this.remote.transact(TRANSACTION_updateDisplayInfo, parcel, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    parcel.recycle();
                }
            }
        }
    }
}
