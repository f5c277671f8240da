/*
 * Defines a callback that another process queries for device and camera data and drives to start
 * and stop video capture, through seven synchronous transactions. A Proxy method writes the
 * interface token and arguments and calls transact. After readException, it reads the result in
 * the form the Stub wrote it: a typed list of DeviceInfo, a map, an int, or a presence flag
 * followed by CameraParameters. Stub.onTransact checks the token, reads the arguments in the same
 * order and calls the implementation. It writes the success header before any result. Each result
 * format is a contract between the two halves, so a change on one side must be mirrored on the
 * other.
 */
package com.huawei.dmsdpsdk.localapp;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;
import android.view.Surface;
import java.util.List;
import java.util.Map;

/**
 * Callback a local camera app registers with DMSDPLocalAppService; the service asks it for its
 * devices and cameras and starts and stops capture into a surface.
 */
public interface IDeviceCallback extends IInterface {
    List<DeviceInfo> getDeviceInfo() throws RemoteException;

    Map<String, CameraInfo> getCameraInfo(String deviceId) throws RemoteException;

    void checkPermissionOnCallback(int result) throws RemoteException;

    int startCaptureVideo(Surface surface, String cameraId) throws RemoteException;

    int stopCaptureVideo(String cameraId) throws RemoteException;

    int notifyUnbindMSDPService() throws RemoteException;

    CameraParameters getCameraParameters(String cameraId) throws RemoteException;

    abstract class Stub extends Binder implements IDeviceCallback {
        /**
         * Token required by enforceInterface in every case and returned for the descriptor query.
         */
        private static final String DESCRIPTOR = "com.huawei.dmsdpsdk.localapp.IDeviceCallback";

        /**
         * Codes 1 to 7, shared by Proxy and Stub; renumbering one side alone sends calls to the
         * wrong case.
         */
        static final int TRANSACTION_getDeviceInfo = 1;
        static final int TRANSACTION_getCameraInfo = 2;
        static final int TRANSACTION_checkPermissionOnCallback = 3;
        static final int TRANSACTION_startCaptureVideo = 4;
        static final int TRANSACTION_stopCaptureVideo = 5;
        static final int TRANSACTION_notifyUnbindMSDPService = 6;
        static final int TRANSACTION_getCameraParameters = 7;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * A binder of this process gives the local object; any other is wrapped in a Proxy.
         */
        public static IDeviceCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IDeviceCallback) {
                return (IDeviceCallback) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // The descriptor query is answered before the switch, so it needs no token.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            switch (code) {
                case TRANSACTION_getDeviceInfo: {
                    data.enforceInterface(DESCRIPTOR);
                    // writeTypedList writes a count and then each element through its
                    // writeToParcel. A null list is sent as a count of -1, which
                    // createTypedArrayList on the Proxy side turns back into null.
                    List<DeviceInfo> _result = getDeviceInfo();
                    reply.writeNoException();
                    reply.writeTypedList(_result);
                    return true;
                }
                case TRANSACTION_getCameraInfo: {
                    data.enforceInterface(DESCRIPTOR);
                    String _deviceId = data.readString();
                    // The device id is the only argument; the implementation's map is returned as
                    // is.
                    Map<String, CameraInfo> _result = getCameraInfo(_deviceId);
                    reply.writeNoException();
                    // writeMap writes each key and value with writeValue, so every CameraInfo
                    // value must be a type Parcel can write.
                    reply.writeMap(_result);
                    return true;
                }
                case TRANSACTION_checkPermissionOnCallback: {
                    data.enforceInterface(DESCRIPTOR);
                    // The int is the argument the Proxy wrote; nothing comes back beyond the
                    // success header.
                    int _result = data.readInt();
                    checkPermissionOnCallback(_result);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_startCaptureVideo: {
                    data.enforceInterface(DESCRIPTOR);
                    // A Surface travels behind a presence flag like any parcelable; a 0 flag gives
                    // startCaptureVideo a null surface.
                    Surface _surface = data.readInt() != 0 ? Surface.CREATOR.createFromParcel(data) : null;
                    String _cameraId = data.readString();
                    int _result = startCaptureVideo(_surface, _cameraId);
                    reply.writeNoException();
                    // The int result follows the header, where the Proxy reads it after
                    // readException.
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_stopCaptureVideo: {
                    data.enforceInterface(DESCRIPTOR);
                    String _cameraId = data.readString();
                    int _result = stopCaptureVideo(_cameraId);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_notifyUnbindMSDPService: {
                    data.enforceInterface(DESCRIPTOR);
                    // Takes no arguments and returns the implementation's int after the success
                    // header.
                    int _result = notifyUnbindMSDPService();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_getCameraParameters: {
                    data.enforceInterface(DESCRIPTOR);
                    String _cameraId = data.readString();
                    CameraParameters _result = getCameraParameters(_cameraId);
                    reply.writeNoException();
                    // The result is flagged like an argument. PARCELABLE_WRITE_RETURN_VALUE tells
                    // writeToParcel that the object is being written as a return value.
                    if (_result != null) {
                        reply.writeInt(1);
                        _result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                default:
                    // Codes outside 1 to 7 go to Binder's default handling.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IDeviceCallback {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public List<DeviceInfo> getDeviceInfo() throws RemoteException {
                // Parcels are pooled and are recycled in finally in every Proxy method, even when
                // the call throws.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(TRANSACTION_getDeviceInfo, _data, _reply, 0);
                    _reply.readException();
                    // Rebuilds each element with DeviceInfo.CREATOR, which runs DeviceInfo's
                    // Parcel constructor.
                    List<DeviceInfo> _result = _reply.createTypedArrayList(DeviceInfo.CREATOR);
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public Map<String, CameraInfo> getCameraInfo(String deviceId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(deviceId);
                    remote.transact(TRANSACTION_getCameraInfo, _data, _reply, 0);
                    _reply.readException();
                    // readHashMap needs a loader that can load the map's value types; here it is
                    // the loader of the Proxy class.
                    Map<String, CameraInfo> _result = _reply.readHashMap(getClass().getClassLoader());
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void checkPermissionOnCallback(int result) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(result);
                    // Blocks until the callback has run, then only checks for an exception; no
                    // result is read.
                    remote.transact(TRANSACTION_checkPermissionOnCallback, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int startCaptureVideo(Surface surface, String cameraId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Presence flag the Stub reads before the Surface; a null surface sends only
                    // the 0.
                    if (surface != null) {
                        _data.writeInt(1);
                        surface.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    _data.writeString(cameraId);
                    remote.transact(TRANSACTION_startCaptureVideo, _data, _reply, 0);
                    _reply.readException();
                    // Read after readException, in the position the Stub wrote the result.
                    int _result = _reply.readInt();
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int stopCaptureVideo(String cameraId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(cameraId);
                    remote.transact(TRANSACTION_stopCaptureVideo, _data, _reply, 0);
                    _reply.readException();
                    int _result = _reply.readInt();
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int notifyUnbindMSDPService() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(TRANSACTION_notifyUnbindMSDPService, _data, _reply, 0);
                    _reply.readException();
                    // The int follows the success header, as with the other int-returning calls.
                    int _result = _reply.readInt();
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public CameraParameters getCameraParameters(String cameraId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(cameraId);
                    remote.transact(TRANSACTION_getCameraParameters, _data, _reply, 0);
                    _reply.readException();
                    // A 0 flag means the implementation returned null; otherwise
                    // CameraParameters.CREATOR reads the object written after the flag.
                    CameraParameters _result = _reply.readInt() != 0 ? CameraParameters.CREATOR.createFromParcel(_reply) : null;
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
