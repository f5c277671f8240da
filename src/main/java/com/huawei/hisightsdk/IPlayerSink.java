/*
 * Declares a Binder interface of remote calls for a player sink and carries both ends of it. The
 * calls cover capability exchange, device connection, session control, key and motion input,
 * display rectangle and surface, timestamps and statistics, parameters, and registration of
 * callback binders. A caller turns an IBinder into an IPlayerSink with Stub.asInterface, getting
 * the local Stub in the same process or a PlayerSinkProxy otherwise. Each proxy method writes the
 * interface token and its arguments, sends them under one TRANSACTION_ code and decodes the reply.
 * Stub.onTransact reads the same fields in the same order, calls the implementation, and writes a
 * status header followed by the result. ParcelableHelper gives both ends one null-marker encoding
 * for Parcelable values, and Default supplies do-nothing answers.
 */
package com.huawei.hisightsdk;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;

import com.huawei.android.airsharing.client.ICastSession;

public interface IPlayerSink extends IInterface {
    boolean applyCapability(HiSightCapability hiSightCapability) throws RemoteException;

    boolean connectDevice(ProjectionDevice projectionDevice) throws RemoteException;

    boolean dispatchKeyEvent(KeyEvent keyEvent) throws RemoteException;

    boolean dispatchMotionEvent(MotionEvent motionEvent) throws RemoteException;

    ICastSession getCastSession() throws RemoteException;

    long[] getStatistics(int type) throws RemoteException;

    boolean pauseSession(String sessionId) throws RemoteException;

    boolean registerAvSyncCallback(IAvSyncCallback iAvSyncCallback) throws RemoteException;

    boolean registerEventListener(IEventListener iEventListener) throws RemoteException;

    CapabilityResponse requestCapability(RequestedCapability requestedCapability) throws RemoteException;

    boolean sendRemoteCtrlEvent(RemoteCtrlEvent remoteCtrlEvent) throws RemoteException;

    boolean setParameter(int key, String value) throws RemoteException;

    boolean setRect(int left, int top, int right, int bottom) throws RemoteException;

    void setRemoteCtrlEventProcessor(IRemoteCtrlEventProcessor iRemoteCtrlEventProcessor) throws RemoteException;

    boolean setSurface(Surface surface) throws RemoteException;

    boolean setTimestamps(int type, long[] timestamps) throws RemoteException;

    boolean startSession(String sessionId) throws RemoteException;

    boolean stopSession(String sessionId) throws RemoteException;

    boolean unregisterAvSyncCallback(IAvSyncCallback iAvSyncCallback) throws RemoteException;

    boolean unregisterEventListener(IEventListener iEventListener) throws RemoteException;

    void setDisplayInfoChangeProcessor(IDisplayInfoChangeProcessor iDisplayInfoChangeProcessor) throws RemoteException;

    /**
     * The proxy and the stub both use these helpers for every Parcelable argument and result. The
     * two methods must stay symmetric, because a parcel is read sequentially and one mismatched
     * marker misaligns every field read after it.
     */
    final class ParcelableHelper {
        // A leading int marks whether a non-null parcelable follows
        static <T> T readParcelable(Parcel parcel, Parcelable.Creator<T> creator) {
            // Example: writeParcelable with a null KeyEvent writes only 0, so this reads 0 and
            // returns null without touching the creator. With a non-null value it reads 1, and the
            // creator then consumes the object's own fields.
            if (parcel.readInt() != 0) {
                return creator.createFromParcel(parcel);
            }
            return null;
        }

        /**
         * flags is passed to writeToParcel unchanged. The proxy passes 0 for arguments, while
         * onTransact passes 1 (Parcelable.PARCELABLE_WRITE_RETURN_VALUE) for the returned
         * CapabilityResponse.
         */
        static <T extends Parcelable> void writeParcelable(Parcel parcel, T value, int flags) {
            if (value != null) {
                parcel.writeInt(1);
                value.writeToParcel(parcel, flags);
                return;
            }
            parcel.writeInt(0);
        }
    }

