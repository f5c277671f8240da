package com.huawei.common.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder callback interface for camera events. Transaction codes follow declaration order:
 * onCameraError=1, onPreviewSize=2, onCameraStatus=3, onCameraStopped=4. Stub and Proxy must keep
 * these codes in step.
 */
public interface HwCameraListener extends IInterface
{

    void onCameraError(int i, String s)
        throws RemoteException;

    void onPreviewSize(int i, int j, int k)
        throws RemoteException;

    void onCameraStatus(int i)
        throws RemoteException;

    void onCameraStopped()
        throws RemoteException;

    public static abstract class Stub extends Binder
        implements HwCameraListener
    {

        /**
         * Returns null for a null binder. A binder in the same process yields the local object, so
         * calls skip marshalling. Any other binder is wrapped in a Proxy.
         */
        public static HwCameraListener asInterface(IBinder ibinder)
        {
            if(ibinder == null)
                return null;
            IInterface iinterface = ibinder.queryLocalInterface("com.huawei.common.service.HwCameraListener");
            if(iinterface != null && (iinterface instanceof HwCameraListener))
                return (HwCameraListener)iinterface;
            else
                return new Proxy(ibinder);
        }

        /**
         * Arguments are read in the same order the Proxy writes them. Changing one side without
         * the other misreads every field after the change.
         */
        public boolean onTransact(int i, Parcel parcel, Parcel parcel1, int j)
            throws RemoteException
        {
            // only user transaction codes carry the interface token
            if(i > 0 && i <= 0xffffff)
                parcel.enforceInterface("com.huawei.common.service.HwCameraListener");
            switch(i)
            {
            default:
                return super.onTransact(i, parcel, parcel1, j);

            // IBinder.INTERFACE_TRANSACTION
            case 1598968902: 
                parcel1.writeString("com.huawei.common.service.HwCameraListener");
                return true;

            case 1:
                // Reads the int first, then the string, matching Proxy.onCameraError.
                onCameraError(parcel.readInt(), parcel.readString());
                parcel1.writeNoException();
                return true;

            case 2:
                onPreviewSize(parcel.readInt(), parcel.readInt(), parcel.readInt());
                parcel1.writeNoException();
                return true;

            case 3:
                onCameraStatus(parcel.readInt());
                parcel1.writeNoException();
                return true;

            case 4:
                // Leaves the switch to reach the shared writeNoException below, giving the same
                // reply as the other cases.
                onCameraStopped();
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
            // Registers this object under the descriptor so queryLocalInterface in asInterface
            // returns it for same-process callers.
            attachInterface(this, "com.huawei.common.service.HwCameraListener");
        }

        /**
         * Client side. Each call writes the token and arguments and transacts with flags 0, so the
         * call waits for the reply. Any exception written by the remote side is then rethrown.
         */
        static final class Proxy
            implements HwCameraListener
        {

            public final void onCameraError(int i, String s)
                throws RemoteException
            {
                Parcel parcel = Parcel.obtain();
                Parcel parcel1 = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken("com.huawei.common.service.HwCameraListener");
                    parcel.writeInt(i);
                    parcel.writeString(s);
                    mRemote.transact(1, parcel, parcel1, 0);
                    // Rethrows an exception written by the remote onTransact. It must run before
                    // reading any reply data.
                    parcel1.readException();
                }
                finally {
                    // Both parcels go back to the pool even when transact or readException throws.
                    parcel1.recycle();
                    parcel.recycle();
                }
                
            }

            public final void onPreviewSize(int i, int j, int k)
                throws RemoteException
            {
                Parcel parcel = Parcel.obtain();
                Parcel parcel1 = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken("com.huawei.common.service.HwCameraListener");
                    parcel.writeInt(i);
                    parcel.writeInt(j);
                    parcel.writeInt(k);
                    mRemote.transact(2, parcel, parcel1, 0);
                    parcel1.readException();
                }
                finally {
                    parcel1.recycle();
                    parcel.recycle();
                }
                
            }

            public final void onCameraStatus(int i)
                throws RemoteException
            {
                Parcel parcel = Parcel.obtain();
                Parcel parcel1 = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken("com.huawei.common.service.HwCameraListener");
                    parcel.writeInt(i);
                    mRemote.transact(3, parcel, parcel1, 0);
                    parcel1.readException();
                }
                finally {
                    parcel1.recycle();
                    parcel.recycle();
                }
                
            }

            public final void onCameraStopped()
                throws RemoteException
            {
                Parcel parcel = Parcel.obtain();
                Parcel parcel1 = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken("com.huawei.common.service.HwCameraListener");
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
     * No-op implementation. asBinder returns null, so it has no binder to pass across processes.
     */
    public static class Default
        implements HwCameraListener
    {

        public final void onCameraStopped()
            throws RemoteException
        {
        }

        public final void onCameraStatus(int i)
            throws RemoteException
        {
        }

        public final void onPreviewSize(int i, int j, int k)
            throws RemoteException
        {
        }

        public final void onCameraError(int i, String s)
            throws RemoteException
        {
        }

        public IBinder asBinder()
        {
            return null;
        }
    }

}
