/*
 * Declares the binder contract for discovery, connection, service control, data transfer, virtual
 * camera streams, modems, sensors, vibrators and notifications, with a Stub that unpacks calls and
 * a Proxy that packs them. Every call takes the same path: the Proxy writes the interface token
 * and the arguments in declaration order, transacts with a fixed code, then reads the exception
 * header and the result. The Stub's matching case reads in that same order and replies with the
 * header, the result and any filled list. Parcelable arguments carry a 1/0 null marker, listeners
 * travel as binders, and list parameters only carry data back.
 */
package com.huawei.dmsdpsdk;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import com.huawei.dmsdpsdk.notification.NotificationData;
import com.huawei.dmsdpsdk.sensor.ISensorDataListener;
import com.huawei.dmsdpsdk.sensor.VirtualSensor;
import com.huawei.dmsdpsdk.vibrate.VirtualVibrator;
import java.util.List;
import java.util.Map;

/**
 * Binder of the source service (DMSDPService) and of DMSDPInputService that the SDK
 * adapters call. List arguments are filled by the service and read back from the reply.
 */
public interface IDMSDPAdapter extends IInterface {
    /**
     * The listener travels as a binder, so the service calls it back in the caller's process; a
     * null listener reaches the implementation as null.
     */
    int registerDMSDPListener(int businessId, IDMSDPListener listener) throws RemoteException;

    int unRegisterDMSDPListener(int businessId, IDMSDPListener listener) throws RemoteException;

    /**
     * Arguments go on the wire as four ints followed by the listener binder; the Stub reads them
     * back in exactly that order.
     */
    int startDiscover(int businessId, int discoverId, int chipType, int remoteDeviceType, IDiscoverListener listener) throws RemoteException;

    int stopDiscover(int businessId, int discoverId, IDiscoverListener listener) throws RemoteException;

    int startScan(int businessId, int timeout) throws RemoteException;

    int stopScan(int businessId, int scanId) throws RemoteException;

    /**
     * The raw Map is sent with writeMap and rebuilt as a HashMap, so its keys and values must be
     * types Parcel can write.
     */
    int connectDevice(int businessId, int connectId, DMSDPDevice device, Map extraDeviceInfo) throws RemoteException;

    int disconnectDevice(int businessId, int callerId, DMSDPDevice device) throws RemoteException;

    int requestDeviceService(int businessId, DMSDPDevice device, int serviceType) throws RemoteException;

    int requestDeviceServiceByType(int businessId, DMSDPDevice device, int serviceType, Map extraServiceInfo) throws RemoteException;

    int startDeviceService(int businessId, DMSDPDeviceService service, int serviceType, Map extraServiceInfo) throws RemoteException;

    int stopDeviceService(int businessId, DMSDPDeviceService service, int serviceType) throws RemoteException;

    int updateDeviceService(int businessId, DMSDPDeviceService service, int action, Map extraServiceInfo) throws RemoteException;

    int registerDataListener(int businessId, DMSDPDevice device, int dataType, IDataListener listener) throws RemoteException;

    int unRegisterDataListener(int businessId, DMSDPDevice device, int dataType) throws RemoteException;

    int sendData(int businessId, DMSDPDevice device, int dataType, byte[] data) throws RemoteException;

    /**
     * deviceList is only an output: its current contents are not sent, and the items the service
     * puts into its fresh list are read into it after the result.
     */
    int queryAuthDevice(int businessId, List<DMSDPDevice> deviceList) throws RemoteException;

    int delAuthDevice(int businessId) throws RemoteException;

    /**
     * The boolean crosses the binder as an int, 1 for true and 0 for false.
     */
    boolean hasInit() throws RemoteException;

    /**
     * cameraIdList is only an output, filled from the string list the Stub writes after the
     * result.
     */
    int getVirtualCameraList(int businessId, List<String> cameraIdList) throws RemoteException;

    int setVirtualDevicePolicy(int businessId, int policyType, int policy) throws RemoteException;

    int switchModem(String deviceId, int targetModem, String reason, int flags) throws RemoteException;

    /**
     * The only argument is an output list; the request carries nothing but the interface token.
     */
    int getModemStatus(List<DMSDPVirtualDevice> modems) throws RemoteException;

    /**
     * Returns nothing, but the call is still two-way, so the caller waits and sees any exception
     * the service reports.
     */
    void reportData(String trigger, long timeStamp, long elapsedTime, int result) throws RemoteException;

    /**
     * sensorList is only an output; deviceId and sensorType are the only values sent.
     */
    int getSensorList(String deviceId, int sensorType, List<VirtualSensor> sensorList) throws RemoteException;

