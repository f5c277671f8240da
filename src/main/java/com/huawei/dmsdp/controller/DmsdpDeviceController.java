/*
 * Routes the service's public device operations to the managers and proxies that carry them out:
 * discovery, listener registration, connect and disconnect, data sending, and service start, stop
 * and update. Along the way it adds caller checks, reporting and channel selection. One lock
 * serializes these operations and guards discoverReceivers, which maps each businessId to the
 * receiver of its running discovery. A ControllerHandler on its own thread runs discovery
 * timeouts, the first creation of the internal managers, the device-not-found failure and the
 * reset of the channel proxy's disconnect state. A discovery started by startDiscovery ends
 * through cancelDiscovery or its timeout, and connectDevice can start its own discovery whose
 * device-found callback performs the actual channel connect.
 */
package com.huawei.dmsdp.controller;

import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Pair;
import android.util.SparseArray;

import com.json.core.JsonException;
import com.json.core.JsonObject;
import com.json.core.JsonUtil;
import com.huawei.common.connect.DeviceConnectManager;
import com.huawei.common.crypto.SessionKeyStore;
import com.huawei.common.discover.DiscoverProtocolFilter;
import com.huawei.common.domain.DiscoverListenerConfig;
import com.huawei.common.domain.InnerDMSDPDevice;
import com.huawei.common.domain.ServiceInfo;
import com.huawei.common.util.DeviceConverter;
import com.huawei.common.util.DeviceIdConverter;
import com.huawei.common.util.DmsdpLog;
import com.huawei.common.util.dfx.HieventDeviceError;
import com.huawei.common.util.radar.RadarUtils;
import com.huawei.dmsdp.audio.AudioFocusManager2;
import com.huawei.dmsdp.audio.AudioStreamOffloadPolicy;
import com.huawei.dmsdp.audio.VirtualAudioPolicyManager;
import com.huawei.dmsdp.audio.VirtualAudioProxy2;
import com.huawei.dmsdp.auth.TakeoverPinViewManager;
import com.huawei.dmsdp.camera.VirCameraManager;
import com.huawei.dmsdp.camera2.Camera2Manager;
import com.huawei.dmsdp.capability.CapabilityFactory;
import com.huawei.dmsdp.capability.DeviceCapability;
import com.huawei.dmsdp.capability.ServiceController;
import com.huawei.dmsdp.channel.ChannelManagerProxy;
import com.huawei.dmsdp.discover.DiscoverManagerProxy;
import com.huawei.dmsdp.display.DisplayProxy2;
import com.huawei.dmsdp.events.ServiceRegistry;
import com.huawei.dmsdp.events.DeviceConfigChannel;
import com.huawei.dmsdp.events.DeviceDataReporter;
import com.huawei.dmsdp.events.PowerKitManager;
import com.huawei.dmsdp.events.ProfileManager;
import com.huawei.dmsdp.events.ServiceNotifier;
import com.huawei.dmsdp.manage.DeviceManager;
import com.huawei.dmsdp.manage.LocalDeviceManager;
import com.huawei.dmsdp.modem.DVModemProxy;
import com.huawei.dmsdp.modem.VirtualModem;
import com.huawei.dmsdp.profile.ProfileOperator;
import com.huawei.dmsdp.session.SessionManagerProxy;
import com.huawei.dmsdp.util.AirSharingUtil;
import com.huawei.dmsdp.util.DmsdpUtils;
import com.huawei.dmsdp.util.NearbyDeviceConverter;
import com.huawei.dmsdp.util.security.hms.CallerInfo;
import com.huawei.dmsdp.util.permission.LocalPermission;
import com.huawei.dmsdp.util.softbus.SoftBusManagerProxy;
import com.huawei.dmsdpsdk.DMSDPDevice;
import com.huawei.dmsdpsdk.DMSDPDeviceService;
import com.huawei.dmsdpsdk.IDMSDPListener;
import com.huawei.dmsdpsdk.IDataListener;
import com.huawei.dmsdpsdk.IDiscoverListener;
import com.huawei.dmsdpsdk.util.BundleMessage;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Singleton. The instance methods that touch discoverReceivers or hand work to the managers run
 * inside synchronized (lock), so calls arriving on different binder threads are handled one at a
 * time.
 */
public final class DmsdpDeviceController {
    private static final String LOG_TAG = "P_Controller";

    /**
     * Message code that sets the channel proxy's disconnectState back to 1. disconnectDevice posts
     * it 5000 ms after setting the state to 2.
     */
    private static final int MESSAGE_RESET_DISCONNECTSTATE = 104;

    /**
     * Handler message codes. EVENT_DEVICE_NOT_FOUND is also passed as the event code to
     * dispatchDeviceChange, so the value 103 reaches that call.
     */
    private static final int EVENT_DISCOVER_TIMEOUT = 101;
    private static final int EVENT_INIT_INTERNAL_SERVICES = 102;
    private static final int EVENT_DEVICE_NOT_FOUND = 103;

    /**
     * Discovery receivers keyed by businessId, at most one per businessId. A second startDiscovery
     * for the same businessId is attached as a sub-receiver of the stored one. Read and written
     * under lock in the methods that change it.
     */
    private final SparseArray<DiscoverListenerReceiverProxy> discoverReceivers = new SparseArray<>();

    /**
     * Delay in milliseconds before EVENT_DISCOVER_TIMEOUT cancels a discovery. startDiscovery
     * doubles it to 120000 ms for one businessId and discoverType pair.
     */
    private static final int DISCOVER_TIME_OUT = 60000;

    /**
     * Minimum gap of 60000 ms between two accepted startDiscovery calls from the same untrusted
     * package.
     */
    private static final int RE_DISCOVER_TIME = 1000 * 60;

    /**
     * Wall-clock time in milliseconds of each package's last accepted startDiscovery.
     * cancelDiscovery removes the entry, so the package may start again at once.
     */
    private final Map<String, Long> lastDiscoverTimes = new ConcurrentHashMap<>();

    /**
     * Created lazily by getInstance under the class monitor.
     */
    private static DmsdpDeviceController instance = null;

    /**
     * Bound to the controller's own HandlerThread, so messages posted to it run one after another,
     * away from the binder threads.
     */
    final ControllerHandler handler;

    /**
     * Keys of the form deviceId#serviceId for services started successfully under businessId 1. A
     * Vector, so add and remove are synchronized on their own. Duplicates are kept, and remove
     * drops only the first match.
     */
    List<String> serviceKeys = new Vector<>(10);

    /**
     * Guards discoverReceivers and makes the public operations mutually exclusive. Java monitors
     * are reentrant, so the timeout path can call cancelDiscovery while it already holds this
     * lock.
     */
    private final Object lock = new Object();

    /**
     * Runs the controller's delayed and one-shot work on the HandlerThread created in the
     * constructor.
     */
    class ControllerHandler extends Handler {
        ControllerHandler(Looper looper) {
            super(looper);
        }

