/*
 * Defines a Binder callback interface of ten player event methods, plus the code that carries them
 * across processes. A sender holds a RemotePlayerListenerProxy, obtained from Stub.asInterface,
 * which writes each call's arguments into a Parcel and sends it with a transaction code from 1 to
 * 10. The receiving Stub's onTransact reads the same values in the same order and calls the
 * matching abstract method on its subclass. Default is a do-nothing implementation, and
 * defaultImpl, when set, stands in for a remote whose transact reports a code as unhandled.
 */
package com.huawei.android.airsharing.client;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.huawei.android.airsharing.api.PlayInfo;
import com.huawei.android.airsharing.api.TrackInfoSet;

public interface IRemotePlayerListener extends IInterface {

    /**
     * Receiving side: a concrete subclass supplies the ten methods, and Binder hands each incoming
     * Parcel to onTransact.
     */
    public static abstract class Stub extends Binder implements IRemotePlayerListener {
        /**
         * Interface token written first by the proxy and checked by enforceInterface on each call,
         * which throws on a mismatch; sender and receiver must use the same string or every call
         * is rejected.
         */
        private static final String DESCRIPTOR = "com.huawei.android.airsharing.client.IRemotePlayerListener";

        public Stub() {
            // Registers this object under DESCRIPTOR, so queryLocalInterface on it returns the
            // object itself and same-process callers skip the Parcel round trip.
            attachInterface(this, DESCRIPTOR);
        }