    /**
     * An implementation extends this class and supplies the interface methods. The constructor
     * attaches the object under DESCRIPTOR so that asInterface, called in the same process,
     * returns it directly with no marshalling.
     */
    abstract class Stub extends Binder implements IPlayerSink {
        /**
         * Every proxy call writes this string as the interface token, and onTransact checks it, so
         * both ends must use the same text.
         */
        private static final String DESCRIPTOR = "com.huawei.hisightsdk.IPlayerSink";
        /**
         * The codes run from 1 to 21 with no gaps or repeats, but they are not declared in numeric
         * order. onTransact dispatches on literal case numbers rather than these constants, so
         * changing a value here also means changing its case.
         */
        static final int TRANSACTION_applyCapability = 1;
        static final int TRANSACTION_connectDevice = 2;
        static final int TRANSACTION_dispatchKeyEvent = 6;
        static final int TRANSACTION_dispatchMotionEvent = 7;
        static final int TRANSACTION_getCastSession = 21;
        static final int TRANSACTION_getStatistics = 15;
        static final int TRANSACTION_pauseSession = 5;
        static final int TRANSACTION_registerAvSyncCallback = 12;
        static final int TRANSACTION_registerEventListener = 10;
        static final int TRANSACTION_requestCapability = 20;
        static final int TRANSACTION_sendRemoteCtrlEvent = 17;
        static final int TRANSACTION_setDisplayInfoChangeProcessor = 18;
        static final int TRANSACTION_setParameter = 19;
        static final int TRANSACTION_setRect = 8;
        static final int TRANSACTION_setRemoteCtrlEventProcessor = 16;
        static final int TRANSACTION_setSurface = 9;
        static final int TRANSACTION_setTimestamps = 14;
        static final int TRANSACTION_startSession = 3;
        static final int TRANSACTION_stopSession = 4;
        static final int TRANSACTION_unregisterAvSyncCallback = 13;
        static final int TRANSACTION_unregisterEventListener = 11;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder and the local Stub when queryLocalInterface finds one
         * under this descriptor. Otherwise it returns a new PlayerSinkProxy, which covers both a
         * remote binder and a binder carrying another interface.
         */
        public static IPlayerSink asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface iInterface = binder.queryLocalInterface(DESCRIPTOR);
            if (iInterface == null || !(iInterface instanceof IPlayerSink)) {
                return new PlayerSinkProxy(binder);
            }
            return (IPlayerSink) iInterface;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // All 21 call codes fall in this range, so every call must start with the token. A
            // mismatch throws SecurityException here, before any argument is read.
            if (code > 0 && code <= IBinder.LAST_CALL_TRANSACTION) {
                data.enforceInterface(DESCRIPTOR);
            }
            // 1598968902 is the interface descriptor query
            if (code != 1598968902) {
                // Each case reads its arguments in the proxy's write order and calls the
                // implementation. It then writes writeNoException followed by the result, sending
                // a boolean as int 1 or 0.
                switch (code) {
                    case 1: {
                        // When the caller passed a null HiSightCapability, the 0 marker makes this
                        // argument arrive as null.
                        boolean applyCapability = this.applyCapability(ParcelableHelper.readParcelable(data, HiSightCapability.CREATOR));
                        reply.writeNoException();
                        reply.writeInt(applyCapability ? 1 : 0);
                        return true;
                    }
                    case 2: {
                        boolean connectDevice = this.connectDevice(ParcelableHelper.readParcelable(data, ProjectionDevice.CREATOR));
                        reply.writeNoException();
                        reply.writeInt(connectDevice ? 1 : 0);
                        return true;
                    }
                    case 3: {
                        // A null sessionId written with writeString comes back from readString as
                        // null, so implementations of the three session calls can receive null.
                        boolean startSession = this.startSession(data.readString());
                        reply.writeNoException();
                        reply.writeInt(startSession ? 1 : 0);
                        return true;
                    }
                    case 4: {
                        boolean stopSession = this.stopSession(data.readString());
                        reply.writeNoException();
                        reply.writeInt(stopSession ? 1 : 0);
                        return true;
                    }
                    case 5: {
                        boolean pauseSession = this.pauseSession(data.readString());
                        reply.writeNoException();
                        reply.writeInt(pauseSession ? 1 : 0);
                        return true;
                    }
                    case 6: {
                        boolean dispatchKeyEvent = this.dispatchKeyEvent(ParcelableHelper.readParcelable(data, KeyEvent.CREATOR));
                        reply.writeNoException();
                        reply.writeInt(dispatchKeyEvent ? 1 : 0);
                        return true;
                    }
                    case 7: {
                        boolean dispatchMotionEvent = this.dispatchMotionEvent(ParcelableHelper.readParcelable(data, MotionEvent.CREATOR));
                        reply.writeNoException();
                        reply.writeInt(dispatchMotionEvent ? 1 : 0);
                        return true;
                    }
                    case 8: {
                        // Java evaluates arguments left to right, so the four ints are taken as
                        // left, top, right, bottom, the same order setRect in the proxy writes
                        // them.
                        boolean rect = this.setRect(data.readInt(), data.readInt(), data.readInt(), data.readInt());
                        reply.writeNoException();
                        reply.writeInt(rect ? 1 : 0);
                        return true;
                    }
                    case 9: {
                        // The Surface is rebuilt through Surface.CREATOR, and a null surface from
                        // the caller reaches setSurface as null.
                        boolean surface = this.setSurface(ParcelableHelper.readParcelable(data, Surface.CREATOR));
                        reply.writeNoException();
                        reply.writeInt(surface ? 1 : 0);
                        return true;
                    }
                    case 10: {
                        // When the listener lives in another process, asInterface wraps the
                        // received binder in a new EventListenerProxy on every call. Register and
                        // unregister therefore never get the same proxy instance for one listener,
                        // though the binder each proxy returns from asBinder is the one the caller
                        // wrote.
                        boolean registerEventListener = this.registerEventListener(IEventListener.Stub.asInterface(data.readStrongBinder()));
                        reply.writeNoException();
                        reply.writeInt(registerEventListener ? 1 : 0);
                        return true;
                    }
                    case 11: {
                        boolean unregisterEventListener = this.unregisterEventListener(IEventListener.Stub.asInterface(data.readStrongBinder()));
                        reply.writeNoException();
                        reply.writeInt(unregisterEventListener ? 1 : 0);
                        return true;
                    }
                    case 12: {
                        // AvSync callbacks follow the same path as event listeners: a strong
                        // binder converted through the callback type's own Stub.asInterface.
                        boolean registerAvSyncCallback = this.registerAvSyncCallback(IAvSyncCallback.Stub.asInterface(data.readStrongBinder()));
                        reply.writeNoException();
                        reply.writeInt(registerAvSyncCallback ? 1 : 0);
                        return true;
                    }
                    case 13: {
                        boolean unregisterAvSyncCallback = this.unregisterAvSyncCallback(IAvSyncCallback.Stub.asInterface(data.readStrongBinder()));
                        reply.writeNoException();
                        reply.writeInt(unregisterAvSyncCallback ? 1 : 0);
                        return true;
                    }
                    case 14: {
                        // createLongArray first reads the length written by writeLongArray and
                        // then that many longs. A length of -1 yields null, so setTimestamps may
                        // receive a null array.
                        boolean timestamps = this.setTimestamps(data.readInt(), data.createLongArray());
                        reply.writeNoException();
                        reply.writeInt(timestamps ? 1 : 0);
                        return true;
                    }
                    case 15: {
                        long[] statistics = this.getStatistics(data.readInt());
                        reply.writeNoException();
                        // writeLongArray writes -1 as the length of a null array, and the proxy's
                        // createLongArray turns that back into null.
                        reply.writeLongArray(statistics);
                        return true;
                    }
                    case 16: {
                        // Cases 16 and 18 return nothing, so the reply carries only the status
                        // header, and the matching proxy methods read nothing after readException.
                        this.setRemoteCtrlEventProcessor(IRemoteCtrlEventProcessor.Stub.asInterface(data.readStrongBinder()));
                        reply.writeNoException();
                        return true;
                    }
                    case 17: {
                        boolean sendRemoteCtrlEvent = this.sendRemoteCtrlEvent(ParcelableHelper.readParcelable(data, RemoteCtrlEvent.CREATOR));
                        reply.writeNoException();
                        reply.writeInt(sendRemoteCtrlEvent ? 1 : 0);
                        return true;
                    }
                    case 18: {
                        this.setDisplayInfoChangeProcessor(IDisplayInfoChangeProcessor.Stub.asInterface(data.readStrongBinder()));
                        reply.writeNoException();
                        return true;
                    }
                    case 19: {
                        // The key is read before the value, matching the write order in the
                        // proxy's setParameter.
                        boolean parameter = this.setParameter(data.readInt(), data.readString());
                        reply.writeNoException();
                        reply.writeInt(parameter ? 1 : 0);
                        return true;
                    }
                    case 20: {
                        CapabilityResponse requestCapability = this.requestCapability(ParcelableHelper.readParcelable(data, RequestedCapability.CREATOR));
                        reply.writeNoException();
                        // The result uses the same 0/1 marker as arguments, so a null
                        // CapabilityResponse reaches the proxy as null.
                        ParcelableHelper.writeParcelable(reply, requestCapability, 1);
                        return true;
                    }
                    case 21: {
                        ICastSession castSession = this.getCastSession();
                        reply.writeNoException();
                        // Writes the binder behind the returned ICastSession, or a null binder
                        // when the result is null. The proxy converts it back with
                        // ICastSession.Stub.asInterface.
                        reply.writeStrongInterface(castSession);
                        return true;
                    }
                }
                // The switch has no default, so any code outside 1 to 21, apart from the
                // descriptor query, falls through to Binder.onTransact.
                return super.onTransact(code, data, reply, flags);
            }
            reply.writeString(DESCRIPTOR);
            return true;
        }