        /**
         * Dispatches on msg.what. The two synchronized cases take the same lock as the public
         * methods, so a timeout or not-found event cannot interleave with a running discovery or
         * connect call.
         */
        @Override
        public void handleMessage(Message msg) {
            Object object = msg.obj;
            switch (msg.what) {
                case EVENT_DISCOVER_TIMEOUT:
                    synchronized (lock) {
                        DmsdpLog.logDebug(LOG_TAG, "EVENT_DISCOVER_TIMEOUT.");
                        // The message object is the receiver that was stored when the timeout was
                        // posted. Any other object is logged and dropped.
                        if (!(object instanceof DiscoverListenerReceiverProxy)) {
                            DmsdpLog.logError(LOG_TAG, "tempReceiver is null or not right type");
                            return;
                        }
                        DiscoverListenerReceiverProxy tempReceiver = (DiscoverListenerReceiverProxy) object;
                        // The lookup goes by businessId, so a timeout whose discovery was already
                        // cancelled and removed finds nothing and does nothing.
                        DiscoverListenerReceiverProxy registeredReceiver = discoverReceivers.get(tempReceiver.businessId);
                        if (registeredReceiver == null) {
                            return;
                        } else {
                            // Passes the receiver's whole remaining discoverType. When
                            // cancelDiscovery finds this receiver by its listener, every bit is
                            // cleared, so the receiver, its timeout and its death link are all
                            // removed.
                            cancelDiscovery(registeredReceiver.discoverType, registeredReceiver.listener);
                        }
                    }
                    break;
                // Sent once from the constructor. Each getInstance call here creates its manager
                // in this order on the handler thread, not on the thread of the first caller.
                case EVENT_INIT_INTERNAL_SERVICES:
                    DmsdpLog.logDebug(LOG_TAG, "handleInitInternalServices");
                    DiscoverManagerProxy.getInstance();
                    DeviceManager.getInstance();
                    SessionManagerProxy.getInstance();
                    ChannelManagerProxy.getInstance();
                    DisplayProxy2.getInstance();
                    DeviceDataReporter.DeviceDataReporterHolder.getInstance();
                    ReceiverManager.getInstance();
                    ProfileManager.getInstance();
                    DeviceConfigChannel.getInstance();
                    ServiceController.InstanceHolder.getInstance();
                    ServiceController.InstanceHolder.getInstance();
                    DmsdpLog.logInfo("P_ServiceController", "cleanResource");
                    // Stops audio services for the service indexes derived from 2 and 4, with
                    // empty id strings. This happens before the remaining audio, modem and camera
                    // managers are created.
                    VirtualAudioProxy2.getInstance().stopAudioService("", "", DmsdpUtils.toServiceIndex(2), new HashMap<>(1));
                    VirtualAudioProxy2.getInstance().stopAudioService("", "", DmsdpUtils.toServiceIndex(4), new HashMap<>(1));
                    PowerKitManager.getInstance();
                    VirtualAudioProxy2.getInstance();
                    AudioFocusManager2.getInstance();
                    VirtualModem.getInstance();
                    LocalDeviceManager.getInstance();
                    Camera2Manager.getInstance();
                    ProfileOperator.getInstance();
                    DmsdpLog.logDebug(LOG_TAG, "handleInitInternalServices finish");
                    break;
                // Posted 5000 ms after connectDevice starts its own discovery. onDeviceFound
                // removes it when the wanted device shows up in time.
                case EVENT_DEVICE_NOT_FOUND:
                    synchronized (lock) {
                        DmsdpLog.logDebug(LOG_TAG, "EVENT_DEVICE_NOT_FOUND, device connect fail.");
                        if (!(object instanceof InnerDMSDPDevice)) {
                            DmsdpLog.logError(LOG_TAG, "innerDMSDPDevice is null or not right type");
                            return;
                        } else {
                            InnerDMSDPDevice dmsdpDevice = (InnerDMSDPDevice) object;
                            // Stops the discovery started for this device's businessId, then calls
                            // dispatchDeviceChange for that businessId with event code 103 and no
                            // extra map.
                            stopDiscoverForDevice(dmsdpDevice);
                            ReceiverManager.getInstance();
                            ReceiverManager.dispatchDeviceChange(dmsdpDevice.businessId, dmsdpDevice,
                                EVENT_DEVICE_NOT_FOUND, (Map) null);
                            break;
                        }
                    }
                // Ends the disconnect window opened by disconnectDevice.
                case MESSAGE_RESET_DISCONNECTSTATE:
                    DmsdpLog.logDebug(LOG_TAG, "EVENT_DISCONNECT_RESET.");
                    ChannelManagerProxy.getInstance().disconnectState = 1;
                    break;
                default:
                    DmsdpLog.logError(LOG_TAG, "unknown msg.");
                    break;
            }
        }
    }

    /**
     * The first call also starts the handler thread and queues the internal service
     * initialization.
     */
    public static synchronized DmsdpDeviceController getInstance() {
        if (instance == null) {
            instance = new DmsdpDeviceController();
        }
        return instance;
    }

    /**
     * The HandlerThread is started before the handler is created, because getLooper blocks until
     * the thread's looper exists. The init message is then the first message in the queue.
     */
    private DmsdpDeviceController() {
        DmsdpLog.logDebug(LOG_TAG, "init.");
        HandlerThread thread = new HandlerThread(ControllerHandler.class.getSimpleName());
        thread.start();
        handler = new ControllerHandler(thread.getLooper());
        handler.sendEmptyMessage(EVENT_INIT_INTERNAL_SERVICES);
    }

    /**
     * Handler.removeMessages with an object matches by reference, so only the timeout posted for
     * this exact receiver object is cancelled.
     */
    private void removeDiscoverTimeout(DiscoverListenerReceiverProxy receiverProxy) {
        handler.removeMessages(EVENT_DISCOVER_TIMEOUT, receiverProxy);
    }

