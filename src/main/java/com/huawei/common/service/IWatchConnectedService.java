package com.huawei.common.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import android.view.Surface;

/**
 * Binder interface for the camera service. Codes do not follow declaration order:
 * registerCameraListener=1, setPreviewSurface=2, startCamera=3, stopCamera=4. Stub and Proxy must
 * agree on them.
 */
public interface IWatchConnectedService extends IInterface
{

    void startCamera(int i)
        throws RemoteException;

    int setPreviewSurface(Surface surface)
        throws RemoteException;

    void stopCamera(int i)
        throws RemoteException;

    int registerCameraListener(HwCameraListener hwcameralistener)
        throws RemoteException;

    public static abstract class Stub extends Binder
        implements IWatchConnectedService
    {

        public static IWatchConnectedService asInterface(IBinder ibinder)
        {
            if(ibinder == null)
                return null;
            IInterface iinterface = ibinder.queryLocalInterface("com.huawei.common.service.IWatchConnectedService");
            if(iinterface != null && (iinterface instanceof IWatchConnectedService))
                return (IWatchConnectedService)iinterface;
            else
                return new Proxy(ibinder);
        }

        public boolean onTransact(int i, Parcel parcel, Parcel parcel1, int j)
            throws RemoteException
        {
            int k = 0;
            // only user transaction codes carry the interface token
            if(i > 0 && i <= 0xffffff)
                parcel.enforceInterface("com.huawei.common.service.IWatchConnectedService");
            switch(i)
            {
            default:
                return super.onTransact(i, parcel, parcel1, j);
            // IBinder.INTERFACE_TRANSACTION
            case 1598968902: 
                parcel1.writeString("com.huawei.common.service.IWatchConnectedService");
                return true;

            case 1:
                // The listener arrives as a binder and asInterface turns it into a Proxy or the
                // local object. A null binder gives a null listener.
                k = registerCameraListener(com.huawei.common.service.HwCameraListener.Stub.asInterface(parcel.readStrongBinder()));
                parcel1.writeNoException();
                parcel1.writeInt(k);
                return true;

            case 2:
                int l;
                android.view.Surface surface;
                // A leading int flags whether a Surface follows: 0 means null, anything else means
                // a parcelled Surface. This mirrors the Proxy's write.
                if(parcel.readInt() != 0)
                    surface = android.view.Surface.CREATOR.createFromParcel(parcel);
                else
                    surface = null;
                // The int result is written after writeNoException, which is the order the Proxy
                // reads it back.
                l = setPreviewSurface(surface);
                parcel1.writeNoException();
                parcel1.writeInt(l);
                return true;

            case 3:
                startCamera(parcel.readInt());
                parcel1.writeNoException();
                return true;

            case 4:
                stopCamera(parcel.readInt());
                // Leaves the switch to reach the shared writeNoException below, with no result
                // int.
                break;
            }
            parcel1.writeNoException();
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

            public final int registerCameraListener(HwCameraListener hwcameralistener)
                throws RemoteException
            {
                Parcel parcel = Parcel.obtain();
                Parcel parcel1 = Parcel.obtain();
                int i;
                try {
                    parcel.writeInterfaceToken("com.huawei.common.service.IWatchConnectedService");
                    // Sends the listener's binder so the service can call back into this process.
                    parcel.writeStrongInterface(hwcameralistener);
                    mRemote.transact(1, parcel, parcel1, 0);
                    parcel1.readException();
                    // The result is read only after readException, so a remote exception never
                    // gets taken for the return value.
                    i = parcel1.readInt();
                }
                finally {
                    parcel1.recycle();
                    parcel.recycle();
                }
                return i;
            }

            public final int setPreviewSurface(Surface surface)
                throws RemoteException
            {
                Parcel parcel = Parcel.obtain();
                Parcel parcel1 = Parcel.obtain();
                try {
                    int i;
                    parcel.writeInterfaceToken("com.huawei.common.service.IWatchConnectedService");
                    // Writes a 1 or 0 flag ahead of the Surface so the Stub can rebuild a null
                    // argument.
                    if(surface != null)
                    {
                        parcel.writeInt(1);
                        surface.writeToParcel(parcel, 0);
                    } else
                    {
                        parcel.writeInt(0);
                    }
                    mRemote.transact(2, parcel, parcel1, 0);
                    parcel1.readException();
                    i = parcel1.readInt();
                    // Returning inside try still runs the finally, so both parcels are recycled
                    // before the value leaves.
                    return i;
                }
                finally {
                    parcel1.recycle();
                    parcel.recycle();
                }
            }

            public final void startCamera(int i) throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel parcel1 = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken("com.huawei.common.service.IWatchConnectedService");
                    parcel.writeInt(i);
                    mRemote.transact(3, parcel, parcel1, 0);
                    parcel1.readException();
                }
                finally {
                    parcel1.recycle();
                    parcel.recycle();
                }
            }

            public final void stopCamera(int i)
                throws RemoteException
            {
                Parcel parcel = Parcel.obtain();
                Parcel parcel1 = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken("com.huawei.common.service.IWatchConnectedService");
                    parcel.writeInt(i);
                    mRemote.transact(4, parcel, parcel1, 0);
                    parcel1.readException();
                }
                finally {
                    parcel1.recycle();
                    parcel.recycle();
                }
            }

            public final IBinder asBinder()
            {
                return mRemote;
            }

            private IBinder mRemote;

            Proxy(IBinder ibinder)
            {
                mRemote = ibinder;
            }
        }

    }

    /**
     * No-op implementation. The int methods return 0 and asBinder returns null.
     */
    public static class Default
        implements IWatchConnectedService
    {

        public final int setPreviewSurface(Surface surface)
            throws RemoteException
        {
            return 0;
        }

        public final int registerCameraListener(HwCameraListener hwcameralistener)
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
