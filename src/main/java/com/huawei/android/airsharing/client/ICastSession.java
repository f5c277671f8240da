package com.huawei.android.airsharing.client;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.huawei.android.airsharing.api.CapabilityResponse;
import com.huawei.android.airsharing.api.EProjectionMode;
import com.huawei.android.airsharing.api.ERequestedCapability;
import com.huawei.android.airsharing.api.IRemoteCtrlEventProcessor;
import com.huawei.android.airsharing.api.ProjectionDevice;

/**
 * Binder contract for one cast session. Each method travels as its own transaction code, and the
 * Stub dispatch and the proxy must use the same code and the same argument order for it.
 * Renumbering a method on one side only breaks callers built against the other.
 */
public interface ICastSession extends IInterface {
    IRemotePlayController createPlayController(ProjectionDevice paramProjectionDevice) throws RemoteException;

    boolean disconnectDevice(ProjectionDevice paramProjectionDevice) throws RemoteException;

    CapabilityResponse queryCapability(ERequestedCapability paramERequestedCapability) throws RemoteException;

    boolean sendCommand(String paramString) throws RemoteException;

    boolean sendFrame(int paramInt1, byte[] paramArrayOfByte, int paramInt2, long paramLong) throws RemoteException;

    int sendBuffer(int paramInt1, int paramInt2, byte[] paramArrayOfByte) throws RemoteException;

    boolean setProjectionMode(EProjectionMode paramEProjectionMode) throws RemoteException;

    void setRemoteCtrlProcessor(IRemoteCtrlEventProcessor paramIRemoteCtrlEventProcessor) throws RemoteException;

    void setHwListener(IAidlHwListener paramIAidlHwListener) throws RemoteException;

    boolean startProjection(ProjectionDevice paramProjectionDevice, EProjectionMode paramEProjectionMode) throws RemoteException;

    void stopProjection() throws RemoteException;

    int getStatus() throws RemoteException;

    int getSessionId() throws RemoteException;

    int getPlayState() throws RemoteException;

    EProjectionMode getProjectionMode() throws RemoteException;

    /**
     * Receiving side. Subclasses implement the methods, and onTransact turns each incoming parcel
     * into one call on them.
     */
    public static abstract class Stub extends Binder implements ICastSession {
        private static final String DESCRIPTOR = "com.huawei.android.airsharing.client.ICastSession";

