/*
 * Carries camera callbacks between processes over Android Binder. A caller holding a remote
 * IBinder goes through Stub.asInterface, which returns a Proxy. The Proxy writes each call into a
 * Parcel: first the interface token, then the arguments in declaration order, and sends it with a
 * fixed transaction code (1 error, 2 preview size, 3 status, 4 stopped). The receiving side
 * subclasses Stub, whose onTransact reads the arguments back in that same order and calls the
 * matching abstract method. Proxy and Stub must agree on codes and argument order, because nothing
 * else in the parcel identifies the fields. Default implements every callback as a no-op.
 */
package com.huawei.common.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface HwCameraListener extends IInterface
{

    void onCameraError(int type, String value)
        throws RemoteException;

    void onPreviewSize(int width, int height, int fps)
        throws RemoteException;

    void onCameraStatus(int orientation)
        throws RemoteException;

    void onCameraStopped()
        throws RemoteException;

    public static abstract class Stub extends Binder
        implements HwCameraListener
    {

        /**
         * Returns null for a null binder. If the binder was attached in this process under this
         * descriptor, the local object is returned as is, so calls skip marshalling; otherwise the
         * binder is wrapped in a Proxy that transacts.
         */
        public static HwCameraListener asInterface(IBinder binder)
        {
            if(binder == null)
                return null;
            IInterface localInterface = binder.queryLocalInterface("com.huawei.common.service.HwCameraListener");
            if(localInterface != null && (localInterface instanceof HwCameraListener))
                return (HwCameraListener)localInterface;
            else
                return new Proxy(binder);
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
            throws RemoteException
        {
            // only user transaction codes carry the interface token
            if(code > 0 && code <= 0xffffff)
                data.enforceInterface("com.huawei.common.service.HwCameraListener");
            // Each case reads fields in exactly the order the matching Proxy method wrote them.
            // For onPreviewSize that is width, height, then fps; swapping two reads would silently
            // swap the values.
            switch(code)
            {
            default:
                // Codes not handled below, including system transaction codes, go to Binder's own
                // handling.
                return super.onTransact(code, data, reply, flags);

            // IBinder.INTERFACE_TRANSACTION
            case 1598968902: 
                reply.writeString("com.huawei.common.service.HwCameraListener");
                return true;

            case 1:
                // If the sender passed a null string, readString gives null back to the callback.
                onCameraError(data.readInt(), data.readString());
                // Writes the success header that the Proxy consumes with readException before it
                // returns.
                reply.writeNoException();
                return true;

            case 2:
                onPreviewSize(data.readInt(), data.readInt(), data.readInt());
                reply.writeNoException();
                return true;

            case 3:
                onCameraStatus(data.readInt());
                reply.writeNoException();
                return true;

            case 4:
                onCameraStopped();
                // Breaks rather than returning, so the shared tail below writes the success
                // header; the reply ends up the same as in the other cases.
                break;
            }
            reply.writeNoException();
            return true;
        }

        public IBinder asBinder()
        {
            return this;
        }

        public Stub()
        {
            // Registers this object under the descriptor so that queryLocalInterface in
            // asInterface finds it when caller and receiver share a process.
            attachInterface(this, "com.huawei.common.service.HwCameraListener");
        }

        static final class Proxy
            implements HwCameraListener
        {

            public final void onCameraError(int type, String value)
                throws RemoteException
            {
                // Both parcels come from the Parcel pool and are recycled in finally, so they go
                // back to the pool even when transact or readException throws.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.huawei.common.service.HwCameraListener");
                    data.writeInt(type);
                    data.writeString(value);
                    // Flags 0 makes the call synchronous: this thread blocks until the remote
                    // onTransact finishes. An exception reported by the remote side is rethrown by
                    // readException on the next line.
                    mRemote.transact(1, data, reply, 0);
                    reply.readException();
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
                
            }

            public final void onPreviewSize(int width, int height, int fps)
                throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.huawei.common.service.HwCameraListener");
                    data.writeInt(width);
                    data.writeInt(height);
                    data.writeInt(fps);
                    mRemote.transact(2, data, reply, 0);
                    reply.readException();
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
                
            }

            public final void onCameraStatus(int orientation)
                throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.huawei.common.service.HwCameraListener");
                    data.writeInt(orientation);
                    mRemote.transact(3, data, reply, 0);
                    reply.readException();
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
                
            }

            public final void onCameraStopped()
                throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.huawei.common.service.HwCameraListener");
                    mRemote.transact(4, data, reply, 0);
                    reply.readException();
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }

            }

            public final IBinder asBinder()
            {
                return mRemote;
            }

            /**
             * Remote end set once by the constructor; every method transacts on it and asBinder
             * returns it.
             */
            private IBinder mRemote;

            Proxy(IBinder remote)
            {
                mRemote = remote;
            }
        }

    }

    /**
     * Every callback does nothing and asBinder returns null, so an instance has no binder to hand
     * to another process.
     */
    public static class Default
        implements HwCameraListener
    {

        public final void onCameraStopped()
            throws RemoteException
        {
        }

        public final void onCameraStatus(int orientation)
            throws RemoteException
        {
        }

        public final void onPreviewSize(int width, int height, int fps)
            throws RemoteException
        {
        }

        public final void onCameraError(int type, String value)
            throws RemoteException
        {
        }

        public IBinder asBinder()
        {
            return null;
        }
    }

}
