/*
 * Defines a binder contract that lets one process ask another for custom audio attributes and for
 * a recording status. Implementers subclass Stub, whose onTransact reads each incoming parcel,
 * calls the matching method and writes the result back. Callers get an instance from asInterface,
 * and across processes that is a Proxy that writes arguments and sends them through transact. Both
 * sides read and write fields in the same fixed order, because the parcel carries no field names.
 */
package com.huawei.dmsdpsdk;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;
import java.util.Map;

/**
 * Asks the car audio client for the attributes to use for a stream (transaction 1) and whether it
 * is recording (transaction 2).
 */
public interface IDMSDPCarAudioListener extends IInterface {
    CustomizedAudioAttributes queryCustomizedAudioAttributes(int[] stream2Usage, int[] stream2ContentType, int customConfigVersion, Map<String, String> customSystemIds) throws RemoteException;

    int queryCarAudioRecordingStatus() throws RemoteException;

    abstract class Stub extends Binder implements IDMSDPCarAudioListener {
        private static final String DESCRIPTOR = "com.huawei.dmsdpsdk.IDMSDPCarAudioListener";

        static final int TRANSACTION_queryCustomizedAudioAttributes = 1;
        static final int TRANSACTION_queryCarAudioRecordingStatus = 2;

        /**
         * Registering under DESCRIPTOR is what lets queryLocalInterface in asInterface return this
         * object to callers in the same process.
         */
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * A binder of this process gives the local object; any other is wrapped in a Proxy.
         */
        public static IDMSDPCarAudioListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IDMSDPCarAudioListener) {
                return (IDMSDPCarAudioListener) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // The descriptor query is answered before the switch, with no interface check.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            switch (code) {
                case TRANSACTION_queryCustomizedAudioAttributes: {
                    // This checks the token that writeInterfaceToken put first on the proxy side.
                    data.enforceInterface(DESCRIPTOR);
                    // The read order mirrors the Proxy writes: two int arrays, the version int,
                    // then the map. Changing one side alone misreads every later field.
                    int[] _stream2Usage = data.createIntArray();
                    int[] _stream2ContentType = data.createIntArray();
                    int _customConfigVersion = data.readInt();
                    Map<String, String> _customSystemIds = data.readHashMap(getClass().getClassLoader());
                    CustomizedAudioAttributes _result = queryCustomizedAudioAttributes(_stream2Usage, _stream2ContentType, _customConfigVersion, _customSystemIds);
                    reply.writeNoException();
                    // A leading int flag tells the proxy whether a parcelable follows. A null
                    // result is sent as 0 and comes back as null on the caller side.
                    if (_result != null) {
                        reply.writeInt(1);
                        _result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case TRANSACTION_queryCarAudioRecordingStatus: {
                    data.enforceInterface(DESCRIPTOR);
                    int _result = queryCarAudioRecordingStatus();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                default:
                    // Unknown codes fall through to the default Binder handling.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IDMSDPCarAudioListener {
            /**
             * Every call from this proxy is sent through this binder.
             */
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public CustomizedAudioAttributes queryCustomizedAudioAttributes(int[] stream2Usage, int[] stream2ContentType, int customConfigVersion, Map<String, String> customSystemIds) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                // Both parcels are recycled in finally, even when transact or readException
                // throws.
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeIntArray(stream2Usage);
                    _data.writeIntArray(stream2ContentType);
                    _data.writeInt(customConfigVersion);
                    _data.writeMap(customSystemIds);
                    remote.transact(TRANSACTION_queryCustomizedAudioAttributes, _data, _reply, 0);
                    // This rethrows an exception that the stub side reported in place of
                    // writeNoException, so the result is only read after a clean reply.
                    _reply.readException();
                    // For example, a reply starting with 1 is followed by a parcelable that
                    // CREATOR rebuilds, and a reply starting with 0 yields null.
                    CustomizedAudioAttributes _result = _reply.readInt() != 0 ? CustomizedAudioAttributes.CREATOR.createFromParcel(_reply) : null;
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int queryCarAudioRecordingStatus() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(TRANSACTION_queryCarAudioRecordingStatus, _data, _reply, 0);
                    _reply.readException();
                    // The status int is passed through unchanged, and its values are not
                    // interpreted here.
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
