/*
 * Carries the operations of a cast session (projecting to a device, sending commands, frames and
 * buffers, querying capabilities and reading status) across a Binder boundary, so a client in one
 * process can drive a session held in another. On the caller's side, CastSessionProxy flattens
 * each call into a Parcel with the interface token, numbered codes 1 to 15, and sends it through
 * the wrapped IBinder. On the receiving side, Stub.onTransact checks the token, rebuilds the
 * arguments in the same order, calls the abstract method and writes the result back. Optional
 * objects travel as an int flag followed by the object, and booleans travel as ints. When a
 * transaction reports failure, the proxy hands the call to a registered default implementation if
 * one exists.
 */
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
 * Each method maps to one fixed transaction code shared by the proxy and the stub, so renumbering
 * one side without the other sends calls to the wrong method.
 */
public interface ICastSession extends IInterface {
    /**
     * Travels as transaction 13; the controller comes back as a strong binder, and the proxy
     * rewraps it with IRemotePlayController.Stub.asInterface.
     */
    IRemotePlayController createPlayController(ProjectionDevice device) throws RemoteException;

    boolean disconnectDevice(ProjectionDevice device) throws RemoteException;

    /**
     * Travels as transaction 11; both the requested capability and the response may be null, and
     * each is marked on the wire by a leading 0 or 1 flag.
     */
    CapabilityResponse queryCapability(ERequestedCapability capability) throws RemoteException;

    boolean sendCommand(String command) throws RemoteException;

    /**
     * Travels as transaction 10, with its arguments written and read in declaration order: an int,
     * the byte array, another int, then the long.
     */
    boolean sendFrame(int paramInt1, byte[] data, int size, long pts) throws RemoteException;

    /**
     * Travels as transaction 8; unlike sendFrame, both ints come before the byte array, and the
     * call answers with a plain int rather than a flag.
     */
    int sendBuffer(int session, int kind, byte[] data) throws RemoteException;

    boolean setProjectionMode(EProjectionMode mode) throws RemoteException;

    /**
     * The processor crosses the boundary as a binder, so the receiving side gets a rebuilt
     * interface object that can call back into the caller's process.
     */
    void setRemoteCtrlProcessor(IRemoteCtrlEventProcessor processor) throws RemoteException;

    /**
     * Like setRemoteCtrlProcessor, the listener is passed as a binder and rebuilt on the receiving
     * side with IAidlHwListener.Stub.asInterface.
     */
    void setHwListener(IAidlHwListener listener) throws RemoteException;

    boolean startProjection(ProjectionDevice device, EProjectionMode mode) throws RemoteException;

    void stopProjection() throws RemoteException;

    /**
     * getStatus, getSessionId and getPlayState use codes 1, 4 and 12; each sends only the token
     * and reads one int back.
     */
    int getStatus() throws RemoteException;

    int getSessionId() throws RemoteException;

    int getPlayState() throws RemoteException;

    EProjectionMode getProjectionMode() throws RemoteException;

    /**
     * Base class for the side that implements the session; subclasses supply the interface
     * methods, and onTransact turns incoming parcels into calls on them.
     */
    public static abstract class Stub extends Binder implements ICastSession {
        /**
         * The token is written first by every proxy call and checked by every stub case, so both
         * sides must hold exactly this string.
         */
        private static final String DESCRIPTOR = "com.huawei.android.airsharing.client.ICastSession";

        /**
         * Attaching the descriptor lets queryLocalInterface on this same binder return the object
         * itself, which is what allows asInterface to skip the proxy within one process.
         */
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Yields null for a null binder. If the binder lives in this process and was attached
         * under DESCRIPTOR, it returns that object directly so calls run without parceling.
         * Otherwise it wraps the binder in a new CastSessionProxy, so each remote call costs a
         * transaction.
         */
        public static ICastSession asInterface(IBinder binder) {
            if (binder == null)
                return null;
            IInterface iInterface = binder.queryLocalInterface(DESCRIPTOR);
            if (iInterface != null && iInterface instanceof ICastSession)
                return (ICastSession)iInterface;
            return new CastSessionProxy(binder);
        }