    int subscribeSensorDataListener(ISensorDataListener listener, VirtualSensor sensor, int updateRateMode) throws RemoteException;

    int unSubscribeSensorDataListener(ISensorDataListener listener) throws RemoteException;

    /**
     * vibrateList is only an output and receives the items the service puts into its own list.
     */
    int getVibrateList(String deviceId, List<VirtualVibrator> vibrateList) throws RemoteException;

    int vibrate(String deviceId, int vibrateId, long timeOut) throws RemoteException;

    /**
     * timings is sent as a length-prefixed long array; a null array arrives as null.
     */
    int vibrateRepeat(String deviceId, int vibrateId, long[] timings, int repeat) throws RemoteException;

    int vibrateCancel(String deviceId, int vibrateId) throws RemoteException;

    int sendNotification(String deviceId, int notificationId, NotificationData notification, int flag) throws RemoteException;

    /**
     * The callback binder lets the service deliver frames back through ICameraDataCallback while
     * the stream is open.
     */
    int openVirtualCameraStream(String sessionKey, String deviceId, String cameraId, Map params, ICameraDataCallback callback) throws RemoteException;

    int closeVirtualCameraStream(String sessionKey, String deviceId, String cameraId) throws RemoteException;

    String getEngineCapability() throws RemoteException;

    int keepChannelActive(String deviceId, int keepActiveSecond) throws RemoteException;

    abstract class Stub extends Binder implements IDMSDPAdapter {
        /**
         * Must match on both ends; enforceInterface in every case throws SecurityException when
         * the caller's token differs.
         */
        private static final String DESCRIPTOR = "com.huawei.dmsdpsdk.IDMSDPAdapter";

        /**
         * Each code is an explicit constant shared by Proxy and Stub. A new method needs an unused
         * number, and renumbering an existing one makes callers built with the old value reach the
         * wrong case or the default handler.
         */
        static final int TRANSACTION_registerDMSDPListener = 1;
        static final int TRANSACTION_unRegisterDMSDPListener = 2;
        static final int TRANSACTION_startDiscover = 3;
        static final int TRANSACTION_stopDiscover = 4;
        static final int TRANSACTION_startScan = 5;
        static final int TRANSACTION_stopScan = 6;
        static final int TRANSACTION_connectDevice = 7;
        static final int TRANSACTION_disconnectDevice = 8;
        static final int TRANSACTION_requestDeviceService = 9;
        static final int TRANSACTION_requestDeviceServiceByType = 10;
        static final int TRANSACTION_startDeviceService = 11;
        static final int TRANSACTION_stopDeviceService = 12;
        static final int TRANSACTION_updateDeviceService = 13;
        static final int TRANSACTION_registerDataListener = 14;
        static final int TRANSACTION_unRegisterDataListener = 15;
        static final int TRANSACTION_sendData = 16;
        static final int TRANSACTION_queryAuthDevice = 17;
        static final int TRANSACTION_delAuthDevice = 18;
        static final int TRANSACTION_hasInit = 19;
        static final int TRANSACTION_getVirtualCameraList = 20;
        static final int TRANSACTION_setVirtualDevicePolicy = 21;
        static final int TRANSACTION_switchModem = 22;
        static final int TRANSACTION_getModemStatus = 23;
        static final int TRANSACTION_reportData = 24;
        static final int TRANSACTION_getSensorList = 25;
        static final int TRANSACTION_subscribeSensorDataListener = 26;
        static final int TRANSACTION_unSubscribeSensorDataListener = 27;
        static final int TRANSACTION_getVibrateList = 28;
        static final int TRANSACTION_vibrate = 29;
        static final int TRANSACTION_vibrateRepeat = 30;
        static final int TRANSACTION_vibrateCancel = 31;
        static final int TRANSACTION_sendNotification = 32;
        static final int TRANSACTION_openVirtualCameraStream = 33;
        static final int TRANSACTION_closeVirtualCameraStream = 34;
        static final int TRANSACTION_getEngineCapability = 35;
        static final int TRANSACTION_keepChannelActive = 36;

