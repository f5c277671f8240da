/*
 * Lets a client register a device callback with a service and report device status and parameter
 * changes, as four synchronous binder calls. Each Proxy method writes the interface token and its
 * arguments into a Parcel. The two registration calls also read an int result after the exception
 * header. Stub.onTransact checks the token, reads the arguments in the same order and calls the
 * implementation, then writes the header and any result. The callback travels as a binder, so the
 * service gets an IDeviceCallback it can use to call back into the client.
 */
package com.huawei.dmsdpsdk.localapp;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder of DMSDPLocalAppService that a local camera app (HWThirdAdpterEngine) calls.
 */
public interface IDMSDPLocalAdapter extends IInterface {
    int addDeviceCallback(String packageName, String appId, String version, IDeviceCallback callback) throws RemoteException;

    int removeDeviceCallback() throws RemoteException;

    void onDeviceStatusChange(String deviceId, int status) throws RemoteException;

    void onDevicesParamChange(String deviceId, String paramId, int paramValue) throws RemoteException;

    abstract class Stub extends Binder implements IDMSDPLocalAdapter {
        /**
         * Token checked by enforceInterface on every call and returned for the descriptor query.
         */
        private static final String DESCRIPTOR = "com.huawei.dmsdpsdk.localapp.IDMSDPLocalAdapter";

        /**
         * Codes shared by Proxy and Stub; a mismatch sends a call to the wrong case or to Binder's
         * default handling.
         */
        static final int TRANSACTION_addDeviceCallback = 1;
        static final int TRANSACTION_removeDeviceCallback = 2;
        static final int TRANSACTION_onDeviceStatusChange = 3;
        static final int TRANSACTION_onDevicesParamChange = 4;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * A binder of this process gives the local object; any other is wrapped in a Proxy.
         */
        public static IDMSDPLocalAdapter asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IDMSDPLocalAdapter) {
                return (IDMSDPLocalAdapter) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Answers the framework's descriptor query without a token check.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            switch (code) {
                case TRANSACTION_addDeviceCallback: {
                    data.enforceInterface(DESCRIPTOR);
                    // Arguments are read in the order the Proxy writes them: package name, app id,
                    // version, then the callback binder.
                    String _packageName = data.readString();
                    String _appId = data.readString();
                    String _version = data.readString();
                    // Gives the local object when the callback lives in this process, or a Proxy
                    // otherwise; a null binder gives null.
                    IDeviceCallback _callback = IDeviceCallback.Stub.asInterface(data.readStrongBinder());
                    int _result = addDeviceCallback(_packageName, _appId, _version, _callback);
                    // The result must follow the exception header, since the Proxy calls
                    // readException before readInt.
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_removeDeviceCallback: {
                    data.enforceInterface(DESCRIPTOR);
                    // No arguments are sent, so only the token is checked before the call.
                    int _result = removeDeviceCallback();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_onDeviceStatusChange: {
                    data.enforceInterface(DESCRIPTOR);
                    String _deviceId = data.readString();
                    int _status = data.readInt();
                    // The two report calls return nothing, so only the success header is written.
                    onDeviceStatusChange(_deviceId, _status);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onDevicesParamChange: {
                    data.enforceInterface(DESCRIPTOR);
                    String _deviceId = data.readString();
                    String _paramId = data.readString();
                    // Read after both strings, matching the Proxy's write order.
                    int _paramValue = data.readInt();
                    onDevicesParamChange(_deviceId, _paramId, _paramValue);
                    reply.writeNoException();
                    return true;
                }
                default:
                    // Unknown codes fall back to Binder's own handling.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IDMSDPLocalAdapter {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public int addDeviceCallback(String packageName, String appId, String version, IDeviceCallback callback) throws RemoteException {
                // Parcels are pooled and are recycled in finally, even when transact or
                // readException throws.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(packageName);
                    _data.writeString(appId);
                    _data.writeString(version);
                    // Sends the callback's binder, or a null binder for a null callback; the
                    // Stub's asInterface then yields null.
                    _data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    // Flags 0 makes the call block until the service replies.
                    remote.transact(TRANSACTION_addDeviceCallback, _data, _reply, 0);
                    _reply.readException();
                    // Read only after readException; reading it first would take the exception
                    // header as the result.
                    int _result = _reply.readInt();
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int removeDeviceCallback() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Only the token is sent; the int result comes back after the success header.
                    remote.transact(TRANSACTION_removeDeviceCallback, _data, _reply, 0);
                    _reply.readException();
                    int _result = _reply.readInt();
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onDeviceStatusChange(String deviceId, int status) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(deviceId);
                    _data.writeInt(status);
                    // Synchronous even though no result is read, so a failure on the service side
                    // is rethrown by readException.
                    remote.transact(TRANSACTION_onDeviceStatusChange, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onDevicesParamChange(String deviceId, String paramId, int paramValue) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(deviceId);
                    _data.writeString(paramId);
                    _data.writeInt(paramValue);
                    // Same blocking call as onDeviceStatusChange, with the parameter id written
                    // before its value.
                    remote.transact(TRANSACTION_onDevicesParamChange, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
