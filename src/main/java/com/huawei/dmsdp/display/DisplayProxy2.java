/*
 * Connects a remote display device to local cast sessions and relays its control data. Channel
 * events from the event bus set the channel type, replace or clear the connecting device, and
 * request a disconnect. Incoming payloads and commands become Messages that one background handler
 * thread processes in order. While a soft-bus cast connection is active, that thread routes each
 * payload to the VirtualDisplay for its window (the main one or a named sub window); otherwise it
 * uses the AirSharingUtil player client. The thread also creates sub-window displays and sends
 * server-port packets back to the device. Most branches need connectingDevice to be set first by
 * channel event 3.
 */
package com.huawei.dmsdp.display;

import static com.huawei.common.util.DmsdpLog.logDebug;
import static com.huawei.common.util.DmsdpLog.logError;
import static com.huawei.common.util.DmsdpLog.logInfo;
import static com.huawei.common.util.DmsdpLog.logWarning;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;

import com.json.core.JsonObject;
import com.google.common.eventbus.Subscribe;
import com.huawei.android.airsharing.api.IRemoteCtrlEventProcessor;
import com.huawei.android.airsharing.api.ProjectionDevice;
import com.huawei.common.channel.ChannelEvent;
import com.huawei.common.channel.PacketUtil;
import com.huawei.common.crypto.SessionKeyStore;
import com.huawei.common.domain.InnerDMSDPDevice;
import com.huawei.common.session.callback.IntDeviceDataListener;
import com.huawei.common.util.CommonUtil;
import com.huawei.common.util.DeviceIdConverter;
import com.huawei.dmsdp.channel.ChannelManagerProxy;
import com.huawei.dmsdp.controller.ReceiverManager;
import com.huawei.dmsdp.manage.DeviceManager;
import com.huawei.dmsdp.session.SessionManagerProxy;
import com.huawei.dmsdp.util.AirSharingUtil;
import com.huawei.dmsdp.util.DmsdpUtils;
import com.huawei.dmsdp.util.hilink.HilinkUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Singleton: the constructor is private and getInstance builds the one instance lazily. The
 * constructor also starts the handler thread and subscribes the instance to channel events.
 */
public final class DisplayProxy2 {
    private static final String TAG = "PROXY_DisplayManager";

    private static final String MSG_TAG = "PROXY_DisplayMsgHandler";

    /**
     * Zero means unset. Channel event 1 sets it directly; otherwise initChannelType fills it from
     * DeviceManager the first time a projection device is configured.
     */
    private int channelType;

    /**
     * ProjectionDevice instance
     */
    public ProjectionDevice projectionDevice;

    // 窗口名称规范定义: 主窗口使用默认窗口名称，其他副窗口使用原生窗口名称
    private static final String DEFAULT_WINDOW_NAME = null;

    /**
     * Event code mapping table.
     */
    public static Map<Integer, Integer> eventCodes = new HashMap<>();

    static {
        eventCodes.put(8, 4);
        eventCodes.put(9, 6);
        eventCodes.put(27, 7);
        eventCodes.put(56, 8);
        eventCodes.put(68, 14);
        eventCodes.put(69, 15);
        eventCodes.put(62, 9);
        eventCodes.put(63, 10);
        eventCodes.put(64, 11);
        eventCodes.put(66, 13);
    }

    /**
     * Created once in the constructor on its own HandlerThread, so handler branches never run
     * concurrently with each other. They can still interleave with onChannelEvent, which changes
     * connectingDevice from another thread.
     */
    private DisplayMessageHandler messageHandler;

    /**
     * Written only inside the synchronized getInstance.
     */
    private static DisplayProxy2 instance;

    private ChannelManagerProxy connectionManager;

    private SessionManagerProxy sessionManager;

    /**
     * connecting device
     */
    public InnerDMSDPDevice connectingDevice;

    /**
     * display active
     */
    public boolean displayActive;

