/*
 * Defines a cross-process Binder contract for device discovery, trusted-device management,
 * connection, per-device services, data exchange and audio and video listeners, and wraps it in
 * two halves that must mirror each other. A client gets an implementation through
 * Stub.asInterface. Inside the owning process this is the Stub subclass itself; elsewhere it is a
 * Proxy that writes each call into a Parcel and sends it under a numbered transaction. On the
 * receiving side Stub.onTransact matches the number, reads the arguments back in the same order,
 * calls the concrete method and writes any result into the reply. Both sides share the interface
 * token, the transaction numbers and the field order of each call, so changing any of these on one
 * side breaks calls that cross processes.
 */
package com.huawei.dmsdpsdk;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import android.view.Surface;
import java.util.List;
import java.util.Map;

/**
 * Binder of the sink service (com.huawei.dmsdpdevice.DMSDPService). List arguments are
 * filled by the service and read back from the reply.
 */
public interface IDMSDPAdapterAgent extends IInterface {
    /**
     * Each abstract method below matches one transaction number in Stub. When it is called through
     * Proxy, the calling thread blocks until the other process has run the method. Any exception
     * recorded in the reply is rethrown on the caller; otherwise the int the implementation
     * returned comes back unchanged, and its meaning is defined by the implementation, not here.
     */
    int registerDMSDPListener(int businessId, IDMSDPListener listener) throws RemoteException;

    int unRegisterDMSDPListener(int businessId, IDMSDPListener listener) throws RemoteException;

    int startDiscover(int businessId, int type, int discoverMode, int deviceScreenOff, IDiscoverListener listener) throws RemoteException;

    int stopDiscover(int businessId, int type, IDiscoverListener listener) throws RemoteException;

    int startScan(int businessId, int type) throws RemoteException;

    /**
     * Across processes the entries already in deviceList are not sent. The service fills a new
     * empty list and Proxy reads the reply into the caller's list. In the owning process
     * asInterface returns the Stub object, so the implementation gets the caller's own list
     * directly.
     */
    int getTrustDeviceList(int businessId, List<DMSDPDevice> deviceList) throws RemoteException;

    int deleteTrustDevice(int businessId, String deviceId) throws RemoteException;

    int stopScan(int businessId, int type) throws RemoteException;

    /**
     * extraParams is a raw Map written with Parcel.writeMap, so its keys and values must be types
     * Parcel can write. Across processes the implementation receives a HashMap read with the Stub
     * class loader.
     */
    int connectDevice(int businessId, int type, DMSDPDevice device, Map extraParams) throws RemoteException;

    int disconnectDevice(int businessId, int reason, DMSDPDevice device) throws RemoteException;

    int requestDeviceService(int businessId, DMSDPDevice device, int serviceId) throws RemoteException;

    int startDeviceService(int businessId, DMSDPDeviceService service, int type, Map extraParams) throws RemoteException;

    int stopDeviceService(int businessId, DMSDPDeviceService service, int reason) throws RemoteException;

    int requestDeviceServiceByType(int businessId, DMSDPDevice device, int serviceId, Map service) throws RemoteException;

    int updateDeviceService(int businessId, DMSDPDeviceService service, int action, Map extraParams) throws RemoteException;

    int registerDataListener(int businessId, DMSDPDevice device, int type, IDataListener listener) throws RemoteException;

    int unRegisterDataListener(int businessId, DMSDPDevice device, int type) throws RemoteException;

    /**
     * The byte array travels as one block after the device and the type, and the int result is the
     * only thing sent back.
     */
    int sendData(int businessId, DMSDPDevice device, int type, byte[] data) throws RemoteException;

    /**
     * Returns nothing, but Proxy still sends it as a normal two-way call, so the caller waits for
     * the reply and still receives any exception recorded there.
     */
    void reportData(Map apiCallRecordInfo) throws RemoteException;

    int setDeviceInfo(int businessId, DeviceInfo info) throws RemoteException;

    /**
     * Carried as an int on the wire: the Stub writes 1 or 0, and Proxy treats any nonzero value as
     * true.
     */
    boolean hasInit() throws RemoteException;

    void setSecureFileListener(int businessId, ISecureFileListener listener) throws RemoteException;