        /**
         * The client-side implementation keeps no state besides the remote binder. It turns each
         * interface call into exactly one transact on that binder and builds the return value only
         * from the reply parcel.
         */
        static final class PlayerSinkProxy implements IPlayerSink {
            private IBinder remote;

            PlayerSinkProxy(IBinder iBinder) {
                this.remote = iBinder;
            }

            @Override
            public final IBinder asBinder() {
                return this.remote;
            }

            @Override
            public final boolean applyCapability(HiSightCapability hiSightCapability) throws RemoteException {
                // The result starts false and becomes true only for a non-zero reply int. Since
                // onTransact writes 1 or 0, reply 1 gives true and reply 0 gives false. Every
                // boolean method below follows this pattern.
                boolean flag = false;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    // Every proxy method writes the token first, because the stub's
                    // enforceInterface reads it before any argument. Writing it later, or dropping
                    // it, would make the call fail on the receiving side.
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    ParcelableHelper.writeParcelable(data, hiSightCapability, 0);
                    // Flag 0 leaves FLAG_ONEWAY unset, so the call blocks until the remote side
                    // has written its reply.
                    this.remote.transact(TRANSACTION_applyCapability, data, reply, 0);
                    // Consumes the status header written by writeNoException and rethrows an
                    // exception the remote side reported in its place. Reading the result int
                    // before this call would misread the header as the result.
                    reply.readException();
                    int readInt = reply.readInt();
                    if (readInt != 0) {
                        flag = true;
                    }
                    return flag;
                } finally {
                    // Parcels come from a shared pool, so both are recycled in finally. That holds
                    // when transact or readException throws as well as on a normal return.
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public final boolean connectDevice(ProjectionDevice projectionDevice) throws RemoteException {
                boolean flag = false;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    // A null projectionDevice is allowed: writeParcelable sends only the 0 marker,
                    // and the stub passes null to connectDevice.
                    ParcelableHelper.writeParcelable(data, projectionDevice, 0);
                    this.remote.transact(TRANSACTION_connectDevice, data, reply, 0);
                    reply.readException();
                    int readInt = reply.readInt();
                    if (readInt != 0) {
                        flag = true;
                    }
                    return flag;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public final boolean startSession(String sessionId) throws RemoteException {
                boolean flag = false;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    // writeString accepts null, and the stub's readString returns it as null.
                    data.writeString(sessionId);
                    this.remote.transact(TRANSACTION_startSession, data, reply, 0);
                    reply.readException();
                    int readInt = reply.readInt();
                    if (readInt != 0) {
                        flag = true;
                    }
                    return flag;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public final boolean stopSession(String sessionId) throws RemoteException {
                boolean flag = false;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    // Uses the same shape as startSession but with its own code. The stub passes
                    // the identical string, including null, to stopSession.
                    data.writeString(sessionId);
                    this.remote.transact(TRANSACTION_stopSession, data, reply, 0);
                    reply.readException();
                    int readInt = reply.readInt();
                    if (readInt != 0) {
                        flag = true;
                    }
                    return flag;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public final boolean pauseSession(String sessionId) throws RemoteException {
                boolean flag = false;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    data.writeString(sessionId);
                    this.remote.transact(TRANSACTION_pauseSession, data, reply, 0);
                    reply.readException();
                    int readInt = reply.readInt();
                    if (readInt != 0) {
                        flag = true;
                    }
                    return flag;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public final boolean dispatchKeyEvent(KeyEvent keyEvent) throws RemoteException {
                boolean flag = false;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    // The KeyEvent is sent with the 0/1 marker, and case 6 must rebuild it with
                    // KeyEvent.CREATOR. Using another creator there would read the wrong fields.
                    ParcelableHelper.writeParcelable(data, keyEvent, 0);
                    this.remote.transact(TRANSACTION_dispatchKeyEvent, data, reply, 0);
                    reply.readException();
                    int readInt = reply.readInt();
                    if (readInt != 0) {
                        flag = true;
                    }
                    return flag;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public final boolean dispatchMotionEvent(MotionEvent motionEvent) throws RemoteException {
                boolean flag = false;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    // Case 7 rebuilds this value with MotionEvent.CREATOR, so the creator type and
                    // the code must stay paired.
                    ParcelableHelper.writeParcelable(data, motionEvent, 0);
                    this.remote.transact(TRANSACTION_dispatchMotionEvent, data, reply, 0);
                    reply.readException();
                    int readInt = reply.readInt();
                    if (readInt != 0) {
                        flag = true;
                    }
                    return flag;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public final boolean setRect(int left, int top, int right, int bottom) throws RemoteException {
                boolean flag = false;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    // The stub reads these four ints by position, so swapping any two writes here
                    // would swap those coordinates on the receiving side.
                    data.writeInt(left);
                    data.writeInt(top);
                    data.writeInt(right);
                    data.writeInt(bottom);
                    this.remote.transact(TRANSACTION_setRect, data, reply, 0);
                    reply.readException();
                    int readInt = reply.readInt();
                    if (readInt != 0) {
                        flag = true;
                    }
                    return flag;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public final boolean setSurface(Surface surface) throws RemoteException {
                boolean flag = false;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    // Passing null sends only the 0 marker, and the implementation receives a null
                    // Surface.
                    ParcelableHelper.writeParcelable(data, surface, 0);
                    this.remote.transact(TRANSACTION_setSurface, data, reply, 0);
                    reply.readException();
                    int readInt = reply.readInt();
                    if (readInt != 0) {
                        flag = true;
                    }
                    return flag;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public final boolean registerEventListener(IEventListener iEventListener) throws RemoteException {
                boolean flag = false;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    // writeStrongInterface writes the listener's binder, or a null binder when the
                    // listener is null. That lets a Stub-based listener in this process be called
                    // back from the remote one.
                    data.writeStrongInterface(iEventListener);
                    this.remote.transact(TRANSACTION_registerEventListener, data, reply, 0);
                    reply.readException();
                    int readInt = reply.readInt();
                    if (readInt != 0) {
                        flag = true;
                    }
                    return flag;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public final boolean unregisterEventListener(IEventListener iEventListener) throws RemoteException {
                boolean flag = false;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    // For the same listener object this writes the same binder that
                    // registerEventListener wrote. A Stub returns itself from asBinder and a proxy
                    // returns its remote binder.
                    data.writeStrongInterface(iEventListener);
                    this.remote.transact(TRANSACTION_unregisterEventListener, data, reply, 0);
                    reply.readException();
                    int readInt = reply.readInt();
                    if (readInt != 0) {
                        flag = true;
                    }
                    return flag;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public final boolean registerAvSyncCallback(IAvSyncCallback iAvSyncCallback) throws RemoteException {
                boolean flag = false;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    // The callback crosses as a binder and is rebuilt on the receiving side
                    // through IAvSyncCallback.Stub.asInterface.
                    data.writeStrongInterface(iAvSyncCallback);
                    this.remote.transact(TRANSACTION_registerAvSyncCallback, data, reply, 0);
                    reply.readException();
                    int readInt = reply.readInt();
                    if (readInt != 0) {
                        flag = true;
                    }
                    return flag;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public final boolean unregisterAvSyncCallback(IAvSyncCallback iAvSyncCallback) throws RemoteException {
                boolean flag = false;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    data.writeStrongInterface(iAvSyncCallback);
                    this.remote.transact(TRANSACTION_unregisterAvSyncCallback, data, reply, 0);
                    reply.readException();
                    int readInt = reply.readInt();
                    if (readInt != 0) {
                        flag = true;
                    }
                    return flag;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public final boolean setTimestamps(int type, long[] timestamps) throws RemoteException {
                boolean flag = false;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    data.writeInt(type);
                    // writeLongArray writes the length followed by each long, or only -1 for a
                    // null array. The stub reads the type first, then the array.
                    data.writeLongArray(timestamps);
                    this.remote.transact(TRANSACTION_setTimestamps, data, reply, 0);
                    reply.readException();
                    int readInt = reply.readInt();
                    if (readInt != 0) {
                        flag = true;
                    }
                    return flag;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public final long[] getStatistics(int type) throws RemoteException {
                long[] statistics = null;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    data.writeInt(type);
                    this.remote.transact(TRANSACTION_getStatistics, data, reply, 0);
                    reply.readException();
                    // Decodes the array written by writeLongArray in onTransact. If the
                    // implementation returned null, this returns null.
                    statistics = reply.createLongArray();
                    return statistics;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public final void setRemoteCtrlEventProcessor(IRemoteCtrlEventProcessor iRemoteCtrlEventProcessor) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    data.writeStrongInterface(iRemoteCtrlEventProcessor);
                    this.remote.transact(TRANSACTION_setRemoteCtrlEventProcessor, data, reply, 0);
                    // This is a void call, so nothing follows the status header in the reply.
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public final boolean sendRemoteCtrlEvent(RemoteCtrlEvent remoteCtrlEvent) throws RemoteException {
                boolean flag = false;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    // A null event is sent as the 0 marker and arrives at sendRemoteCtrlEvent as
                    // null.
                    ParcelableHelper.writeParcelable(data, remoteCtrlEvent, 0);
                    this.remote.transact(TRANSACTION_sendRemoteCtrlEvent, data, reply, 0);
                    reply.readException();
                    int readInt = reply.readInt();
                    if (readInt != 0) {
                        flag = true;
                    }
                    return flag;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public final void setDisplayInfoChangeProcessor(IDisplayInfoChangeProcessor iDisplayInfoChangeProcessor) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    // The processor crosses as a binder, like the remote-control processor in
                    // setRemoteCtrlEventProcessor, and the stub sends back only a status header.
                    data.writeStrongInterface(iDisplayInfoChangeProcessor);
                    this.remote.transact(TRANSACTION_setDisplayInfoChangeProcessor, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public final boolean setParameter(int key, String value) throws RemoteException {
                boolean flag = false;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    data.writeInt(key);
                    // The value is written after the key, the order case 19 reads them.
                    data.writeString(value);
                    this.remote.transact(TRANSACTION_setParameter, data, reply, 0);
                    reply.readException();
                    int readInt = reply.readInt();
                    if (readInt != 0) {
                        flag = true;
                    }
                    return flag;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public final CapabilityResponse requestCapability(RequestedCapability requestedCapability) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    ParcelableHelper.writeParcelable(data, requestedCapability, 0);
                    this.remote.transact(TRANSACTION_requestCapability, data, reply, 0);
                    reply.readException();
                    // Returns null when the stub wrote the 0 marker for a null CapabilityResponse.
                    // Otherwise it rebuilds the object with CapabilityResponse.CREATOR.
                    return ParcelableHelper.readParcelable(reply, CapabilityResponse.CREATOR);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public final ICastSession getCastSession() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    // Only the token is written, since this call takes no arguments.
                    this.remote.transact(TRANSACTION_getCastSession, data, reply, 0);
                    reply.readException();
                    return ICastSession.Stub.asInterface(reply.readStrongBinder());
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }

    /**
     * Every boolean method here returns false. getStatistics, requestCapability, getCastSession
     * and asBinder return null, and the two processor setters do nothing.
     */
    class Default implements IPlayerSink {
        @Override
        public final boolean applyCapability(HiSightCapability hiSightCapability) throws RemoteException {
            return false;
        }

        @Override
        public final boolean connectDevice(ProjectionDevice projectionDevice) throws RemoteException {
            return false;
        }

        @Override
        public final boolean startSession(String sessionId) throws RemoteException {
            return false;
        }

        @Override
        public final boolean stopSession(String sessionId) throws RemoteException {
            return false;
        }

        @Override
        public final boolean pauseSession(String sessionId) throws RemoteException {
            return false;
        }

        @Override
        public final boolean dispatchKeyEvent(KeyEvent keyEvent) throws RemoteException {
            return false;
        }

        @Override
        public final boolean dispatchMotionEvent(MotionEvent motionEvent) throws RemoteException {
            return false;
        }

        @Override
        public final boolean setRect(int left, int top, int right, int bottom) throws RemoteException {
            return false;
        }

        @Override
        public final boolean setSurface(Surface surface) throws RemoteException {
            return false;
        }

        @Override
        public final boolean registerEventListener(IEventListener iEventListener) throws RemoteException {
            return false;
        }

        @Override
        public final boolean unregisterEventListener(IEventListener iEventListener) throws RemoteException {
            return false;
        }

        @Override
        public final boolean registerAvSyncCallback(IAvSyncCallback iAvSyncCallback) throws RemoteException {
            return false;
        }

        @Override
        public final boolean unregisterAvSyncCallback(IAvSyncCallback iAvSyncCallback) throws RemoteException {
            return false;
        }

        @Override
        public final boolean setTimestamps(int type, long[] timestamps) throws RemoteException {
            return false;
        }

        /**
         * Returns null, the same value a proxy call yields when the implementation writes a null
         * array.
         */
        @Override
        public final long[] getStatistics(int type) throws RemoteException {
            return null;
        }

        @Override
        public final void setRemoteCtrlEventProcessor(IRemoteCtrlEventProcessor iRemoteCtrlEventProcessor) throws RemoteException {
        }

        @Override
        public final boolean sendRemoteCtrlEvent(RemoteCtrlEvent remoteCtrlEvent) throws RemoteException {
            return false;
        }

        @Override
        public final void setDisplayInfoChangeProcessor(IDisplayInfoChangeProcessor iDisplayInfoChangeProcessor) throws RemoteException {
        }

        @Override
        public final boolean setParameter(int key, String value) throws RemoteException {
            return false;
        }

        @Override
        public final CapabilityResponse requestCapability(RequestedCapability requestedCapability) throws RemoteException {
            // The null here matches what a proxy decodes from the 0 marker when no
            // CapabilityResponse was returned.
            return null;
        }

        @Override
        public final ICastSession getCastSession() throws RemoteException {
            return null;
        }

        @Override
        public IBinder asBinder() {
            // With no binder behind it, writeStrongInterface would send a null binder for this
            // object.
            return null;
        }
    }
}