    /**
     * mirror display, main window display
     */
    public com.huawei.dmsdp.display.VirtualDisplay mainVirtualDisplay;

    /**
     * sub window display, multi display
     */
    public Map<String, com.huawei.dmsdp.display.VirtualDisplay> subWindowDisplays = new ConcurrentHashMap<>();

    /**
     * Static and shared by the whole process; written through setLastTouchTime and not read in
     * this class.
     */
    public static long lastTouchTime = 0;

    public static long lastFrameTime = 0;

    public long connectStartTime;

    /**
     * Binder callback passed to AirSharingUtil by handler case 15, and only for devices with
     * businessId 1. It turns accepted remote-control bytes into message 5 with event type 8, so
     * they reach ReceiverManager on the handler thread.
     */
    public com.huawei.android.airsharing.api.IRemoteCtrlEventProcessor remoteCtrlProcessor =
        new com.huawei.android.airsharing.api.IRemoteCtrlEventProcessor.Stub() {
            @Override
            public final int process(int eventType, int len, byte[] data) throws RemoteException {
                logDebug(TAG, "process eventType:" + eventType);
                if (eventType != 2) {
                    logError(TAG, "process data type is invalid");
                    return -2;
                }

                // len must match the real array length exactly, because the array itself is
                // forwarded and len is not kept.
                if (len == 0 || data == null || len != data.length) {
                    logError(TAG, "process data or data length is invalid");
                    return -2;
                }

                Bundle bundle = new Bundle();
                bundle.putInt("KEY.EVENT.TYPE", 8);
                bundle.putByteArray("SESSION.DATA.ARRAY", data);
                // Posted rather than handled inline, so the binder thread returns at once and
                // delivery happens in order on the handler thread.
                sendMessage(5, bundle);
                return 0;
            }
        };

    /**
     * null constructor
     */
    private DisplayProxy2() {
        logDebug(TAG, "init");
        // Registration is what lets the @Subscribe method onChannelEvent receive channel events.
        DmsdpUtils.getSharedInstance().register(this);
        HandlerThread handlerThread = new HandlerThread(DisplayMessageHandler.class.getSimpleName());
        // The thread must be started before getLooper, which returns null for a thread that is not
        // alive and otherwise waits until the looper exists.
        handlerThread.start();
        messageHandler = new DisplayMessageHandler(handlerThread.getLooper());
        connectionManager = ChannelManagerProxy.getInstance();
        sessionManager = SessionManagerProxy.getInstance();
        IntDeviceDataListener deviceDataListener = new IntDeviceDataListener() {
            @Override
            public void onDataReceived(String devId, int eventType, byte[] data) {
            }
        };
        // Id 5 is the same id the handler passes to sendDeviceData when it replies with server
        // ports. The listener's callback ignores received data.
        sessionManager.registerDeviceDataListener(5, deviceDataListener);
    }

    /**
     * @return DisplayProxy2 instance.
     */
    public static synchronized DisplayProxy2 getInstance() {
        // The class-level lock makes concurrent first callers share one instance, one handler
        // thread and one bus registration.
        if (instance == null) {
            instance = new DisplayProxy2();
        }
        return instance;
    }

    public static void setLastTouchTime(long time) {
        lastTouchTime = time;
    }

    public static void setLastFrameTime(long time) {
        lastFrameTime = time;
    }

    /**
     * Inner, not static, class: it reads and writes the outer singleton's connectingDevice,
     * display fields and sessionManager.
     */
    class DisplayMessageHandler extends Handler {
        /**
         * @param looper the looper of the handler thread
         */
        DisplayMessageHandler(Looper looper) {
            super(looper);
        }


        /**
         * A null name means the main window everywhere in this class. A bundle without the key
         * also yields null from getString.
         */
        private static String getSubWindowName(Bundle data) {
            if (data == null) {
                return DEFAULT_WINDOW_NAME;
            }
            return data.getString("SUB.WINDOW.NAME");
        }