        public static IRemotePlayerListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // A binder living in this process yields its local object, which is used directly; a
            // remote binder yields null and is wrapped in a proxy, and so is a local object of
            // some other type.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin == null || !(iin instanceof IRemotePlayerListener)) {
                return new RemotePlayerListenerProxy(obj);
            }
            return (IRemotePlayerListener) iin;
        }

        @Override // android.os.IInterface
        public IBinder asBinder() {
            return this;
        }

        @Override // android.os.Binder
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // One reserved code is answered by writing DESCRIPTOR alone, with no interface check;
            // every other code goes through the switch.
            if (code != 1598968902) {
                switch (code) {
                    // Codes 1 to 10 must match the numbers each proxy method passes to transact;
                    // renumbering one side alone sends calls to the wrong method.
                    case 1:
                        data.enforceInterface(DESCRIPTOR);
                        // The boolean travels as an int; any nonzero value reads as true, matching
                        // the proxy's 1 or 0.
                        onFlagChanged(data.readInt(), data.readInt() != 0);
                        // Marks the reply as successful, so the proxy's readException returns
                        // without throwing.
                        reply.writeNoException();
                        return true;
                    case 2:
                        data.enforceInterface(DESCRIPTOR);
                        // Arguments are read in call order: onSizeChanged(1920, 1080, 90), written
                        // as three ints, arrives as w=1920, h=1080, angle=90; swapping two reads
                        // here would swap the values.
                        onSizeChanged(data.readInt(), data.readInt(), data.readInt());
                        reply.writeNoException();
                        return true;
                    case 3:
                        data.enforceInterface(DESCRIPTOR);
                        // A leading int flags presence: 0 means null and nothing follows, nonzero
                        // means a PlayInfo was written and CREATOR rebuilds it from the bytes
                        // after the flag.
                        onPlayInfoChanged(data.readInt() != 0 ? PlayInfo.CREATOR.createFromParcel(data) : null);
                        reply.writeNoException();
                        return true;
                    case 4:
                        data.enforceInterface(DESCRIPTOR);
                        onIntEvent(data.readInt());
                        reply.writeNoException();
                        return true;
                    case 5:
                        data.enforceInterface(DESCRIPTOR);
                        onRateChanged(data.readFloat());
                        reply.writeNoException();
                        return true;
                    case 6:
                        data.enforceInterface(DESCRIPTOR);
                        onCodeChanged(data.readInt());
                        reply.writeNoException();
                        return true;
                    case 7:
                        data.enforceInterface(DESCRIPTOR);
                        onTrackInfoChanged(data.readInt() != 0 ? TrackInfoSet.CREATOR.createFromParcel(data) : null);
                        reply.writeNoException();
                        return true;
                    case 8:
                        data.enforceInterface(DESCRIPTOR);
                        onStringEvent(data.readInt(), data.readString());
                        reply.writeNoException();
                        return true;
                    case 9:
                        data.enforceInterface(DESCRIPTOR);
                        // createByteArray returns null when the sender wrote a null array, so
                        // onDataReceived can receive a null data argument; createFloatArray in
                        // case 10 behaves the same way.
                        onDataReceived(data.readString(), data.createByteArray());
                        reply.writeNoException();
                        return true;
                    case 10:
                        data.enforceInterface(DESCRIPTOR);
                        onFloatsReceived(data.createFloatArray());
                        reply.writeNoException();
                        return true;
                    default:
                        // Unknown codes go to Binder's default handling, which calls none of these
                        // methods.
                        return super.onTransact(code, data, reply, flags);
                }
            } else {
                reply.writeString(DESCRIPTOR);
                return true;
            }
        }

        /**
         * Sending side: each method packs its arguments and makes a blocking call, since flags of
         * 0 ask for a reply.
         */
        static final class RemotePlayerListenerProxy implements IRemotePlayerListener {
            /**
             * Process-wide fallback read through Stub.getDefaultImpl; while it is null, no
             * fallback happens.
             */
            public static IRemotePlayerListener defaultImpl;
            /**
             * The remote binder every call is sent to; asBinder returns it as well.
             */
            private IBinder remote;

            RemotePlayerListenerProxy(IBinder binder) {
                this.remote = binder;
            }

            @Override // android.os.IInterface
            public final IBinder asBinder() {
                return this.remote;
            }

            @Override // com.huawei.android.airsharing.client.IRemotePlayerListener
            public final void onFlagChanged(int type, boolean flag) throws RemoteException {
                // Both parcels come from Parcel's pool and are returned in finally, even when
                // transact or readException throws.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    // Token first, then the arguments in the order onTransact reads them.
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeInt(type);
                    _data.writeInt(flag ? 1 : 0);
                    // transact returning false means the remote did not handle the code; only
                    // then, and only when a default implementation exists, is the call repeated
                    // locally on it. In every other case readException rethrows any exception the
                    // remote side recorded.
                    if (this.remote.transact(1, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                    } else {
                        Stub.getDefaultImpl().onFlagChanged(type, flag);
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override // com.huawei.android.airsharing.client.IRemotePlayerListener
            public final void onSizeChanged(int w, int h, int angle) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeInt(w);
                    _data.writeInt(h);
                    _data.writeInt(angle);
                    if (this.remote.transact(2, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                    } else {
                        Stub.getDefaultImpl().onSizeChanged(w, h, angle);
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override // com.huawei.android.airsharing.client.IRemotePlayerListener
            public final void onPlayInfoChanged(PlayInfo info) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    // Writes 1 followed by the object's own fields, or just 0 for null, matching
                    // the presence check in onTransact case 3.
                    if (info != null) {
                        _data.writeInt(1);
                        info.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    if (this.remote.transact(3, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                    } else {
                        Stub.getDefaultImpl().onPlayInfoChanged(info);
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override // com.huawei.android.airsharing.client.IRemotePlayerListener
            public final void onIntEvent(int event) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeInt(event);
                    if (this.remote.transact(4, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                    } else {
                        Stub.getDefaultImpl().onIntEvent(event);
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override // com.huawei.android.airsharing.client.IRemotePlayerListener
            public final void onRateChanged(float rate) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeFloat(rate);
                    if (this.remote.transact(5, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                    } else {
                        Stub.getDefaultImpl().onRateChanged(rate);
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override // com.huawei.android.airsharing.client.IRemotePlayerListener
            public final void onCodeChanged(int code) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeInt(code);
                    if (this.remote.transact(6, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                    } else {
                        Stub.getDefaultImpl().onCodeChanged(code);
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override // com.huawei.android.airsharing.client.IRemotePlayerListener
            public final void onTrackInfoChanged(TrackInfoSet infoSet) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    // Same presence flag as onPlayInfoChanged, matched by onTransact case 7.
                    if (infoSet != null) {
                        _data.writeInt(1);
                        infoSet.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    if (this.remote.transact(7, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                    } else {
                        Stub.getDefaultImpl().onTrackInfoChanged(infoSet);
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override // com.huawei.android.airsharing.client.IRemotePlayerListener
            public final void onStringEvent(int type, String str) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeInt(type);
                    // writeString accepts null, so str can arrive as null on the receiving side.
                    _data.writeString(str);
                    if (this.remote.transact(8, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                    } else {
                        Stub.getDefaultImpl().onStringEvent(type, str);
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override // com.huawei.android.airsharing.client.IRemotePlayerListener
            public final void onDataReceived(String type, byte[] data) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeString(type);
                    _data.writeByteArray(data);
                    if (this.remote.transact(9, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                    } else {
                        Stub.getDefaultImpl().onDataReceived(type, data);
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override // com.huawei.android.airsharing.client.IRemotePlayerListener
            public final void onFloatsReceived(float[] data) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeFloatArray(data);
                    if (this.remote.transact(10, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                    } else {
                        Stub.getDefaultImpl().onFloatsReceived(data);
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        /**
         * Returns the proxy's static fallback, or null while none is assigned.
         */
        public static IRemotePlayerListener getDefaultImpl() {
            return RemotePlayerListenerProxy.defaultImpl;
        }
    }

    /**
     * No-op implementation: asBinder returns null and every callback ignores its arguments, so it
     * has no binder to send and works only in-process, such as in defaultImpl.
     */
    class Default implements IRemotePlayerListener {
        @Override // android.os.IInterface
        public IBinder asBinder() {
            return null;
        }

        @Override // com.huawei.android.airsharing.client.IRemotePlayerListener
        public final void onCodeChanged(int code) throws RemoteException {
        }

        @Override // com.huawei.android.airsharing.client.IRemotePlayerListener
        public final void onDataReceived(String type, byte[] data) throws RemoteException {
        }

        @Override // com.huawei.android.airsharing.client.IRemotePlayerListener
        public final void onFlagChanged(int type, boolean flag) throws RemoteException {
        }

        @Override // com.huawei.android.airsharing.client.IRemotePlayerListener
        public final void onFloatsReceived(float[] data) throws RemoteException {
        }

        @Override // com.huawei.android.airsharing.client.IRemotePlayerListener
        public final void onIntEvent(int event) throws RemoteException {
        }

        @Override // com.huawei.android.airsharing.client.IRemotePlayerListener
        public final void onPlayInfoChanged(PlayInfo info) throws RemoteException {
        }

        @Override // com.huawei.android.airsharing.client.IRemotePlayerListener
        public final void onRateChanged(float rate) throws RemoteException {
        }

        @Override // com.huawei.android.airsharing.client.IRemotePlayerListener
        public final void onSizeChanged(int w, int h, int angle) throws RemoteException {
        }

        @Override // com.huawei.android.airsharing.client.IRemotePlayerListener
        public final void onStringEvent(int type, String str) throws RemoteException {
        }

        @Override // com.huawei.android.airsharing.client.IRemotePlayerListener
        public final void onTrackInfoChanged(TrackInfoSet infoSet) throws RemoteException {
        }
    }

    /**
     * The ten methods below are carried by codes 1 to 10; each can throw RemoteException when
     * invoked through a proxy.
     */
    void onCodeChanged(int code) throws RemoteException;

    void onDataReceived(String type, byte[] data) throws RemoteException;

    void onFlagChanged(int type, boolean flag) throws RemoteException;

    void onFloatsReceived(float[] data) throws RemoteException;

    void onIntEvent(int event) throws RemoteException;

    void onPlayInfoChanged(PlayInfo info) throws RemoteException;

    void onRateChanged(float rate) throws RemoteException;

    void onSizeChanged(int w, int h, int angle) throws RemoteException;

    void onStringEvent(int type, String str) throws RemoteException;

    void onTrackInfoChanged(TrackInfoSet infoSet) throws RemoteException;
}