        public Stub() {
            // Registers this object under DESCRIPTOR so that asInterface in the same process
            // returns the object itself without any parceling.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * A binder of this process gives the local object; any other is wrapped in a Proxy.
         */
        public static IDMSDPAdapter asInterface(IBinder obj) {
            // A null binder gives a null interface, so callers must check the result before using
            // it.
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IDMSDPAdapter) {
                return (IDMSDPAdapter) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Answers the framework's descriptor query without reaching any method.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            switch (code) {
                case TRANSACTION_registerDMSDPListener: {
                    // Checks the token the Proxy wrote first; this must run before any argument is
                    // read, because the token sits at the front of the parcel.
                    data.enforceInterface(DESCRIPTOR);
                    int _businessId = data.readInt();
                    // A null binder becomes a null listener; a binder from this same process
                    // becomes the local object, not a Proxy.
                    IDMSDPListener _listener = IDMSDPListener.Stub.asInterface(data.readStrongBinder());
                    int _result = registerDMSDPListener(_businessId, _listener);
                    reply.writeNoException();
                    // The result follows the exception header, which is the order the Proxy's
                    // readException and readInt expect.
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_unRegisterDMSDPListener: {
                    data.enforceInterface(DESCRIPTOR);
                    int _businessId = data.readInt();
                    // Converted the same way as on registration, so the implementation receives a
                    // listener built from the same binder it registered.
                    IDMSDPListener _listener = IDMSDPListener.Stub.asInterface(data.readStrongBinder());
                    int _result = unRegisterDMSDPListener(_businessId, _listener);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_startDiscover: {
                    data.enforceInterface(DESCRIPTOR);
                    int _businessId = data.readInt();
                    int _discoverId = data.readInt();
                    int _chipType = data.readInt();
                    int _remoteDeviceType = data.readInt();
                    // The listener is read last because the Proxy writes it after the four ints.
                    IDiscoverListener _listener = IDiscoverListener.Stub.asInterface(data.readStrongBinder());
                    int _result = startDiscover(_businessId, _discoverId, _chipType, _remoteDeviceType, _listener);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_stopDiscover: {
                    data.enforceInterface(DESCRIPTOR);
                    int _businessId = data.readInt();
                    int _discoverId = data.readInt();
                    // A null binder here reaches stopDiscover as a null listener.
                    IDiscoverListener _listener = IDiscoverListener.Stub.asInterface(data.readStrongBinder());
                    int _result = stopDiscover(_businessId, _discoverId, _listener);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_startScan: {
                    data.enforceInterface(DESCRIPTOR);
                    int _businessId = data.readInt();
                    // The timeout is passed through as sent; no unit or range is checked here.
                    int _timeout = data.readInt();
                    int _result = startScan(_businessId, _timeout);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_stopScan: {
                    data.enforceInterface(DESCRIPTOR);
                    int _businessId = data.readInt();
                    int _scanId = data.readInt();
                    int _result = stopScan(_businessId, _scanId);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_connectDevice: {
                    data.enforceInterface(DESCRIPTOR);
                    int _businessId = data.readInt();
                    int _connectId = data.readInt();
                    // Reads the null marker first. For a call with a null device the data holds
                    // businessId, connectId, 0, then the map, so createFromParcel is skipped and
                    // the map read starts at the right place.
                    DMSDPDevice _device = data.readInt() != 0 ? DMSDPDevice.CREATOR.createFromParcel(data) : null;
                    // Loads Parcelable values in the map with the loader of the implementing
                    // class; the map arrives as a HashMap.
                    Map _extraDeviceInfo = data.readHashMap(getClass().getClassLoader());
                    int _result = connectDevice(_businessId, _connectId, _device, _extraDeviceInfo);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_disconnectDevice: {
                    data.enforceInterface(DESCRIPTOR);
                    int _businessId = data.readInt();
                    int _callerId = data.readInt();
                    // Same marker rule as connectDevice, but no map follows.
                    DMSDPDevice _device = data.readInt() != 0 ? DMSDPDevice.CREATOR.createFromParcel(data) : null;
                    int _result = disconnectDevice(_businessId, _callerId, _device);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_requestDeviceService: {
                    data.enforceInterface(DESCRIPTOR);
                    int _businessId = data.readInt();
                    DMSDPDevice _device = data.readInt() != 0 ? DMSDPDevice.CREATOR.createFromParcel(data) : null;
                    // serviceType is read after the device, because the Proxy writes it after the
                    // device block.
                    int _serviceType = data.readInt();
                    int _result = requestDeviceService(_businessId, _device, _serviceType);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_requestDeviceServiceByType: {
                    data.enforceInterface(DESCRIPTOR);
                    int _businessId = data.readInt();
                    DMSDPDevice _device = data.readInt() != 0 ? DMSDPDevice.CREATOR.createFromParcel(data) : null;
                    int _serviceType = data.readInt();
                    // The map comes last, after serviceType, matching the Proxy's writeMap
                    // position.
                    Map _extraServiceInfo = data.readHashMap(getClass().getClassLoader());
                    int _result = requestDeviceServiceByType(_businessId, _device, _serviceType, _extraServiceInfo);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_startDeviceService: {
                    data.enforceInterface(DESCRIPTOR);
                    int _businessId = data.readInt();
                    // A 1 marker means DMSDPDeviceService data follows, read in that class's own
                    // field order; 0 gives a null service.
                    DMSDPDeviceService _service = data.readInt() != 0 ? DMSDPDeviceService.CREATOR.createFromParcel(data) : null;
                    int _serviceType = data.readInt();
                    Map _extraServiceInfo = data.readHashMap(getClass().getClassLoader());
                    int _result = startDeviceService(_businessId, _service, _serviceType, _extraServiceInfo);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_stopDeviceService: {
                    data.enforceInterface(DESCRIPTOR);
                    int _businessId = data.readInt();
                    DMSDPDeviceService _service = data.readInt() != 0 ? DMSDPDeviceService.CREATOR.createFromParcel(data) : null;
                    int _serviceType = data.readInt();
                    int _result = stopDeviceService(_businessId, _service, _serviceType);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_updateDeviceService: {
                    data.enforceInterface(DESCRIPTOR);
                    int _businessId = data.readInt();
                    DMSDPDeviceService _service = data.readInt() != 0 ? DMSDPDeviceService.CREATOR.createFromParcel(data) : null;
                    // For updateDeviceService the int after the service is the action, not a
                    // service type, although it sits in the same position.
                    int _action = data.readInt();
                    Map _extraServiceInfo = data.readHashMap(getClass().getClassLoader());
                    int _result = updateDeviceService(_businessId, _service, _action, _extraServiceInfo);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_registerDataListener: {
                    data.enforceInterface(DESCRIPTOR);
                    int _businessId = data.readInt();
                    DMSDPDevice _device = data.readInt() != 0 ? DMSDPDevice.CREATOR.createFromParcel(data) : null;
                    int _dataType = data.readInt();
                    // The listener binder follows dataType; a null binder gives a null listener.
                    IDataListener _listener = IDataListener.Stub.asInterface(data.readStrongBinder());
                    int _result = registerDataListener(_businessId, _device, _dataType, _listener);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_unRegisterDataListener: {
                    data.enforceInterface(DESCRIPTOR);
                    int _businessId = data.readInt();
                    DMSDPDevice _device = data.readInt() != 0 ? DMSDPDevice.CREATOR.createFromParcel(data) : null;
                    int _dataType = data.readInt();
                    int _result = unRegisterDataListener(_businessId, _device, _dataType);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_sendData: {
                    data.enforceInterface(DESCRIPTOR);
                    int _businessId = data.readInt();
                    DMSDPDevice _device = data.readInt() != 0 ? DMSDPDevice.CREATOR.createFromParcel(data) : null;
                    int _dataType = data.readInt();
                    // A null array was written as length -1 and comes back null; an empty array
                    // comes back as an empty array.
                    byte[] _data = data.createByteArray();
                    int _result = sendData(_businessId, _device, _dataType, _data);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_queryAuthDevice: {
                    data.enforceInterface(DESCRIPTOR);
                    int _businessId = data.readInt();
                    // Nothing is read from the request for this list; the implementation fills a
                    // fresh empty list.
                    List<DMSDPDevice> _deviceList = new java.util.ArrayList<>();
                    int _result = queryAuthDevice(_businessId, _deviceList);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    // Written after the result, so the Proxy reads the int first and then the
                    // list. writeTypedList writes a count and, for each item, a marker and its
                    // parcel.
                    reply.writeTypedList(_deviceList);
                    return true;
                }
                case TRANSACTION_delAuthDevice: {
                    data.enforceInterface(DESCRIPTOR);
                    int _businessId = data.readInt();
                    // Only businessId is sent; the reply carries just the result.
                    int _result = delAuthDevice(_businessId);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_hasInit: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result = hasInit();
                    reply.writeNoException();
                    // The boolean is encoded as 1 or 0, and the Proxy treats any non-zero value as
                    // true.
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_getVirtualCameraList: {
                    data.enforceInterface(DESCRIPTOR);
                    int _businessId = data.readInt();
                    // Starts empty; whatever getVirtualCameraList adds is what the caller
                    // receives.
                    List<String> _cameraIdList = new java.util.ArrayList<>();
                    int _result = getVirtualCameraList(_businessId, _cameraIdList);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    // Written after the result so the Proxy's readStringList reads it second.
                    reply.writeStringList(_cameraIdList);
                    return true;
                }
                case TRANSACTION_setVirtualDevicePolicy: {
                    data.enforceInterface(DESCRIPTOR);
                    int _businessId = data.readInt();
                    int _policyType = data.readInt();
                    int _policy = data.readInt();
                    int _result = setVirtualDevicePolicy(_businessId, _policyType, _policy);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_switchModem: {
                    data.enforceInterface(DESCRIPTOR);
                    // Strings and ints alternate here: deviceId, targetModem, reason, flags,
                    // exactly as the Proxy writes them.
                    String _deviceId = data.readString();
                    int _targetModem = data.readInt();
                    String _reason = data.readString();
                    int _flags = data.readInt();
                    int _result = switchModem(_deviceId, _targetModem, _reason, _flags);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_getModemStatus: {
                    data.enforceInterface(DESCRIPTOR);
                    // The request carries no arguments; this list is the only output besides the
                    // result.
                    List<DMSDPVirtualDevice> _modems = new java.util.ArrayList<>();
                    int _result = getModemStatus(_modems);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    // Each DMSDPVirtualDevice is written with its five fields, including
                    // modemStatus.
                    reply.writeTypedList(_modems);
                    return true;
                }
                case TRANSACTION_reportData: {
                    data.enforceInterface(DESCRIPTOR);
                    String _trigger = data.readString();
                    long _timeStamp = data.readLong();
                    long _elapsedTime = data.readLong();
                    // The fourth argument is read into _result; it is the value the caller
                    // reported, not a reply.
                    int _result = data.readInt();
                    reportData(_trigger, _timeStamp, _elapsedTime, _result);
                    reply.writeNoException();
                    // No return value is written, so the reply holds only the exception header.
                    return true;
                }
                case TRANSACTION_getSensorList: {
                    data.enforceInterface(DESCRIPTOR);
                    String _deviceId = data.readString();
                    int _sensorType = data.readInt();
                    // A fresh list for the sensors the implementation reports for this device and
                    // sensor type.
                    List<VirtualSensor> _sensorList = new java.util.ArrayList<>();
                    int _result = getSensorList(_deviceId, _sensorType, _sensorList);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    // Follows the result, so the Proxy reads it into the caller's sensorList after
                    // readInt.
                    reply.writeTypedList(_sensorList);
                    return true;
                }
                case TRANSACTION_subscribeSensorDataListener: {
                    data.enforceInterface(DESCRIPTOR);
                    // The listener binder comes first here, unlike the other listener calls,
                    // because the Proxy writes it before the sensor.
                    ISensorDataListener _listener = ISensorDataListener.Stub.asInterface(data.readStrongBinder());
                    // A 0 marker gives a null sensor; otherwise VirtualSensor.CREATOR reads the
                    // sensor's fields.
                    VirtualSensor _sensor = data.readInt() != 0 ? VirtualSensor.CREATOR.createFromParcel(data) : null;
                    int _updateRateMode = data.readInt();
                    int _result = subscribeSensorDataListener(_listener, _sensor, _updateRateMode);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_unSubscribeSensorDataListener: {
                    data.enforceInterface(DESCRIPTOR);
                    // The same binder used at subscription rebuilds the listener passed to the
                    // implementation.
                    ISensorDataListener _listener = ISensorDataListener.Stub.asInterface(data.readStrongBinder());
                    int _result = unSubscribeSensorDataListener(_listener);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_getVibrateList: {
                    data.enforceInterface(DESCRIPTOR);
                    String _deviceId = data.readString();
                    // Only deviceId is sent; this list carries the vibrators back.
                    List<VirtualVibrator> _vibrateList = new java.util.ArrayList<>();
                    int _result = getVibrateList(_deviceId, _vibrateList);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    reply.writeTypedList(_vibrateList);
                    return true;
                }
                case TRANSACTION_vibrate: {
                    data.enforceInterface(DESCRIPTOR);
                    String _deviceId = data.readString();
                    int _vibrateId = data.readInt();
                    // timeOut is read as a long, 8 bytes, matching the Proxy's writeLong.
                    long _timeOut = data.readLong();
                    int _result = vibrate(_deviceId, _vibrateId, _timeOut);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_vibrateRepeat: {
                    data.enforceInterface(DESCRIPTOR);
                    String _deviceId = data.readString();
                    int _vibrateId = data.readInt();
                    // Reads a length then that many longs; {0, 100, 200} arrives as length 3
                    // followed by three values, and a -1 length gives null.
                    long[] _timings = data.createLongArray();
                    int _repeat = data.readInt();
                    int _result = vibrateRepeat(_deviceId, _vibrateId, _timings, _repeat);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_vibrateCancel: {
                    data.enforceInterface(DESCRIPTOR);
                    String _deviceId = data.readString();
                    // Only the device and vibrator ids are sent; the reply carries the result.
                    int _vibrateId = data.readInt();
                    int _result = vibrateCancel(_deviceId, _vibrateId);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_sendNotification: {
                    data.enforceInterface(DESCRIPTOR);
                    String _deviceId = data.readString();
                    int _notificationId = data.readInt();
                    // NotificationData is rebuilt after a 1 marker; 0 gives null, and the flag is
                    // then read from the next slot.
                    NotificationData _notification = data.readInt() != 0 ? NotificationData.CREATOR.createFromParcel(data) : null;
                    int _flag = data.readInt();
                    int _result = sendNotification(_deviceId, _notificationId, _notification, _flag);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_openVirtualCameraStream: {
                    data.enforceInterface(DESCRIPTOR);
                    String _sessionKey = data.readString();
                    String _deviceId = data.readString();
                    String _cameraId = data.readString();
                    // The params map comes before the callback binder, which is the order the
                    // Proxy writes them.
                    Map _params = data.readHashMap(getClass().getClassLoader());
                    // The callback binder is wrapped so the implementation can call
                    // onVirCameraBufferDone across processes; null gives a null callback.
                    ICameraDataCallback _callback = ICameraDataCallback.Stub.asInterface(data.readStrongBinder());
                    int _result = openVirtualCameraStream(_sessionKey, _deviceId, _cameraId, _params, _callback);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_closeVirtualCameraStream: {
                    data.enforceInterface(DESCRIPTOR);
                    String _sessionKey = data.readString();
                    String _deviceId = data.readString();
                    String _cameraId = data.readString();
                    // Only the three strings identify the stream to close; no callback is sent.
                    int _result = closeVirtualCameraStream(_sessionKey, _deviceId, _cameraId);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_getEngineCapability: {
                    data.enforceInterface(DESCRIPTOR);
                    String _result = getEngineCapability();
                    reply.writeNoException();
                    // The capability is a single string, which may be null, and is written
                    // directly after the exception header.
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_keepChannelActive: {
                    data.enforceInterface(DESCRIPTOR);
                    String _deviceId = data.readString();
                    // The second value is an int count passed as sent; no range is checked here.
                    int _keepActiveSecond = data.readInt();
                    int _result = keepChannelActive(_deviceId, _keepActiveSecond);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                default:
                    // Codes with no case here go to Binder.onTransact.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * Used when the service lives in another process. Every method obtains a data parcel and a
         * reply parcel, writes the token and the arguments, calls transact with flags 0, reads the
         * reply, and recycles both parcels in finally.
         */
        private static class Proxy implements IDMSDPAdapter {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                // Returns the remote binder, so asBinder on a Proxy yields the service's binder,
                // not a local object.
                return remote;
            }

            @Override
            public int registerDMSDPListener(int businessId, IDMSDPListener listener) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(businessId);
                    // A null listener becomes a null binder, which the Stub turns back into a null
                    // listener.
                    _data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    // Flags 0 makes the call two-way; the caller blocks until the service's
                    // onTransact has finished.
                    remote.transact(TRANSACTION_registerDMSDPListener, _data, _reply, 0);
                    // Must come before readInt, because the Stub writes the exception header ahead
                    // of the result; a reported exception is rethrown here.
                    _reply.readException();
                    int _result = _reply.readInt();
                    return _result;
                } finally {
                    // Recycled in finally so that a thrown RemoteException does not leak parcels
                    // from the pool.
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
            public int startDiscover(int businessId, int discoverId, int chipType, int remoteDeviceType, IDiscoverListener listener) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(businessId);
                    _data.writeInt(discoverId);
                    _data.writeInt(chipType);
                    _data.writeInt(remoteDeviceType);
                    // Written after the four ints, matching where the Stub reads it.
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
            public int stopDiscover(int businessId, int discoverId, IDiscoverListener listener) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(businessId);
                    _data.writeInt(discoverId);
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
            public int startScan(int businessId, int timeout) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(businessId);
                    // Written after businessId, which is the order the Stub reads the two ints.
                    _data.writeInt(timeout);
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
            public int stopScan(int businessId, int scanId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(businessId);
                    _data.writeInt(scanId);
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
            public int connectDevice(int businessId, int connectId, DMSDPDevice device, Map extraDeviceInfo) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(businessId);
                    _data.writeInt(connectId);
                    // Writes the marker the Stub checks: 1 followed by the device's fields, or 0
                    // alone for null.
                    if (device != null) {
                        _data.writeInt(1);
                        device.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // Written after the device block; a null map is written as a null marker.
                    _data.writeMap(extraDeviceInfo);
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
            public int disconnectDevice(int businessId, int callerId, DMSDPDevice device) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(businessId);
                    _data.writeInt(callerId);
                    if (device != null) {
                        _data.writeInt(1);
                        device.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // Unlike connectDevice, no map follows the device.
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
            public int requestDeviceService(int businessId, DMSDPDevice device, int serviceType) throws RemoteException {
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
                    // Written after the device block, so it follows the marker, or follows the
                    // device's fields when the device is not null.
                    _data.writeInt(serviceType);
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
            public int requestDeviceServiceByType(int businessId, DMSDPDevice device, int serviceType, Map extraServiceInfo) throws RemoteException {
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
                    _data.writeInt(serviceType);
                    // The extra map is written last, after serviceType.
                    _data.writeMap(extraServiceInfo);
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
            public int startDeviceService(int businessId, DMSDPDeviceService service, int serviceType, Map extraServiceInfo) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(businessId);
                    if (service != null) {
                        // DMSDPDeviceService writes its identity fields and then both of its maps
                        // inside this block.
                        _data.writeInt(1);
                        service.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    _data.writeInt(serviceType);
                    _data.writeMap(extraServiceInfo);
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
            public int stopDeviceService(int businessId, DMSDPDeviceService service, int serviceType) throws RemoteException {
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
                    _data.writeInt(serviceType);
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
            public int updateDeviceService(int businessId, DMSDPDeviceService service, int action, Map extraServiceInfo) throws RemoteException {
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
                    // The action goes in the slot where the start and stop calls put serviceType.
                    _data.writeInt(action);
                    _data.writeMap(extraServiceInfo);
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
            public int registerDataListener(int businessId, DMSDPDevice device, int dataType, IDataListener listener) throws RemoteException {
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
                    _data.writeInt(dataType);
                    // The listener binder follows dataType, matching the Stub's read order.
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
            public int unRegisterDataListener(int businessId, DMSDPDevice device, int dataType) throws RemoteException {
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
                    _data.writeInt(dataType);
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
            public int sendData(int businessId, DMSDPDevice device, int dataType, byte[] data) throws RemoteException {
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
                    _data.writeInt(dataType);
                    // A null array is written as length -1 and read back as null by the Stub.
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
            public int queryAuthDevice(int businessId, List<DMSDPDevice> deviceList) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(businessId);
                    // Only businessId is sent; deviceList is not written to the request.
                    remote.transact(TRANSACTION_queryAuthDevice, _data, _reply, 0);
                    _reply.readException();
                    int _result = _reply.readInt();
                    // Reads the items the Stub wrote after the result into the caller's list;
                    // deviceList must not be null, because the reply is read into it.
                    _reply.readTypedList(deviceList, DMSDPDevice.CREATOR);
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int delAuthDevice(int businessId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(businessId);
                    remote.transact(TRANSACTION_delAuthDevice, _data, _reply, 0);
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
                    // The Stub writes 1 or 0; any non-zero value is taken as true.
                    boolean _result = _reply.readInt() != 0;
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int getVirtualCameraList(int businessId, List<String> cameraIdList) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(businessId);
                    remote.transact(TRANSACTION_getVirtualCameraList, _data, _reply, 0);
                    _reply.readException();
                    int _result = _reply.readInt();
                    // Reads the Stub's string list into cameraIdList, which must not be null.
                    _reply.readStringList(cameraIdList);
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int setVirtualDevicePolicy(int businessId, int policyType, int policy) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(businessId);
                    _data.writeInt(policyType);
                    _data.writeInt(policy);
                    remote.transact(TRANSACTION_setVirtualDevicePolicy, _data, _reply, 0);
                    _reply.readException();
                    int _result = _reply.readInt();
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int switchModem(String deviceId, int targetModem, String reason, int flags) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(deviceId);
                    _data.writeInt(targetModem);
                    _data.writeString(reason);
                    _data.writeInt(flags);
                    remote.transact(TRANSACTION_switchModem, _data, _reply, 0);
                    _reply.readException();
                    int _result = _reply.readInt();
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int getModemStatus(List<DMSDPVirtualDevice> modems) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The request holds only the interface token.
                    remote.transact(TRANSACTION_getModemStatus, _data, _reply, 0);
                    _reply.readException();
                    int _result = _reply.readInt();
                    // Each item is rebuilt by DMSDPVirtualDevice.CREATOR, which includes its
                    // modemStatus, and added to the caller's list.
                    _reply.readTypedList(modems, DMSDPVirtualDevice.CREATOR);
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void reportData(String trigger, long timeStamp, long elapsedTime, int result) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(trigger);
                    _data.writeLong(timeStamp);
                    _data.writeLong(elapsedTime);
                    _data.writeInt(result);
                    remote.transact(TRANSACTION_reportData, _data, _reply, 0);
                    // Only the exception header is read; the Stub writes no result for this call.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int getSensorList(String deviceId, int sensorType, List<VirtualSensor> sensorList) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(deviceId);
                    _data.writeInt(sensorType);
                    remote.transact(TRANSACTION_getSensorList, _data, _reply, 0);
                    _reply.readException();
                    int _result = _reply.readInt();
                    // Items are rebuilt with VirtualSensor.CREATOR into the caller's list, which
                    // must not be null.
                    _reply.readTypedList(sensorList, VirtualSensor.CREATOR);
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int subscribeSensorDataListener(ISensorDataListener listener, VirtualSensor sensor, int updateRateMode) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The listener goes first in this call, then the sensor block, matching the
                    // Stub's order.
                    _data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    if (sensor != null) {
                        _data.writeInt(1);
                        sensor.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    _data.writeInt(updateRateMode);
                    remote.transact(TRANSACTION_subscribeSensorDataListener, _data, _reply, 0);
                    _reply.readException();
                    int _result = _reply.readInt();
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int unSubscribeSensorDataListener(ISensorDataListener listener) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    remote.transact(TRANSACTION_unSubscribeSensorDataListener, _data, _reply, 0);
                    _reply.readException();
                    int _result = _reply.readInt();
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int getVibrateList(String deviceId, List<VirtualVibrator> vibrateList) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(deviceId);
                    remote.transact(TRANSACTION_getVibrateList, _data, _reply, 0);
                    _reply.readException();
                    int _result = _reply.readInt();
                    // Items are rebuilt with VirtualVibrator.CREATOR into the caller's
                    // vibrateList.
                    _reply.readTypedList(vibrateList, VirtualVibrator.CREATOR);
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int vibrate(String deviceId, int vibrateId, long timeOut) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(deviceId);
                    _data.writeInt(vibrateId);
                    // Written as a long so that the Stub's readLong reads the same 8 bytes.
                    _data.writeLong(timeOut);
                    remote.transact(TRANSACTION_vibrate, _data, _reply, 0);
                    _reply.readException();
                    int _result = _reply.readInt();
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int vibrateRepeat(String deviceId, int vibrateId, long[] timings, int repeat) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(deviceId);
                    _data.writeInt(vibrateId);
                    // Writes the length and then each value; a null array is written as -1.
                    _data.writeLongArray(timings);
                    _data.writeInt(repeat);
                    remote.transact(TRANSACTION_vibrateRepeat, _data, _reply, 0);
                    _reply.readException();
                    int _result = _reply.readInt();
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int vibrateCancel(String deviceId, int vibrateId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(deviceId);
                    _data.writeInt(vibrateId);
                    remote.transact(TRANSACTION_vibrateCancel, _data, _reply, 0);
                    _reply.readException();
                    int _result = _reply.readInt();
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int sendNotification(String deviceId, int notificationId, NotificationData notification, int flag) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(deviceId);
                    _data.writeInt(notificationId);
                    // Null-marker block for the notification, followed by the flag.
                    if (notification != null) {
                        _data.writeInt(1);
                        notification.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    _data.writeInt(flag);
                    remote.transact(TRANSACTION_sendNotification, _data, _reply, 0);
                    _reply.readException();
                    int _result = _reply.readInt();
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int openVirtualCameraStream(String sessionKey, String deviceId, String cameraId, Map params, ICameraDataCallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(sessionKey);
                    _data.writeString(deviceId);
                    _data.writeString(cameraId);
                    // The params map is written before the callback, and its values must be types
                    // Parcel can write.
                    _data.writeMap(params);
                    // A null callback is sent as a null binder.
                    _data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    remote.transact(TRANSACTION_openVirtualCameraStream, _data, _reply, 0);
                    _reply.readException();
                    int _result = _reply.readInt();
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int closeVirtualCameraStream(String sessionKey, String deviceId, String cameraId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(sessionKey);
                    _data.writeString(deviceId);
                    _data.writeString(cameraId);
                    remote.transact(TRANSACTION_closeVirtualCameraStream, _data, _reply, 0);
                    _reply.readException();
                    int _result = _reply.readInt();
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public String getEngineCapability() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(TRANSACTION_getEngineCapability, _data, _reply, 0);
                    _reply.readException();
                    // Reads the string the Stub wrote after the header; this may be null.
                    String _result = _reply.readString();
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int keepChannelActive(String deviceId, int keepActiveSecond) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(deviceId);
                    // Written as an int after deviceId, matching the Stub's read order.
                    _data.writeInt(keepActiveSecond);
                    remote.transact(TRANSACTION_keepChannelActive, _data, _reply, 0);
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