    /**
     * Returns the index of the first receiver whose listener has a binder equal to the given
     * listener's binder, or -1 if none does. A listener whose asBinder returns null never matches.
     */
    private int findDiscoverReceiverIndex(IDiscoverListener listener) {
        IBinder binder = listener.asBinder();
        for (int i = 0; i < discoverReceivers.size(); i++) {
            DiscoverListenerReceiverProxy receiver = discoverReceivers.valueAt(i);
            if (receiver != null && binder != null && receiver.listener.asBinder() != null
                && binder.equals(receiver.listener.asBinder())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns -2 for a null listener. Otherwise it hands the listener, the caller's app name and
     * binder pid to ReceiverManager and returns that call's result.
     */
    public static int registerDMSDPListener(int businessId, IDMSDPListener listener) {
        if (listener == null) {
            return -2;
        }
        DmsdpLog.logInfo(LOG_TAG, "registerDMSDPListener: listener:" + Integer.toHexString(System.identityHashCode(listener.asBinder())));
        ReceiverManager.getInstance();
        // Binder.getCallingPid names the calling process only while still on the binder thread of
        // the incoming call.
        return ReceiverManager.registerDMSDPListener(businessId, listener, DmsdpUtils.getCallingAppName(), Binder.getCallingPid());
    }

    /**
     * Returns -2 for a null listener and 0 otherwise; the result of ReceiverManager's unregister
     * is not passed back.
     */
    public static int unRegisterDMSDPListener(IDMSDPListener listener) {
        if (listener == null) {
            return -2;
        }
        DmsdpLog.logInfo(LOG_TAG, "unRegisterDMSDPListener: listener:" + Integer.toHexString(System.identityHashCode(listener.asBinder())));
        ReceiverManager.getInstance();
        ReceiverManager.unRegisterDMSDPListener(listener);
        return 0;
    }

    /**
     * Registers through ReceiverManager and returns its error code unchanged. On success it may
     * also replay one cached event to the new listener before returning 0.
     */
    public int registerDataListener(int businessId, DMSDPDevice device, int dataType, IDataListener listener) {
        if (listener == null) {
            return -2;
        }
        synchronized (lock) {
            DmsdpLog.logInfo(LOG_TAG, "registerDataListener: businessId:" + businessId + " dataType:" +
                dataType + " listener:" + Integer.toHexString(System.identityHashCode(listener.asBinder())));
            InnerDMSDPDevice dmsdpDevice = DeviceConverter.toDomainDevice(device);
            String packageName = DmsdpUtils.getCallingAppName();
            // A non-zero result returns before the cache is touched, so a failed registration
            // never consumes the cached event.
            int ret = ReceiverManager.getInstance().registerDataListener(businessId, dmsdpDevice, dataType, listener, packageName);
            if (ret != 0) {
                return ret;
            }

            // a cached input device event is delivered to the newly registered listener
            if (dataType == 11 && businessId == 3) {
                Pair<String, byte[]> cachedEvent = DeviceConfigChannel.getInstance().getPendingData();
                if (cachedEvent == null) {
                    return 0;
                }
                // The cached pair holds a device id and a payload. The payload is delivered only
                // when the id equals the registering device's id ignoring case; for example "ABC"
                // matches "abc".
                if (dmsdpDevice.deviceId.compareToIgnoreCase(cachedEvent.first) == 0) {
                    DmsdpLog.logInfo(LOG_TAG, "registerDataListener: send cache DATA_TYPE_INPUT_DEVICE_EVNET");
                    try {
                        listener.onDataReceive(device, 11, cachedEvent.second);
                    } catch (RemoteException exception) {
                        exception.printStackTrace();
                    }
                    // The cache is cleared after a matching attempt even when delivery threw
                    // RemoteException, so the event is offered once. A non-matching device leaves
                    // the cache in place for a later registration.
                    DeviceConfigChannel.getInstance().setPendingData(null);
                }
            }
            return 0;
        }
    }

    /**
     * Reports a "disconnect" data event for the caller's uid, then removes the data listener
     * registered under the calling app's package name. Always returns 0.
     */
    public int unRegisterDataListener(int businessId, DMSDPDevice device, int dataType) {
        synchronized (lock) {
            DmsdpLog.logInfo(LOG_TAG, "unRegisterDataListener: businessId:" + businessId + " dataType:" +
                dataType + " device:" + ((device == null) ? " null" : device.toString()));
            int uid = Binder.getCallingUid();
            long callTime = System.currentTimeMillis();
            long callElapsedTime = SystemClock.elapsedRealtime();
            CallerInfo callerInfo = ServiceRegistry.ServiceRegistryHolder.getInstance().getCallerInfo(uid);
            ServiceNotifier.getInstance().reportForData(callerInfo, "disconnect", callTime, callElapsedTime, 0);
            InnerDMSDPDevice dmsdpDevice = DeviceConverter.toDomainDevice(device);
            String packageName = DmsdpUtils.getCallingAppName();
            ReceiverManager.getInstance().unRegisterDataListenerByName(businessId, dmsdpDevice, dataType, packageName);
            return 0;
        }
    }

    /**
     * Returns -2 for a null device. Display-related business ids go through the display proxy
     * checks below and return their result. Every other data type goes to the session manager or
     * to a handler written for that type.
     */
    public int sendData(int businessId, DMSDPDevice device, int dataType, byte[] data) {
        if (device == null) {
            DmsdpLog.logError(LOG_TAG, "sendData, device is null");
            return -2;
        }
        synchronized (lock) {
            // The outer device is mapped back to its inner record and converted. The caller's
            // businessId is then set on the converted device.
            InnerDMSDPDevice dmsdpDevice = NearbyDeviceConverter.convertDmsdpDevice(
                DeviceIdConverter.InstanceHolder.getInstance().getInnerDevice(device), true);
            dmsdpDevice.businessId = businessId;
            // Business ids 2, 3 and 7 always take the display path; businessId 1 takes it only for
            // data types 68 and 69. For example, businessId 1 with dataType 57 falls through to
            // the session branch.
            if (businessId == 2 || businessId == 3 || businessId == 7 ||
                (businessId == 1 && (dataType == 68 || dataType == 69))) {
                DmsdpLog.logInfo(LOG_TAG, "sendData, dataType : " + dataType);
                DisplayProxy2 displayProxy = DisplayProxy2.getInstance();
                DmsdpLog.logInfo("PROXY_DisplayManager", "invoke sendData, dataType:" + dataType);
                // Starts at -1, so a check that fails without setting a code returns -1. This
                // happens for an uninitialized AirSharing client or a missing virtual display.
                int result = -1;
                if (dmsdpDevice == null) {
                    DmsdpLog.logError("PROXY_DisplayManager", "send data device is null");
                } else if (!AirSharingUtil.getInstance().initialized) {
                    DmsdpLog.logError("PROXY_DisplayManager", "send data after player client init");
                } else if (!dmsdpDevice.equals(displayProxy.connectingDevice)) {
                    DmsdpLog.logError("PROXY_DisplayManager", "device is not same");
                    result = -2;
                } else if (data == null || data.length == 0) {
                    DmsdpLog.logError("PROXY_DisplayManager", "send data is null");
                    result = -2;
                } else if (!displayProxy.isCastConnected()) {
                    result = 0;
                } else {
                    DmsdpLog.logInfo("PROXY_DisplayManager", "is pc softBus");
                    // Data types 62 and 63 must carry a window name in the payload. Types 64 and
                    // 66 rely instead on the window name stored in device property 2032.
                    if ((dataType == 62 || dataType == 63) && DisplayProxy2.parseWindowName(data) == null) {
                        DmsdpLog.logError("PROXY_DisplayManager", "not window name info for create or delete sub window event.");
                        result = -2;
                    } else if ((dataType == 64 || dataType == 66) && dmsdpDevice.getProperty(2032) == null) {
                        DmsdpLog.logError("PROXY_DisplayManager", "not window name info for operate sub window event.");
                        result = -2;
                    } else {
                        // A window name in the payload wins. The stored property is used only when
                        // the payload has none and the property holds a String.
                        String windowName = DisplayProxy2.parseWindowName(data);
                        DmsdpLog.logInfo("PROXY_DisplayManager", "check virtual display is ready. window name: " + windowName);
                        if (windowName == null) {
                            Object windowProperty = dmsdpDevice.getProperty(2032);
                            windowName = windowProperty instanceof String ? (String) windowProperty : null;
                        }
                        // Without a window name, the main virtual display must exist. With one,
                        // data types 63, 64 and 66 also need that window's sub display; other
                        // types with a window name pass.
                        if (windowName == null && displayProxy.mainVirtualDisplay == null) {
                            DmsdpLog.logError("PROXY_DisplayManager", "main virtual display is not ready before send data.");
                        } else if (windowName != null && displayProxy.subWindowDisplays.get(windowName) == null
                            && (dataType == 63 || dataType == 64 || dataType == 66)) {
                            DmsdpLog.logError("PROXY_DisplayManager",
                                "sub window virtual display is not ready before send data. window name: " + windowName);
                        } else {
                            result = 0;
                        }
                    }
                }
                // A passed check becomes a bundle only if eventCodes maps the data type. An
                // unmapped type ends with -2.
                if (result == 0) {
                    Bundle bundle = new Bundle();
                    if (DisplayProxy2.eventCodes.containsKey(dataType)) {
                        int eventType = DisplayProxy2.eventCodes.get(dataType).intValue();
                        String windowName;
                        switch (dataType) {
                            // Data type 8 is sent as 2 under KEY.EVENT.TYPE, while eventType still
                            // comes from the mapping for 8. Types 62 and 63 take the window name
                            // from the payload, and types 64 and 66 get it through putWindowName.
                            case 8:
                                dataType = 2;
                                windowName = null;
                                break;
                            case 62:
                            case 63:
                                windowName = DisplayProxy2.parseWindowName(data);
                                break;
                            case 64:
                            case 66:
                                windowName = DisplayProxy2.putWindowName(bundle, dmsdpDevice);
                                break;
                            default:
                                windowName = null;
                                break;
                        }
                        // SUB.WINDOW.NAME is written even when it is null, which leaves the key
                        // present with a null value.
                        bundle.putInt("KEY.EVENT.TYPE", dataType);
                        bundle.putByteArray("SESSION.DATA.ARRAY", data);
                        bundle.putString("SUB.WINDOW.NAME", windowName);
                        displayProxy.sendMessage(eventType, bundle);
                        result = 0;
                    } else {
                        DmsdpLog.logError("PROXY_DisplayManager", "data type is invalid");
                        result = -2;
                    }
                }
                return result;
            } else {
                DmsdpLog.logInfo(LOG_TAG, "sendData, dataType : " + dataType);
                // Data type 39 carries a sound box process state. The payload is rewritten by
                // convertErrorCode and sent to the connect manager right after a state-2 message;
                // a process state of 0 then ends the registration.
                if (dataType == 39) {
                    String processState = convertErrorCode(data);
                    DmsdpLog.logInfo(LOG_TAG, "sendData : " + processState);
                    DeviceConnectManager.Holder.getInstance();
                    DeviceConnectManager.notifyConnectManagerEx(
                        dmsdpDevice, "WirelessSoundBox", DeviceConnectManager.buildDeviceStateJson(dmsdpDevice.deviceId, 2));
                    DeviceConnectManager.Holder.getInstance();
                    DeviceConnectManager.notifyConnectManagerEx(
                        dmsdpDevice, "WirelessSoundBox", processState);
                    // parseProcessState returns -1 for unparseable text or a missing key, so only
                    // an explicit processState of 0 unregisters.
                    int state = parseProcessState(processState);
                    if (state == 0) {
                        DeviceConnectManager.Holder.getInstance();
                        DeviceConnectManager.unRegConnectManagerEx(dmsdpDevice, "WirelessSoundBox");
                    }
                } else if (dataType == 40) {
                    // Data type 40 carries a marshalled BundleMessage whose MsgType picks the pin
                    // action. Type 1 sets a takeover event on the device's listener, 2 hands the
                    // PinCode to the auth callback, and 3 cancels authentication.
                    TakeoverPinViewManager pinViewManager = TakeoverPinViewManager.getInstance();
                    BundleMessage bundleMessage = BundleMessage.unmarshall(data);
                    if (bundleMessage == null) {
                        DmsdpLog.logInfo("TakeoverPinViewManager", "handlePinCode: bundleMessage = null");
                    } else {
                        int msgType = bundleMessage.getInt("MsgType");
                        String pinCode = bundleMessage.getString("PinCode");
                        DmsdpLog.logInfo("TakeoverPinViewManager", "handlePinCode: data new typeCode=" + msgType);
                        if (msgType == 1) {
                            IDMSDPListener listener = TakeoverPinViewManager.findListener(dmsdpDevice);
                            if (listener == null) {
                                DmsdpLog.logError("TakeoverPinViewManager", "setTakeover: ERROR_CODE_FAILED");
                            } else {
                                DmsdpLog.logInfo("TakeoverPinViewManager", "takeoverPinView: listener:"
                                    + Integer.toHexString(System.identityHashCode(listener.asBinder())));
                                DMSDPListenerReceiverProxy receiverProxy = ReceiverManager.getInstance().getReceiver(listener);
                                if (receiverProxy == null) {
                                    DmsdpLog.logError("TakeoverPinViewManager", "takeoverPinView is null");
                                } else {
                                    receiverProxy.settakeoverEvent(123);
                                }
                            }
                        } else if (msgType == 2) {
                            // A null or empty PinCode, or a missing auth callback, only logs.
                            if (pinCode != null && !"".equals(pinCode) && pinViewManager.authCallback != null) {
                                DmsdpLog.logInfo("TakeoverPinViewManager", "setInputPinCode pinCode");
                                pinViewManager.authCallback.addPeer(pinCode);
                            } else {
                                DmsdpLog.logError("TakeoverPinViewManager", "setInputPinCode pinCode fail");
                            }
                        } else if (msgType == 3) {
                            DmsdpLog.logInfo("TakeoverPinViewManager", "cancelPinView");
                            if (pinViewManager.authCallback != null) {
                                pinViewManager.authCallback.cancelAuth();
                            }
                        } else {
                            DmsdpLog.logError("TakeoverPinViewManager", "handlePinCode: default");
                        }
                    }
                } else if (dataType == 57) {
                    // Data type 57 goes out through the session manager with first argument 4;
                    // every unlisted type uses 1. Both pass on the session manager's result and
                    // use the outer device's id.
                    return SessionManagerProxy.getInstance().sendDeviceData(
                        4, device.getDeviceId(), dataType, data);
                } else if (dataType == 46) {
                    DmsdpLog.logDebug(LOG_TAG, "get hicar enable muli audio info.");
                    VirtualAudioPolicyManager.SingletonHolder.getInstance();
                    String deviceId = device.getDeviceId();
                    // Data type 46 turns the payload into an audio parameter string for the device
                    // and applies it through the system AudioManager. Empty data, or an empty
                    // parameter string, only logs.
                    if (data != null && data.length != 0) {
                        String parameters = AudioStreamOffloadPolicy.handleAudioInfo(deviceId, data);
                        if (TextUtils.isEmpty(parameters)) {
                            DmsdpLog.logError("VirtualAudioPolicyManager", "setMultiAudioPolicy is empty.");
                        } else {
                            Object audioService = DmsdpUtils.getContext().getSystemService("audio");
                            if (!(audioService instanceof AudioManager)) {
                                DmsdpLog.logError("VirtualAudioPolicyManager", "get audio service object err.");
                            } else {
                                ((AudioManager) audioService).setParameters(parameters);
                                DmsdpLog.logDebug("VirtualAudioPolicyManager", "set parameters = " + parameters);
                            }
                        }
                    } else {
                        DmsdpLog.logWarning("VirtualAudioPolicyManager", "setMultiAudioPolicy data is empty.");
                    }
                } else {
                    return SessionManagerProxy.getInstance().sendDeviceData(
                        1, device.getDeviceId(), dataType, data);
                }
                // Types 39, 40 and 46 return 0 whatever happened inside their handling.
                return 0;
            }
        }
    }

    /**
     * Decodes the payload as UTF-8 and trims it. If it is a JSON object with errorCode, it is
     * returned with originalErrorCode added; otherwise the trimmed text is returned unchanged.
     */
    private static String convertErrorCode(byte[] data) {
        String processState = new String(data, StandardCharsets.UTF_8).trim();
        try {
            JsonObject jsonObject = JsonUtil.parseObject(processState);
            int errorCode = jsonObject.getInt("errorCode");
            // A zero errorCode is copied as 0. A non-zero one is first passed through RadarUtils
            // with the subsystem and module, so originalErrorCode holds that offset value, not
            // errorCode itself.
            int newErrorCode = errorCode;
            if (newErrorCode != 0) {
                newErrorCode = RadarUtils.getErrorCodeWithOffset("SUBSYS_DMSDP", RadarUtils.ModuleType.MODULE_HIPLAY, newErrorCode);
            }
            jsonObject.put("originalErrorCode", newErrorCode);
            return jsonObject.toJsonString();
        } catch (NumberFormatException | JsonException e) {
            DmsdpLog.logWarning(LOG_TAG, "invalid string");
        }
        // Reached only when parsing or reading errorCode threw.
        return processState;
    }

    /**
     * Returns the integer processState of a JSON text. Returns -1 for null, for unparseable text
     * or when the key is missing.
     */
    private static int parseProcessState(String processState) {
        if (processState == null) {
            return -1;
        }
        try {
            JsonObject jsonObject = JsonUtil.parseObject(processState);
            if (jsonObject != null && jsonObject.containsKey("processState")) {
                return jsonObject.getIntValue("processState");
            }
        } catch (JsonException exception) {
            DmsdpLog.logError(LOG_TAG, "parse data failed.");
        }
        return -1;
    }

    /**
     * Starts a discovery for the caller. A call for a businessId that is already discovering is
     * attached as a sub-receiver and answered -5. Otherwise a receiver, a death link and a timeout
     * are registered, the protocol filter is started, and 0 is returned.
     */
    public int startDiscovery(int businessId, int discoverType, int deviceType, int serviceType, IDiscoverListener listener) {
        int uid = Binder.getCallingUid();
        // This discoverType value returns 0 right after the listener is registered with
        // LocalDeviceManager for the caller's uid. That happens before the null-listener check,
        // the throttling and the reporting below.
        if (discoverType == 1073741824) {
            LocalDeviceManager.getInstance().registerListener(listener, uid);
            return 0;
        }
        PackageManager pm = DmsdpUtils.getContext().getPackageManager();
        String packageName = pm.getNameForUid(uid);
        long callTime = System.currentTimeMillis();
        long callElapsedTime = SystemClock.elapsedRealtime();
        CallerInfo callerInfo = ServiceRegistry.ServiceRegistryHolder.getInstance().getCallerInfo(uid);
        if (listener == null) {
            ServiceNotifier.getInstance().reportForData(callerInfo, "startDiscovery", callTime, callElapsedTime, -2);
            return -2;
        }

        // Throttling applies only when the caller's info is known and its package is not trusted.
        // Example: last accepted start at 10000 ms and a new call at 50000 ms give 40000 < 60000,
        // so -5 is returned while the report says 0.
        if (callerInfo != null && !DeviceIdConverter.isTrustedPackage(packageName)) {
            long lastStartDiscoverTime = lastDiscoverTimes.getOrDefault(callerInfo.packageInfo.packageName, 0L);
            DmsdpLog.logDebug(LOG_TAG, "lastDiscoverTime is " + lastStartDiscoverTime + " callTime is " + callTime);
            if ((callTime - lastStartDiscoverTime) < RE_DISCOVER_TIME) {
                DmsdpLog.logError(LOG_TAG, "startDiscover interval small than 1 minute");
                ServiceNotifier.getInstance().reportForData(callerInfo, "startDiscovery", callTime, callElapsedTime,
                    0);
                return -5;
            }
        }
        synchronized (lock) {
            DiscoverListenerConfig config =
                new DiscoverListenerConfig(businessId, listener, discoverType, deviceType, serviceType);
            DiscoverListenerReceiverProxy tempReceiver = new
                DiscoverListenerReceiverProxy(config, uid);

            // A new receiver is built on every call, but it is stored only when no receiver exists
            // yet for this businessId.
            if (discoverReceivers.get(businessId) == null) {
                DmsdpLog.logInfo(LOG_TAG, "startDiscover: businessId:" + businessId + " protocol:" + discoverType + " deviceFilter:" + deviceType + " serviceFilter:" +
                    serviceType + " listener:" + Integer.toHexString(System.identityHashCode(listener.asBinder())));
                try {
                    // Registers tempReceiver as the death recipient of the caller's binder. If
                    // linking fails, nothing has been stored yet and -3 is returned.
                    listener.asBinder().linkToDeath(tempReceiver, 0);
                } catch (RemoteException e) {
                    DmsdpLog.logError(LOG_TAG, "linkToDeath failed");
                    ServiceNotifier.getInstance().reportForData(callerInfo, "startDiscovery", callTime, callElapsedTime,
                        -3);
                    return -3;
                }
                // Stored before the timeout is posted, so the timeout handler can find it by
                // businessId.
                discoverReceivers.put(tempReceiver.businessId, tempReceiver);
                DmsdpLog.logDebug(LOG_TAG, "add discover receiver:" + tempReceiver + "; " +
                    "protocol:" + tempReceiver.discoverType);
                Message msg = Message.obtain(handler, EVENT_DISCOVER_TIMEOUT,
                    tempReceiver);
                // businessId 4 with discoverType 512 gets a 120000 ms timeout; every other pair
                // gets 60000 ms.
                if (tempReceiver.businessId == 4 && tempReceiver.discoverType == 512) {
                    handler.sendMessageDelayed(msg, DISCOVER_TIME_OUT * 2);
                } else {
                    handler.sendMessageDelayed(msg, DISCOVER_TIME_OUT);
                }
                DiscoverProtocolFilter discoverProtocolFilter = new
                    DiscoverProtocolFilter(tempReceiver.discoverType,
                    tempReceiver.filterType, tempReceiver.channelType, tempReceiver);
                DiscoverManagerProxy.getInstance().startDiscover(discoverProtocolFilter);
                ServiceNotifier.getInstance().reportForData(callerInfo, "startDiscovery", callTime, callElapsedTime,
                    0);
                HieventDeviceError.reportDiscoverResult(0, tempReceiver.discoverType);
                // The throttling timestamp is recorded only for a newly stored receiver with known
                // caller info, using callTime.
                if (callerInfo != null) {
                    lastDiscoverTimes.put(callerInfo.packageInfo.packageName, callTime);
                    if (discoverReceivers.get(tempReceiver.businessId) != null) {
                        DiscoverListenerReceiverProxy discoverListenerReceiver = discoverReceivers.get(tempReceiver.businessId);
                        DmsdpLog.logDebug("DiscoverListenerReceiverProxy", "start re-discover, clear old discovered devices.");
                        // Clears the found devices of the receiver just stored, which is the same
                        // object as tempReceiver.
                        discoverListenerReceiver.foundDevices.clear();
                    }
                }
                return 0;
            }
            // A second start joins the existing receiver for this businessId and gets no death
            // link or timeout of its own. The method then returns -5.
            discoverReceivers.get(businessId).addSubReceiver(tempReceiver);
            ServiceNotifier.getInstance().reportForData(callerInfo, "startDiscovery", callTime, callElapsedTime,
                0);
        }
        return -5;
    }

    /**
     * Clears discoverType bits from the receiver registered for this listener and stops the
     * protocol. Returns -2 for a null listener, -1 when no receiver is registered at all, and 0
     * otherwise.
     */
    public int cancelDiscovery(int discoverType, IDiscoverListener listener) {
        DiscoverListenerReceiverProxy tempReceiver;
        int uid = Binder.getCallingUid();
        long callTime = System.currentTimeMillis();
        long callElapsedTime = SystemClock.elapsedRealtime();
        CallerInfo callerInfo = ServiceRegistry.ServiceRegistryHolder.getInstance().getCallerInfo(uid);
        if (listener == null) {
            ServiceNotifier.getInstance().reportForData(callerInfo, "cancelDiscovery", callTime, callElapsedTime,
                -2);
            return -2;
        }
        // Removing the timestamp lets the package call startDiscovery again without waiting 60000
        // ms.
        if (callerInfo != null) {
            lastDiscoverTimes.remove(callerInfo.packageInfo.packageName);
            DmsdpLog.logDebug(LOG_TAG, "remove lastStartDiscoverTime");
        }
        synchronized (lock) {
            DmsdpLog.logInfo(LOG_TAG, "stopDiscover. protocol:" + discoverType + " listener:" + Integer.toHexString(System.identityHashCode(listener.asBinder())));
            if (discoverReceivers.size() > 0) {
                // The receiver whose listener matches the caller's is checked, whatever
                // businessId the caller used.
                int index = findDiscoverReceiverIndex(listener);
                if (index >= 0) {
                    tempReceiver = discoverReceivers.valueAt(index);
                    // Only the cancelled bits are cleared. Example: a receiver with discoverType 6
                    // cancelled with 2 keeps 4 and stays registered; cancelling 4 afterwards
                    // leaves 0 and removes it.
                    tempReceiver.discoverType = tempReceiver.discoverType & (~discoverType);
                    int lastDiscoverType = tempReceiver.discoverType;
                    DmsdpLog.logDebug(LOG_TAG, "remove discover receiver:" + tempReceiver + "; " +
                        "protocol:" + discoverType + "; lastProtocol:" + lastDiscoverType);
                    // At zero bits, the pending timeout, the death link and the map entry are all
                    // dropped, so no later timeout acts on this receiver.
                    if (lastDiscoverType == 0) {
                        removeDiscoverTimeout(tempReceiver);
                        tempReceiver.listener.asBinder().unlinkToDeath(tempReceiver, 0);
                        discoverReceivers.removeAt(index);
                        DmsdpLog.logDebug(LOG_TAG, "remove discover receiver:" + tempReceiver);
                    }
                }
                // Runs even when no receiver matched the listener, so the protocol stops for
                // whoever else was using it.
                DiscoverManagerProxy.getInstance().stopDiscoverByProtocol(discoverType);
                ServiceNotifier.getInstance().reportForData(callerInfo, "cancelDiscovery", callTime, callElapsedTime,
                    0);
                return 0;
            }
        }
        ServiceNotifier.getInstance().reportForData(callerInfo, "cancelDiscovery", callTime, callElapsedTime,
            -1);
        return -1;
    }

    /**
     * Both methods wait for the lock, so they return -7 only after any operation holding it has
     * finished.
     */
    public int queryNotSupported() {
        synchronized (lock) {
            return -7;
        }
    }

    public int ignoreRequest() {
        synchronized (lock) {
            return -7;
        }
    }

    /**
     * Connects a device on a channel. For some business ids it first adapts the id and channel; it
     * then saves a session key, checks for conflicts with connected devices and, for one device
     * type and channel, discovers the device first. Returns -2 for a null device or a failed key
     * save, -1 when the udid lookup fails, a conflict code, or the channel proxy's result.
     */
    public int connectDevice(int businessId, int getChannelType, DMSDPDevice device, Map info) {
        // Kept per call, so concurrent calls do not share the channel type.
        int channelType = getChannelType;
        if (device == null) {
            DmsdpLog.logError(LOG_TAG, "connectDevice, device is null");
            return -2;
        }
        InnerDMSDPDevice dmsdpDevice = NearbyDeviceConverter.convertDmsdpDevice(
            DeviceIdConverter.InstanceHolder.getInstance().getInnerDevice(device), false);
        int ret = 0;
        // For business ids 2 and 3, a device that is both soft bus and LAN gets its networkId
        // swapped for a udid and its channel forced to 18. The radar reports and AirSharing
        // initialization follow for both business ids either way.
        if (businessId == 3 || businessId == 2) {
            if (dmsdpDevice.isSoftBus() && dmsdpDevice.isLanDevice()) {
                DmsdpLog.logInfo(LOG_TAG, "isSoftBusChannel: true");
                String networkId = device.getDeviceId();
                String udid = SoftBusManagerProxy.getInstance(DmsdpUtils.getContext()).getUdidByNetworkId(networkId);
                if (udid == null || udid.length() == 0) {
                    DmsdpLog.logError(LOG_TAG, "trans networkId to udid failed");
                    ret = -1;
                } else {
                    // The udid replaces the device id, the udid and networkId pair is stored in
                    // DeviceIdConverter, and property 5050 is set to true.
                    dmsdpDevice.deviceId = udid;
                    DeviceIdConverter.InstanceHolder.getInstance().putIdPair(udid, networkId);
                    dmsdpDevice.putProperty(5050, true);
                }
                if (ret == 0) {
                    int serviceChannelType = 18;
                    DmsdpLog.logDebug(LOG_TAG, "reuse osd channel: " + serviceChannelType);
                    channelType = serviceChannelType;
                } else {
                    return -1;
                }
            } else {
                DmsdpLog.logInfo(LOG_TAG, "isSoftBusChannel: false");
            }
            RadarUtils.RadarInfo radarInfo = new RadarUtils.RadarInfo(RadarUtils.Scene.SCENCE_SOURCE,
                RadarUtils.BizStage.DMSDP_CONNECT_DEVICE, RadarUtils.RadarStage.DMSDP_CONNECT_DEVICE_START,
                RadarUtils.StageResult.RES_IDLE, true);
            radarInfo.setChUsage(RadarUtils.ChannelUsage.DMSDP_CONTROL);
            radarInfo.setPeerIp(device.getRemoteIp());
            radarInfo.setLocalIp(device.getLocalIp());
            radarInfo.setChPort(device.getPort());
            radarInfo.setNearbyCallPkg(dmsdpDevice.isSoftBus() && dmsdpDevice.isLanDevice());
            radarInfo.report(businessId);
            AirSharingUtil.getInstance().initAirSharing();
            new RadarUtils.RadarInfo(RadarUtils.Scene.SCENCE_SOURCE,
                RadarUtils.BizStage.DMSDP_AIRSHARING_INIT,
                RadarUtils.RadarStage.DMSDP_AIRSHARING_INIT,
                RadarUtils.StageResult.RES_IDLE, true).report(businessId);
        }
        if (ret != 0) {
            return -1;
        }

        synchronized (lock) {
            // A non-empty session key is stored for the device id and businessId first inside the
            // lock. A failed store ends the call with -2.
            if (device.getSessionKey() != null && device.getSessionKey().length > 0) {
                boolean result = SessionKeyStore.getInstance().saveSessionKey(dmsdpDevice.deviceId, businessId,
                    device.getSessionKey());
                if (!result) {
                    DmsdpLog.logError(LOG_TAG, "save session key error, result:" + result);
                    return -2;
                }
            }

            dmsdpDevice.businessId = businessId;
            // Property 2024 records the calling app's name on the device.
            dmsdpDevice.putProperty(2024, DmsdpUtils.getCallingAppName());
            // For device type 15 whose property 2018 is a JSON string, the local device udid is
            // added under connectDevId. If parsing fails, dmsdpDevice's property 2018 is not
            // rewritten.
            if (device.getDeviceType() == 15 &&
                device.getProperties().containsKey(2018)) {
                Object capabilityObj = device.getProperties(2018);
                if (capabilityObj instanceof String) {
                    String capability = (String) capabilityObj;
                    try {
                        JsonObject jsonCapability = JsonUtil.parseObject(capability);
                        jsonCapability.put("connectDevId", DmsdpUtils.getDeviceUdid());
                        dmsdpDevice.putProperty(2018, jsonCapability.toString());
                    } catch (JsonException e) {
                        DmsdpLog.logInfo(LOG_TAG, "addDeviceProperties JSONException:" + e.toString());
                    }
                }
            }
            // The audio focus manager keeps the businessId of the latest connect call.
            AudioFocusManager2.getInstance().businessId = businessId;
            DmsdpLog.logInfo(LOG_TAG, "connectDevice innerDevice:" + dmsdpDevice.toString());

            // Runs after the device fields are set, and before the local device id refresh and any
            // connect attempt.
            int errorCode = checkConnectedDevices(channelType, device);
            if (errorCode != 0) {
                return errorCode;
            }

            // The local device id is refreshed on every connect that passes the check: businessId
            // 1 uses the car udid, and any other businessId uses the device udid.
            if (businessId == 1) {
                DmsdpLog.logInfo(LOG_TAG, "refresh device id for car");
                DeviceManager.getInstance().localDevice.deviceId = DmsdpUtils.getCarDeviceUdid();
            } else {
                DmsdpLog.logInfo(LOG_TAG, "refresh device id when device is not car");
                DeviceManager.getInstance().localDevice.deviceId = DmsdpUtils.getDeviceUdid();
            }

            // Final copies captured by the anonymous listener below.
            final int currentChannel = channelType;
            final String deviceId = device.getDeviceId();
            final InnerDMSDPDevice innerDevice = dmsdpDevice;
            // the device has to be discovered before it can be connected on this channel
            if (device.getDeviceType() == 3 && currentChannel == 7) {
                DmsdpLog.logDebug(LOG_TAG, "connect device with discover device");
                // Device type 3 on channel 7 first needs a protocol discovery, and the listener
                // connects the device once its id is seen. If a discovery for this businessId
                // already exists, the device is connected right away.
                int ret_discover = startProtocolDiscover(businessId, new IDiscoverListener() {
                    // Prevents a second connect when the same device is reported more than once.
                    // It is volatile so the flag is seen across threads.
                    private volatile boolean connectStarted = false;
                    @Override
                    public void onDeviceFound(DMSDPDevice device) throws RemoteException {
                        DmsdpLog.logDebug(LOG_TAG, String.format(Locale.ROOT,
                        "device found device id is: %s name is %s", DmsdpUtils.maskSensitive(device.getDeviceId()),
                            DmsdpUtils.maskSensitive(device.getDeviceName())));
                        // Compares the outer id passed to connectDevice with each found device's
                        // id. The first match removes every pending EVENT_DEVICE_NOT_FOUND
                        // message, whatever its object, and then connects.
                        if (!connectStarted && device.getDeviceId().equals(deviceId)) {
                            handler.removeMessages(EVENT_DEVICE_NOT_FOUND);
                            DmsdpLog.logDebug(LOG_TAG, "device found and connect the device: " + innerDevice.toString());
                            connectStarted = true;
                            int connect_ret = ChannelManagerProxy.getInstance().connectDevice(currentChannel, innerDevice, null);
                            DmsdpLog.logDebug(LOG_TAG, "connect device ret is " + connect_ret);
                        }
                    }

                    @Override
                    public void onDeviceLost(DMSDPDevice device) throws RemoteException {

                    }

                    public void onDeviceUpdate(DMSDPDevice device, int i) throws RemoteException {

                    }

                    public void onStateChanged(int reason, Map map) throws RemoteException {

                    }

                    // Returns null because this listener lives in this process. stopDiscoverInner
                    // matches listeners by reference and can find it; findDiscoverReceiverIndex
                    // compares binders and never matches it.
                    @Override
                    public IBinder asBinder() {
                        return null;
                    }
                });
                // -5 means a receiver already exists for this businessId, so this listener was
                // never registered and the connect happens now.
                if (ret_discover == -5) {
                    DmsdpLog.logDebug(LOG_TAG, "discover is running, connect device");
                    return ChannelManagerProxy.getInstance().connectDevice(currentChannel, innerDevice, null);
                } else {
                    // Any other result, including 0, arms a 5000 ms failure. If onDeviceFound does
                    // not remove it first, stopDiscoverForDevice runs and listeners are notified
                    // with event 103.
                    Message msg = Message.obtain(handler, EVENT_DEVICE_NOT_FOUND, innerDevice);
                    handler.sendMessageDelayed(msg, 5000L);
                    return ret_discover;
                }
            }

            if (currentChannel == 13 || currentChannel == 14) {
                DmsdpLog.logInfo(LOG_TAG, String.format(Locale.ENGLISH, "connectDevice, currentTime: %d", System.currentTimeMillis()));
            }
            // channelType holds the same value as currentChannel here.
            return ChannelManagerProxy.getInstance().connectDevice(channelType, dmsdpDevice, info);
        }
    }

    /**
     * Returns 0 when the new connect does not conflict with connected devices, otherwise -5 or
     * -19. Devices of type 11 are skipped, and the first other device decides for channels 16, 17
     * and 7. Example: connecting on channel 7 while a type-3 device is on channel 14 gives -19; if
     * it is on any other channel, -5.
     */
    private static int checkConnectedDevices(int channelType, DMSDPDevice device) {
        DmsdpLog.logDebug(LOG_TAG, "checkConnectedDevices");
        for (Map.Entry<String, InnerDMSDPDevice> entry : DeviceManager.getInstance().connectedDevices.entrySet()) {
            DmsdpLog.logInfo(LOG_TAG, "Device is connected:" + entry.getValue().toString());
            int deviceType = entry.getValue().deviceType;
            if (deviceType == 11) {
                continue;
            }
            if (channelType == 16) {
                return -5;
            }
            if (channelType == 17 || channelType == 7) {
                if (deviceType == 10 || deviceType == 6) {
                    return -19;
                }
                if (deviceType == 3) {
                    int conChannelType = DeviceManager.getInstance().getChannelType(entry.getValue().deviceId);
                    if (conChannelType == 14) {
                        return -19;
                    }
                }
                return -5;
            }
            // On other channels, only a type-3 device with a different id blocks, with -5. The
            // same id or another device type lets the loop go on.
            if (deviceType == 3 && !device.getDeviceId().equals(entry.getValue().deviceId)) {
                return -5;
            }
        }
        return 0;
    }

    /**
     * Starts a fixed discovery with protocol 4, device filter 4 and service filter 8 for an
     * in-process listener. Returns -5 if the businessId already has a receiver. Unlike
     * startDiscovery, it posts no timeout, links no death recipient and does no throttling.
     */
    private int startProtocolDiscover(int businessId, IDiscoverListener listener) {
        synchronized (lock) {
            if (discoverReceivers.get(businessId) != null) {
                DmsdpLog.logError(LOG_TAG, "already startDiscover");
                return -5;
            }
            int uid = Binder.getCallingUid();
            DmsdpLog.logInfo(LOG_TAG, "startDiscover: businessId:" + businessId + " protocol:4 deviceFilter:4 serviceFilter:8 listener:" +
                Integer.toHexString(System.identityHashCode(listener.asBinder())));
            DiscoverListenerConfig config = new DiscoverListenerConfig(businessId, listener,
                4, 4, 8);
            DiscoverListenerReceiverProxy tempReceiver = new DiscoverListenerReceiverProxy(config, uid);
            discoverReceivers.put(businessId, tempReceiver);
            DiscoverProtocolFilter discoverProtocolFilter = new
                DiscoverProtocolFilter(4,
                4, 8, tempReceiver);
            DiscoverManagerProxy.getInstance().startDiscover(discoverProtocolFilter);
            HieventDeviceError.reportDiscoverResult(0, 4);
            return 0;
        }
    }

    /**
     * Stops the discovery of the device's businessId only when that receiver's discoverType is
     * exactly 4. A null device or a missing receiver does nothing.
     */
    public void stopDiscoverForDevice(InnerDMSDPDevice device) {
        if (device == null) {
            return;
        }
        int businessId = device.businessId;
        DiscoverListenerReceiverProxy discoverListenerReceiver =
            discoverReceivers.get(businessId);
        if (discoverListenerReceiver != null) {
            if (discoverListenerReceiver.discoverType == 4) {
                stopDiscoverInner(discoverListenerReceiver.listener);
            }
        }
    }

    /**
     * Removes every receiver whose listener is the same object as the given one, and stops
     * protocol 4 once per removal. It walks backwards so that removeAt does not shift indexes
     * still to be visited.
     */
    private void stopDiscoverInner(IDiscoverListener listener) {
        if (listener == null) {
            return;
        }
        synchronized (lock) {
            DmsdpLog.logInfo(LOG_TAG, "stopDiscoverInner. protocol:4 listener:" +
                Integer.toHexString(System.identityHashCode(listener.asBinder())));
            int size = discoverReceivers.size();
            for (int i = size - 1; i >= 0; i--) {
                DiscoverListenerReceiverProxy discoverListenerReceiver =
                    discoverReceivers.valueAt(i);
                if (discoverListenerReceiver != null && listener == discoverListenerReceiver.listener) {
                    removeDiscoverTimeout(discoverListenerReceiver);
                    discoverListenerReceiver.listener.asBinder().unlinkToDeath(discoverListenerReceiver, 0);
                    discoverReceivers.removeAt(i);
                    DiscoverManagerProxy.getInstance().stopDiscoverByProtocol(4);
                }
            }
        }
    }

    /**
     * Sets disconnectState to 2 and queues a reset to 1 after 5000 ms. Each call replaces any
     * pending reset, so the window lasts 5000 ms from the latest call.
     */
    public int disconnectDevice(int businessId, int getChannelType, DMSDPDevice device) {
        if (device == null) {
            DmsdpLog.logError(LOG_TAG, "disconnectDevice, device is null");
            return -2;
        }

        synchronized (lock) {
            ChannelManagerProxy.getInstance().disconnectState = 2;
            handler.removeMessages(MESSAGE_RESET_DISCONNECTSTATE);
            Message message = Message.obtain(handler, MESSAGE_RESET_DISCONNECTSTATE);
            handler.sendMessageDelayed(message, 5000L);
            InnerDMSDPDevice dmsdpDevice = NearbyDeviceConverter.convertDmsdpDevice(
                DeviceIdConverter.InstanceHolder.getInstance().getInnerDevice(device), true);
            dmsdpDevice.businessId = businessId;
            // Status 110 is applied, the camera call timing is reset, and disconnect type 2 is
            // sent before the channel disconnect.
            DeviceManager.getInstance().handleDeviceChangeStatus(dmsdpDevice, 110);
            VirCameraManager.getInstance().resetCallTime();
            VirCameraManager.getInstance().setSimpleCal(false);
            DeviceManager.getInstance().sendDisconnectType(dmsdpDevice, 2);
            DmsdpLog.logInfo(LOG_TAG, "disconnectDevice innerDevice:" + dmsdpDevice.toString());

            // A soft bus LAN device under businessId 3 is disconnected on channel 18, the channel
            // connectDevice switches such devices to.
            if (businessId == 3 && dmsdpDevice.isSoftBus() && dmsdpDevice.isLanDevice()) {
                DmsdpLog.logDebug(LOG_TAG, "disconnectDevice in channel: 18");
                getChannelType = 18;
            }
            return ChannelManagerProxy.getInstance().disconnectDevice(getChannelType, dmsdpDevice);
        }
    }

    /**
     * Reports the request start to radar before taking the lock. businessId 12 with service type
     * 2097152 goes to the modem proxy, and any other pair goes to DeviceManager.
     */
    public int requestDeviceService(int businessId, DMSDPDevice device, int serviceType) {
        if (device == null) {
            DmsdpLog.logError(LOG_TAG, "requestDeviceService, device is null");
            return -2;
        }
        InnerDMSDPDevice dmsdpDevice = NearbyDeviceConverter.convertDmsdpDevice(
            DeviceIdConverter.InstanceHolder.getInstance().getInnerDevice(device), true);
        RadarUtils.RadarInfo radarInfo = new RadarUtils.RadarInfo(RadarUtils.Scene.SCENCE_SOURCE,
            RadarUtils.BizStage.DMSDP_REQUEST_SERVICE, RadarUtils.RadarStage.DMSDP_REQUEST_SERVICE_START,
            RadarUtils.StageResult.RES_IDLE, true);
        radarInfo.setChUsage(RadarUtils.ChannelUsage.DMSDP_DATA);
        radarInfo.report(businessId);

        synchronized (lock) {
            DmsdpLog.logInfo(LOG_TAG, "requestDeviceService:serviceType=" + serviceType);
            if (businessId == 12
                    && serviceType == 2097152) {
                return DVModemProxy.getInstance().requestModemFullService(dmsdpDevice);
            }
            DeviceManager.getInstance();
            return DeviceManager.requestDeviceService(businessId, dmsdpDevice, serviceType);
        }
    }

    /**
     * Returns -1 if no connected device has both this businessId and this id. Otherwise it queues
     * message 6 with the device and the map on DeviceManager's handler and returns 0 before the
     * request runs.
     */
    public int requestDeviceServiceWithMap(int businessId, DMSDPDevice device, int serviceType, Map<Integer, String> info) {
        if (device == null) {
            DmsdpLog.logError(LOG_TAG, "requestDeviceService, device is null");
            return -2;
        }
        InnerDMSDPDevice dmsdpDevice = NearbyDeviceConverter.convertDmsdpDevice(
            DeviceIdConverter.InstanceHolder.getInstance().getInnerDevice(device), true);

        synchronized (lock) {
            if (businessId == 12
                    && serviceType == 2097152) {
                return DVModemProxy.getInstance().requestModemFullService(dmsdpDevice);
            }

            DeviceManager deviceManager = DeviceManager.getInstance();
            List<InnerDMSDPDevice> matchedDevices = new ArrayList<>(1);
            // The list is used only to test whether at least one connected device matched.
            for (Map.Entry<String, InnerDMSDPDevice> entry : deviceManager.connectedDevices.entrySet()) {
                InnerDMSDPDevice connectedDevice = entry.getValue();
                if (connectedDevice.businessId == businessId && connectedDevice.deviceId.equals(dmsdpDevice.deviceId)) {
                    matchedDevices.add(entry.getValue());
                }
            }
            int result = 0;
            if (matchedDevices.isEmpty()) {
                DmsdpLog.logDebug("DMSDP_DM", "can't find device with given business id");
                result = -1;
            } else {
                DeviceManager manager = DeviceManager.getInstance();
                Object[] requestArgs = {dmsdpDevice, info};
                manager.msgHandler.sendMessage(manager.msgHandler.obtainMessage(6, businessId, serviceType, requestArgs));
            }
            return result;
        }
    }

    /**
     * Stops protocol 4 discovery first, even when service is null and -2 is returned.
     */
    public int startDeviceService(int businessId, DMSDPDeviceService service, int serviceType, Map info) {
        DmsdpLog.logInfo(LOG_TAG, "startDeviceService by stop discover p2p");
        DiscoverManagerProxy.getInstance().stopDiscoverByProtocol(4);
        if (service == null) {
            DmsdpLog.logError(LOG_TAG, "startDeviceService, service is null");
            return -2;
        }
        synchronized (lock) {
            DMSDPDeviceService outerService = DeviceIdConverter.InstanceHolder.getInstance().getOuterService(service);
            ServiceInfo serviceInfo = DeviceConverter.toDomainService(outerService);
            int result = ServiceController.InstanceHolder.getInstance().startService(serviceInfo, serviceType, businessId, info);
            // A businessId 1 success records deviceId#serviceId in serviceKeys. A businessId 12
            // failure retries once with the unconverted service, service type 3 and businessId 0,
            // and returns the retry's result.
            if (businessId == 1
                && result == 0) {
                String serviceKey = service.getDeviceId() + "#" + service.getServiceId();
                serviceKeys.add(serviceKey);
            } else if (businessId == 12 && result != 0) {
                DmsdpLog.logError(LOG_TAG, "startModemFullService for virtual modem again!");
                serviceInfo = DeviceConverter.toDomainService(service);
                result = ServiceController.InstanceHolder.getInstance().startService(serviceInfo, 3, 0, null);
            } else {
                DmsdpLog.logError(LOG_TAG, "do nothing");
            }
            return result;
        }
    }

    /**
     * Marks the connected device with status 205, stops the service, and keeps serviceKeys in step
     * with startDeviceService. The businessId 12 retry mirrors the one in startDeviceService.
     */
    public int stopDeviceService(int businessId, DMSDPDeviceService service, int serviceType) {
        DmsdpLog.logDebug(LOG_TAG, "stopDeviceService");
        if (service == null) {
            DmsdpLog.logError(LOG_TAG, "stopDeviceService, service is null");
            return -2;
        }
        synchronized (lock) {
            InnerDMSDPDevice innerDevice = DeviceManager.getInstance().connectedDevices.get(service.getDeviceId());
            DeviceManager.getInstance().handleDeviceChangeStatus(innerDevice, 205);
            DMSDPDeviceService outerService = DeviceIdConverter.InstanceHolder.getInstance().getOuterService(service);
            ServiceInfo serviceInfo = DeviceConverter.toDomainService(outerService);
            int result = ServiceController.InstanceHolder.getInstance().stopService(serviceInfo, serviceType, businessId);
            if (businessId == 1
                && result == 0) {
                String serviceKey = service.getDeviceId() + "#" + service.getServiceId();
                serviceKeys.remove(serviceKey);
            } else if (businessId == 12
                && result != 0) {
                DmsdpLog.logError(LOG_TAG, "stopModemFullService for virtual modem again!");
                serviceInfo = DeviceConverter.toDomainService(service);
                result = ServiceController.InstanceHolder.getInstance().stopService(serviceInfo, 3, 0);
            } else {
                DmsdpLog.logDebug(LOG_TAG, "do nothing");
            }
            return result;
        }
    }

    /**
     * Asks the service controller to stop all services of the device, forced or not, and returns
     * its result.
     */
    public int registerDevice(InnerDMSDPDevice device, boolean isForceStop) {
        synchronized (lock) {
            return ServiceController.InstanceHolder.getInstance().stopAllServices(device, isForceStop);
        }
    }

    /**
     * Returns -2 for a null service. It returns -1 when the service's device is unknown, when a
     * matching entry is held by an app other than the caller, or when no capability exists for its
     * service type; otherwise it returns the capability's update result.
     */
    public int updateDeviceService(DMSDPDeviceService service, int serviceType) {
        if (service == null) {
            DmsdpLog.logError(LOG_TAG, "updateDeviceService, service is null");
            return -2;
        }
        synchronized (lock) {
            ServiceInfo serviceInfo = DeviceConverter.toDomainService(service);
            ServiceController serviceController = ServiceController.InstanceHolder.getInstance();
            DmsdpLog.logInfo("P_ServiceController", "updateDeviceService");
            if (!ServiceController.hasDevice(serviceInfo)) {
                DmsdpLog.logDebug("P_ServiceController", "can not find device,check fail!");
            } else {
                DmsdpLog.logDebug("P_ServiceController", "isServiceOccupied");
                String serviceKey = serviceInfo.deviceId + "#" + serviceInfo.serviceId;
                boolean occupied = false;
                for (Map.Entry<String, ArrayList<String>> entry : serviceController.serviceUsingMap.entrySet()) {
                    String key = entry.getKey();
                    ArrayList<String> apps = entry.getValue();
                    // Keys match exactly or with a further "#" part, so "dev#1" does not cover
                    // "dev#10". Any matching entry whose app list lacks the caller marks the
                    // service occupied.
                    if (key != null && (key.equals(serviceKey) || key.startsWith(serviceKey + "#"))) {
                        String callerName = ServiceController.getCurrentAppName();
                        if (apps != null && !apps.contains(callerName)) {
                            occupied = true;
                        }
                    }
                }
                if (occupied) {
                    DmsdpLog.logDebug("P_ServiceController", "service is occupied by one app!");
                } else {
                    DmsdpLog.logDebug("P_ServiceController", "updateDeviceServiceByType");
                    // The capability is chosen by the service type stored in the service info, and
                    // the caller's serviceType is passed as the update argument, together with 0.
                    DeviceCapability capability = CapabilityFactory.getCapability(serviceInfo.serviceType);
                    if (capability != null) {
                        return capability.update(serviceInfo, 0, serviceType);
                    }
                }
            }
            return -1;
        }
    }

    /**
     * Appends the cached devices to the caller's list without clearing it. Always returns 0.
     */
    public static int getDeviceList(List<DMSDPDevice> deviceList) {
        ProfileOperator.getInstance();
        List<DMSDPDevice> cacheList = ProfileOperator.queryAllDevices();
        deviceList.addAll(cacheList);
        return 0;
    }

    /**
     * Deletes each cached device by its id with the tag "dmsdp". Always returns 0.
     */
    public static int cleanDeviceCache() {
        for (DMSDPDevice device : ProfileOperator.queryAllDevices()) {
            ProfileOperator.getInstance().deleteDevice(device.getDeviceId(), "dmsdp");
        }
        return 0;
    }

    /**
     * Returns false for names on the local white list or trusted by DeviceIdConverter, and true
     * for every other name.
     */
    public static boolean isSupportedDeviceName(String name) {
        if (LocalPermission.checkWhiteList(name) || DeviceIdConverter.isTrustedPackage(name)) {
            return false;
        }
        return true;
    }
}