        /**
         * Returns whatever the proxy's static defaultInstance currently holds, which may be null;
         * the proxy reads it again on every failed transaction.
         */
        public static ICastSession getDefaultImpl() {
            return CastSessionProxy.defaultInstance;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // For this one code, no token is checked and no method is called: the reply carries
            // only the descriptor string.
            if (code != 1598968902) {
                // Declared once for the whole switch; eRequestedCapability and requestedMode start
                // at null, and cases 11 and 5 depend on that when the flag read from the parcel is
                // zero.
                ERequestedCapability eRequestedCapability = null;
                IRemotePlayController iRemotePlayController;
                ProjectionDevice projectionDevice;
                EProjectionMode eProjectionMode;
                EProjectionMode requestedMode = null;
                switch (code) {
                    default:
                        return super.onTransact(code, data, reply, flags);
                    case 15:
                        // enforceInterface reads the token the proxy wrote first and throws if it
                        // does not match DESCRIPTOR, so a parcel built for another interface never
                        // reaches the method.
                        data.enforceInterface(DESCRIPTOR);
                        eProjectionMode = getProjectionMode();
                        reply.writeNoException();
                        // A null mode is sent as a lone 0; a present one as 1 followed by its
                        // fields, matching what the proxy's getProjectionMode reads.
                        if (eProjectionMode != null) {
                            reply.writeInt(1);
                            eProjectionMode.writeToParcel(reply, 1);
                        } else {
                            reply.writeInt(0);
                        }
                        return true;
                    case 14:
                        data.enforceInterface(DESCRIPTOR);
                        // A zero flag means the caller passed null, so no parcelable fields follow
                        // and none may be read.
                        if (data.readInt() != 0) {
                            requestedMode = EProjectionMode.CREATOR.createFromParcel(data);
                        } else {
                            requestedMode = null;
                        }
                        boolean isModeSet = setProjectionMode(requestedMode);
                        reply.writeNoException();
                        reply.writeInt(isModeSet ? 1 : 0);
                        return true;
                    case 13:
                        data.enforceInterface(DESCRIPTOR);
                        if (data.readInt() != 0) {
                            projectionDevice = ProjectionDevice.CREATOR.createFromParcel(data);
                        } else {
                            projectionDevice = null;
                        }
                        iRemotePlayController = createPlayController(projectionDevice);
                        reply.writeNoException();
                        IBinder iBinder;
                        // A null controller is written as a null binder, which the proxy then
                        // hands to IRemotePlayController.Stub.asInterface.
                        if (iRemotePlayController != null) {
                            iBinder = iRemotePlayController.asBinder();
                        } else {
                            iBinder = null;
                        }
                        reply.writeStrongBinder(iBinder);
                        return true;
                    case 12:
                        data.enforceInterface(DESCRIPTOR);
                        // The int result is stored in the reused `code` variable and written right
                        // after the exception marker.
                        code = getPlayState();
                        reply.writeNoException();
                        reply.writeInt(code);
                        return true;
                    case 11:
                        data.enforceInterface(DESCRIPTOR);
                        // Without a set flag, the capability passed on stays null from the shared
                        // declaration above.
                        if (data.readInt() != 0)
                            eRequestedCapability = ERequestedCapability.CREATOR.createFromParcel(data);
                        CapabilityResponse capabilityResponse = queryCapability(eRequestedCapability);
                        reply.writeNoException();
                        if (capabilityResponse != null) {
                            reply.writeInt(1);
                            // Returns inside the branch, so the trailing writeInt(0) runs only for
                            // a null response.
                            capabilityResponse.writeToParcel(reply, 1);
                            return true;
                        }
                        reply.writeInt(0);
                        return true;
                    case 10:
                        data.enforceInterface(DESCRIPTOR);
                        // The first int, the array, the second int and the long are read in that
                        // order, matching the proxy's sendFrame; createByteArray also restores a
                        // null array written by writeByteArray.
                        code = data.readInt();
                        byte[] frame = data.createByteArray();
                        int frameArg = data.readInt();
                        long pts = data.readLong();
                        boolean isFrameSent = sendFrame(code, frame, frameArg, pts);
                        reply.writeNoException();
                        reply.writeInt(isFrameSent ? 1 : 0);
                        return true;
                    case 9:
                        data.enforceInterface(DESCRIPTOR);
                        // The incoming binder is rewrapped here, so the implementation receives an
                        // interface object rather than a raw IBinder.
                        setRemoteCtrlProcessor(IRemoteCtrlEventProcessor.Stub.asInterface(data.readStrongBinder()));
                        reply.writeNoException();
                        return true;
                    case 8:
                        data.enforceInterface(DESCRIPTOR);
                        // Two ints, then the array, as the proxy's sendBuffer wrote them; swapping
                        // this order would read the array length as an int argument.
                        code = data.readInt();
                        int bufferArg = data.readInt();
                        byte[] buffer = data.createByteArray();
                        int result = sendBuffer(code, bufferArg, buffer);
                        reply.writeNoException();
                        reply.writeInt(result);
                        return true;
                    case 7:
                        data.enforceInterface(DESCRIPTOR);
                        // A null command string survives the round trip, since readString returns
                        // null for what writeString wrote as null.
                        String command = data.readString();
                        boolean isCommandSent = sendCommand(command);
                        reply.writeNoException();
                        reply.writeInt(isCommandSent ? 1 : 0);
                        return true;
                    case 6:
                        data.enforceInterface(DESCRIPTOR);
                        if (data.readInt() != 0) {
                            // Same nullable pattern as case 13: flag first, device fields only
                            // when the flag is set.
                            projectionDevice = ProjectionDevice.CREATOR.createFromParcel(data);
                        } else {
                            projectionDevice = null;
                        }
                        boolean isDisconnected = disconnectDevice(projectionDevice);
                        reply.writeNoException();
                        reply.writeInt(isDisconnected ? 1 : 0);
                        return true;
                    case 5:
                        data.enforceInterface(DESCRIPTOR);
                        if (data.readInt() != 0) {
                            projectionDevice = ProjectionDevice.CREATOR.createFromParcel(data);
                        } else {
                            projectionDevice = null;
                        }
                        // The mode flag is read only after the whole device, since the proxy
                        // writes the device first. requestedMode stays null when the flag is
                        // zero.
                        if (data.readInt() != 0)
                            requestedMode = EProjectionMode.CREATOR.createFromParcel(data);
                        boolean isStarted = startProjection(projectionDevice, requestedMode);
                        reply.writeNoException();
                        reply.writeInt(isStarted ? 1 : 0);
                        return true;
                    case 4:
                        data.enforceInterface(DESCRIPTOR);
                        code = getSessionId();
                        reply.writeNoException();
                        reply.writeInt(code);
                        return true;
                    case 3:
                        data.enforceInterface(DESCRIPTOR);
                        // No result is written beyond the exception marker, so the proxy reads
                        // only that marker for stopProjection.
                        stopProjection();
                        reply.writeNoException();
                        return true;
                    case 2:
                        data.enforceInterface(DESCRIPTOR);
                        // Mirrors case 9, rebuilding the listener from its binder before storing
                        // it.
                        setHwListener(IAidlHwListener.Stub.asInterface(data.readStrongBinder()));
                        reply.writeNoException();
                        return true;
                    case 1:
                        // Code 1 breaks out of the switch, and getStatus is served by the
                        // statements after it instead of inside the case.
                        break;
                }
                data.enforceInterface(DESCRIPTOR);
                code = getStatus();
                reply.writeNoException();
                reply.writeInt(code);
                return true;
            }
            reply.writeString(DESCRIPTOR);
            return true;
        }