        public Stub() {
            // Registering under the descriptor lets queryLocalInterface return this object to
            // callers in the same process. Those callers then skip parceling entirely.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder. A same-process binder is returned as the object itself.
         * Any other binder is wrapped in a proxy that marshals every call.
         */
        public static ICastSession asInterface(IBinder paramIBinder) {
            if (paramIBinder == null)
                return null;
            IInterface iInterface = paramIBinder.queryLocalInterface(DESCRIPTOR);
            // The instanceof test guards against a local object registered under this descriptor
            // that does not implement this interface. Such an object falls through to the proxy.
            if (iInterface != null && iInterface instanceof ICastSession)
                return (ICastSession)iInterface;
            return new CastSessionProxy(paramIBinder);
        }

        /**
         * The proxy falls back to this instance only when transact reports the code as not
         * handled. When it is null, the proxy carries on reading the reply as usual.
         */
        public static ICastSession getDefaultImpl() {
            return CastSessionProxy.defaultInstance;
        }

        @Override
        public boolean onTransact(int param1Int1, Parcel param1Parcel1, Parcel param1Parcel2, int param1Int2) throws RemoteException {
            // This one code bypasses the switch and is answered with the descriptor string alone,
            // without an interface check. Every other code goes through the switch below.
            if (param1Int1 != 1598968902) {
                ERequestedCapability eRequestedCapability = null;
                IRemotePlayController iRemotePlayController;
                ProjectionDevice projectionDevice;
                EProjectionMode eProjectionMode;
                EProjectionMode eProjectionMode1 = null;
                switch (param1Int1) {
                    // Unknown codes go to Binder's own handling rather than being rejected here.
                    default:
                        return super.onTransact(param1Int1, param1Parcel1, param1Parcel2, param1Int2);
                    case 15:
                        // Every case checks the interface token before reading arguments. A parcel
                        // written for a different interface fails here instead of being misread.
                        param1Parcel1.enforceInterface(DESCRIPTOR);
                        eProjectionMode = getProjectionMode();
                        // The status header must come before any result, because the proxy calls
                        // readException before reading the value.
                        param1Parcel2.writeNoException();
                        // Nullable parcelables travel as an int flag (1 present, 0 absent)
                        // followed by the object only when present. The proxy reads the same flag
                        // before creating the object.
                        if (eProjectionMode != null) {
                            param1Parcel2.writeInt(1);
                            // Flag 1 marks the object as a return value. The proxy writes its
                            // arguments with flag 0.
                            eProjectionMode.writeToParcel(param1Parcel2, 1);
                        } else {
                            param1Parcel2.writeInt(0);
                        }
                        return true;
                    case 14:
                        param1Parcel1.enforceInterface(DESCRIPTOR);
                        // Zero means the caller passed null, so the implementation must accept a
                        // null mode.
                        if (param1Parcel1.readInt() != 0) {
                            eProjectionMode1 = EProjectionMode.CREATOR.createFromParcel(param1Parcel1);
                        } else {
                            eProjectionMode1 = null;
                        }
                        boolean bool3 = setProjectionMode(eProjectionMode1);
                        param1Parcel2.writeNoException();
                        param1Parcel2.writeInt(bool3 ? 1 : 0);
                        return true;
                    case 13:
                        param1Parcel1.enforceInterface(DESCRIPTOR);
                        if (param1Parcel1.readInt() != 0) {
                            projectionDevice = ProjectionDevice.CREATOR.createFromParcel(param1Parcel1);
                        } else {
                            projectionDevice = null;
                        }
                        // A controller is returned as its binder, and a null controller is sent as
                        // a null binder. The proxy rebuilds it with
                        // IRemotePlayController.Stub.asInterface.
                        iRemotePlayController = createPlayController(projectionDevice);
                        param1Parcel2.writeNoException();
                        IBinder iBinder;
                        if (iRemotePlayController != null) {
                            iBinder = iRemotePlayController.asBinder();
                        } else {
                            iBinder = null;
                        }
                        param1Parcel2.writeStrongBinder(iBinder);
                        return true;
                    case 12:
                        param1Parcel1.enforceInterface(DESCRIPTOR);
                        param1Int1 = getPlayState();
                        param1Parcel2.writeNoException();
                        param1Parcel2.writeInt(param1Int1);
                        return true;
                    case 11:
                        param1Parcel1.enforceInterface(DESCRIPTOR);
                        // Without the presence flag the capability stays null from its
                        // declaration. queryCapability may therefore receive null.
                        if (param1Parcel1.readInt() != 0)
                            eRequestedCapability = ERequestedCapability.CREATOR.createFromParcel(param1Parcel1);
                        CapabilityResponse capabilityResponse = queryCapability(eRequestedCapability);
                        param1Parcel2.writeNoException();
                        if (capabilityResponse != null) {
                            param1Parcel2.writeInt(1);
                            capabilityResponse.writeToParcel(param1Parcel2, 1);
                            return true;
                        }
                        param1Parcel2.writeInt(0);
                        return true;
                    case 10:
                        param1Parcel1.enforceInterface(DESCRIPTOR);
                        // Read order is int, byte array, int, long, matching sendFrame in the
                        // proxy. sendBuffer uses a different order, so the two cases must not be
                        // copied into each other.
                        param1Int1 = param1Parcel1.readInt();
                        // createByteArray yields null when the caller wrote a null array, so
                        // sendFrame may receive null.
                        byte[] frame = param1Parcel1.createByteArray();
                        int frameArg = param1Parcel1.readInt();
                        long l = param1Parcel1.readLong();
                        boolean bool4 = sendFrame(param1Int1, frame, frameArg, l);
                        param1Parcel2.writeNoException();
                        param1Parcel2.writeInt(bool4 ? 1 : 0);
                        return true;
                    case 9:
                        param1Parcel1.enforceInterface(DESCRIPTOR);
                        // A null binder from the caller arrives as a null processor through
                        // asInterface.
                        setRemoteCtrlProcessor(IRemoteCtrlEventProcessor.Stub.asInterface(param1Parcel1.readStrongBinder()));
                        param1Parcel2.writeNoException();
                        return true;
                    case 8:
                        param1Parcel1.enforceInterface(DESCRIPTOR);
                        // Read order is int, int, byte array, matching sendBuffer in the proxy.
                        param1Int1 = param1Parcel1.readInt();
                        int bufferArg = param1Parcel1.readInt();
                        byte[] buffer = param1Parcel1.createByteArray();
                        int result = sendBuffer(param1Int1, bufferArg, buffer);
                        param1Parcel2.writeNoException();
                        param1Parcel2.writeInt(result);
                        return true;
                    case 7:
                        param1Parcel1.enforceInterface(DESCRIPTOR);
                        // readString may yield null when the caller passed null.
                        String command = param1Parcel1.readString();
                        boolean bool2 = sendCommand(command);
                        param1Parcel2.writeNoException();
                        param1Parcel2.writeInt(bool2 ? 1 : 0);
                        return true;
                    case 6:
                        param1Parcel1.enforceInterface(DESCRIPTOR);
                        if (param1Parcel1.readInt() != 0) {
                            projectionDevice = ProjectionDevice.CREATOR.createFromParcel(param1Parcel1);
                        } else {
                            projectionDevice = null;
                        }
                        boolean bool1 = disconnectDevice(projectionDevice);
                        param1Parcel2.writeNoException();
                        param1Parcel2.writeInt(bool1 ? 1 : 0);
                        return true;
                    case 5:
                        param1Parcel1.enforceInterface(DESCRIPTOR);
                        if (param1Parcel1.readInt() != 0) {
                            projectionDevice = ProjectionDevice.CREATOR.createFromParcel(param1Parcel1);
                        } else {
                            projectionDevice = null;
                        }
                        // The mode flag is read only after the whole device, since the proxy
                        // writes the device first. eProjectionMode1 stays null when the flag is
                        // zero.
                        if (param1Parcel1.readInt() != 0)
                            eProjectionMode1 = EProjectionMode.CREATOR.createFromParcel(param1Parcel1);
                        boolean bool5 = startProjection(projectionDevice, eProjectionMode1);
                        param1Parcel2.writeNoException();
                        param1Parcel2.writeInt(bool5 ? 1 : 0);
                        return true;
                    case 4:
                        param1Parcel1.enforceInterface(DESCRIPTOR);
                        param1Int1 = getSessionId();
                        param1Parcel2.writeNoException();
                        param1Parcel2.writeInt(param1Int1);
                        return true;
                    case 3:
                        // No value follows the status header. The proxy only checks it for a
                        // thrown exception.
                        param1Parcel1.enforceInterface(DESCRIPTOR);
                        stopProjection();
                        param1Parcel2.writeNoException();
                        return true;
                    case 2:
                        param1Parcel1.enforceInterface(DESCRIPTOR);
                        setHwListener(IAidlHwListener.Stub.asInterface(param1Parcel1.readStrongBinder()));
                        param1Parcel2.writeNoException();
                        return true;
                    // Code 1 leaves the switch here and is handled by the shared tail below.
                    case 1:
                        break;
                }
                param1Parcel1.enforceInterface(DESCRIPTOR);
                param1Int1 = getStatus();
                param1Parcel2.writeNoException();
                param1Parcel2.writeInt(param1Int1);
                return true;
            }
            // The reply to the descriptor query carries only the string, with no status header.
            param1Parcel2.writeString(DESCRIPTOR);
            return true;
        }

        /**
         * Client side for a binder in another process. Every method writes the token and
         * arguments, makes a synchronous call (flag 0), then reads the status header and the
         * result.
         */
        static final class CastSessionProxy implements ICastSession {
            /**
             * Shared by all proxies through getDefaultImpl. It is used only when transact returns
             * false.
             */
            public static ICastSession defaultInstance;

            private IBinder remote;

            CastSessionProxy(IBinder param2IBinder) {
                this.remote = param2IBinder;
            }

            public final IBinder asBinder() {
                return this.remote;
            }

            public final IRemotePlayController createPlayController(ProjectionDevice param2ProjectionDevice) throws RemoteException {
                Parcel parcel1 = Parcel.obtain();
                Parcel parcel2 = Parcel.obtain();
                try {
                    parcel1.writeInterfaceToken(ICastSession.Stub.DESCRIPTOR);
                    if (param2ProjectionDevice != null) {
                        parcel1.writeInt(1);
                        param2ProjectionDevice.writeToParcel(parcel1, 0);
                    } else {
                        parcel1.writeInt(0);
                    }
                    // A false transact with a default instance hands the call to that instance.
                    // The reply parcel is then never read, although both parcels are still
                    // recycled in finally.
                    if (!this.remote.transact(13, parcel1, parcel2, 0) && ICastSession.Stub.getDefaultImpl() != null)
                        return ICastSession.Stub.getDefaultImpl().createPlayController(param2ProjectionDevice);
                    parcel2.readException();
                    // A null binder in the reply becomes a null controller.
                    return IRemotePlayController.Stub.asInterface(parcel2.readStrongBinder());
                } finally {
                    parcel2.recycle();
                    parcel1.recycle();
                }
            }

            public final int getPlayState() throws RemoteException {
                Parcel parcel1 = Parcel.obtain();
                Parcel parcel2 = Parcel.obtain();
                try {
                    parcel1.writeInterfaceToken(ICastSession.Stub.DESCRIPTOR);
                    if (!this.remote.transact(12, parcel1, parcel2, 0) && ICastSession.Stub.getDefaultImpl() != null)
                        return ICastSession.Stub.getDefaultImpl().getPlayState();
                    // readException rethrows an exception the remote side reported instead of a
                    // result. It must run before readInt, or the status header would be taken as
                    // the result.
                    parcel2.readException();
                    return parcel2.readInt();
                } finally {
                    parcel2.recycle();
                    parcel1.recycle();
                }
            }

            public final int getSessionId() throws RemoteException {
                Parcel parcel1 = Parcel.obtain();
                Parcel parcel2 = Parcel.obtain();
                try {
                    parcel1.writeInterfaceToken(ICastSession.Stub.DESCRIPTOR);
                    if (!this.remote.transact(4, parcel1, parcel2, 0) && ICastSession.Stub.getDefaultImpl() != null)
                        return ICastSession.Stub.getDefaultImpl().getSessionId();
                    parcel2.readException();
                    return parcel2.readInt();
                } finally {
                    parcel2.recycle();
                    parcel1.recycle();
                }
            }

            public final int getStatus() throws RemoteException {
                Parcel parcel1 = Parcel.obtain();
                Parcel parcel2 = Parcel.obtain();
                try {
                    parcel1.writeInterfaceToken(ICastSession.Stub.DESCRIPTOR);
                    if (!this.remote.transact(1, parcel1, parcel2, 0) && ICastSession.Stub.getDefaultImpl() != null)
                        return ICastSession.Stub.getDefaultImpl().getStatus();
                    parcel2.readException();
                    return parcel2.readInt();
                } finally {
                    parcel2.recycle();
                    parcel1.recycle();
                }
            }

            public final void setHwListener(IAidlHwListener param2IAidlHwListener) throws RemoteException {
                Parcel parcel1 = Parcel.obtain();
                Parcel parcel2 = Parcel.obtain();
                try {
                    IBinder iBinder;
                    parcel1.writeInterfaceToken(ICastSession.Stub.DESCRIPTOR);
                    // A null listener is sent as a null binder. On the receiving side asInterface
                    // turns it back into null.
                    if (param2IAidlHwListener != null) {
                        iBinder = param2IAidlHwListener.asBinder();
                    } else {
                        iBinder = null;
                    }
                    parcel1.writeStrongBinder(iBinder);
                    if (!this.remote.transact(2, parcel1, parcel2, 0) && ICastSession.Stub.getDefaultImpl() != null) {
                        ICastSession.Stub.getDefaultImpl().setHwListener(param2IAidlHwListener);
                        return;
                    }
                    parcel2.readException();
                    return;
                } finally {
                    parcel2.recycle();
                    parcel1.recycle();
                }
            }

            public final void setRemoteCtrlProcessor(IRemoteCtrlEventProcessor param2IRemoteCtrlEventProcessor) throws RemoteException {
                Parcel parcel1 = Parcel.obtain();
                Parcel parcel2 = Parcel.obtain();
                try {
                    IBinder iBinder;
                    parcel1.writeInterfaceToken(ICastSession.Stub.DESCRIPTOR);
                    if (param2IRemoteCtrlEventProcessor != null) {
                        iBinder = param2IRemoteCtrlEventProcessor.asBinder();
                    } else {
                        iBinder = null;
                    }
                    parcel1.writeStrongBinder(iBinder);
                    if (!this.remote.transact(9, parcel1, parcel2, 0) && ICastSession.Stub.getDefaultImpl() != null) {
                        ICastSession.Stub.getDefaultImpl().setRemoteCtrlProcessor(param2IRemoteCtrlEventProcessor);
                        return;
                    }
                    parcel2.readException();
                    return;
                } finally {
                    parcel2.recycle();
                    parcel1.recycle();
                }
            }

            public final void stopProjection() throws RemoteException {
                Parcel parcel1 = Parcel.obtain();
                Parcel parcel2 = Parcel.obtain();
                try {
                    parcel1.writeInterfaceToken(ICastSession.Stub.DESCRIPTOR);
                    if (!this.remote.transact(3, parcel1, parcel2, 0) && ICastSession.Stub.getDefaultImpl() != null) {
                        ICastSession.Stub.getDefaultImpl().stopProjection();
                        return;
                    }
                    parcel2.readException();
                    return;
                } finally {
                    parcel2.recycle();
                    parcel1.recycle();
                }
            }

            public final boolean startProjection(ProjectionDevice param2ProjectionDevice, EProjectionMode param2EProjectionMode) throws RemoteException {
                Parcel parcel1 = Parcel.obtain();
                Parcel parcel2 = Parcel.obtain();
                try {
                    parcel1.writeInterfaceToken(ICastSession.Stub.DESCRIPTOR);
                    // The device flag and object must precede the mode flag and object, because
                    // the Stub reads them in that order.
                    if (param2ProjectionDevice != null) {
                        parcel1.writeInt(1);
                        param2ProjectionDevice.writeToParcel(parcel1, 0);
                    } else {
                        parcel1.writeInt(0);
                    }
                    if (param2EProjectionMode != null) {
                        parcel1.writeInt(1);
                        param2EProjectionMode.writeToParcel(parcel1, 0);
                    } else {
                        parcel1.writeInt(0);
                    }
                    if (!this.remote.transact(5, parcel1, parcel2, 0) && ICastSession.Stub.getDefaultImpl() != null)
                        return ICastSession.Stub.getDefaultImpl().startProjection(param2ProjectionDevice, param2EProjectionMode);
                    parcel2.readException();
                    // Booleans travel as ints, and any nonzero value counts as true.
                    return parcel2.readInt() != 0;
                } finally {
                    parcel2.recycle();
                    parcel1.recycle();
                }
            }

            public final boolean disconnectDevice(ProjectionDevice param2ProjectionDevice) throws RemoteException {
                Parcel parcel1 = Parcel.obtain();
                Parcel parcel2 = Parcel.obtain();
                try {
                    parcel1.writeInterfaceToken(ICastSession.Stub.DESCRIPTOR);
                    if (param2ProjectionDevice != null) {
                        parcel1.writeInt(1);
                        param2ProjectionDevice.writeToParcel(parcel1, 0);
                    } else {
                        parcel1.writeInt(0);
                    }
                    if (!this.remote.transact(6, parcel1, parcel2, 0) && ICastSession.Stub.getDefaultImpl() != null)
                        return ICastSession.Stub.getDefaultImpl().disconnectDevice(param2ProjectionDevice);
                    parcel2.readException();
                    return parcel2.readInt() != 0;
                } finally {
                    parcel2.recycle();
                    parcel1.recycle();
                }
            }

            public final boolean sendCommand(String param2String) throws RemoteException {
                Parcel parcel1 = Parcel.obtain();
                Parcel parcel2 = Parcel.obtain();
                try {
                    parcel1.writeInterfaceToken(ICastSession.Stub.DESCRIPTOR);
                    // writeString accepts null, and the Stub's readString returns null in that
                    // case.
                    parcel1.writeString(param2String);
                    if (!this.remote.transact(7, parcel1, parcel2, 0) && ICastSession.Stub.getDefaultImpl() != null)
                        return ICastSession.Stub.getDefaultImpl().sendCommand(param2String);
                    parcel2.readException();
                    return parcel2.readInt() != 0;
                } finally {
                    parcel2.recycle();
                    parcel1.recycle();
                }
            }

            public final int sendBuffer(int param2Int1, int param2Int2, byte[] param2ArrayOfByte) throws RemoteException {
                Parcel parcel1 = Parcel.obtain();
                Parcel parcel2 = Parcel.obtain();
                try {
                    parcel1.writeInterfaceToken(ICastSession.Stub.DESCRIPTOR);
                    // Order int, int, byte array must match the reads in the Stub's sendBuffer
                    // case.
                    parcel1.writeInt(param2Int1);
                    parcel1.writeInt(param2Int2);
                    parcel1.writeByteArray(param2ArrayOfByte);
                    if (!this.remote.transact(8, parcel1, parcel2, 0) && ICastSession.Stub.getDefaultImpl() != null)
                        return ICastSession.Stub.getDefaultImpl().sendBuffer(param2Int1, param2Int2, param2ArrayOfByte);
                    parcel2.readException();
                    return parcel2.readInt();
                } finally {
                    parcel2.recycle();
                    parcel1.recycle();
                }
            }

            public final boolean sendFrame(int param2Int1, byte[] param2ArrayOfByte, int param2Int2, long param2Long) throws RemoteException {
                Parcel parcel1 = Parcel.obtain();
                Parcel parcel2 = Parcel.obtain();
                try {
                    parcel1.writeInterfaceToken(ICastSession.Stub.DESCRIPTOR);
                    // Order int, byte array, int, long must match the reads in the Stub's
                    // sendFrame case.
                    parcel1.writeInt(param2Int1);
                    parcel1.writeByteArray(param2ArrayOfByte);
                    parcel1.writeInt(param2Int2);
                    parcel1.writeLong(param2Long);
                    if (!this.remote.transact(10, parcel1, parcel2, 0) && ICastSession.Stub.getDefaultImpl() != null)
                        return ICastSession.Stub.getDefaultImpl().sendFrame(param2Int1, param2ArrayOfByte, param2Int2, param2Long);
                    parcel2.readException();
                    return parcel2.readInt() != 0;
                } finally {
                    parcel2.recycle();
                    parcel1.recycle();
                }
            }

            public final CapabilityResponse queryCapability(ERequestedCapability param2ERequestedCapability) throws RemoteException {
                Parcel parcel1 = Parcel.obtain();
                Parcel parcel2 = Parcel.obtain();
                try {
                    parcel1.writeInterfaceToken(ICastSession.Stub.DESCRIPTOR);
                    if (param2ERequestedCapability != null) {
                        parcel1.writeInt(1);
                        param2ERequestedCapability.writeToParcel(parcel1, 0);
                    } else {
                        parcel1.writeInt(0);
                    }
                    if (!this.remote.transact(11, parcel1, parcel2, 0) && ICastSession.Stub.getDefaultImpl() != null)
                        return ICastSession.Stub.getDefaultImpl().queryCapability(param2ERequestedCapability);
                    parcel2.readException();
                    // A zero flag in the reply means the remote returned null. No object follows
                    // it then.
                    return parcel2.readInt() != 0 ? CapabilityResponse.CREATOR.createFromParcel(parcel2) : null;
                } finally {
                    parcel2.recycle();
                    parcel1.recycle();
                }
            }

            public final boolean setProjectionMode(EProjectionMode param2EProjectionMode) throws RemoteException {
                Parcel parcel1 = Parcel.obtain();
                Parcel parcel2 = Parcel.obtain();
                try {
                    parcel1.writeInterfaceToken(ICastSession.Stub.DESCRIPTOR);
                    if (param2EProjectionMode != null) {
                        parcel1.writeInt(1);
                        param2EProjectionMode.writeToParcel(parcel1, 0);
                    } else {
                        parcel1.writeInt(0);
                    }
                    if (!this.remote.transact(14, parcel1, parcel2, 0) && ICastSession.Stub.getDefaultImpl() != null)
                        return ICastSession.Stub.getDefaultImpl().setProjectionMode(param2EProjectionMode);
                    parcel2.readException();
                    return parcel2.readInt() != 0;
                } finally {
                    parcel2.recycle();
                    parcel1.recycle();
                }
            }

            public final EProjectionMode getProjectionMode() throws RemoteException {
                Parcel parcel1 = Parcel.obtain();
                Parcel parcel2 = Parcel.obtain();
                try {
                    parcel1.writeInterfaceToken(ICastSession.Stub.DESCRIPTOR);
                    if (!this.remote.transact(15, parcel1, parcel2, 0) && ICastSession.Stub.getDefaultImpl() != null)
                        return ICastSession.Stub.getDefaultImpl().getProjectionMode();
                    parcel2.readException();
                    return parcel2.readInt() != 0 ? EProjectionMode.CREATOR.createFromParcel(parcel2) : null;
                } finally {
                    parcel2.recycle();
                    parcel1.recycle();
                }
            }
        }
    }

