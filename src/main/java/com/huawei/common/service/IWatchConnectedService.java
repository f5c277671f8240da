/*
 * Lets a client ask a remote service to register a camera listener, set a preview surface, and
 * start or stop the camera. The Proxy sends each call with the interface token and a fixed code (1
 * register, 2 surface, 3 start, 4 stop). Stub.onTransact reads the fields in the same order and
 * calls the abstract method, writing back an int result for the first two calls. The listener
 * travels as a strong binder, which the service turns into an HwCameraListener so that callbacks
 * can flow back to the client. Default returns 0 and does nothing.
 */
package com.huawei.common.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import android.view.Surface;

public interface IWatchConnectedService extends IInterface
{

    void startCamera(int i)
        throws RemoteException;

    int setPreviewSurface(Surface surface)
        throws RemoteException;

    void stopCamera(int i)
        throws RemoteException;

    int registerCameraListener(HwCameraListener listener)
        throws RemoteException;

    public static abstract class Stub extends Binder
        implements IWatchConnectedService
    {

        /**
         * Returns null for a null binder, the local object when it lives in this process under
         * this descriptor, and otherwise a Proxy over the binder.
         */
        public static IWatchConnectedService asInterface(IBinder binder)
        {
            if(binder == null)
                return null;
            IInterface localInterface = binder.queryLocalInterface("com.huawei.common.service.IWatchConnectedService");
            if(localInterface != null && (localInterface instanceof IWatchConnectedService))
                return (IWatchConnectedService)localInterface;
            else
                return new Proxy(binder);
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
            throws RemoteException
        {
            // Holds the value returned by registerCameraListener; it is used only by case 1.
            int registerResult = 0;
            // only user transaction codes carry the interface token
            if(code > 0 && code <= 0xffffff)
                data.enforceInterface("com.huawei.common.service.IWatchConnectedService");
            switch(code)
            {
            default:
                return super.onTransact(code, data, reply, flags);
            // IBinder.INTERFACE_TRANSACTION
            case 1598968902: 
                reply.writeString("com.huawei.common.service.IWatchConnectedService");
                return true;

            case 1:
                // The listener arrives as a strong binder. HwCameraListener.Stub.asInterface turns
                // it into a local object or a Proxy, and a null binder yields a null listener.
                registerResult = registerCameraListener(com.huawei.common.service.HwCameraListener.Stub.asInterface(data.readStrongBinder()));
                reply.writeNoException();
                // Written after the success header because the Proxy calls readException first and
                // then readInt.
                reply.writeInt(registerResult);
                return true;

            case 2:
                int surfaceResult;
                android.view.Surface surface;
                // A leading int signals presence, mirroring Proxy.setPreviewSurface: 0 means the
                // client passed null, and any other value means a Surface parcel follows.
                if(data.readInt() != 0)
                    surface = android.view.Surface.CREATOR.createFromParcel(data);
                else
                    surface = null;
                surfaceResult = setPreviewSurface(surface);
                reply.writeNoException();
                reply.writeInt(surfaceResult);
                return true;

            case 3:
                startCamera(data.readInt());
                reply.writeNoException();
                return true;

            case 4:
                stopCamera(data.readInt());
                // Falls through to the shared tail, which writes the success header.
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
            attachInterface(this, "com.huawei.common.service.IWatchConnectedService");
        }

        static final class Proxy
            implements IWatchConnectedService
        {

            public final int registerCameraListener(HwCameraListener listener)
                throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                int result;
                try {
                    data.writeInterfaceToken("com.huawei.common.service.IWatchConnectedService");
                    // Writes the listener's binder, or a null binder when listener is null, so the
                    // service can call back into the client.
                    data.writeStrongInterface(listener);
                    mRemote.transact(1, data, reply, 0);
                    reply.readException();
                    // Read only after readException has returned; if the service reported an
                    // exception, it is rethrown before this line and result is never used.
                    result = reply.readInt();
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            public final int setPreviewSurface(Surface surface)
                throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    int result;
                    data.writeInterfaceToken("com.huawei.common.service.IWatchConnectedService");
                    // Writes 1 followed by the surface, or 0 alone, matching the presence flag
                    // that Stub reads in case 2.
                    if(surface != null)
                    {
                        data.writeInt(1);
                        surface.writeToParcel(data, 0);
                    } else
                    {
                        data.writeInt(0);
                    }
                    mRemote.transact(2, data, reply, 0);
                    reply.readException();
                    result = reply.readInt();
                    return result;
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public final void startCamera(int i) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.huawei.common.service.IWatchConnectedService");
                    data.writeInt(i);
                    // Synchronous call: blocks until the service's startCamera returns or an
                    // exception comes back.
                    mRemote.transact(3, data, reply, 0);
                    reply.readException();
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public final void stopCamera(int i)
                throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.huawei.common.service.IWatchConnectedService");
                    data.writeInt(i);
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
             * Remote end fixed at construction; all four calls transact on it.
             */
            private IBinder mRemote;

            Proxy(IBinder remote)
            {
                mRemote = remote;
            }
        }

    }

    /**
     * Both int methods return 0, start and stop do nothing, and asBinder returns null.
     */
    public static class Default
        implements IWatchConnectedService
    {

        public final int setPreviewSurface(Surface surface)
            throws RemoteException
        {
            return 0;
        }

        public final int registerCameraListener(HwCameraListener listener)
            throws RemoteException
        {
            return 0;
        }

        public final void startCamera(int i)
            throws RemoteException
        {
        }

        public IBinder asBinder()
        {
            return null;
        }

        public final void stopCamera(int i)
            throws RemoteException
        {
        }
    }

}
