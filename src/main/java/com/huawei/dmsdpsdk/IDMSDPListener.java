/*
 * Carries device and service state changes across a binder as two synchronous calls. A caller
 * holding a binder from another process gets a Proxy from asInterface. The Proxy writes the
 * interface token, then each argument, into a Parcel and sends it under a transaction code. In the
 * receiving process, Stub.onTransact checks the token, reads the arguments back in the same order
 * and calls the app's implementation. Proxy and Stub must agree on argument order and on the
 * presence flag written before each parcelable object; otherwise the reading side consumes the
 * wrong fields.
 */
package com.huawei.dmsdpsdk;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import java.util.Map;

/**
 * Device and service state callbacks from the DMSDP services to an app (transactions 1 and 2).
 */
public interface IDMSDPListener extends IInterface {
    void onDeviceChange(DMSDPDevice device, int state, Map<String, Object> info) throws RemoteException;

    void onDeviceServiceChange(DMSDPDeviceService service, int state, Map<String, Object> info) throws RemoteException;

    abstract class Stub extends Binder implements IDMSDPListener {
        /**
         * Every request starts with this token. enforceInterface rejects a Parcel whose token
         * differs, and the descriptor query returns it.
         */
        private static final String DESCRIPTOR = "com.huawei.dmsdpsdk.IDMSDPListener";

        /**
         * Proxy and Stub share these codes. Changing one side alone routes a call to the wrong
         * method or to Binder's default handling.
         */
        static final int TRANSACTION_onDeviceChange = 1;
        static final int TRANSACTION_onDeviceServiceChange = 2;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * A binder of this process gives the local object; any other is wrapped in a Proxy.
         */
        public static IDMSDPListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IDMSDPListener) {
                return (IDMSDPListener) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // The framework's descriptor query is answered before the switch, so it needs no token
            // check.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            switch (code) {
                case TRANSACTION_onDeviceChange: {
                    data.enforceInterface(DESCRIPTOR);
                    // The int is the presence flag the Proxy writes: 0 means a null device, and
                    // any other value means a DMSDPDevice follows.
                    DMSDPDevice _device = data.readInt() != 0 ? DMSDPDevice.CREATOR.createFromParcel(data) : null;
                    int _state = data.readInt();
                    // The map's values are rebuilt with this class's loader, so any custom value
                    // type in them must be loadable by it.
                    Map<String, Object> _info = data.readHashMap(getClass().getClassLoader());
                    onDeviceChange(_device, _state, _info);
                    // Writes the success header that Proxy.readException reads first on the
                    // caller's side.
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onDeviceServiceChange: {
                    data.enforceInterface(DESCRIPTOR);
                    // Same layout as the device case, with a DMSDPDeviceService after the flag.
                    DMSDPDeviceService _service = data.readInt() != 0 ? DMSDPDeviceService.CREATOR.createFromParcel(data) : null;
                    int _state = data.readInt();
                    Map<String, Object> _info = data.readHashMap(getClass().getClassLoader());
                    onDeviceServiceChange(_service, _state, _info);
                    reply.writeNoException();
                    return true;
                }
                default:
                    // Codes not listed here fall back to Binder's own handling.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IDMSDPListener {
            /**
             * Binder of the other process; every Proxy call is sent through it.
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
            public void onDeviceChange(DMSDPDevice device, int state, Map<String, Object> info) throws RemoteException {
                // Both Parcels come from the platform pool and are recycled in finally, even when
                // transact or readException throws.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Presence flag read by the Stub; a null device sends only the 0.
                    if (device != null) {
                        _data.writeInt(1);
                        device.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    _data.writeInt(state);
                    _data.writeMap(info);
                    // Flags 0 makes the call synchronous, so this blocks until the other side has
                    // replied.
                    remote.transact(TRANSACTION_onDeviceChange, _data, _reply, 0);
                    // Rethrows an exception the other side wrote into the reply; otherwise it
                    // consumes the success header.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onDeviceServiceChange(DMSDPDeviceService service, int state, Map<String, Object> info) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Same flag-then-object layout as onDeviceChange, sent under code 2.
                    if (service != null) {
                        _data.writeInt(1);
                        service.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    _data.writeInt(state);
                    _data.writeMap(info);
                    remote.transact(TRANSACTION_onDeviceServiceChange, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