    /**
     * No-op implementation. Every query returns 0, false or null, and the setters and
     * stopProjection do nothing. Its asBinder returns null, so it cannot be sent across Binder
     * itself.
     */
    public static class Default implements ICastSession {
        public final int getStatus() throws RemoteException {
            return 0;
        }

        public final int sendBuffer(int paramInt1, int paramInt2, byte[] paramArrayOfByte) throws RemoteException {
            return 0;
        }

        public final CapabilityResponse queryCapability(ERequestedCapability paramERequestedCapability) throws RemoteException {
            return null;
        }

        public final void setRemoteCtrlProcessor(IRemoteCtrlEventProcessor paramIRemoteCtrlEventProcessor) throws RemoteException {}

        public final void setHwListener(IAidlHwListener paramIAidlHwListener) throws RemoteException {}

        public final boolean sendFrame(int paramInt1, byte[] paramArrayOfByte, int paramInt2, long paramLong) throws RemoteException {
            return false;
        }

        public final boolean setProjectionMode(EProjectionMode paramEProjectionMode) throws RemoteException {
            return false;
        }

        public final boolean disconnectDevice(ProjectionDevice paramProjectionDevice) throws RemoteException {
            return false;
        }

        public final boolean startProjection(ProjectionDevice paramProjectionDevice, EProjectionMode paramEProjectionMode) throws RemoteException {
            return false;
        }

        public final boolean sendCommand(String paramString) throws RemoteException {
            return false;
        }

        /**
         * Returns null, so passing this object where a binder is written sends a null binder.
         */
        public IBinder asBinder() {
            return null;
        }

        public final IRemotePlayController createPlayController(ProjectionDevice paramProjectionDevice) throws RemoteException {
            return null;
        }

        public final void stopProjection() throws RemoteException {}

        public final int getSessionId() throws RemoteException {
            return 0;
        }

        public final int getPlayState() throws RemoteException {
            return 0;
        }

        public final EProjectionMode getProjectionMode() throws RemoteException {
            return null;
        }
    }
}