    int registerDmsdpCarAudioListener(int businessId, IDMSDPCarAudioListener listener) throws RemoteException;

    int unRegisterDmsdpCarAudioListener(int businessId, IDMSDPCarAudioListener listener) throws RemoteException;

    /**
     * Unlike most methods this one carries no business id. The Surface travels as a nullable
     * Parcelable, preceded by a 1 or 0 presence flag.
     */
    int setVideoSurface(int type, Surface surface) throws RemoteException;

    /**
     * Takes only a listener and no business id; the listener crosses as a binder reference, not as
     * a copy of its state.
     */
    int takeoverDmsdpPinShow(IDMSDPListener listener) throws RemoteException;

    /**
     * Server-side base: a concrete subclass implements the interface methods, and incoming
     * transactions reach them through onTransact. Because it also implements the interface, code
     * in the same process can call it directly with no Parcel work.
     */
    abstract class Stub extends Binder implements IDMSDPAdapterAgent {
        /**
         * Proxy writes this as the first item of every request, and enforceInterface checks it in
         * each case of onTransact. The string must be identical in both processes, or every call
         * fails that check.
         */
        private static final String DESCRIPTOR = "com.huawei.dmsdpsdk.IDMSDPAdapterAgent";

        /**
         * Transaction numbers shared by Proxy and onTransact, starting at 1, the value of
         * IBinder.FIRST_CALL_TRANSACTION. A client and a service built with different numberings
         * would route a call to the wrong method, so existing values must not change, and a new
         * call needs a new, unused number.
         */
        static final int TRANSACTION_registerDMSDPListener = 1;
        static final int TRANSACTION_unRegisterDMSDPListener = 2;
        static final int TRANSACTION_startDiscover = 3;
        static final int TRANSACTION_stopDiscover = 4;
        static final int TRANSACTION_startScan = 5;
        static final int TRANSACTION_getTrustDeviceList = 6;
        static final int TRANSACTION_deleteTrustDevice = 7;
        static final int TRANSACTION_stopScan = 8;
        static final int TRANSACTION_connectDevice = 9;
        static final int TRANSACTION_disconnectDevice = 10;
        static final int TRANSACTION_requestDeviceService = 11;
        static final int TRANSACTION_startDeviceService = 12;
        static final int TRANSACTION_stopDeviceService = 13;
        static final int TRANSACTION_requestDeviceServiceByType = 14;
        static final int TRANSACTION_updateDeviceService = 15;
        static final int TRANSACTION_registerDataListener = 16;
        static final int TRANSACTION_unRegisterDataListener = 17;
        static final int TRANSACTION_sendData = 18;
        static final int TRANSACTION_reportData = 19;
        static final int TRANSACTION_setDeviceInfo = 20;
        static final int TRANSACTION_hasInit = 21;
        static final int TRANSACTION_setSecureFileListener = 22;
        static final int TRANSACTION_registerDmsdpCarAudioListener = 23;
        static final int TRANSACTION_unRegisterDmsdpCarAudioListener = 24;
        static final int TRANSACTION_setVideoSurface = 25;
        static final int TRANSACTION_takeoverDmsdpPinShow = 26;