        /**
         * Client-side implementation: every method obtains two parcels, writes the token and
         * arguments, calls transact with flags 0 (a blocking call), reads the exception marker and
         * then the result, and recycles both parcels in finally.
         */
        static final class CastSessionProxy implements ICastSession {
            /**
             * Static and shared by all proxies; it is consulted only when transact returns false,
             * and only if it is non-null.
             */
            public static ICastSession defaultInstance;

            /**
             * The binder of the remote session; every call goes through it, and asBinder exposes
             * it so the proxy can itself be sent as a binder.
             */
            private IBinder remote;

            CastSessionProxy(IBinder binder) {
                this.remote = binder;
            }

            public final IBinder asBinder() {
                return this.remote;
            }

            public final IRemotePlayController createPlayController(ProjectionDevice device) throws RemoteException {
                // Parcels come from a pool, so both must be recycled on every path, including when
                // transact or readException throws.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(ICastSession.Stub.DESCRIPTOR);
                    if (device != null) {
                        _data.writeInt(1);
                        // Flag 0 on writeToParcel is the plain write form; the stub writes replies
                        // with 1, the return-value flag.
                        device.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // When transact returns false and a default implementation is registered, the
                    // call is repeated on that object with the same arguments, and the reply
                    // parcel is ignored.
                    if (!this.remote.transact(13, _data, _reply, 0) && ICastSession.Stub.getDefaultImpl() != null)
                        return ICastSession.Stub.getDefaultImpl().createPlayController(device);
                    // readException rethrows an exception the remote side reported; when the stub
                    // wrote writeNoException it just consumes that marker, so the result read
                    // after it lines up.
                    _reply.readException();
                    return IRemotePlayController.Stub.asInterface(_reply.readStrongBinder());
                } finally {
                    // The reply is recycled before the data, on both normal return and exception.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public final int getPlayState() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(ICastSession.Stub.DESCRIPTOR);
                    // Sends only the token; the int read afterwards is whatever the stub wrote
                    // after its exception marker in case 12.
                    if (!this.remote.transact(12, _data, _reply, 0) && ICastSession.Stub.getDefaultImpl() != null)
                        return ICastSession.Stub.getDefaultImpl().getPlayState();
                    _reply.readException();
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public final int getSessionId() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(ICastSession.Stub.DESCRIPTOR);
                    if (!this.remote.transact(4, _data, _reply, 0) && ICastSession.Stub.getDefaultImpl() != null)
                        return ICastSession.Stub.getDefaultImpl().getSessionId();
                    _reply.readException();
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public final int getStatus() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(ICastSession.Stub.DESCRIPTOR);
                    if (!this.remote.transact(1, _data, _reply, 0) && ICastSession.Stub.getDefaultImpl() != null)
                        return ICastSession.Stub.getDefaultImpl().getStatus();
                    _reply.readException();
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * A null listener is sent as a null binder instead of being skipped, so the stub
             * always finds one binder slot to read.
             */
            public final void setHwListener(IAidlHwListener listener) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    IBinder iBinder;
                    _data.writeInterfaceToken(ICastSession.Stub.DESCRIPTOR);
                    if (listener != null) {
                        iBinder = listener.asBinder();
                    } else {
                        iBinder = null;
                    }
                    _data.writeStrongBinder(iBinder);
                    // For void calls, the fallback path returns right after delegating, so nothing
                    // is read from the unused reply.
                    if (!this.remote.transact(2, _data, _reply, 0) && ICastSession.Stub.getDefaultImpl() != null) {
                        ICastSession.Stub.getDefaultImpl().setHwListener(listener);
                        return;
                    }
                    _reply.readException();
                    return;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public final void setRemoteCtrlProcessor(IRemoteCtrlEventProcessor processor) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    IBinder iBinder;
                    _data.writeInterfaceToken(ICastSession.Stub.DESCRIPTOR);
                    if (processor != null) {
                        iBinder = processor.asBinder();
                    } else {
                        iBinder = null;
                    }
                    _data.writeStrongBinder(iBinder);
                    if (!this.remote.transact(9, _data, _reply, 0) && ICastSession.Stub.getDefaultImpl() != null) {
                        ICastSession.Stub.getDefaultImpl().setRemoteCtrlProcessor(processor);
                        return;
                    }
                    _reply.readException();
                    return;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public final void stopProjection() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(ICastSession.Stub.DESCRIPTOR);
                    if (!this.remote.transact(3, _data, _reply, 0) && ICastSession.Stub.getDefaultImpl() != null) {
                        ICastSession.Stub.getDefaultImpl().stopProjection();
                        return;
                    }
                    _reply.readException();
                    return;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Each argument gets its own flag. For example, startProjection(device, null) writes
             * the token, 1, the device fields, then 0. The stub reads flag 1 and rebuilds the
             * device, then reads 0 and leaves the mode null.
             */
            public final boolean startProjection(ProjectionDevice device, EProjectionMode mode) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(ICastSession.Stub.DESCRIPTOR);
                    if (device != null) {
                        _data.writeInt(1);
                        device.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    if (mode != null) {
                        _data.writeInt(1);
                        mode.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    if (!this.remote.transact(5, _data, _reply, 0) && ICastSession.Stub.getDefaultImpl() != null)
                        return ICastSession.Stub.getDefaultImpl().startProjection(device, mode);
                    _reply.readException();
                    // The stub wrote 1 for true and 0 for false, so any nonzero int is taken as
                    // success.
                    return _reply.readInt() != 0;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public final boolean disconnectDevice(ProjectionDevice device) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(ICastSession.Stub.DESCRIPTOR);
                    if (device != null) {
                        _data.writeInt(1);
                        device.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // The fallback receives the original device object, not a copy read back from
                    // the parcel.
                    if (!this.remote.transact(6, _data, _reply, 0) && ICastSession.Stub.getDefaultImpl() != null)
                        return ICastSession.Stub.getDefaultImpl().disconnectDevice(device);
                    _reply.readException();
                    return _reply.readInt() != 0;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public final boolean sendCommand(String command) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(ICastSession.Stub.DESCRIPTOR);
                    // Unlike the parcelable arguments, the string has no separate flag;
                    // writeString encodes null itself.
                    _data.writeString(command);
                    if (!this.remote.transact(7, _data, _reply, 0) && ICastSession.Stub.getDefaultImpl() != null)
                        return ICastSession.Stub.getDefaultImpl().sendCommand(command);
                    _reply.readException();
                    return _reply.readInt() != 0;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public final int sendBuffer(int session, int kind, byte[] data) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(ICastSession.Stub.DESCRIPTOR);
                    // Written in the order session, kind, data, which the stub's case 8 must read
                    // in the same order.
                    _data.writeInt(session);
                    _data.writeInt(kind);
                    _data.writeByteArray(data);
                    if (!this.remote.transact(8, _data, _reply, 0) && ICastSession.Stub.getDefaultImpl() != null)
                        return ICastSession.Stub.getDefaultImpl().sendBuffer(session, kind, data);
                    _reply.readException();
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public final boolean sendFrame(int param2Int1, byte[] data, int size, long pts) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(ICastSession.Stub.DESCRIPTOR);
                    // The array goes between the two ints, so the stub's case 10 reads an int, the
                    // array, an int, then the long.
                    _data.writeInt(param2Int1);
                    _data.writeByteArray(data);
                    _data.writeInt(size);
                    _data.writeLong(pts);
                    if (!this.remote.transact(10, _data, _reply, 0) && ICastSession.Stub.getDefaultImpl() != null)
                        return ICastSession.Stub.getDefaultImpl().sendFrame(param2Int1, data, size, pts);
                    _reply.readException();
                    return _reply.readInt() != 0;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public final CapabilityResponse queryCapability(ERequestedCapability capability) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(ICastSession.Stub.DESCRIPTOR);
                    if (capability != null) {
                        _data.writeInt(1);
                        capability.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    if (!this.remote.transact(11, _data, _reply, 0) && ICastSession.Stub.getDefaultImpl() != null)
                        return ICastSession.Stub.getDefaultImpl().queryCapability(capability);
                    _reply.readException();
                    // A leading 0 means the remote returned null, and no response fields follow to
                    // read.
                    return _reply.readInt() != 0 ? CapabilityResponse.CREATOR.createFromParcel(_reply) : null;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public final boolean setProjectionMode(EProjectionMode mode) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(ICastSession.Stub.DESCRIPTOR);
                    if (mode != null) {
                        _data.writeInt(1);
                        mode.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // Uses the same flag encoding as startProjection's mode argument, so a null
                    // mode reaches the implementation as null.
                    if (!this.remote.transact(14, _data, _reply, 0) && ICastSession.Stub.getDefaultImpl() != null)
                        return ICastSession.Stub.getDefaultImpl().setProjectionMode(mode);
                    _reply.readException();
                    return _reply.readInt() != 0;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public final EProjectionMode getProjectionMode() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(ICastSession.Stub.DESCRIPTOR);
                    if (!this.remote.transact(15, _data, _reply, 0) && ICastSession.Stub.getDefaultImpl() != null)
                        return ICastSession.Stub.getDefaultImpl().getProjectionMode();
                    _reply.readException();
                    // Mirrors stub case 15: 1 followed by mode fields, or 0 alone for null.
                    return _reply.readInt() != 0 ? EProjectionMode.CREATOR.createFromParcel(_reply) : null;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }

    /**
     * Does-nothing implementation: every query returns 0, false or null, and the void methods
     * ignore their input; a caller can subclass it to override only the methods it needs.
     */
    public static class Default implements ICastSession {
        public final int getStatus() throws RemoteException {
            return 0;
        }

        public final int sendBuffer(int session, int kind, byte[] data) throws RemoteException {
            return 0;
        }

        public final CapabilityResponse queryCapability(ERequestedCapability capability) throws RemoteException {
            return null;
        }

        public final void setRemoteCtrlProcessor(IRemoteCtrlEventProcessor processor) throws RemoteException {}

        public final void setHwListener(IAidlHwListener listener) throws RemoteException {}

        public final boolean sendFrame(int paramInt1, byte[] data, int size, long pts) throws RemoteException {
            return false;
        }

        public final boolean setProjectionMode(EProjectionMode mode) throws RemoteException {
            return false;
        }

        public final boolean disconnectDevice(ProjectionDevice device) throws RemoteException {
            return false;
        }

        public final boolean startProjection(ProjectionDevice device, EProjectionMode mode) throws RemoteException {
            return false;
        }

        public final boolean sendCommand(String command) throws RemoteException {
            return false;
        }

        /**
         * Returns null rather than a binder, so a Default instance has no binder to pass across
         * processes.
         */
        public IBinder asBinder() {
            return null;
        }

        public final IRemotePlayController createPlayController(ProjectionDevice device) throws RemoteException {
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