        @Override
        public void handleMessage(Message msg) {
            logInfo("PROXY_DisplayMsgHandler", "handleMessage: " + msg.what);
            // Message.getData lazily creates an empty Bundle, so messages posted with a null
            // bundle (such as disconnect) resolve to a null name, that is, the main window.
            String windowName = getSubWindowName(msg.getData());
            switch (msg.what) {
                // Sends the player client's server port to the connecting device. A missing client
                // and a -1 port both end here without sending anything.
                case 1:
                    InnerDMSDPDevice device = connectingDevice;
                    if (device == null) {
                        logError(TAG, "send hisight port device is null");
                        return;
                    }

                    AirSharingUtil airSharingUtil = AirSharingUtil.getInstance();
                    logInfo("AirSharingUtil", "getHiSightServerPort...");
                    int port;
                    if (airSharingUtil.playerClient == null) {
                        logError("AirSharingUtil", "mPlayerClient is null");
                        // A missing player client also marks AirSharingUtil as not initialized;
                        // the same step is repeated in every fallback branch below.
                        airSharingUtil.initialized = false;
                        port = -1;
                    } else {
                        port = airSharingUtil.playerClient.getHiSightServerPort();
                    }
                    if (port == -1) {
                        logError(TAG, "invaild hisight server port.");
                        return;
                    }
                    logWarning(TAG, "get hisight port complete");

                    byte[] cmd = PacketUtil.buildPacket(101);
                    byte[] portData = PacketUtil.buildPacket(port);

                    // Packet layout is the command packet followed by the port packet; the length
                    // is the sum of the two built arrays.
                    byte[] result = new byte[cmd.length + portData.length];
                    DmsdpUtils.safeArrayCopy(cmd, 0, result, 0, cmd.length);
                    DmsdpUtils.safeArrayCopy(portData, 0, result, cmd.length, portData.length);

                    sessionManager.sendDeviceData(5, device.deviceId, -1, result);
                    break;
                // Disconnect must run before connectingDevice is cleared, because disconnect calls
                // isCastConnected. With the device cleared first, no display would be closed.
                case 3:
                    disconnect();
                    connectingDevice = null;
                    break;
                // msg.what picks the handling branch. The KEY.EVENT.TYPE value inside the bundle
                // is separate and is only forwarded as eventType.
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                case 11:
                case 13:
                case 14:
                case 15:
                    int event = msg.what;
                    Bundle data = msg.getData();
                    if (data == null) {
                        logError(MSG_TAG, "the data of Received is null");
                        return;
                    }

                    byte[] parsed;
                    // A failure while reading the array ends this message with a log instead of
                    // escaping handleMessage on the handler thread.
                    try {
                        parsed = data.getByteArray("SESSION.DATA.ARRAY");
                    } catch (ArrayIndexOutOfBoundsException e) {
                        logError(MSG_TAG, "handleMessage ERROR:" + e.getLocalizedMessage());
                        return;
                    }
                    if (parsed == null) {
                        logError(MSG_TAG, "the data of parsed is null");
                        return;
                    }
                    // Defaults to 0 when the bundle has no event type.
                    int eventType = data.getInt("KEY.EVENT.TYPE");

                    com.huawei.dmsdp.display.VirtualDisplay targetDisplay = null;
                    String subWindowName = null;
                    // The target virtual display is only looked up for a cast connection
                    // (businessId 2 over soft bus). Otherwise targetDisplay stays null and the
                    // branches below fall back to the AirSharing player client.
                    boolean isConnected = isCastConnected();
                    if (isConnected) {
                        subWindowName = getSubWindowName(data);
                        targetDisplay = getVirtualDisplay(subWindowName);
                    }

                    // Each branch forwards the array length as it is, including 0 for an empty
                    // array.
                    int len = parsed.length;
                    switch (event) {
                        case 4:
                            // isCastConnected re-reads connectingDevice, which another thread may
                            // have changed since the check above. If targetDisplay was found but
                            // the device changed in between, the player-client path is taken.
                            if (isCastConnected() && targetDisplay != null) {
                                logInfo("VirtualDisplay", "sendRemoteCtrlData in, eventType:" + eventType
                                        + " len:" + len);
                                if (targetDisplay.castSession == null) {
                                    logError("VirtualDisplay", "sendRemoteCtrlData, mCastSession is null.");
                                    return;
                                }
                                // A display whose cast session is null ends the message here and
                                // does not fall back to the player client.
                                targetDisplay.castSession.sendRemoteCtrlData(eventType, len, parsed);
                            } else {
                                airSharingUtil = AirSharingUtil.getInstance();
                                logInfo("AirSharingUtil", "sendRemoteCtrlData eventType: " + eventType);
                                if (airSharingUtil.playerClient == null) {
                                    logError("AirSharingUtil", "mPlayerClient is null");
                                    airSharingUtil.initialized = false;
                                    return;
                                }
                                airSharingUtil.playerClient.sendRemoteCtrlData(eventType, len, parsed);
                            }
                            break;
                        // JSON input events. The VirtualDisplay path converts the bytes itself;
                        // the player path converts them here and drops the message if the bytes
                        // are not valid UTF-8.
                        case 7:
                        case 8:
                        case 11:
                        case 13:
                        case 14:
                            if (isCastConnected() && targetDisplay != null) {
                                targetDisplay.inputJsonData(parsed);
                            } else {
                                airSharingUtil = AirSharingUtil.getInstance();
                                logInfo("AirSharingUtil", "inputJsonDataForCast");
                                if (airSharingUtil.playerClient == null) {
                                    logError("AirSharingUtil", "mPlayerClient is null");
                                    airSharingUtil.initialized = false;
                                    return;
                                }
                                String jsonData = CommonUtil.bytesToUtf8String(parsed);
                                if (jsonData == null) {
                                    logError("AirSharingUtil", "input data is invalid");
                                    return;
                                }
                                airSharingUtil.playerClient.inputJsonDataForCast(jsonData);
                            }
                            break;
                        // Extra info is appended with a wall-clock timestamp. The cast path takes
                        // a second, slightly later reading; the player path uses currentTime.
                        case 6:
                            long currentTime = System.currentTimeMillis();
                            if (isCastConnected() && targetDisplay != null) {
                                long appendTime = System.currentTimeMillis();
                                logInfo("VirtualDisplay", "appendHiSightExInfo in, type:1 len:" + len + " time:"
                                        + appendTime);
                                if (targetDisplay.castSession == null) {
                                    logError("VirtualDisplay", "appendHiSightExInfo, mCastSession is null.");
                                    return;
                                }
                                targetDisplay.castSession.appendHiSightExInfo(parsed, len, appendTime);
                            } else {
                                airSharingUtil = AirSharingUtil.getInstance();
                                logInfo("AirSharingUtil", "appendHiSightExInfo...");
                                if (airSharingUtil.playerClient == null) {
                                    logError("AirSharingUtil", "mPlayerClient is null");
                                    airSharingUtil.initialized = false;
                                    return;
                                }
                                airSharingUtil.playerClient.appendHiSightExInfo(parsed, len, currentTime);
                            }
                            break;
                        // Forwards the raw payload to ReceiverManager keyed by the device's
                        // businessId. This includes the type-8 messages queued by
                        // remoteCtrlProcessor.
                        case 5:
                            InnerDMSDPDevice sendDevice = connectingDevice;
                            logDebug(TAG, "onEventReceived, eventType:" + eventType);
                            if (sendDevice == null) {
                                logError(TAG, "device is null");
                                return;
                            }

                            int prod = sendDevice.businessId;
                            ReceiverManager.getInstance().dispatchDataReceive(prod, sendDevice, eventType, parsed);
                            break;
                        // Creates a sub-window display. subWindowName is set only when
                        // isCastConnected was true above, so this needs a cast connection and a
                        // window name in the bundle.
                        case 9:
                            if (mainVirtualDisplay == null) {
                                logError(TAG, "main window virtual display is not exist.");
                                return;
                            }

                            if (subWindowName == null) {
                                logError(TAG, "sub window name is null.");
                                return;
                            }

                            // A name mapped to a live display is rejected, so one window name
                            // never gets two cast sessions.
                            if (subWindowDisplays.containsKey(subWindowName)
                                    && subWindowDisplays.get(subWindowName) != null) {
                                logError(TAG, "sub window virtual display is already created. window name: "
                                    + subWindowName);
                                return;
                            }
                            com.huawei.dmsdp.display.VirtualDisplay subDisplay =
                                new com.huawei.dmsdp.display.VirtualDisplay();
                            // The session is added and stored under the window name before the
                            // projection device is configured below.
                            AirSharingUtil.getInstance().addSession(subDisplay, subWindowName);
                            subWindowDisplays.put(subWindowName, subDisplay);
                            logInfo(TAG, "create sub window virtual display successful. window name: "
                                + subWindowName);

                            // For the multi window created event, it needs init projection device before start play.
                            ProjectionDevice mProjectDevice = new ProjectionDevice("PCDevices",
                                "PCDevices", 2, 32, 5);
                            // configureSoftBus and initProjectionDevice both read
                            // connectingDevice. They must succeed before startPlay, which returns
                            // false while projectionDevice is null.
                            if (!configureSoftBus(mProjectDevice)) {
                                logError(TAG, "config projection device TransMode error.");
                                return;
                            }

                            if (!initProjectionDevice(mProjectDevice)) {
                                logError(TAG, "set projection device info error.");
                                return;
                            }
                            subDisplay.projectionDevice = mProjectDevice;
                            // setWindowData keeps a copy; message 12 later embeds it in the port
                            // packet for this window.
                            subDisplay.setWindowData(parsed);
                            subDisplay.startPlay();
                            break;
                        case 15:
                            InnerDMSDPDevice ctrlDevice = connectingDevice;
                            // The remote-control callback is registered only for devices with
                            // businessId 1; for any other device, or none, this event does
                            // nothing.
                            if (ctrlDevice != null && ctrlDevice.businessId == 1) {
                                AirSharingUtil.getInstance().registerProcessorListener(remoteCtrlProcessor);
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 10:
                    // A null name closes every sub window and then the main one; a name closes
                    // only that sub window.
                    closeDisplay(windowName);
                    break;
                // Sends the session server port of the named window's display to the connecting
                // device. A display without a cast session yields -1 and nothing is sent.
                case 12:
                    InnerDMSDPDevice targetDevice = connectingDevice;
                    if (targetDevice == null) {
                        logError(TAG, "send hisight port device is null.");
                        return;
                    }

                    com.huawei.dmsdp.display.VirtualDisplay virtualDisplay = getVirtualDisplay(windowName);
                    if (virtualDisplay == null) {
                        logError(TAG, "virtual display is null.");
                        return;
                    }
                    logInfo("VirtualDisplay", "getSessionId in");
                    int sessionPort;
                    if (virtualDisplay.castSession == null) {
                        logError("VirtualDisplay", "getSessionId, mCastSession is null.");
                        sessionPort = -1;
                    } else {
                        sessionPort = virtualDisplay.castSession.getSessionServerPort();
                    }
                    if (sessionPort == -1) {
                        logError(TAG, "invalid hisight server port.");
                        return;
                    }
                    logDebug(TAG, "get hisight port complete.");
                    byte[] sessionPortPacket;
                    // Main window: command 101 followed by the port. A sub window uses command
                    // 102, then the port, a 4-byte length and the window data.
                    if (windowName == null) {
                        byte[] byteCmd = PacketUtil.buildPacket(101);
                        byte[] sessionPortData = PacketUtil.buildPacket(sessionPort);

                        sessionPortPacket = new byte[byteCmd.length + sessionPortData.length];
                        DmsdpUtils.safeArrayCopy(byteCmd, 0, sessionPortPacket, 0, byteCmd.length);
                        DmsdpUtils.safeArrayCopy(sessionPortData, 0, sessionPortPacket, byteCmd.length, sessionPortData.length);
                    } else {
                        byte[] windowData = virtualDisplay.getWindowData();
                        logDebug(TAG, "start windowData:" + CommonUtil.bytesToUtf8String(windowData));
                        byte[] byteCmd = PacketUtil.buildPacket(102);
                        byte[] sessionPortData = PacketUtil.buildPacket(sessionPort);
                        byte[] windowDataLenBs = CommonUtil.intToBytes(windowData.length);

                        // Example: with 20 bytes of window data, the packet is cmd + port + 4 + 20
                        // bytes. With no stored data, getWindowData returns an empty array and a
                        // length of 0 is written.
                        sessionPortPacket = new byte[byteCmd.length + sessionPortData.length + 4 + windowData.length];
                        logDebug(TAG, "byteCmd.length:" + byteCmd.length + " portData.length:" + sessionPortData.length
                                + " end windowData:" + CommonUtil.bytesToUtf8String(windowData));
                        int destPos = 0;
                        DmsdpUtils.safeArrayCopy(byteCmd, 0, sessionPortPacket, destPos, byteCmd.length);
                        destPos += byteCmd.length;
                        DmsdpUtils.safeArrayCopy(sessionPortData, 0, sessionPortPacket, destPos, sessionPortData.length);
                        destPos += sessionPortData.length;
                        // Copies exactly 4 bytes, so intToBytes is relied on to yield at least 4
                        // bytes.
                        DmsdpUtils.safeArrayCopy(windowDataLenBs, 0, sessionPortPacket, destPos, 4);
                        destPos += 4;
                        DmsdpUtils.safeArrayCopy(windowData, 0, sessionPortPacket, destPos, windowData.length);
                    }
                    sessionManager.sendDeviceData(5, targetDevice.deviceId, -1, sessionPortPacket);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Needs a non-null connectingDevice. Soft-bus devices need soft-bus transfer to be ready and
     * get transMode 1, plus the converted outer device id as networkId when paired. Other devices
     * return true without changes.
     */
    final boolean configureSoftBus(ProjectionDevice mProjectDevice) {
        if (connectingDevice.isSoftBus()) {
            if (!AirSharingUtil.getInstance().isSoftbusTransferReady()) {
                logError(TAG, "connectDevice fail because cast plus doesn't support softBus.");
                // Reports the missing soft-bus support for the device before the caller gives up
                // on the window.
                ChannelManagerProxy.sendNotSupportSoftBusEvent(connectingDevice, 2);
                return false;
            }
            logDebug(TAG, "isSupportSoftBus: true");
            mProjectDevice.transMode = 1;
            if (connectingDevice.isPaired()) {
                String mNetworkId = DeviceIdConverter.InstanceHolder.getInstance()
                        .getOuterDeviceId(connectingDevice.deviceId);
                logDebug(TAG, "get networkId : " + CommonUtil.maskSensitive(mNetworkId));
                mProjectDevice.networkId = mNetworkId;
            }
        } else {
            logDebug(TAG, "isSupportSoftBus: false");
        }
        return true;
    }


    /**
     * True only for businessId 2 over soft bus. The field is read once into a local so both checks
     * see the same device.
     */
    public final boolean isCastConnected() {
        InnerDMSDPDevice device = connectingDevice;
        if (device == null) {
            logError(TAG, "there is no device connected");
            return false;
        }
        return device.businessId == 2 && device.isSoftBus();
    }

    /**
     * Needs a non-null connectingDevice. The key must have at least 16 bytes and only the first 16
     * are used. For example, a 32-byte key is cut to its first 16 bytes, while an 8-byte or
     * missing key returns false and leaves the device untouched.
     */
    final boolean initProjectionDevice(ProjectionDevice projectionDevice) {
        // Get the session key
        byte[] sessionKey = SessionKeyStore.getInstance().getSessionKey(connectingDevice.deviceId,
                connectingDevice.businessId);
        if (sessionKey == null || sessionKey.length < 16) {
            logError(TAG, "invalid key");
            return false;
        }
        if (sessionKey.length > 16) {
            byte[] arrayKey = new byte[16];
            DmsdpUtils.safeArrayCopy(sessionKey, 0, arrayKey, 0, 16);
            projectionDevice.setSessionKey(arrayKey);
        } else {
            projectionDevice.setSessionKey(sessionKey);
        }

        // The channel type must be resolved before getChannelHost, because zero means unset.
        initChannelType();
        logDebug(TAG, "connect projection device: local ip:"
            + DmsdpUtils.maskSensitive(connectionManager.getChannelHost(channelType))
            + " remote ip:" + DmsdpUtils.maskSensitive(connectingDevice.localIp));
        // Local address comes from the channel host for the resolved channel type; the remote one
        // is the connecting device's recorded address.
        projectionDevice.localIp = connectionManager.getChannelHost(channelType);
        projectionDevice.remoteIp = connectingDevice.localIp;
        return true;
    }

    /**
     * Cast displays are closed only in cast mode. The player client is disconnected whenever the
     * public projectionDevice field is non-null, whatever the mode.
     */
    public final void disconnect() {
        if (isCastConnected()) {
            closeDisplay(null);
        }

        if (projectionDevice != null) {
            AirSharingUtil.getInstance().disconnectDevice();
        } else {
            logError(TAG, "projection device is already disconnected");
        }
    }

    /**
     * Close the display
     */
    public final boolean closeDisplay(String windowName) {
        if (windowName == null) {
            Iterator it = subWindowDisplays.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, com.huawei.dmsdp.display.VirtualDisplay> entry =
                    (Map.Entry<String, com.huawei.dmsdp.display.VirtualDisplay>) it.next();
                String subWindowName = entry.getKey();
                com.huawei.dmsdp.display.VirtualDisplay display = entry.getValue();
                closeVirtualDisplay(subWindowName, display);
                // Removal goes through the iterator, which ConcurrentHashMap supports during
                // iteration, so each closed entry leaves the map as it is visited.
                it.remove();
            }

            closeVirtualDisplay(null, mainVirtualDisplay);
            mainVirtualDisplay = null;
        } else {
            // A name with no display is still removed from the map; the close step only logs.
            com.huawei.dmsdp.display.VirtualDisplay virtualDisplay = getVirtualDisplay(windowName);
            closeVirtualDisplay(windowName, virtualDisplay);
            subWindowDisplays.remove(windowName);
        }
        return true;
    }

    /**
     * Stops playback before unregistering the listener; a null display is only logged, with "main"
     * standing for the null name.
     */
    private static void closeVirtualDisplay(String subWindowName, com.huawei.dmsdp.display.VirtualDisplay virtualDisplay) {
        if (virtualDisplay == null) {
            String close = subWindowName == null ? "main" : subWindowName;
            logDebug(TAG, "closeVirtualDisplay, virtual display " + close + " is null");
            return;
        }

        virtualDisplay.stopPlay();
        virtualDisplay.unregisterListener();
        logInfo(TAG, "closeVirtualDisplay, close virtual display complete.");
    }

    /**
     * Null selects the main display; any other name is looked up among the sub windows and yields
     * null if absent.
     */
    public final com.huawei.dmsdp.display.VirtualDisplay getVirtualDisplay(String windowName) {
        com.huawei.dmsdp.display.VirtualDisplay display;
        if (windowName != null) {
            display = subWindowDisplays.get(windowName);
        } else {
            display = mainVirtualDisplay;
        }
        return display;
    }

    /**
     * putWindowName
     *
     * @param bundle  the bundle that receives the window name.
     * @param device  the device that holds the window name property.
     * @return String
     */
    public static String putWindowName(Bundle bundle, InnerDMSDPDevice device) {
        String windowName = null;
        Object windowNameProperty = device.getProperty(2032);
        if (windowNameProperty instanceof String) {
            windowName = (String) windowNameProperty;
        }
        bundle.putString("SUB.WINDOW.NAME", windowName);
        return windowName;
    }

    /**
     * parseWindowName
     *
     * @param windowData  the json encoded window data.
     * @return String
     */
    public static String parseWindowName(byte[] windowData) {
        String windowName;
        JsonObject jsonObject = DmsdpUtils.parseJsonObject(windowData);
        if (jsonObject == null) {
            logError(TAG, "json is null");
            return DEFAULT_WINDOW_NAME;
        }
        windowName = jsonObject.getString("WindowName");
        return windowName;
    }

    /**
     * handle channel event
     *
     * @param event channel event.
     */
    @Subscribe
    public final void onChannelEvent(ChannelEvent event) {
        if (event == null) {
            logError(TAG, "handleChannelEvent. event is null");
            return;
        }

        if (event.type != 2) {
            return;
        }

        logDebug(TAG, String.format(Locale.ENGLISH, "onChannelEvent event=%d ", event.event));
        switch (event.event) {
            case 1:
                channelType = event.param;
                break;
            case 3:
                logDebug(TAG, "refresh connecing device");
                if (event.device != null) {
                    String deviceId = event.device.deviceId;
                    InnerDMSDPDevice device = DeviceManager.getInstance().connectedDevices.get(deviceId);
                    // Filtered devices keep the current connectingDevice unchanged. If the id is
                    // not among the connected devices, the lookup is null and neither filter
                    // applies.
                    if (HilinkUtil.isHilinkDevice(device)) {
                        logDebug(TAG, "Hilink device display not support");
                        return;
                    }
                    if (device != null && device.businessId == 8) {
                        logDebug(TAG, "Watch device display not support");
                        return;
                    }
                }
                connectingDevice = event.device;
                logDebug(TAG, "refresh connecing device successful. mConnectingDevice=" + connectingDevice);
                break;
            case 4:
                // Ids are compared case-insensitively: "ab12" and "AB12" match. If either device
                // is null, the disconnect is queued anyway.
                if (event.device != null && connectingDevice != null &&
                    !event.device.deviceId.equalsIgnoreCase(connectingDevice.deviceId)) {
                    logDebug(TAG, "device id not match projection device");
                    return;
                }

                // Queued rather than run here, so closing displays happens on the handler thread
                // after any messages already posted.
                sendMessage(3, null);
                break;
            default:
                break;
        }
    }

    /**
     * Returns 1 or 2 from the device's cast type property, else 0. For example, an Integer 3 or a
     * String "1" both give 0.
     */
    static int getCastType(InnerDMSDPDevice mConnectingDevice) {
        Object castType = mConnectingDevice.getProperty(1035);
        logDebug(TAG, "castType = " + castType);
        if (!(castType instanceof Integer)) {
            return 0;
        }
        int type = (Integer) castType;
        if (type != 1 && type != 2) {
            return 0;
        }
        return type;
    }

    /**
     * send button event
     *
     * @param what what.
     * @param bundle param.
     */
    public final void sendMessage(int what, Bundle bundle) {
        Message message = messageHandler.obtainMessage(what);
        message.setData(bundle);
        messageHandler.sendMessage(message);
    }

    /**
     * Only fills an unset value, so a channel type already delivered by channel event 1 takes
     * precedence over DeviceManager.
     */
    private void initChannelType() {
        if (channelType == 0) {
            channelType = DeviceManager.getInstance().getChannelType(connectingDevice.deviceId);
            logInfo(TAG, "check channel type and set value by connect device info, channel type: " + channelType);
        }
    }
}