        public Stub() {
            // Attaching this object under DESCRIPTOR is what lets queryLocalInterface in
            // asInterface return it directly to callers in the same process.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * A binder of this process gives the local object; any other is wrapped in a Proxy.
         */
        public static IDMSDPAdapterAgent asInterface(IBinder obj) {
            // A null binder, for example one from a connection not yet made, gives null rather
            // than a Proxy around nothing.
            if (obj == null) {
                return null;
            }
            // queryLocalInterface returns the object attached by the Stub constructor only when
            // the binder lives in this process. For a remote binder it gives null, and the code
            // falls through to the Proxy.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IDMSDPAdapterAgent) {
                return (IDMSDPAdapterAgent) iin;
            }
            // Each call with a remote binder wraps it in a new Proxy. The Proxy keeps no state
            // besides the binder, so several wrappers of one binder behave the same.
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            // Returning this makes the Stub object itself the binder that other processes talk to.
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // INTERFACE_TRANSACTION is the framework's query for the interface name. It is
            // answered with DESCRIPTOR before the switch and without enforceInterface, because
            // such a request carries no interface token.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // Every case follows the same steps: check the token, read the arguments in exactly
            // the order the matching Proxy method wrote them, call the implementation, then write
            // a no-exception marker followed by any result. Reading one field too many or too few
            // shifts every later read.
            switch (code) {
                case TRANSACTION_registerDMSDPListener: {
                    // Reads the token Proxy wrote first and compares it with DESCRIPTOR. A
                    // mismatch throws instead of running the method, so a request built for
                    // another interface never reaches registerDMSDPListener.
                    data.enforceInterface(DESCRIPTOR);
                    int _businessId = data.readInt();
                    // The listener arrives as a binder, and the IDMSDPListener Stub turns it into
                    // a callable interface, so calls the implementation makes on it go back to the
                    // client process.
                    IDMSDPListener _listener = IDMSDPListener.Stub.asInterface(data.readStrongBinder());
                    int _result = registerDMSDPListener(_businessId, _listener);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_unRegisterDMSDPListener: {
                    data.enforceInterface(DESCRIPTOR);
                    int _businessId = data.readInt();
                    IDMSDPListener _listener = IDMSDPListener.Stub.asInterface(data.readStrongBinder());
                    int _result = unRegisterDMSDPListener(_businessId, _listener);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_startDiscover: {
                    data.enforceInterface(DESCRIPTOR);
                    int _businessId = data.readInt();
                    int _type = data.readInt();
                    int _discoverMode = data.readInt();
                    int _deviceScreenOff = data.readInt();
                    IDiscoverListener _listener = IDiscoverListener.Stub.asInterface(data.readStrongBinder());
                    int _result = startDiscover(_businessId, _type, _discoverMode, _deviceScreenOff, _listener);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_stopDiscover: {
                    data.enforceInterface(DESCRIPTOR);
                    int _businessId = data.readInt();
                    int _type = data.readInt();
                    IDiscoverListener _listener = IDiscoverListener.Stub.asInterface(data.readStrongBinder());
                    int _result = stopDiscover(_businessId, _type, _listener);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_startScan: {
                    data.enforceInterface(DESCRIPTOR);
                    int _businessId = data.readInt();
                    int _type = data.readInt();
                    int _result = startScan(_businessId, _type);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_getTrustDeviceList: {
                    data.enforceInterface(DESCRIPTOR);
                    int _businessId = data.readInt();
                    // The request carries no list, so an empty one is created here for the
                    // implementation to fill; whatever it adds becomes the reply content.
                    List<DMSDPDevice> _deviceList = new java.util.ArrayList<>();
                    int _result = getTrustDeviceList(_businessId, _deviceList);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    // The list is written after the result int. This matches Proxy, which reads
                    // the int first and the list second.
                    reply.writeTypedList(_deviceList);
                    return true;
                }
                case TRANSACTION_deleteTrustDevice: {
                    data.enforceInterface(DESCRIPTOR);
                    int _businessId = data.readInt();
                    // readString matches writeString in Proxy.deleteTrustDevice, so a null
                    // deviceId sent by the client arrives here as null.
                    String _deviceId = data.readString();
                    int _result = deleteTrustDevice(_businessId, _deviceId);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_stopScan: {
                    data.enforceInterface(DESCRIPTOR);
                    int _businessId = data.readInt();
                    int _type = data.readInt();
                    int _result = stopScan(_businessId, _type);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_connectDevice: {
                    data.enforceInterface(DESCRIPTOR);
                    int _businessId = data.readInt();
                    int _type = data.readInt();
                    // A leading int says whether a device follows. A 0 gives null and nothing more
                    // is read for it; any other value means the device fields come next and
                    // DMSDPDevice.CREATOR rebuilds them. For a null device the next read, the map,
                    // starts right after the 0.
                    DMSDPDevice _device = data.readInt() != 0 ? DMSDPDevice.CREATOR.createFromParcel(data) : null;
                    // The map is read with the class loader of the runtime Stub subclass, which
                    // must be able to load any custom class stored as a value in it.
                    Map _extraParams = data.readHashMap(getClass().getClassLoader());
                    int _result = connectDevice(_businessId, _type, _device, _extraParams);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_disconnectDevice: {
                    data.enforceInterface(DESCRIPTOR);
                    int _businessId = data.readInt();
                    int _reason = data.readInt();
                    DMSDPDevice _device = data.readInt() != 0 ? DMSDPDevice.CREATOR.createFromParcel(data) : null;
                    int _result = disconnectDevice(_businessId, _reason, _device);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_requestDeviceService: {
                    data.enforceInterface(DESCRIPTOR);
                    int _businessId = data.readInt();
                    DMSDPDevice _device = data.readInt() != 0 ? DMSDPDevice.CREATOR.createFromParcel(data) : null;
                    int _serviceId = data.readInt();
                    int _result = requestDeviceService(_businessId, _device, _serviceId);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_startDeviceService: {
                    data.enforceInterface(DESCRIPTOR);
                    int _businessId = data.readInt();
                    // The same presence-flag layout as the device arguments, rebuilt here with
                    // DMSDPDeviceService.CREATOR. The type is read only after the service's own
                    // fields.
                    DMSDPDeviceService _service = data.readInt() != 0 ? DMSDPDeviceService.CREATOR.createFromParcel(data) : null;
                    int _type = data.readInt();
                    Map _extraParams = data.readHashMap(getClass().getClassLoader());
                    int _result = startDeviceService(_businessId, _service, _type, _extraParams);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_stopDeviceService: {
                    data.enforceInterface(DESCRIPTOR);
                    int _businessId = data.readInt();
                    DMSDPDeviceService _service = data.readInt() != 0 ? DMSDPDeviceService.CREATOR.createFromParcel(data) : null;
                    int _reason = data.readInt();
                    int _result = stopDeviceService(_businessId, _service, _reason);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_requestDeviceServiceByType: {
                    data.enforceInterface(DESCRIPTOR);
                    int _businessId = data.readInt();
                    DMSDPDevice _device = data.readInt() != 0 ? DMSDPDevice.CREATOR.createFromParcel(data) : null;
                    int _serviceId = data.readInt();
                    // The parameter named service is a Map, not a DMSDPDeviceService, and it is
                    // the last field of this request.
                    Map _service = data.readHashMap(getClass().getClassLoader());
                    int _result = requestDeviceServiceByType(_businessId, _device, _serviceId, _service);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_updateDeviceService: {
                    data.enforceInterface(DESCRIPTOR);
                    int _businessId = data.readInt();
                    DMSDPDeviceService _service = data.readInt() != 0 ? DMSDPDeviceService.CREATOR.createFromParcel(data) : null;
                    int _action = data.readInt();
                    Map _extraParams = data.readHashMap(getClass().getClassLoader());
                    int _result = updateDeviceService(_businessId, _service, _action, _extraParams);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_registerDataListener: {
                    data.enforceInterface(DESCRIPTOR);
                    int _businessId = data.readInt();
                    DMSDPDevice _device = data.readInt() != 0 ? DMSDPDevice.CREATOR.createFromParcel(data) : null;
                    int _type = data.readInt();
                    // The same binder-to-interface conversion as for the other listeners, here for
                    // IDataListener. It is read after the device and the type.
                    IDataListener _listener = IDataListener.Stub.asInterface(data.readStrongBinder());
                    int _result = registerDataListener(_businessId, _device, _type, _listener);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_unRegisterDataListener: {
                    data.enforceInterface(DESCRIPTOR);
                    int _businessId = data.readInt();
                    DMSDPDevice _device = data.readInt() != 0 ? DMSDPDevice.CREATOR.createFromParcel(data) : null;
                    int _type = data.readInt();
                    int _result = unRegisterDataListener(_businessId, _device, _type);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_sendData: {
                    data.enforceInterface(DESCRIPTOR);
                    int _businessId = data.readInt();
                    DMSDPDevice _device = data.readInt() != 0 ? DMSDPDevice.CREATOR.createFromParcel(data) : null;
                    int _type = data.readInt();
                    // createByteArray reads the length-prefixed block written by writeByteArray in
                    // Proxy.sendData.
                    byte[] _data = data.createByteArray();
                    int _result = sendData(_businessId, _device, _type, _data);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_reportData: {
                    data.enforceInterface(DESCRIPTOR);
                    // No result is written for reportData; the reply holds only the no-exception
                    // marker that Proxy's readException consumes.
                    Map _apiCallRecordInfo = data.readHashMap(getClass().getClassLoader());
                    reportData(_apiCallRecordInfo);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setDeviceInfo: {
                    data.enforceInterface(DESCRIPTOR);
                    int _businessId = data.readInt();
                    // DeviceInfo uses the same 1 or 0 presence flag in front of its fields.
                    DeviceInfo _info = data.readInt() != 0 ? DeviceInfo.CREATOR.createFromParcel(data) : null;
                    int _result = setDeviceInfo(_businessId, _info);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_hasInit: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result = hasInit();
                    reply.writeNoException();
                    // The boolean is encoded as 1 for true and 0 for false. Proxy.hasInit turns it
                    // back with a nonzero test.
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_setSecureFileListener: {
                    data.enforceInterface(DESCRIPTOR);
                    int _businessId = data.readInt();
                    ISecureFileListener _listener = ISecureFileListener.Stub.asInterface(data.readStrongBinder());
                    // The method is void, so as in reportData only the no-exception marker goes
                    // into the reply.
                    setSecureFileListener(_businessId, _listener);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_registerDmsdpCarAudioListener: {
                    data.enforceInterface(DESCRIPTOR);
                    int _businessId = data.readInt();
                    IDMSDPCarAudioListener _listener = IDMSDPCarAudioListener.Stub.asInterface(data.readStrongBinder());
                    int _result = registerDmsdpCarAudioListener(_businessId, _listener);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_unRegisterDmsdpCarAudioListener: {
                    data.enforceInterface(DESCRIPTOR);
                    int _businessId = data.readInt();
                    IDMSDPCarAudioListener _listener = IDMSDPCarAudioListener.Stub.asInterface(data.readStrongBinder());
                    int _result = unRegisterDmsdpCarAudioListener(_businessId, _listener);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_setVideoSurface: {
                    data.enforceInterface(DESCRIPTOR);
                    int _type = data.readInt();
                    // A Surface crosses processes as a Parcelable behind the presence flag and is
                    // rebuilt by Surface.CREATOR.
                    Surface _surface = data.readInt() != 0 ? Surface.CREATOR.createFromParcel(data) : null;
                    int _result = setVideoSurface(_type, _surface);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_takeoverDmsdpPinShow: {
                    data.enforceInterface(DESCRIPTOR);
                    // This request has no business id, so the listener binder is the first field
                    // after the token.
                    IDMSDPListener _listener = IDMSDPListener.Stub.asInterface(data.readStrongBinder());
                    int _result = takeoverDmsdpPinShow(_listener);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                default:
                    // Unknown numbers go to Binder.onTransact, which handles the framework's own
                    // codes and returns false for anything else, so no method here is run for
                    // them.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * Client-side implementation used when the binder lives in another process. Each method
         * packs its arguments in the order Stub expects, sends one synchronous transaction and
         * unpacks the reply.
         */
        private static class Proxy implements IDMSDPAdapterAgent {
            /**
             * The remote binder that every call is sent through; it is set at construction and is
             * also what asBinder returns.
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
            public int registerDMSDPListener(int businessId, IDMSDPListener listener) throws RemoteException {
                // Both parcels come from the framework pool and are returned in the finally block,
                // whether the call succeeds or throws.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    // The token must be the first item, because each case of onTransact checks it
                    // before reading anything else.
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(businessId);
                    // A null listener is sent as a null binder. Otherwise the listener's binder is
                    // sent, so the service can call back into this process through it.
                    _data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    // Flags 0 makes this a two-way call: the thread blocks until the service has
                    // written the reply. A dead remote process surfaces here as a RemoteException.
                    remote.transact(TRANSACTION_registerDMSDPListener, _data, _reply, 0);
                    // Must run before the result is read. It consumes the marker from
                    // writeNoException, or rethrows the exception the service recorded instead, in
                    // which case no result int is read.
                    _reply.readException();
                    int _result = _reply.readInt();
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int unRegisterDMSDPListener(int businessId, IDMSDPListener listener) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(businessId);
                    _data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    remote.transact(TRANSACTION_unRegisterDMSDPListener, _data, _reply, 0);
                    _reply.readException();
                    int _result = _reply.readInt();
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int startDiscover(int businessId, int type, int discoverMode, int deviceScreenOff, IDiscoverListener listener) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(businessId);
                    _data.writeInt(type);
                    _data.writeInt(discoverMode);
                    _data.writeInt(deviceScreenOff);
                    _data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    remote.transact(TRANSACTION_startDiscover, _data, _reply, 0);
                    _reply.readException();
                    int _result = _reply.readInt();
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int stopDiscover(int businessId, int type, IDiscoverListener listener) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(businessId);
                    _data.writeInt(type);
                    _data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    remote.transact(TRANSACTION_stopDiscover, _data, _reply, 0);
                    _reply.readException();
                    int _result = _reply.readInt();
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int startScan(int businessId, int type) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(businessId);
                    _data.writeInt(type);
                    remote.transact(TRANSACTION_startScan, _data, _reply, 0);
                    _reply.readException();
                    int _result = _reply.readInt();
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int getTrustDeviceList(int businessId, List<DMSDPDevice> deviceList) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(businessId);
                    // Only the token and the business id are sent; the contents of the caller's
                    // list stay local.
                    remote.transact(TRANSACTION_getTrustDeviceList, _data, _reply, 0);
                    _reply.readException();
                    int _result = _reply.readInt();
                    // Reads the list that onTransact wrote after the result into deviceList,
                    // rebuilding each entry with DMSDPDevice.CREATOR. deviceList is therefore an
                    // out parameter the caller must supply.
                    _reply.readTypedList(deviceList, DMSDPDevice.CREATOR);
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int deleteTrustDevice(int businessId, String deviceId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(businessId);
                    _data.writeString(deviceId);
                    remote.transact(TRANSACTION_deleteTrustDevice, _data, _reply, 0);
                    _reply.readException();
                    int _result = _reply.readInt();
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int stopScan(int businessId, int type) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(businessId);
                    _data.writeInt(type);
                    remote.transact(TRANSACTION_stopScan, _data, _reply, 0);
                    _reply.readException();
                    int _result = _reply.readInt();
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int connectDevice(int businessId, int type, DMSDPDevice device, Map extraParams) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(businessId);
                    _data.writeInt(type);
                    // Presence flag: 1 followed by the device's fields, or just 0 for null,
                    // matching the flag check in onTransact.
                    if (device != null) {
                        _data.writeInt(1);
                        device.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // The map comes after the device, in the same position the Stub reads it. For
                    // example, connectDevice(7, 2, null, map) sends the token, 7, 2, 0 and then
                    // the map.
                    _data.writeMap(extraParams);
                    remote.transact(TRANSACTION_connectDevice, _data, _reply, 0);
                    _reply.readException();
                    int _result = _reply.readInt();
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int disconnectDevice(int businessId, int reason, DMSDPDevice device) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(businessId);
                    _data.writeInt(reason);
                    if (device != null) {
                        _data.writeInt(1);
                        device.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    remote.transact(TRANSACTION_disconnectDevice, _data, _reply, 0);
                    _reply.readException();
                    int _result = _reply.readInt();
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int requestDeviceService(int businessId, DMSDPDevice device, int serviceId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(businessId);
                    if (device != null) {
                        _data.writeInt(1);
                        device.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    _data.writeInt(serviceId);
                    remote.transact(TRANSACTION_requestDeviceService, _data, _reply, 0);
                    _reply.readException();
                    int _result = _reply.readInt();
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int startDeviceService(int businessId, DMSDPDeviceService service, int type, Map extraParams) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(businessId);
                    if (service != null) {
                        _data.writeInt(1);
                        service.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // type follows the service's fields, matching the read order in the
                    // startDeviceService case.
                    _data.writeInt(type);
                    _data.writeMap(extraParams);
                    remote.transact(TRANSACTION_startDeviceService, _data, _reply, 0);
                    _reply.readException();
                    int _result = _reply.readInt();
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int stopDeviceService(int businessId, DMSDPDeviceService service, int reason) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(businessId);
                    if (service != null) {
                        _data.writeInt(1);
                        service.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    _data.writeInt(reason);
                    remote.transact(TRANSACTION_stopDeviceService, _data, _reply, 0);
                    _reply.readException();
                    int _result = _reply.readInt();
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int requestDeviceServiceByType(int businessId, DMSDPDevice device, int serviceId, Map service) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(businessId);
                    if (device != null) {
                        _data.writeInt(1);
                        device.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    _data.writeInt(serviceId);
                    _data.writeMap(service);
                    remote.transact(TRANSACTION_requestDeviceServiceByType, _data, _reply, 0);
                    _reply.readException();
                    int _result = _reply.readInt();
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int updateDeviceService(int businessId, DMSDPDeviceService service, int action, Map extraParams) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(businessId);
                    if (service != null) {
                        _data.writeInt(1);
                        service.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    _data.writeInt(action);
                    _data.writeMap(extraParams);
                    remote.transact(TRANSACTION_updateDeviceService, _data, _reply, 0);
                    _reply.readException();
                    int _result = _reply.readInt();
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int registerDataListener(int businessId, DMSDPDevice device, int type, IDataListener listener) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(businessId);
                    if (device != null) {
                        _data.writeInt(1);
                        device.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    _data.writeInt(type);
                    _data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    remote.transact(TRANSACTION_registerDataListener, _data, _reply, 0);
                    _reply.readException();
                    int _result = _reply.readInt();
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int unRegisterDataListener(int businessId, DMSDPDevice device, int type) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(businessId);
                    if (device != null) {
                        _data.writeInt(1);
                        device.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    _data.writeInt(type);
                    remote.transact(TRANSACTION_unRegisterDataListener, _data, _reply, 0);
                    _reply.readException();
                    int _result = _reply.readInt();
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int sendData(int businessId, DMSDPDevice device, int type, byte[] data) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(businessId);
                    if (device != null) {
                        _data.writeInt(1);
                        device.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    _data.writeInt(type);
                    // writeByteArray writes the array's length and then its bytes; the Stub reads
                    // them back with createByteArray.
                    _data.writeByteArray(data);
                    remote.transact(TRANSACTION_sendData, _data, _reply, 0);
                    _reply.readException();
                    int _result = _reply.readInt();
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void reportData(Map apiCallRecordInfo) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeMap(apiCallRecordInfo);
                    remote.transact(TRANSACTION_reportData, _data, _reply, 0);
                    // reportData has no return value, but this still waits for the reply so that
                    // an exception recorded by the service is rethrown here.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int setDeviceInfo(int businessId, DeviceInfo info) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(businessId);
                    if (info != null) {
                        _data.writeInt(1);
                        info.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    remote.transact(TRANSACTION_setDeviceInfo, _data, _reply, 0);
                    _reply.readException();
                    int _result = _reply.readInt();
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public boolean hasInit() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(TRANSACTION_hasInit, _data, _reply, 0);
                    _reply.readException();
                    // Any nonzero int reads as true, so a 1 from the Stub becomes true and a 0
                    // becomes false.
                    boolean _result = _reply.readInt() != 0;
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void setSecureFileListener(int businessId, ISecureFileListener listener) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(businessId);
                    // Sent as a binder reference, as for the other listeners. No result is read
                    // afterwards because the method is void.
                    _data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    remote.transact(TRANSACTION_setSecureFileListener, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int registerDmsdpCarAudioListener(int businessId, IDMSDPCarAudioListener listener) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(businessId);
                    _data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    remote.transact(TRANSACTION_registerDmsdpCarAudioListener, _data, _reply, 0);
                    _reply.readException();
                    int _result = _reply.readInt();
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int unRegisterDmsdpCarAudioListener(int businessId, IDMSDPCarAudioListener listener) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(businessId);
                    _data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    remote.transact(TRANSACTION_unRegisterDmsdpCarAudioListener, _data, _reply, 0);
                    _reply.readException();
                    int _result = _reply.readInt();
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int setVideoSurface(int type, Surface surface) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(type);
                    // Surface is Parcelable, so it is written with the same 1 or 0 presence flag
                    // as the device types.
                    if (surface != null) {
                        _data.writeInt(1);
                        surface.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    remote.transact(TRANSACTION_setVideoSurface, _data, _reply, 0);
                    _reply.readException();
                    int _result = _reply.readInt();
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int takeoverDmsdpPinShow(IDMSDPListener listener) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The listener binder is the only argument, with no business id before it,
                    // matching the takeoverDmsdpPinShow case in onTransact.
                    _data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    remote.transact(TRANSACTION_takeoverDmsdpPinShow, _data, _reply, 0);
                    _reply.readException();
                    int _result = _reply.readInt();
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
