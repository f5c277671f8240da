/*
 * Acts as the single entry point that takes SDK calls on the device side and routes them to the
 * receiver, channel, session, discovery, display, audio focus, camera and player components. Most
 * instance methods serialize on one shared monitor, which also guards the per-business discovery
 * map and the motion-trigger timestamp. A dedicated handler thread starts all internal services
 * once, asynchronously, when the singleton is built, and it also stops any discovery still running
 * 60 seconds after it began. sendData picks a path from the numeric data type: input events to the
 * player client, audio focus, camera, cast display, JSON control messages or raw channel sends.
 * Any type it does not match goes to the session manager for the given device. Results follow one
 * convention: 0 means success, -2 a bad argument, and other negative values mark specific
 * failures.
 */
package com.huawei.dmsdpdevice.controller;

import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;

import com.json.core.JsonObject;
import com.huawei.common.controller.DiscoverListenerReceiver;
import com.huawei.common.controller.ModuleServiceController;
import com.huawei.common.crypto.SessionKeyStore;
import com.huawei.common.discover.DiscoverProtocolFilter;
import com.huawei.common.domain.DiscoverListenerConfig;
import com.huawei.common.domain.InnerDMSDPDevice;
import com.huawei.common.domain.ServiceInfo;
import com.huawei.common.util.DeviceConverter;
import com.huawei.common.util.DeviceIdConverter;
import com.huawei.common.util.DmsdpLog;
import com.huawei.common.util.radar.RadarUtils;
import com.huawei.dmsdpdevice.channel.ChannelManagerAgent;
import com.huawei.dmsdpdevice.control.ControlDataAgent;
import com.huawei.dmsdpdevice.control.LocalInfoCollector;
import com.huawei.dmsdpdevice.control.ProfileManager;
import com.huawei.dmsdpdevice.control.ServiceController;
import com.huawei.dmsdpdevice.device.DeviceManager2;
import com.huawei.dmsdpdevice.discover.DiscoverManagerAgent;
import com.huawei.dmsdpdevice.virtualgps.VirtualGpsManager;
import com.huawei.dmsdpdevice.policy.NetKaPolicy;
import com.huawei.dmsdpdevice.util.RemoteDeviceUtil;
import com.huawei.dmsdpdevice.session.ApiCallRecord;
import com.huawei.dmsdpdevice.session.SessionManagerAgent;
import com.huawei.dmsdpdevice.airsharing.AirSharingClientUtil;
import com.huawei.dmsdpdevice.airsharing.UtilAgent;
import com.huawei.dmsdpdevice.coap.CoapUtil;
import com.huawei.dmsdpdevice.adapter.ControllerAdapterInterface;
import com.huawei.dmsdpdevice.adapter.factory.ControllerAdapterFactory;
import com.huawei.dmsdpdevice.audio.manage.AudioFocusManager;
import com.huawei.dmsdpdevice.auth.HmsAuthManager;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.CameraHandler;
import com.huawei.dmsdpdevice.decoder.common.RenderManager;
import com.huawei.dmsdpdevice.display.DisplayManager;
import com.huawei.dmsdpdevice.display.refresh.RefreshManager;
import com.huawei.dmsdpsdk.DMSDPDevice;
import com.huawei.dmsdpsdk.DMSDPDeviceService;
import com.huawei.dmsdpsdk.DeviceInfo;
import com.huawei.dmsdpsdk.IDMSDPCarAudioListener;
import com.huawei.dmsdpsdk.IDMSDPListener;
import com.huawei.dmsdpsdk.IDataListener;
import com.huawei.dmsdpsdk.IDiscoverListener;
import com.huawei.dmsdpsdk.ISecureFileListener;
import com.huawei.feature.input.VirtualMouseKeyboardManager;
import com.huawei.hisightsdk.PlayerClient;
import com.huawei.hisightsdk.RemoteCtrlInputMethodEvent;
import com.huawei.hisightsdk.RemoteCtrlVirtualKeyEvent;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.nio.charset.Charset;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class DMSDPController {

    /**
     * Created lazily by the synchronized getInstance and never cleared, so there is one controller
     * for the whole process.
     */
    private static DMSDPController instance;
    /**
     * Runs on its own HandlerThread looper and handles two messages: 102 starts the internal
     * services and 101 is the discovery timeout carrying its DiscoverListenerReceiverAgent.
     */
    private final ControllerHandler handler;
    /**
     * Wall-clock millis of the last motion-trigger notice, read and written only under lock in
     * sendData. Starting at 0 means the first motion event sent with a device always passes the
     * 3-second throttle.
     */
    private long lastMotionTriggerTime = 0L;
    /**
     * Monitor held by nearly every instance entry point and by the timeout handler. Java monitors
     * are reentrant, so sendKeyEvent can call startScan and the timeout handler can call
     * stopDiscover while already holding it.
     */
    private final Object lock = new Object();
    /**
     * Built once by the factory in the constructor. Scan start, stop and update, low-power
     * connect, and device info for business ids 1, 3 and 7 all go through it.
     */
    private ControllerAdapterInterface controllerAdapter;
    /**
     * One active discovery per business id. startDiscover adds an entry, and stopDiscover or the
     * 60-second timeout removes it; a second start for the same id while an entry exists gets -5.
     */
    private final SparseArray<DiscoverListenerReceiverAgent> discoverListeners = new SparseArray<>();

    private DMSDPController() {
        DmsdpLog.logDebug("A_Controller", "init");
        // The thread has to be started before getLooper is called; on a thread that was never
        // started getLooper returns null and the handler cannot be built.
        HandlerThread thread = new HandlerThread(ControllerHandler.class.getSimpleName());
        thread.start();
        handler = new ControllerHandler(thread.getLooper());
        // 102: init internal services on the handler thread
        handler.sendEmptyMessage(102);
        // These steps run on the calling thread while message 102 may still be pending, so the
        // constructor can return before handleInitInternalServices has finished.
        if (DeviceManager2.getInstance() == null) {
            DmsdpLog.logError("A_Controller", "init DeviceManager failed");
        }
        // The returned instance is discarded; the call only makes sure the display manager exists
        // before any surface or cast data reaches it.
        DisplayManager.getInstance();
        controllerAdapter = ControllerAdapterFactory.getControllerAdapter();
    }

    /**
     * Static synchronized, so concurrent first calls still build exactly one controller and one
     * handler thread.
     */
    public static synchronized DMSDPController getInstance() {
        if (instance == null) {
            instance = new DMSDPController();
        }
        return instance;
    }

    /**
     * Static and not guarded by lock; only the null check happens here, and all other validation
     * and the return code come from ReceiverManager.
     */
    public static int registerDMSDPListener(int businessId, IDMSDPListener listener) {
        if (listener == null) {
            return -2;
        }
        // Logs the identity hash of the binder rather than the listener proxy, so register and
        // unregister log lines for the same remote client can be matched.
        DmsdpLog.logInfo("A_Controller",
            "registerDMSDPListener:" + " listener:"
                + Integer.toHexString(System.identityHashCode(listener.asBinder())));

        return ReceiverManager.getInstance().registerDMSDPListener(businessId, listener);
    }

    /**
     * Static and unguarded. It returns 0 whether or not the listener was found, so callers cannot
     * tell a real removal from a no-op.
     */
    public static int unRegisterDMSDPListener(IDMSDPListener listener) {
        if (listener == null) {
            return -2;
        }
        DmsdpLog.logInfo("A_Controller",
            "unRegisterDMSDPListener:" + " listener:"
                + Integer.toHexString(System.identityHashCode(listener.asBinder())));
        ReceiverManager receiverManager = ReceiverManager.getInstance();
        DmsdpLog.logDebug("AGENT_DMSDPReceiveManager",
            "removeReceiver listener:" + Integer.toHexString(System.identityHashCode(listener.asBinder())));
        // Looks the listener up among the receivers that registerDMSDPListener created; a null
        // result means this listener was never registered or is already gone.
        DMSDPListenerReceiverAgent agent = receiverManager.findListenerReceiver(listener);
        if (agent == null) {
            DmsdpLog.logInfo("AGENT_DMSDPReceiveManager", "unRegisterDMSDPListener listener is not exist.");
        } else if (receiverManager.listenerReceivers != null && receiverManager.listenerReceivers.size() != 0) {
            // Unlinking before the list removal means the agent no longer receives a binder death
            // callback for a listener it no longer tracks.
            listener.asBinder().unlinkToDeath(agent, 0);
            receiverManager.listenerReceivers.remove(agent);
            DmsdpLog.logDebug("AGENT_DMSDPReceiveManager",
                "removeReceiver done. current receive list:" + receiverManager.listenerReceivers.toString());
        } else {
            DmsdpLog.logError("AGENT_DMSDPReceiveManager", "removeReceiver receiver list is null");
        }
        return 0;
    }

    /**
     * registerDataListener
     *
     * @param businessId business id
     * @param device     device
     * @param type       data type
     * @param listener   data listener
     * @return 0 : success
     */
    public final int registerDataListener(
        int businessId, DMSDPDevice device, int type, IDataListener listener) {
        // A null listener is rejected before lock is taken, so it costs no contention.
        if (listener == null) {
            return -2;
        }
        synchronized (lock) {
            DmsdpLog.logInfo("A_Controller",
                "registerDataListener: businessId:" + businessId
                    + " device:" + (device == null ? "null" : device.toString())
                    + " dataType:" + type
                    + " listener:" + Integer.toHexString(System.identityHashCode(listener.asBinder())));
            // The SDK device is converted to the internal domain form before it is handed to
            // ReceiverManager, which keys data listeners by business id, device and data type.
            InnerDMSDPDevice innerDevice = DeviceConverter.toDomainDevice(device);
            int ret = ReceiverManager.getInstance().registerDataListener(businessId, innerDevice, type, listener);
            // A failed registration returns at once, so the input-device step below runs only for
            // listeners that were actually registered.
            if (ret != 0) {
                return ret;
            }
            // Data type 11 also asks VirtualMouseKeyboardManager to send its input-device message.
            // When that manager is missing the method returns -15, and the registration made above
            // is kept.
            if (type == 11) {
                DmsdpLog.logDebug("A_Controller", "register input device data listener");
                if (VirtualMouseKeyboardManager.getInstance() == null) {
                    DmsdpLog.logError("A_Controller", "VirtualMouseKeyboardManager is not create");
                    return -15;
                }
                VirtualMouseKeyboardManager.getInstance().sendInputDeviceMessage();
            }
        }
        return 0;
    }

    /**
     * unRegisterDataListener
     *
     * @param businessId business id
     * @param device     device
     * @param dataType   data type
     * @return -1
     */
    public final int unRegisterDataListener(
        int businessId, DMSDPDevice device, int dataType) {
        // Runs under lock so removal cannot interleave with a registration. The result of
        // unregisterDataListener is not used, and the method returns -1 in every case.
        synchronized (lock) {
            DmsdpLog.logInfo("A_Controller",
                "unRegisterDataListener: businessId:" + businessId
                    + " dataType:" + dataType
                    + " device:" + (device == null ? "null" : device.toString()));
            InnerDMSDPDevice innerDevice = DeviceConverter.toDomainDevice(device);
            ReceiverManager.getInstance().unregisterDataListener(businessId, innerDevice, dataType);
        }
        return -1;
    }

    /**
     * Returns -2 for a null listener, -6 when this listener already has a car-audio receiver, -3
     * when linkToDeath fails, and 0 once the receiver is stored and linked.
     */
    public final int registerDmsdpCarAudioListener(int controllerId, IDMSDPCarAudioListener listener) {
        if (listener == null) {
            return -2;
        }
        synchronized (lock) {
            DmsdpLog.logInfo("A_Controller",
                "registerDmsdpCarAudioListener: listener:"
                    + Integer.toHexString(System.identityHashCode(listener.asBinder())));
            // Duplicates are matched by listener, and the existing receiver's businessId is logged
            // so the earlier registration can be identified.
            DMSDPCarAudioListenerReceiver receiver = ReceiverManager.getInstance().findCarAudioReceiver(listener);
            if (receiver != null) {
                DmsdpLog.logError("A_Controller",
                    "registerDmsdpCarAudioListener already done. businessId:" + receiver.businessId);
                return -6;
            }

            // store at 1st
            DMSDPCarAudioListenerReceiver audioReceiver =
                new DMSDPCarAudioListenerReceiver(controllerId, listener);
            // The lookup is repeated on the receiver list itself; an empty or null list counts as
            // not contained.
            ReceiverManager receiverManager = ReceiverManager.getInstance();
            IDMSDPCarAudioListener carAudioListener = audioReceiver.listener;
            boolean isContained;
            if (receiverManager.carAudioReceivers != null && receiverManager.carAudioReceivers.size() != 0) {
                isContained = receiverManager.findCarAudioReceiver(carAudioListener) != null;
            } else {
                DmsdpLog.logError("AGENT_DMSDPReceiveManager", "contains receiver list is null");
                isContained = false;
            }
            // carAudioReceivers is expected to be non-null here, since add is called on it
            // whenever isContained is false.
            if (!isContained) {
                receiverManager.carAudioReceivers.add(audioReceiver);
                DmsdpLog.logDebug("AGENT_DMSDPReceiveManager",
                    "addReceiver done. current receive list:" + receiverManager.carAudioReceivers.toString());
            } else {
                DmsdpLog.logWarning("AGENT_DMSDPReceiveManager",
                    "addReceiver duplicate receiver, listener="
                        + Integer.toHexString(System.identityHashCode(carAudioListener.asBinder())));
            }
            try {
                // Linking happens after the receiver is added. If linkToDeath fails, a receiver
                // added here is taken out again and -3 is returned.
                listener.asBinder().linkToDeath(audioReceiver, 0);
            } catch (RemoteException e) {
                DmsdpLog.logError("A_Controller", "linkToDeath failed");
                // The entry is taken back out only when this call added it, so a receiver that was
                // already present stays in the list.
                if (!isContained) {
                    receiverManager.carAudioReceivers.remove(audioReceiver);
                }
                return -3;
            }
        }
        return 0;
    }

    /**
     * Unlike unRegisterDMSDPListener, an unknown listener gets -2 here instead of 0.
     */
    public final int unregisterDmsdpCarAudioListener(IDMSDPCarAudioListener listener) {
        if (listener == null) {
            return -2;
        }
        synchronized (lock) {
            DmsdpLog.logInfo("A_Controller",
                "unregisterDmsdpCarAudioListener: listener:"
                    + Integer.toHexString(System.identityHashCode(listener.asBinder())));
            DMSDPCarAudioListenerReceiver receiver = ReceiverManager.getInstance().findCarAudioReceiver(listener);
            if (receiver == null) {
                DmsdpLog.logInfo("A_Controller", "unregisterDmsdpCarAudioListener listener is not exist.");
                return -2;
            }
            // The death link is removed before the list entry, in the same order registration used
            // in reverse.
            listener.asBinder().unlinkToDeath(receiver, 0);
            ReceiverManager receiverManager = ReceiverManager.getInstance();
            // An empty or null list is only logged; the method still returns 0 because the
            // receiver was found above.
            if (receiverManager.carAudioReceivers != null && receiverManager.carAudioReceivers.size() != 0) {
                receiverManager.carAudioReceivers.remove(receiver);
                DmsdpLog.logDebug("AGENT_DMSDPReceiveManager",
                    "removeReceiver done. current receive list:" + receiverManager.carAudioReceivers.toString());
            } else {
                DmsdpLog.logError("AGENT_DMSDPReceiveManager", "removeReceiver receiver list is null");
            }
        }
        return 0;
    }

    /**
     * The null or empty payload check runs before lock is taken, so every case in the switch can
     * rely on payload having at least one byte.
     */
    public final int sendData(int businessId, DMSDPDevice device, int dataType, byte[] payload) {
        DmsdpLog.logInfo("A_Controller", "sendData, businessId: " + businessId + ", dataType: " + dataType);
        if (payload == null || payload.length == 0) {
            DmsdpLog.logError("A_Controller", "sendData but data is null");
            return -2;
        }
        synchronized (lock) {
            DmsdpLog.logDebug("A_Controller",
                "send data with businessId:" + businessId
                    + " dataType:" + dataType
                    + " data length:" + payload.length);
            // Each matched case returns directly. Only data types that match no case fall through
            // to the generic session send after the switch.
            switch (dataType) {
                case 2:
                    return sendHotWord(payload);
                case 3:
                    return sendKeyEvent(payload);
                case 23:
                case 24:
                case 25:
                case 28:
                    // Types 23, 24, 25 and 28 go to VirtualMouseKeyboardManager unchanged, and its
                    // result is returned as is.
                    return VirtualMouseKeyboardManager.getInstance().sendVirtualMouseKeyboardData(dataType, payload);
                case 4: {
                    // The MotionEvent is parsed before the throttle runs. A failed parse still
                    // lets a trigger notice go out, and the null event is then rejected with -2 by
                    // sendHisightMotionEvent.
                    MotionEvent motionEvent = UtilAgent.parseParcelable(payload, MotionEvent.CREATOR);
                    if (device != null) {
                        long triggerTime = System.currentTimeMillis();
                        // notify the phone of a motion trigger at most every 3 seconds
                        if (triggerTime - lastMotionTriggerTime >= 3000L) {
                            DmsdpLog.logDebug("A_Controller", "send DATA_TYPE_MOTION_TRIGGER info to phone");
                            // Example: last notice at 10000 ms and an event at 12500 ms gives 2500
                            // < 3000, so nothing is sent; an event at 13000 ms sends a notice and
                            // moves the mark to 13000.
                            lastMotionTriggerTime = triggerTime;
                            // The notice is one byte sent as data type 28 on session channel 1 to
                            // the device of this motion event.
                            byte[] data = {0x00};
                            String remoteDeviceId = device.getDeviceId();
                            // In low-power mode the id comes from the converted domain device
                            // instead of the SDK device id; the generic send below uses the same
                            // rule.
                            if (UtilAgent.isLowPowerEnabled()) {
                                remoteDeviceId = DeviceConverter.toDomainDevice(device).deviceId;
                            }
                            SessionManagerAgent.getInstance().sendDeviceData(1, remoteDeviceId, 28, data);
                        }
                    }
                    // The motion event goes to the player whether or not a trigger notice was
                    // sent, so throttling never drops input.
                    return sendHisightMotionEvent(motionEvent);
                }
                case 5:
                    return sendHisightKeyEvent(UtilAgent.parseParcelable(payload, KeyEvent.CREATOR));
                case 10:
                    // The whole payload is decoded into one int; sendHisightVirtualKey accepts
                    // only 0 to 3 and returns -2 for anything else.
                    int virtualKey = UtilAgent.bytesToInt(payload);
                    return sendHisightVirtualKey(virtualKey);
                case 8:
                    return sendHisightInputContent(payload);
                case 14:
                    return sendHisightInputFocus(payload);
                case 61:
                    // Type 61 only queries the focus state; the answer comes back as the return
                    // code from AudioFocusManager.
                    return AudioFocusManager.getInstance().sendIsDmsdpObtainAudioFocus();
                case 43:
                    // Type 43 sets the ignore flag before abandoning focus, so the manager already
                    // ignores focus at the moment focus is released; type 44 only clears the flag
                    // and returns -1.
                    AudioFocusManager.getInstance().setIsNeedIgnoreFocus(true);
                    return AudioFocusManager.getInstance().abandonAudioFocus();
                case 44:
                    AudioFocusManager.getInstance().setIsNeedIgnoreFocus(false);
                    return -1;
                case 57:
                case 58:
                    // Camera feature types 57 and 58 pass the raw payload through, and -1 is
                    // returned whatever the update does.
                    CameraHandler.updateCameraFeature(dataType, payload);
                    return -1;
                case 67:
                    // Type 67 must be a JSON object with both scan_protocol and switch_status. A
                    // non-JSON payload or a missing key gives -2 and never reaches the adapter.
                    JsonObject jsonObject = UtilAgent.parseJsonObject(payload);
                    if (jsonObject == null) {
                        DmsdpLog.logError("A_Controller",
                            "invalid data format, not json. data length: " + payload.length);
                        return -2;
                    }
                    if (!jsonObject.containsKey("scan_protocol") || !jsonObject.containsKey("switch_status")) {
                        DmsdpLog.logError("A_Controller", "invalid data format, error key. ");
                        return -2;
                    }
                    return updateScan(jsonObject.getIntValue("scan_protocol"), jsonObject.getIntValue("switch_status"));
                case 45:
                case 47:
                case 48:
                case 49:
                    DmsdpLog.logInfo("A_Controller", "send data for cast, dataType: " + dataType);
                    // map the cast data type to the display data type
                    int type;
                    // Example: cast type 47 becomes display type 5, and 49 becomes 7, before the
                    // JSON payload is handed to DisplayManager.
                    switch (dataType) {
                        case 45:
                            type = 4;
                            break;
                        case 47:
                            type = 5;
                            break;
                        case 48:
                            type = 6;
                            break;
                        case 49:
                            type = 7;
                            break;
                        default:
                            DmsdpLog.logWarning("A_Controller", "unknown dataType for cast.");
                            return -1;
                    }
                    DisplayManager.getInstance();
                    // inputJsonData is static and returns a boolean, which is turned into 0 on
                    // true and -1 on false.
                    if (DisplayManager.inputJsonData(type, payload)) {
                        return 0;
                    } else {
                        return -1;
                    }
                case 51:
                    // Type 51 carries the screen-state JSON and needs a device, because a state of
                    // 32 is forwarded to that device's session.
                    if (device == null) {
                        DmsdpLog.logError("A_Controller", "send data but device is null");
                        return -1;
                    }
                    return sendDeviceData(device, payload);
                case 30:
                case 31:
                case 32:
                case 36: {
                    if (device == null) {
                        DmsdpLog.logError("A_Controller", "send data but device is null");
                        return -1;
                    }
                    // This internal device holds only the SDK id and type and is not built by
                    // DeviceConverter, so no low-power id translation applies here. 0 is returned
                    // without a channel result.
                    InnerDMSDPDevice innerDevice =
                        new InnerDMSDPDevice(device.getDeviceId(), device.getDeviceType());
                    ChannelManagerAgent.getInstance().sendData(innerDevice, dataType, payload);
                    return 0;
                }
                default:
                    break;
            }
            // Every unmatched type is sent unchanged on session channel 1, and the session
            // manager's result is returned; with no device the result is -1.
            if (device != null) {
                String remoteDeviceId = device.getDeviceId();
                if (UtilAgent.isLowPowerEnabled()) {
                    remoteDeviceId = DeviceConverter.toDomainDevice(device).deviceId;
                }
                return SessionManagerAgent.getInstance().sendDeviceData(1, remoteDeviceId, dataType, payload);
            }
            DmsdpLog.logError("A_Controller", "send data but device is null");
            return -1;
        }
    }

    /**
     * startDiscover
     *
     * @param businessId        business id
     * @param discoverType      discover Type
     * @param discoverMedium    discover Medium
     * @param discoverFrequency discover Frequency
     * @param listener          discover listener
     * @return 0 : success
     */
    public final int startDiscover(int businessId, int discoverType, int discoverMedium,
        int discoverFrequency, IDiscoverListener listener) {
        // Returns -2 for a null listener, -5 when this business id is already discovering, -3 when
        // linkToDeath fails, and otherwise the DiscoverManagerAgent result. The map entry and
        // timeout are set before that result is known.
        if (listener == null) {
            return -2;
        }
        synchronized (lock) {
            // The map is keyed by businessId alone, so a different listener with the same id is
            // still rejected.
            if (discoverListeners.get(businessId) != null) {
                DmsdpLog.logError("A_Controller", "already startDiscover");
                return -5;
            }
            DmsdpLog.logInfo("A_Controller",
                "startDiscover: businessId:" + businessId
                    + " protocol:" + discoverType
                    + " deviceFilter:" + discoverMedium
                    + " serviceFilter:" + discoverFrequency
                    + " listener:" + Integer.toHexString(System.identityHashCode(listener.asBinder())));
            DiscoverListenerConfig config = new DiscoverListenerConfig(businessId, listener,
                discoverType, discoverMedium, discoverFrequency);
            DiscoverListenerReceiverAgent discoverListener = new DiscoverListenerReceiverAgent(config);
            // The death link comes first so a failure returns before anything is stored or
            // scheduled, leaving no timeout pending.
            try {
                listener.asBinder().linkToDeath(discoverListener, 0);
            } catch (RemoteException e) {
                DmsdpLog.logError("A_Controller", "linkToDeath failed");
                return -3;
            }
            discoverListeners.put(businessId, discoverListener);
            // 101: discover timeout after 60 seconds
            Message message = Message.obtain(handler, 101, discoverListener);
            // The message object is this agent, which lets stopDiscover cancel exactly this
            // timeout with removeMessages(101, item), matched by object identity.
            handler.sendMessageDelayed(message, 60000L);

            // The protocol filter carries the agent as its callback target, so discovery results
            // reach the client through the same object that holds its death link.
            DiscoverProtocolFilter filter = new DiscoverProtocolFilter(
                discoverType, discoverMedium, discoverFrequency, discoverListener);
            return DiscoverManagerAgent.getInstance().startDiscover(filter);
        }
    }

    /**
     * stopDiscover
     *
     * @param protocol discover protocol
     * @param listener discover listener
     * @return 0 : success
     */
    public final int stopDiscover(int protocol, IDiscoverListener listener) {
        // Matches entries by the listener's binder, not by business id; protocol is only logged,
        // so any protocol value stops the entry that belongs to this listener.
        if (listener == null) {
            return -2;
        }
        synchronized (lock) {
            DmsdpLog.logInfo("A_Controller", "stopDiscover."
                + " protocol:" + protocol
                + " listener:" + Integer.toHexString(System.identityHashCode(listener.asBinder())));
            int len = discoverListeners.size();
            // A scan over the SparseArray values; each business id has at most one entry, but one
            // listener could appear under several ids, and only the first match is removed.
            for (int i = 0; i < len; i++) {
                DiscoverListenerReceiverAgent item = discoverListeners.valueAt(i);
                if ((item != null) && listener.asBinder().equals(item.listener.asBinder())) {
                    // Cancels the pending 60-second timeout so it cannot fire later for an entry
                    // that has already been removed.
                    handler.removeMessages(101, item);
                    item.listener.asBinder().unlinkToDeath(item, 0);
                    // removeAt is followed by an immediate return, so shifting indices never
                    // upsets the loop.
                    discoverListeners.removeAt(i);
                    DiscoverManagerAgent.getInstance();
                    DmsdpLog.logDebug("DiscoverManagerAgent", "stopDiscover with protocol:" + protocol);
                    return 0;
                }
            }
        }
        // -1 means no discovery was found for this listener, for example after the timeout already
        // removed it.
        return -1;
    }

    /**
     * start scan through the controller adapter
     *
     * @param protocol discover protocol
     * @param medium   discover medium
     */
    public final int startScan(int protocol, int medium) {
        // Synchronized so adapter scan calls are ordered with the other controller operations;
        // sendKeyEvent reaches this while already holding lock.
        synchronized (lock) {
            return controllerAdapter.startScan(protocol, medium);
        }
    }

    /**
     * stop scan through the controller adapter
     *
     * @param protocol discover protocol
     * @param medium   discover medium
     */
    public final int stopScan(int protocol, int medium) {
        synchronized (lock) {
            return controllerAdapter.stopScan(protocol, medium);
        }
    }

    /**
     * Only sendData type 67 reaches this, with the protocol and switch status taken from the JSON
     * payload.
     */
    private int updateScan(int protocol, int status) {
        synchronized (lock) {
            return controllerAdapter.updateScan(protocol, status);
        }
    }

    /**
     * connectDevice
     *
     * @param businessId business id
     * @param channelMode channel mode
     * @param device      device info
     * @param param       param from app
     * @return 0:SUCCESS
     */
    public final int connectDevice(int businessId, int channelMode,
        DMSDPDevice device, Map param) {
        // A null device is rejected before any client init or radar report happens.
        if (device == null) {
            DmsdpLog.logError("A_Controller", "connectDevice, device is null");
            return -2;
        }

        // airsharing init
        if (UtilAgent.isLegacyModeEnabled() && (channelMode == 17 || channelMode == 10)) {
            AirSharingClientUtil.getInstance().initClient();
        }

        InnerDMSDPDevice innerDevice = DeviceConverter.toDomainDevice(device);
        // The business id is stamped on the converted device, and channel and adapter code
        // downstream read it from there.
        innerDevice.businessId = businessId;

        // Low-power connects on channel 2 report a connect-start stage, initialize the sharing
        // client, then report an init stage, all before lock is taken.
        if (UtilAgent.isLowPowerEnabled() && channelMode == 2) {
            RadarUtils.RadarInfo radarInfo = new RadarUtils.RadarInfo(
                    RadarUtils.Scene.SCENCE_SINK, RadarUtils.BizStage.DMSDP_CONNECT_DEVICE,
                    RadarUtils.RadarStage.DMSDP_CONNECT_DEVICE_START, RadarUtils.StageResult.RES_IDLE, true);
            radarInfo.setChUsage(RadarUtils.ChannelUsage.DMSDP_CONTROL);
            radarInfo.setPeerIp(device.getRemoteIp());
            radarInfo.setLocalIp(device.getLocalIp());
            radarInfo.setChPort(device.getPort());
            // The nearby flag is true only when the device is both soft-bus and LAN.
            radarInfo.setNearbyCallPkg(innerDevice.isSoftBus() && innerDevice.isLanDevice());
            radarInfo.report(businessId);
            AirSharingClientUtil.getInstance().initClient();
            new RadarUtils.RadarInfo(
                    RadarUtils.Scene.SCENCE_SINK, RadarUtils.BizStage.DMSDP_AIRSHARING_INIT,
                    RadarUtils.RadarStage.DMSDP_AIRSHARING_INIT, RadarUtils.StageResult.RES_IDLE, true)
                    .report(businessId);
        }

        synchronized (lock) {
            // Low-power mode hands the whole connect to the adapter and skips the session-key
            // store, the audio focus setup and the extra-name handling below.
            if (UtilAgent.isLowPowerEnabled()) {
                return controllerAdapter.connectDevice(businessId, channelMode, device, param);
            }
            // A non-empty session key is stored under the device id and business id before the
            // channel connect. A failed store returns -2 and nothing is connected.
            if (device.getSessionKey() != null && device.getSessionKey().length > 0) {
                boolean isSaved = SessionKeyStore.getInstance().saveSessionKey(
                    device.getDeviceId(), businessId, device.getSessionKey());
                if (!isSaved) {
                    DmsdpLog.logError("A_Controller", "save session key error, result:" + isSaved);
                    return -2;
                }
            }
            // set channel type and business id to audio manager
            AudioFocusManager.getInstance().setBusinessId(businessId);
            AudioFocusManager.getInstance().setChannelType(channelMode);

            // Business id 6 copies property 2016 into extraName only when it is a String; the
            // instanceof test also excludes null.
            if (businessId == 6) {
                Object extraNameObject = device.getProperties(2016);
                if (extraNameObject != null && (extraNameObject instanceof String)) {
                    innerDevice.extraName = (String) extraNameObject;
                }
            }

            DmsdpLog.logDebug("A_Controller", "connectDevice innerDevice:" + innerDevice.toString());
            // The connect result of the channel manager is returned unchanged.
            return ChannelManagerAgent.getInstance().connectDevice(channelMode, innerDevice, param);
        }
    }

    /**
     * disconnectDevice
     *
     * @param businessId  business id
     * @param channelMode channel mode
     * @param device      device info
     * @return 0:SUCCESS
     */
    public final int disconnectDevice(int businessId, int channelMode, DMSDPDevice device) {
        // A null device returns -2 before lock is taken and before any shared state is touched.
        if (device == null) {
            DmsdpLog.logError("A_Controller", "disconnectDevice, device is null");
            return -2;
        }
        synchronized (lock) {
            InnerDMSDPDevice innerDevice = DeviceConverter.toDomainDevice(device);
            innerDevice.businessId = businessId;
            // The disconnect type is set to 2 before either disconnect path runs, whatever the disconnect call
            // returns.
            ChannelManagerAgent.getInstance().nextChannelId = 2;
            DmsdpLog.logInfo("A_Controller", "disconnectDevice innerDevice:" + innerDevice.toString());
            // Privacy or low-power mode resets the policy's screen state to 0 on every disconnect,
            // whichever channel is used.
            if (UtilAgent.isPrivacyModeEnabled() || UtilAgent.isLowPowerEnabled()) {
                NetKaPolicy.getInstance().screenState = 0;
            }
            if (UtilAgent.isLowPowerEnabled()) {
                int channel = channelMode;
                // Example: in low-power mode, business id 3 on a soft-bus LAN device disconnects
                // on channel 18 instead of the given channelMode, say 2.
                if (businessId == 3 && innerDevice.isSoftBus() && innerDevice.isLanDevice()) {
                    channel = 18;
                    DmsdpLog.logInfo("A_Controller", "disconnectDevice in channel: " + channel);
                }
                // Removes properties 1060, 1070 and 5050 from the shared local device, so every
                // later reader of the local info sees them gone.
                InnerDMSDPDevice localDevice = LocalInfoCollector.Holder.getInstance().localDevice;
                localDevice.removeProperty(1060);
                localDevice.removeProperty(1070);
                localDevice.removeProperty(5050);
                return ChannelManagerAgent.getInstance().disconnectDevice(channel, innerDevice);
            }
            return ChannelManagerAgent.getInstance().disconnectDevice(channelMode, innerDevice);
        }
    }

    /**
     * requestDeviceService
     *
     * @param businessId  business id
     * @param device      device info
     * @param serviceType service type
     * @return 0 : success
     */
    public final int requestDeviceService(int businessId, DMSDPDevice device, int serviceType) {
        // Only business id 12 with service type 2097152 is handled; every other combination gets
        // -7 without any checks.
        if (businessId == 12 && serviceType == 2097152) {
            if (device == null) {
                DmsdpLog.logError("A_Controller", "requestDeviceService, device is null");
                return -2;
            }

            synchronized (lock) {
                InnerDMSDPDevice innerDevice = DeviceConverter.toDomainDevice(device);
                innerDevice.businessId = businessId;
                ServiceController serviceController = ServiceController.Holder.getInstance();
                int ret = -1;
                if (innerDevice != null) {
                    ModuleServiceController moduleService =
                        serviceController.moduleControllers.getController(2097152);
                    if (moduleService == null) {
                        DmsdpLog.logWarning("ServiceController", "request Modem Full Service module service is null");
                    } else {
                        ret = moduleService.requestModuleService(innerDevice, 1);
                    }
                }
                return ret;
            }
        }
        DmsdpLog.logError("A_Controller", "requestDeviceService not implement on device side");
        return -7;
    }

    /**
     * startDeviceService
     *
     * @return -7, not implemented on device side
     */
    public static int startDeviceService() {
        DmsdpLog.logError("A_Controller", "startDeviceService not implement on device side");
        return -7;
    }

    /**
     * stopDeviceService
     *
     * @return -7, not implemented on device side
     */
    public static int stopDeviceService() {
        DmsdpLog.logError("A_Controller", "stopDeviceService not implement on device side");
        return -7;
    }

    /**
     * updateDeviceService
     *
     * @param service device service
     * @param action  device action
     * @return 0 : success
     */
    public static int updateDeviceService(DMSDPDeviceService service, int action) {
        // Static and not guarded by lock. Returns -2 for a null service, -1 when no module
        // controller exists for its type, and otherwise the result of the action.
        if (service == null) {
            DmsdpLog.logError("A_Controller", "updateDeviceService, service is null");
            return -2;
        }
        ServiceController serviceController = ServiceController.Holder.getInstance();
        DmsdpLog.logDebug("ServiceController", "updateDeviceService");
        DmsdpLog.logDebug("ServiceController", "updateDeviceServiceByType");
        int serviceType = service.getServiceType();
        ModuleServiceController moduleService = serviceController.moduleControllers.getController(serviceType);
        int ret = -1;
        if (moduleService == null) {
            return -1;
        }
        ServiceInfo serviceInfo = DeviceConverter.toDomainService(service);
        // Integer.valueOf(2000).equals matches only an Integer property of 2000. In that case the
        // external device id is swapped for the internal one, and a null or empty translation
        // returns -1.
        if (Integer.valueOf(2000).equals(service.getProperties(1070))) {
            String deviceId = DeviceIdConverter.InstanceHolder.getInstance().getInnerDeviceId(service.getDeviceId());
            if (deviceId == null || deviceId.length() == 0) {
                return -1;
            }
            serviceInfo.deviceId = deviceId;
        }
        // Action 202 pauses, 203 resumes, 204 starts and 205 stops the module service; any other
        // action leaves ret at -1 and calls nothing.
        switch (action) {
            case 202:
                ret = moduleService.pauseModuleService(serviceInfo, 1);
                break;
            case 203:
                ret = moduleService.resumeModuleService(serviceInfo, 1);
                break;
            case 204:
                ret = moduleService.startModuleService(serviceInfo, 1);
                break;
            case 205:
                ret = moduleService.stopModuleService(serviceInfo, 1);
                break;
            default:
                break;
        }
        return ret;
    }

    /**
     * collectDeviceInfo
     *
     * @param businessId business id
     * @param deviceInfo device info
     * @return 0 : success
     */
    public final int collectDeviceInfo(int businessId, DeviceInfo deviceInfo) {
        // A null deviceInfo returns -2 before logging and before lock is taken.
        if (deviceInfo == null) {
            return -2;
        }
        DmsdpLog.logDebug("A_Controller", "collectDeviceInfo device:" + deviceInfo.toString());
        synchronized (lock) {
            // The surface is applied before the business id switch, so a valid surface reaches
            // DisplayManager even when the id is later rejected with -7. An invalid surface is
            // only logged.
            if (deviceInfo.getSurface() != null) {
                DisplayManager displayManager = DisplayManager.getInstance();
                Surface surface = deviceInfo.getSurface();
                DmsdpLog.logDebug("AGENT_DisplayManager", "setProjectionView surface:" + surface.toString());
                if (!surface.isValid()) {
                    DmsdpLog.logDebug("AGENT_DisplayManager", "surface is invalid");
                } else {
                    displayManager.surface = surface;
                }
            }

            int result;
            switch (businessId) {
                case 3:
                case 7:
                case 1:
                    // Business ids 1, 3 and 7 are handled entirely by the adapter, and its result
                    // is returned.
                    result = controllerAdapter.setDeviceInfo(businessId, deviceInfo);
                    return result;
                case 4: {
                    // In legacy mode, business id 4 fills an empty device id from the local device
                    // before storing the info and applying display parameters.
                    if (UtilAgent.isLegacyModeEnabled()) {
                        if (TextUtils.isEmpty(deviceInfo.getDeviceId())) {
                            deviceInfo.setDeviceId(LocalInfoCollector.Holder.getInstance()
                                .localDevice.deviceId);
                        }

                        LocalInfoCollector.Holder.getInstance().setDeviceInfo(deviceInfo, businessId);
                        DisplayManager.getInstance().applyDisplayParams();
                        return 0;
                    } else {
                        // Outside legacy mode the info is stored only when property 5031 is
                        // Boolean true. Otherwise only the local device is prepared, and 0 is
                        // still returned without storing anything.
                        Object isRenderSurfaceObj = deviceInfo.getProperty(5031);
                        boolean isRenderSurfaceReady = false;
                        if (isRenderSurfaceObj != null && isRenderSurfaceObj instanceof Boolean) {
                            isRenderSurfaceReady = (boolean) isRenderSurfaceObj;
                        }
                        if (isRenderSurfaceReady) {
                            LocalInfoCollector.Holder.getInstance().setDeviceInfo(deviceInfo, businessId);
                            DisplayManager.getInstance().applyDisplayParams();
                            return 0;
                        } else {
                            UtilAgent.prepareLocalDevice();
                            CoapUtil.getInstance();
                            DmsdpLog.logDebug("COMMON_CoapUtil", "getLocalDeviceId not implement");
                            DmsdpLog.logInfo("A_Controller", "the return of getLocalDeviceId is null");
                            return 0;
                        }
                    }
                }
                case 6:
                case 8:
                case 12: {
                    // Business ids 6, 8 and 12 only store the info; no display parameters are
                    // applied for them.
                    LocalInfoCollector.Holder.getInstance().setDeviceInfo(deviceInfo, businessId);
                    return 0;
                }
                default:
                    DmsdpLog.logInfo("A_Controller", "Invalid business id:" + businessId);
                    return -7;
            }
        }
    }

    /**
     * Static and unguarded. The single holder keeps one listener for all business ids, so each
     * call replaces the previous one, and businessId is only logged.
     */
    public static void setSecureFileListener(int businessId, ISecureFileListener listener) {
        SecureFileListenerHolder holder = SecureFileListenerHolder.getInstance();
        DmsdpLog.logDebug("SecureFileManager", "businessId:" + businessId);
        holder.listener = listener;
    }

    private int sendKeyEvent(byte[] payload) {
        synchronized (lock) {
            // 4 bytes key code followed by 4 bytes action
            if (payload.length < 8) {
                DmsdpLog.logError("A_Controller", "sendKeyEvent invalid key msg length:" + payload.length);
                return -2;
            }
            byte[] intCodeBytes = new byte[4];
            byte[] intActionBytes = new byte[4];
            int ret = 0;
            System.arraycopy(payload, 0, intCodeBytes, 0, 4);
            System.arraycopy(payload, 4, intActionBytes, 0, 4);
            int code = UtilAgent.bytesToInt(intCodeBytes);
            int action = UtilAgent.bytesToInt(intActionBytes);
            DmsdpLog.logInfo("A_Controller", "send key event. code:" + code + " action:" + action);
            // Only ACTION_DOWN (0), ACTION_UP (1) and ACTION_MULTIPLE (2) pass; any other action
            // returns -2 before a key is sent.
            if (action < 0 || action > 2) {
                DmsdpLog.logError("A_Controller", "sendKeyEvent invalid action: " + action);
                return -2;
            }
            // The listed codes are forwarded unchanged, exactly as the default branch does; the
            // default branch only adds an error log.
            switch (code) {
                case 4:
                case 5:
                case 6:
                case 126:
                case 127:
                case 21:
                case 22:
                case 23:
                case 85:
                case 86:
                case 87:
                case 88:
                case 89:
                case 90:
                case 741:
                case 742:
                case 743:
                case 744:
                    ret = sendMediaKeyEvent(code, action);
                    break;
                case 19:
                    // Code 19 (DPAD_UP) becomes media previous and code 20 (DPAD_DOWN) becomes
                    // media next, with the caller's action kept.
                    ret = sendMediaKeyEvent(KeyEvent.KEYCODE_MEDIA_PREVIOUS, action);
                    DmsdpLog.logInfo("A_Controller",
                        "convert instruction to control previous media, isSuc: " + ret);
                    break;
                case 20:
                    ret = sendMediaKeyEvent(KeyEvent.KEYCODE_MEDIA_NEXT, action);
                    DmsdpLog.logInfo("A_Controller",
                        "convert instruction to control next media, isSuc: " + ret);
                    break;
                case 2000:
                    // key down or multiple starts the scan, key up is ignored
                    if (action == 0 || action == 2) {
                        // startScan takes lock again; that is allowed because the monitor is
                        // reentrant for the thread that already holds it.
                        ret = startScan(1, 1);
                    } else if (action == 1) {
                        DmsdpLog.logInfo("A_Controller", "start discover key up");
                    } else {
                        DmsdpLog.logError("A_Controller", "start discover invalid action");
                        ret = -1;
                    }
                    DmsdpLog.logInfo("A_Controller", "start discover Adv isSuc: " + ret);
                    break;
                case 2001:
                    if (action == 0 || action == 2) {
                        // Code 2001 mirrors 2000: down or multiple stops the scan, up only logs.
                        ret = stopScan(1, 1);
                    } else if (action == 1) {
                        DmsdpLog.logInfo("A_Controller", "stop discover key up");
                    } else {
                        DmsdpLog.logError("A_Controller", "stop discover invlid action");
                        ret = -1;
                    }
                    DmsdpLog.logInfo("A_Controller", "stop discover Adv isSuc: " + ret);
                    break;
                default:
                    ret = sendMediaKeyEvent(code, action);
                    DmsdpLog.logError("A_Controller",
                        "keyEvent code: not recognize and send HiSight default" + code);
                    break;
            }
            return ret;
        }
    }

    /**
     * Static and not under lock; the callers already hold it. ACTION_MULTIPLE is sent as a down
     * followed by an up, and every other action is sent as a single event.
     */
    private static int sendMediaKeyEvent(int code, int action) {
        boolean isSuccess;
        PlayerClient playerClient = PlayerClient.SingletonHolder.getInstance();
        int ret = 0;
        if (action == KeyEvent.ACTION_MULTIPLE) {
            // If the down event fails, -1 comes back without sending the up. Example: code 85 with
            // action 2 sends down 85, and on success up 85.
            if (!playerClient.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code))) {
                DmsdpLog.logError("A_Controller", "sendKeyEventByHisight send downKeyEvent failed");
                return -1;
            }
            isSuccess = playerClient.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        } else {
            isSuccess = playerClient.sendKeyEvent(new KeyEvent(action, code));
        }
        DmsdpLog.logInfo("A_Controller",
            "media keyEvent code: " + code + ", action: " + action + ", isSuc: " + isSuccess);
        // Only the final send decides the result: false gives -1 and true keeps 0.
        if (!isSuccess) {
            ret = -1;
        }
        return ret;
    }

    /**
     * The target is the id from RemoteDeviceUtil, not the device given to sendData, so the hot
     * word always goes to that remote.
     */
    private int sendHotWord(byte[] payload) {
        synchronized (lock) {
            int ret = -1;
            if (payload == null) {
                DmsdpLog.logError("VirtualButton", "hotWord getBytes error");
                return ret;
            }

            int hotWordBytesLen = payload.length;
            if (hotWordBytesLen == 0) {
                DmsdpLog.logError("VirtualButton", "hotWord bytes length is zero");
                return ret;
            }

            // Payloads from 1 to 1,000,000 bytes are accepted; larger ones return -1 without
            // sending.
            if (hotWordBytesLen > 1000000) {
                DmsdpLog.logError("VirtualButton", "hotWord bytes length exceeded the maximum");
                return ret;
            }
            String remoteDeviceId = RemoteDeviceUtil.getRemoteDeviceId();
            if (TextUtils.isEmpty(remoteDeviceId)) {
                DmsdpLog.logError("VirtualButton", "sendHotWord remote deviceId is null or empty");
                return ret;
            }

            // Sent as data type 2 on session channel 1; any non-zero session result leaves ret at
            // -1.
            if (SessionManagerAgent.getInstance().sendDeviceData(1, remoteDeviceId, 2, payload) == 0) {
                ret = 0;
            }
            DmsdpLog.logInfo("VirtualButton", "sendHotWord result: " + ret);
            return ret;
        }
    }

    private int sendHisightMotionEvent(MotionEvent motionEvent) {
        // The null check runs before lock; a failed parse in sendData lands here and gives -2.
        if (motionEvent == null) {
            DmsdpLog.logError("A_Controller", "sendHisightMotionEvent event is null");
            return -2;
        }
        synchronized (lock) {
            PlayerClient player = PlayerClient.SingletonHolder.getInstance();
            boolean isSuc = player.sendMotionEvent(motionEvent);
            DmsdpLog.logDebug("A_Controller", "sendHisightMotionEvent sendMotionEvent isSuc: " + isSuc);
            return isSuc ? 0 : -1;
        }
    }

    /**
     * Same pattern as the motion path: -2 for a null event, otherwise 0 or -1 from the player's
     * boolean result.
     */
    private int sendHisightKeyEvent(KeyEvent keyEvent) {
        if (keyEvent == null) {
            DmsdpLog.logError("A_Controller", "sendHisightKeyEvent event is null");
            return -2;
        }
        synchronized (lock) {
            PlayerClient player = PlayerClient.SingletonHolder.getInstance();
            boolean isSuc = player.sendKeyEvent(keyEvent);
            DmsdpLog.logDebug("A_Controller", "sendHisightKeyEvent sendKeyEvent isSuc: " + isSuc);
            return isSuc ? 0 : -1;
        }
    }

    /**
     * Values 0 to 3 pass through as the same virtual key; anything else leaves key at -2 and
     * returns -2. Example: 5 is rejected, 2 sends virtual key 2.
     */
    private int sendHisightVirtualKey(int virutalKeyAction) {
        synchronized (lock) {
            int key = -2;
            switch (virutalKeyAction) {
                case 0:
                    key = 0;
                    break;
                case 1:
                    key = 1;
                    break;
                case 2:
                    key = 2;
                    break;
                case 3:
                    key = 3;
                    break;
                default:
                    break;
            }
            if (key >= 0) {
                RemoteCtrlVirtualKeyEvent virtualKeyEvent =
                    new RemoteCtrlVirtualKeyEvent(key);
                PlayerClient player = PlayerClient.SingletonHolder.getInstance();
                boolean isSuc = player.sendRemoteCtrlEvent(virtualKeyEvent);
                DmsdpLog.logInfo("A_Controller",
                    "sendHisightVirtualKey sendKeyEvent isSuc: " + isSuc + ", virtualkey is:" + key);
                return isSuc ? 0 : -1;
            } else {
                DmsdpLog.logError("A_Controller", "sendHisightVirtualKey virtualKeyAction is error");
            }
        }
        return -2;
    }

    /**
     * payload is known to be non-null and non-empty because sendData checked it. It is copied into
     * a fresh imeData array for an input-method event of kind 0.
     */
    private int sendHisightInputContent(byte[] payload) {
        synchronized (lock) {
            DmsdpLog.logDebug("A_Controller", "sendHisightInputContent");
            RemoteCtrlInputMethodEvent inputContentEvent =
                new RemoteCtrlInputMethodEvent(0);
            inputContentEvent.imeData = new byte[payload.length];
            System.arraycopy(payload, 0, inputContentEvent.imeData, 0, payload.length);
            PlayerClient player = PlayerClient.SingletonHolder.getInstance();
            boolean isSuc = player.sendRemoteCtrlEvent(inputContentEvent);
            DmsdpLog.logInfo("A_Controller", "sendHisightInputContent isSuc: " + isSuc);
            return isSuc ? 0 : -1;
        }
    }

    private int sendHisightInputFocus(byte[] payload) {
        synchronized (lock) {
            DmsdpLog.logDebug("A_Controller", "sendHisightInputFoucs");
            // 1 flag byte followed by 4 ints
            if (payload.length != 17) {
                DmsdpLog.logWarning("A_Controller", "invalid focus msg length:" + payload.length);
                return -2;
            }
            RemoteCtrlInputMethodEvent inputFocusEvent = new RemoteCtrlInputMethodEvent(1);
            inputFocusEvent.flag = payload[0];
            // The wrapped buffer starts at position 1, and asIntBuffer reads from that position in
            // the default big-endian order, so bytes 00 00 01 00 at offset 1 give cursorX 256.
            ByteBuffer startBuffer = ByteBuffer.wrap(payload, 1, payload.length - 1);
            IntBuffer intBuffer = startBuffer.asIntBuffer();
            inputFocusEvent.cursorX = intBuffer.get(0);
            inputFocusEvent.cursorY = intBuffer.get(1);
            inputFocusEvent.selectionStart = intBuffer.get(2);
            inputFocusEvent.selectionEnd = intBuffer.get(3);
            PlayerClient player = PlayerClient.SingletonHolder.getInstance();
            boolean isSuc = player.sendRemoteCtrlEvent(inputFocusEvent);
            DmsdpLog.logInfo("A_Controller", "sendHisightInputFoucs isSuc: " + isSuc);
            return isSuc ? 0 : -1;
        }
    }

    /**
     * Static. The payload must be a JSON object with screen_state; a non-JSON payload, a missing
     * key or a non-integer value returns -2.
     */
    private static int sendDeviceData(DMSDPDevice device, byte[] payload) {
        InnerDMSDPDevice innerDMSDPDevice =
            new InnerDMSDPDevice(device.getDeviceId(), device.getDeviceType());
        JsonObject jsonObject = UtilAgent.parseJsonObject(payload);
        if (jsonObject == null) {
            DmsdpLog.logError("A_Controller",
                "invalid data format, not json. data length: " + payload.length);
            return -2;
        }

        if (!jsonObject.containsKey("screen_state")) {
            DmsdpLog.logError("A_Controller", "invalid data format, error key. ");
            return -2;
        }
        int state;
        try {
            state = jsonObject.getIntValue("screen_state");
            // A state of 32 is also forwarded unchanged as data type 52 on session channel 1. Its
            // result is only logged and does not change the return value.
            if (state == 32) {
                int ret = SessionManagerAgent.getInstance().sendDeviceData(
                    1, innerDMSDPDevice.deviceId, 52, payload);
                DmsdpLog.logDebug("A_Controller",
                    "sendDeviceData data DATA_TYPE_QUERY_SOURCEDEVICE_SCREEN_STATE, ret=" + ret);
            }
        } catch (NumberFormatException e) {
            DmsdpLog.logError("A_Controller",
                "invalid data format, value not Integer. ");
            return -2;
        }
        // Every valid state, 32 included, ends up in NetKaPolicy, and 0 is returned.
        NetKaPolicy.getInstance().notifySourceScreenState(state);
        return 0;
    }


    /**
     * sendReportData
     *
     * @param apiCallRecord api call record
     * @param deviceId      device id
     */
    public static void sendReportData(ApiCallRecord apiCallRecord, String deviceId) {
        // Returns quietly after logging if the device id, the session manager or the record is
        // null.
        if (deviceId == null || SessionManagerAgent.getInstance() == null || apiCallRecord == null) {
            DmsdpLog.logError("A_Controller", "sendReportData parameter is null");
            return;
        }
        JSONObject jsonObject = new JSONObject();
        DmsdpLog.logInfo("A_Controller", "sendReportData apiName:" + apiCallRecord.apiName);
        try {
            jsonObject.put("package", apiCallRecord.packageName);
            jsonObject.put("service", apiCallRecord.serviceName);
            jsonObject.put("version", apiCallRecord.version);
            jsonObject.put("callTime", apiCallRecord.timestamp);
            jsonObject.put("apiName", apiCallRecord.apiName);
            jsonObject.put("result", apiCallRecord.result);
            jsonObject.put("costTime", apiCallRecord.costTime);
        } catch (JSONException e) {
            DmsdpLog.logError("A_Controller", "sendReportData construct json data failed");
            return;
        }
        // The seven record fields are encoded as UTF-8 JSON and sent on session channel 8 with
        // data type -1; the send result is only logged and nothing is returned.
        byte[] data = jsonObject.toString().getBytes(Charset.forName("UTF-8"));
        int ret = SessionManagerAgent.getInstance().sendDeviceData(8, deviceId, -1, data);
        DmsdpLog.logInfo("A_Controller", "sendReportData result:" + ret);
    }

    /**
     * setVideoSurface
     *
     * @param surface surface
     * @return 0 : success
     */
    public static int setVideoSurface(Surface surface) {
        // Static and not under lock. A null or invalid surface returns -1 before the renderer is
        // touched.
        DmsdpLog.logInfo("A_Controller", "setVideoSurface in DSMDPController");
        if (surface == null || !surface.isValid()) {
            DmsdpLog.logError("A_Controller", "surface int setVideoSurface is vaild");
            return -1;
        }
        // RenderManager is created only in legacy mode during init, so a null instance here gives
        // -1 instead of a decoder result.
        if (RenderManager.getInstance() != null) {
            DmsdpLog.logInfo("A_Controller", "begin initDecodePlayer");
            return RenderManager.getInstance().initVideoDecoder(surface);
        } else {
            DmsdpLog.logError("A_Controller", "sPlayer init failed");
            return -1;
        }
    }

    /**
     * takeoverDmsdpPinShow
     *
     * @param listener listener
     * @return 0 : success
     */
    public final int takeoverDmsdpPinShow(IDMSDPListener listener) {
        // Only listeners already registered through registerDMSDPListener can take over; an
        // unknown one gets -2.
        if (listener == null) {
            return -2;
        }
        synchronized (lock) {
            DmsdpLog.logInfo("A_Controller",
                "takeoverDmsdpPinShow:" + " listener:"
                    + Integer.toHexString(System.identityHashCode(listener.asBinder())));
            DMSDPListenerReceiverAgent receiver = ReceiverManager.getInstance().findListenerReceiver(listener);
            if (receiver == null) {
                DmsdpLog.logError("A_Controller", "takeoverDmsdpPinShow is null");
                return -2;
            }
            // Event 113 is stored on the matched receiver; the value's meaning is decided by
            // DMSDPListenerReceiverAgent.
            receiver.settakeoverEvent(113);
        }
        return 0;
    }

    /**
     * Runs on the handler thread in response to message 102 and creates the service singletons in
     * a fixed order. A failed creation is only logged, with no retry, and the remaining services
     * are still created.
     */
    static void handleInitInternalServices() {
        DmsdpLog.logDebug("A_Controller", "handleInitInternalServices");
        if (LocalInfoCollector.Holder.getInstance() == null) {
            DmsdpLog.logError("A_Controller", "init LocalInfoCollector failed");
        }
        DiscoverManagerAgent.getInstance();
        ChannelManagerAgent.getInstance();
        SessionManagerAgent.getInstance();
        ReceiverManager.getInstance();
        if (ProfileManager.ProfileManagerHolder.getInstance() == null) {
            DmsdpLog.logError("A_Controller", "init ProfileManager failed");
        }
        if (ControlDataAgent.Holder.getInstance() == null) {
            DmsdpLog.logError("A_Controller", "init ControlDataManagerAgent failed");
        }
        if (VirtualGpsManager.getInstance() == null) {
            DmsdpLog.logError("A_Controller", "init VirtualGpsManager failed");
        }
        if (ServiceController.Holder.getInstance() == null) {
            DmsdpLog.logError("A_Controller", "init ServiceController failed");
        }
        // RenderManager is created here only in legacy mode, which setVideoSurface relies on for a
        // non-null instance.
        if (UtilAgent.isLegacyModeEnabled()) {
            RenderManager.getInstance();
        }
        // The secure file holder and VirtualMouseKeyboardManager are created only from API 23 (M)
        // up; on older releases registerDataListener type 11 returns -15.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            SecureFileListenerHolder.getInstance();
            if (VirtualMouseKeyboardManager.getInstance() == null) {
                DmsdpLog.logError("A_Controller", "init VirtualMouseKeyboardManager failed");
            }
        }
        if (HmsAuthManager.getInstance() == null) {
            DmsdpLog.logError("A_Controller", "init authManagerInstance failed");
        }
        if (RefreshManager.getInstance() == null) {
            DmsdpLog.logError("A_Controller", "init RefreshManager failed");
        }
        DmsdpLog.logDebug("A_Controller", "handleInitInternalServices finish");
    }


    /**
     * Handles the internal service init and discover timeout messages
     */
    class ControllerHandler extends Handler {
        /**
         * Bound to the controller's dedicated looper, so init and timeouts run on that thread,
         * never on a caller's thread.
         */
        ControllerHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // 102 runs service init and 101 is the discovery timeout; any other value is only
            // logged.
            switch (msg.what) {
                case 102:
                    handleInitInternalServices();
                    break;
                case 101:
                    // Holding lock keeps the timeout from interleaving with startDiscover or
                    // stopDiscover on the same map.
                    synchronized (lock) {
                        DmsdpLog.logDebug("A_Controller", "EVENT_DISCOVER_TIMEOUT");
                        DiscoverListenerReceiver listenerTimeout = msg.obj instanceof DiscoverListenerReceiverAgent
                            ? (DiscoverListenerReceiverAgent) msg.obj : null;
                        // The entry is fetched again by the timed-out agent's business id; if
                        // stopDiscover already removed it, nothing happens.
                        DiscoverListenerReceiver listener = listenerTimeout != null ? discoverListeners
                            .get(listenerTimeout.businessId) : null;
                        if (listener != null) {
                            // Calls stopDiscover with the entry's own listener, which cancels its
                            // message, unlinks the death recipient and removes the map entry; the
                            // nested lock is taken reentrantly.
                            DMSDPController.this.stopDiscover(listener.discoverType, listener.listener);
                        }
                    }
                    break;
                default:
                    DmsdpLog.logError("A_Controller", "unknown msg");
            }
        }
    }
}
