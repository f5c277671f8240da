/*
 * Wraps a single PlayerClient used for projection and turns its callback events into device
 * discovery, connection and display notifications for P2pUtil, DisplayProxy2 and
 * ChannelManagerProxy. Building the singleton starts the client, and initAirSharing registers one
 * AirSharingListener with it. addSession registers further listeners, one per window, on virtual
 * displays and records them in sessionMap by window name. The listener sets the initialized flag
 * when the subscribe-success event arrives, and waitForPlayerClientInit polls that flag, so
 * callers should wait on it before relying on the client. Methods that find no client clear
 * initialized, and deInitAirSharing releases the client so the next initAirSharing builds a new
 * one.
 */
package com.huawei.dmsdp.util;

import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;

import com.huawei.android.airsharing.api.ConnectionStatusEvent;
import com.huawei.android.airsharing.api.ERequestedCapability;
import com.huawei.android.airsharing.api.ICastEventListener;
import com.huawei.android.airsharing.api.Event;
import com.huawei.android.airsharing.api.IRemoteCtrlEventProcessor;
import com.huawei.android.airsharing.api.ProjectionDevice;
import com.huawei.android.airsharing.api.ThermalWarningEvent;
import com.huawei.android.airsharing.client.PlayerClient;
import com.huawei.common.channel.ChannelEvent;
import com.huawei.common.domain.InnerDMSDPDevice;
import com.huawei.common.util.DmsdpLog;
import com.huawei.common.util.radar.RadarUtils;
import com.huawei.common.util.radar.RadarUtils.BizStage;
import com.huawei.common.util.radar.RadarUtils.ModuleType;
import com.huawei.common.util.radar.RadarUtils.RadarInfo;
import com.huawei.common.util.radar.RadarUtils.RadarStage;
import com.huawei.common.util.radar.RadarUtils.Scene;
import com.huawei.common.util.radar.RadarUtils.StageResult;
import com.huawei.dmsdp.channel.ChannelManagerProxy;
import com.huawei.dmsdp.display.DisplayProxy2;
import com.huawei.dmsdp.display.VirtualDisplay;
import com.huawei.dmsdp.util.wifi.P2pUtil;

import java.util.HashMap;
import java.util.Map;

public final class AirSharingUtil {
    /**
     * Window name used when the receiving listener is not in sessionMap. It is null, which the
     * 3100 and 3200 branches of onEvent use to pick the whole-projection path over the sub-window
     * path.
     */
    private static final String NO_WINDOW_NAME = null;
    /**
     * Created by initAirSharing and set back to null by deInitAirSharing and by failed waits. Each
     * method that calls it checks for null first.
     */
    public PlayerClient playerClient = null;
    /**
     * Volatile because the listener writes it from a callback while waitForPlayerClientInit polls
     * it in a loop. Without volatile, the loop might never see the update.
     */
    public volatile boolean initialized = false;
    public boolean scanning = false;
    /**
     * Maps a window name to the listener that addSession created for it. onEvent searches this map
     * by value to find which window an event belongs to.
     */
    private Map<String, AirSharingListener> sessionMap = new HashMap();

    /**
     * Receives PlayerClient and cast-session callbacks. The instance created in initAirSharing is
     * not put in sessionMap, so its events resolve to a null window name. Instances from
     * addSession resolve to their window.
     */
    final class AirSharingListener implements ICastEventListener {
        // Lets the outer class reach the private constructor.
        AirSharingListener(byte b) {
            this();
        }

        private AirSharingListener() {
        }

        /**
         * Routes device updates by event number into P2pUtil's shared state. 3001 may add a device
         * to deviceIds and report it to discoveryListener, and 3002 removes it. 3003 starts the
         * link speed receiver, 3004 reports the connection and stops that receiver, and 3005
         * reports the disconnect and stops it. The device is converted first so that the raw and
         * converted forms are null-checked together before any case runs.
         */
        @Override
        public final void onProjectionDeviceUpdate(int event, ProjectionDevice projectionDevice) {
            DmsdpLog.logInfo("AirSharingUtil", "onEvent event:" + event);
            P2pUtil p2pUtil = P2pUtil.getInstance();
            DmsdpLog.logDebug("P2pUtil", "onProjectionDeviceUpdate,receive event " + event);
            InnerDMSDPDevice innerDevice = NearbyDeviceConverter.convertProjectionDevice(projectionDevice);
            if (projectionDevice == null || innerDevice == null) {
                DmsdpLog.logDebug("P2pUtil", "projectionDevice or innerDevice is null");
                return;
            }
            int connectedBusinessId;
            String serviceAddr;
            switch (event) {
                case 3001:
                    serviceAddr = projectionDevice.c;
                    DmsdpLog.logDebug("P2pUtil", "handleDeviceAdd: " + projectionDevice.f + " " + DmsdpUtils.maskSensitive(projectionDevice.a) + " " + DmsdpUtils.maskSensitive(serviceAddr));
                    // Values starting with "uuid:" are logged and skipped before any bit test.
                    if (serviceAddr.startsWith("uuid:")) {
                        DmsdpLog.logDebug("P2pUtil", "handleDeviceAdd device is DLNA uuid");
                        return;
                    } else if ((projectionDevice.f & 1) == 1) {
                        connectedBusinessId = projectionDevice.g;
                        if (connectedBusinessId == 2) {
                            innerDevice.putProperty(5019, Boolean.valueOf(true));
                            int cameraCapability = projectionDevice.f & 128;
                            int micCapability = projectionDevice.f & 256;
                            DmsdpLog.logDebug("P2pUtil", "onDeviceFound TV_TYPE_HW mCameraCapability: " + cameraCapability + " mMicCapability: " + micCapability);
                            if (micCapability == 256) {
                                innerDevice.putProperty(5003, Boolean.valueOf(true));
                                innerDevice.putProperty(5001, Boolean.valueOf(cameraCapability == 128));
                                innerDevice.putProperty(5002, Boolean.valueOf(micCapability == 256));
                                innerDevice.putProperty(5004, Boolean.valueOf(true));
                                // Reporting needs both deviceIds and discoveryListener. The
                                // address is recorded before the callback, so a later 3002 or 3004
                                // can remove it.
                                if (!(p2pUtil.deviceIds == null || p2pUtil.discoveryListener == null)) {
                                    p2pUtil.deviceIds.add(serviceAddr);
                                    if (p2pUtil.lastEventTime != 0) {
                                        DmsdpLog.logDebug("P2pUtil", DmsdpUtils.maskSensitive(serviceAddr) + " Discover TVdevice time is(ms): " + (System.currentTimeMillis() - p2pUtil.lastEventTime));
                                    }
                                    p2pUtil.discoveryListener.onDeviceConnected(innerDevice);
                                }
                            }
                        }
                        return;
                    } else {
                        DmsdpLog.logDebug("P2pUtil", "handleDeviceAdd device is DLNA");
                        return;
                    }
                // Removal drops the address from deviceIds and reports the disconnect only when
                // deviceIds and discoveryListener both exist. The device does not need to have
                // been added before.
                case 3002:
                    if (!(p2pUtil.deviceIds == null || p2pUtil.discoveryListener == null)) {
                        p2pUtil.deviceIds.remove(projectionDevice.c);
                        p2pUtil.discoveryListener.onDeviceDisconnected(innerDevice);
                        return;
                    }
                    return;
                case 3003:
                    if (p2pUtil.connectListener == null) {
                        DmsdpLog.logError("P2pUtil", "mListener is null");
                        return;
                    }
                    // Cancels the pending 998 message on connectHandler, so it does not fire once
                    // this event arrives.
                    p2pUtil.connectHandler.removeMessages(998);
                    DmsdpLog.logDebug("P2pUtil", "registerLinkSpeedBroadCast");
                    // The receiver is created once and reused. It is registered here and released
                    // by unregisterLinkSpeedReceiver on 3004 or 3005.
                    if (p2pUtil.linkSpeedReceiver == null) {
                        p2pUtil.linkSpeedReceiver = p2pUtil.new LinkSpeedReceiver();
                    }
                    IntentFilter filter = new IntentFilter();
                    filter.addAction("com.huawei.net.wifi.p2p.LINK_SPEED");
                    // Only senders holding the named permission can deliver the link-speed
                    // broadcast to this receiver.
                    DmsdpUtils.getContext().registerReceiver(p2pUtil.linkSpeedReceiver, filter, "com.huawei.wfd.permission.ACCESS_P2P_LINKSPEED", null);
                    return;
                case 3004:
                    if (p2pUtil.connectListener == null) {
                        DmsdpLog.logError("P2pUtil", "mListener is null");
                        return;
                    }
                    // The 998 message is cancelled only while deviceIds holds entries. In that
                    // case the connected address is dropped from the set before onConnected.
                    if (!p2pUtil.deviceIds.isEmpty()) {
                        p2pUtil.connectHandler.removeMessages(998);
                        p2pUtil.deviceIds.remove(projectionDevice.c);
                    }
                    p2pUtil.connectListener.onConnected(p2pUtil.wifiP2pInfo, innerDevice);
                    p2pUtil.unregisterLinkSpeedReceiver();
                    return;
                case 3005:
                    p2pUtil.onDeviceDisconnected();
                    p2pUtil.unregisterLinkSpeedReceiver();
                    break;
                default:
                    break;
            }
        }

        @Override
        public final void onMirrorUpdate(int eventId, String projectionDeviceIdStr, String windowName, int status, boolean extendDisplayUsed) {
            DmsdpLog.logInfo("AirSharingUtil", "onMirrorUpdate");
        }

        @Override
        public final void onDisplayUpdate(int eventId, String projectionDeviceIdStr, String windowName, int status) {
            DmsdpLog.logInfo("AirSharingUtil", "onDisplayUpdate");
        }

        /**
         * Handles status events in passes that run in order on each call. Event 2010 sets
         * initialized from the event string. A display switch then drives DisplayProxy2 and
         * ChannelManagerProxy. When no cast is connected, a P2P switch handles 3300, 3400 and
         * 3005. Because the passes are independent, an event already handled by the display switch
         * also reaches the P2P switch's default log when no cast is connected. The method returns
         * true in every case.
         */
        @Override
        public final boolean onEvent(int eventId, String eventStr) {
            DmsdpLog.logInfo("AirSharingUtil", "in onEvent,receive event " + eventId + " " + eventStr);
            int port = -1;
            // Only the exact string EVENT_TYPE_PLAYER_SUBSCRIBE_SUCCESS counts as success. Any
            // other string, or null, clears the flag, so waitForPlayerClientInit keeps polling.
            if (eventId == 2010) {
                if (eventStr == null || !eventStr.equals("EVENT_TYPE_PLAYER_SUBSCRIBE_SUCCESS")) {
                    DmsdpLog.logError("AirSharingUtil", "AirSharing initialized failed.");
                    AirSharingUtil.this.initialized = false;
                } else {
                    DmsdpLog.logInfo("AirSharingUtil", "AirSharing initialized successfully.");
                    AirSharingUtil.this.initialized = true;
                }
            }
            DisplayProxy2 proxy = DisplayProxy2.getInstance();
            // Window name under which this listener was registered, if any.
            String deviceId = AirSharingUtil.NO_WINDOW_NAME;
            // Reverse lookup by value that finds the window name this listener was added under.
            // The first match wins, and deviceId stays null if the listener is not in the map.
            for (Map.Entry<String, AirSharingListener> entry : sessionMap.entrySet()) {
                if (entry.getValue().equals(this)) {
                    deviceId = entry.getKey();
                    break;
                }
            }
            DmsdpLog.logDebug("PROXY_DisplayManager", "handleAirSharingAndCastSessionEvent, event = " + eventId + ", type = " + eventStr);
            InnerDMSDPDevice device;
            Map<String, Object> content;
            long connectEndTime;
            // Event 3200 takes the teardown path; every other number goes through the switch.
            if (eventId != 3200) {
                switch (eventId) {
                    case 3100:
                        // Without a cast session, the whole projection is reported connected. With
                        // one, the event belongs to a window, and the remote-control processor is
                        // attached to that window's cast session instead of the player client.
                        if (!proxy.isCastConnected()) {
                            // The processor is attached only when connectingDevice is non-null and
                            // its businessId is 2, 3 or 7. The connect event is sent either way.
                            if (!(proxy.connectingDevice == null || (proxy.connectingDevice.businessId != 2 && proxy.connectingDevice.businessId != 3 && proxy.connectingDevice.businessId != 7))) {
                                AirSharingUtil.getInstance().registerProcessorListener(proxy.remoteCtrlProcessor);
                            }
                            ChannelManagerProxy.sendProjectConnectEvent(proxy.connectingDevice, 2);
                            proxy.displayActive = true;
                            break;
                        } else if (!(proxy.connectingDevice == null || (proxy.connectingDevice.businessId != 2 && proxy.connectingDevice.businessId != 3 && proxy.connectingDevice.businessId != 7))) {
                            VirtualDisplay vd = proxy.getVirtualDisplay(deviceId);
                            IRemoteCtrlEventProcessor processor = proxy.remoteCtrlProcessor;
                            DmsdpLog.logInfo("VirtualDisplay", "registerProcessorListener in, processor:" + processor);
                            if (vd.castSession == null) {
                                DmsdpLog.logError("VirtualDisplay", "registerProcessorListener, mCastSession is null.");
                            } else {
                                vd.castSession.setRemoteCtrlEventProcessor(processor);
                            }
                        }
                        // A cast session with no window name falls back to the whole-projection
                        // connect event. Otherwise the window's display id (-1 when its cast
                        // session is missing) is sent with the window name as event 33.
                        if (deviceId == null) {
                            ChannelManagerProxy.sendProjectConnectEvent(proxy.connectingDevice, 2);
                            proxy.displayActive = true;
                            break;
                        }
                        VirtualDisplay virtualDisplay = proxy.getVirtualDisplay(deviceId);
                        DmsdpLog.logInfo("VirtualDisplay", "getDisplayId in");
                        int displayId;
                        if (virtualDisplay.castSession == null) {
                            DmsdpLog.logError("VirtualDisplay", "getDisplayId, mCastSession is null.");
                            displayId = -1;
                        } else {
                            displayId = virtualDisplay.castSession.getDisplayId();
                        }
                        device = proxy.connectingDevice;
                        DmsdpLog.logInfo("ChannelManager", "sendSubWindowProjectConnectEvent. device:" + (device != null ? device.toString() : "null"));
                        content = new HashMap<>();
                        content.put("windowName", deviceId);
                        content.put("windowDisplay", Integer.valueOf(displayId));
                        ChannelEvent.send(device, 33, -1, content, 2);
                        break;
                    case 3101:
                        // Reports a failed connect to the radar, with error code 3101 offset for
                        // MODULE_HISIGHT. It then forwards the event string to connectingDevice as
                        // event 34.
                        RadarInfo failInfo = new RadarInfo(Scene.SCENCE_SOURCE, BizStage.DMSDP_AIRSHARING, RadarStage.DMSDP_AIRSHARING_CONNECT_END, StageResult.RES_FAIL, false);
                        failInfo.setErrorCode(RadarUtils.getErrorCodeWithOffset("SUBSYS_DMSDP", ModuleType.MODULE_HISIGHT, 3101));
                        failInfo.report(proxy.connectingDevice.businessId);
                        device = proxy.connectingDevice;
                        DmsdpLog.logInfo("ChannelManager", "sendHiSightStateConnectFailed. device:" + (device != null ? device.toString() : "null"));
                        ChannelEvent.send(device, 34, -1, eventStr, 2);
                        break;
                    case 3102:
                        // displayActive tells whether 3100 already reported a connect. If it did,
                        // the end is reported as a disconnect; otherwise it is reported as a
                        // failed connect (event 8). Both paths clear projectionDevice and
                        // displayActive.
                        if (proxy.displayActive) {
                            ChannelManagerProxy.sendProjectDisconnectEvent(proxy.connectingDevice);
                        } else {
                            device = proxy.connectingDevice;
                            DmsdpLog.logInfo("ChannelManager", "sendProjectConnectFailedEvent. device:" + (device != null ? device.toString() : "null"));
                            ChannelEvent.send(device, 8, -1, null, 2);
                        }
                        proxy.projectionDevice = null;
                        proxy.displayActive = false;
                        break;
                    case 3103:
                        DmsdpLog.logDebug("PROXY_DisplayManager", "handleHisightServerReadyEvent, windowName = " + deviceId);
                        // With a cast session, the ready signal is message 12 carrying the window
                        // name under SUB.WINDOW.NAME. Without one, it is message 1 with no data.
                        if (proxy.isCastConnected()) {
                            Bundle data = new Bundle();
                            data.putString("SUB.WINDOW.NAME", deviceId);
                            proxy.sendMessage(12, data);
                            break;
                        }
                        proxy.sendMessage(1, null);
                        break;
                    case 3104:
                        ChannelManagerProxy.sendProjectPlayingEvent(proxy.connectingDevice);
                        // Logs three intervals. For example, touch at 1000, frame at 1200, start
                        // at 1500 and end at 4000 log exchange 300, hisight 2500 and total 3000.
                        connectEndTime = System.currentTimeMillis();
                        DmsdpLog.logInfo("PROXY_DisplayManager", "connect elapsed time exchange:" + (proxy.connectStartTime - DisplayProxy2.lastFrameTime) + ", hisight:" + (connectEndTime - proxy.connectStartTime) + ", total:" + (connectEndTime - DisplayProxy2.lastTouchTime));
                        // The success report uses the same businessId source as the failure report
                        // on 3101.
                        new RadarInfo(Scene.SCENCE_SOURCE, BizStage.DMSDP_AIRSHARING, RadarStage.DMSDP_AIRSHARING_CONNECT_END, StageResult.RES_SUCCESS, false).report(proxy.connectingDevice.businessId);
                        break;
                    case 3105:
                        ChannelManagerProxy.sendProjectPauseEvent(proxy.connectingDevice);
                        break;
                    default:
                        break;
                }
            } else {
                // Teardown unregisters the window's listener and calls closeDisplay with null. The
                // second isCastConnected check runs after closeDisplay, so it sees the state that
                // closing leaves. The client is released only when no cast session remains or the
                // event came through the unnamed listener. The disconnect event and clearing
                // displayActive happen in every case.
                if (proxy.isCastConnected()) {
                    DisplayProxy2.getInstance().getVirtualDisplay(deviceId).unregisterListener();
                    proxy.closeDisplay((String) null);
                }
                if (!proxy.isCastConnected() || deviceId == null) {
                    AirSharingUtil.getInstance().deInitAirSharing();
                }
                ChannelManagerProxy.sendProjectDisconnectEvent(proxy.connectingDevice);
                proxy.displayActive = false;
            }
            DisplayProxy2 displayProxy2 = proxy;
            if (!displayProxy2.isCastConnected()) {
                P2pUtil p2pUtil = P2pUtil.getInstance();
                DmsdpLog.logDebug("P2pUtil", "handleAirSharingEvent, event = " + eventId + ", type = " + eventStr);
                switch (eventId) {
                    case 3300:
                        if (p2pUtil.connectListener == null) {
                            DmsdpLog.logError("P2pUtil", "mListener is null");
                            break;
                        }
                        AirSharingUtil airSharingUtil = AirSharingUtil.getInstance();
                        DmsdpLog.logInfo("AirSharingUtil", "getMsdpServerPort...");
                        // With no client, port stays -1, and that value is still passed to
                        // onError.
                        if (airSharingUtil.playerClient == null) {
                            DmsdpLog.logError("AirSharingUtil", "mPlayerClient is null");
                            airSharingUtil.initialized = false;
                        } else {
                            port = airSharingUtil.playerClient.getMsdpServerPort();
                        }
                        p2pUtil.connectListener.onError(port);
                        p2pUtil.connectHandler.removeMessages(998);
                        DmsdpLog.logDebug("P2pUtil", "EVENT_ID_MSDP_PORT_NUMBER");
                        break;
                    case 3400:
                        if (p2pUtil.connectListener != null && p2pUtil.globalProjectionDevice != null) {
                            deviceId = p2pUtil.globalProjectionDevice.c;
                            // An empty or null value skips onLinkSpeedLow without a log.
                            if (!TextUtils.isEmpty(deviceId)) {
                                p2pUtil.connectListener.onLinkSpeedLow(deviceId);
                                break;
                            }
                            break;
                        }
                        DmsdpLog.logError("P2pUtil", "mListener or mGlobalProjectionDevice is null");
                        break;
                    case 3005:
                        // Repeats what onProjectionDeviceUpdate does for the same number, so a
                        // disconnect is handled from either callback.
                        p2pUtil.onDeviceDisconnected();
                        p2pUtil.unregisterLinkSpeedReceiver();
                        break;
                    default:
                        DmsdpLog.logError("P2pUtil", "other events, ignore.");
                        break;
                }
            }
            return true;
        }

        /**
         * Forwards two typed events to connectingDevice. A ThermalWarningEvent with id 3201 and a
         * equal to 1 sends a thermal warning. A ConnectionStatusEvent with id 3102 and a equal to
         * 10024 sends a connection status event. Any other combination is only logged.
         */
        @Override
        public final void onEventHandle(Event event) {
            DmsdpLog.logInfo("AirSharingUtil", "onEventHandle, eventId = " + event.getEventId());
            DisplayProxy2 proxy;
            int eventId;
            int scene;
            if (event instanceof ThermalWarningEvent) {
                ThermalWarningEvent warningEvent = (ThermalWarningEvent) event;
                proxy = DisplayProxy2.getInstance();
                eventId = warningEvent.getEventId();
                scene = warningEvent.a;
                DmsdpLog.logInfo("PROXY_DisplayManager", "handlerAirSharingWarningEvent, event = " + eventId + ", scene = " + scene);
                if (eventId == 3201 && scene == 1) {
                    ChannelManagerProxy.sendProjectThermalWarningEvent(proxy.connectingDevice);
                }
            }
            if (event instanceof ConnectionStatusEvent) {
                ConnectionStatusEvent statusEvent = (ConnectionStatusEvent) event;
                proxy = DisplayProxy2.getInstance();
                scene = statusEvent.a;
                eventId = statusEvent.getEventId();
                DmsdpLog.logInfo("PROXY_DisplayManager", "handleAirSharingConnectionStatusEvent, event = " + eventId + ", reason = " + scene);
                if (eventId == 3102 && scene == 10024) {
                    ChannelManagerProxy.sendProjectConnectionStatusEvent(proxy.connectingDevice);
                }
            }
        }
    }

    /**
     * The holder delays building the singleton until the first getInstance call. Class
     * initialization makes that happen once, and that construction starts the player client.
     */
    static final class AirSharingHolder {
        private static final AirSharingUtil instance = new AirSharingUtil((byte) 0);
    }

    // Lets the holder reach the private constructor.
    AirSharingUtil(byte b) {
        this();
    }

    /**
     * Starting the client here means that getting the singleton alone begins initialization.
     * Whether it succeeded is known only later, through event 2010.
     */
    private AirSharingUtil() {
        initAirSharing();
    }

    public static final AirSharingUtil getInstance() {
        return AirSharingHolder.instance;
    }

    /**
     * Does nothing when a client already exists, so repeated calls keep the first client and
     * listener. Otherwise it clears initialized before init, so a true value cannot carry over
     * from an old client. A false return from init is only logged, and initialized becomes true
     * only through event 2010.
     */
    public final void initAirSharing() {
        DmsdpLog.logInfo("AirSharingUtil", "initAirSharing...");
        if (this.playerClient != null) {
            DmsdpLog.logInfo("AirSharingUtil", "Player client already init.");
            return;
        }
        this.initialized = false;
        this.playerClient = PlayerClient.getInstance();
        if (!this.playerClient.init(DmsdpUtils.getContext(), new AirSharingListener((byte) 0))) {
            DmsdpLog.logError("AirSharingUtil", "initPlayerClient failed");
        }
    }

    /**
     * Leaves playerClient null and initialized false in every case, even when no client existed,
     * so the next initAirSharing creates a fresh client.
     */
    public final void deInitAirSharing() {
        DmsdpLog.logInfo("AirSharingUtil", "deInitAirSharing...");
        if (this.playerClient != null) {
            this.playerClient.deInit();
        }
        this.playerClient = null;
        this.initialized = false;
    }

    /**
     * When the client is already connected, a second connect is passed through only for a device
     * whose g is 5. A null device or any other g returns false. With no client, it returns false
     * and clears initialized.
     */
    public final boolean connectDevice(ProjectionDevice projectionDevice) {
        DmsdpLog.logInfo("AirSharingUtil", "connectDevice...");
        if (this.playerClient == null) {
            DmsdpLog.logError("AirSharingUtil", "mPlayerClient is null.");
            this.initialized = false;
            return false;
        } else if (!this.playerClient.isConnected()) {
            return this.playerClient.connectDevice(projectionDevice);
        } else {
            DmsdpLog.logError("AirSharingUtil", "mirracast or dlna is already connected");
            if (projectionDevice == null) {
                DmsdpLog.logError("AirSharingUtil", "project device is null.");
                return false;
            } else if (projectionDevice.g != 5) {
                DmsdpLog.logError("AirSharingUtil", "matebook already connected");
                return false;
            } else {
                return this.playerClient.connectDevice(projectionDevice);
            }
        }
    }

    /**
     * Returns the client's result. With no client, it returns false and clears initialized.
     */
    public final boolean disconnectDevice() {
        DmsdpLog.logInfo("AirSharingUtil", "disconnectDevice...");
        if (this.playerClient != null) {
            return this.playerClient.disconnectDevice();
        }
        DmsdpLog.logError("AirSharingUtil", "mPlayerClient is null.");
        this.initialized = false;
        return false;
    }

    public final boolean isConnected() {
        DmsdpLog.logInfo("AirSharingUtil", "isConnected...");
        if (this.playerClient != null) {
            return this.playerClient.isConnected();
        }
        DmsdpLog.logError("AirSharingUtil", "mPlayerClient is null.");
        this.initialized = false;
        return false;
    }

    /**
     * Polls initialized every 100 ms. It logs every 10 polls (about once a second). At poll 50
     * (about 5 s) it releases and rebuilds the client once. At poll 100 (about 10 s) it releases
     * the client and gives up. An interrupt also ends the wait. Any exit without success releases
     * the client, so a false result always leaves playerClient null.
     */
    public final boolean waitForPlayerClientInit() {
        DmsdpLog.logInfo("AirSharingUtil", "waitForPlayerClientInit start: " + this.initialized);
        if (this.playerClient == null) {
            initAirSharing();
        }
        int i = 0;
        while (!this.initialized) {
            if (i > 0 && i % 10 == 0) {
                // Converts the poll count to whole seconds; for example, i = 30 logs 3s.
                DmsdpLog.logInfo("AirSharingUtil", "waitForPlayerClientInit time: " + ((i * 100) / 1000) + "s");
            }
            if (i == 50) {
                if (this.playerClient != null) {
                    DmsdpLog.logDebug("AirSharingUtil", "before retry init PlayerClient, deInit it");
                    this.playerClient.deInit();
                    this.playerClient = null;
                }
                initAirSharing();
            }
            if (i >= 100) {
                DmsdpLog.logError("AirSharingUtil", "waitForPlayerClientInit timeout!!");
                // The client is released here on timeout, so the release step after the
                // loop skips it.
                if (this.playerClient != null) {
                    this.playerClient.deInit();
                }
                this.playerClient = null;
                break;
            }
            try {
                Thread.sleep(100);
                i++;
            } catch (InterruptedException e) {
                DmsdpLog.logErrorWithException("AirSharingUtil", "waitForPlayerClientInit error", e);
                break;
            }
        }
        DmsdpLog.logInfo("AirSharingUtil", "waitForPlayerClientInit end. result: " + this.initialized);
        if (!this.initialized && this.playerClient != null) {
            DmsdpLog.logDebug("AirSharingUtil", "PlayerClientInit false, deInit it");
            this.playerClient.deInit();
            this.playerClient = null;
        }
        return this.initialized;
    }

    /**
     * Used by onEvent 3100 for the whole projection. Windowed sessions attach the processor to
     * their own cast session instead.
     */
    public final void registerProcessorListener(IRemoteCtrlEventProcessor processor) {
        DmsdpLog.logInfo("AirSharingUtil", "registerProcessorListener...");
        if (this.playerClient != null) {
            this.playerClient.setRemoteCtrlEventProcessor(processor);
        } else {
            DmsdpLog.logError("AirSharingUtil", "mPlayerClient is null");
            this.initialized = false;
        }
    }

    /**
     * True only when the client's answer to the TRANSFER_MODE_SOFTBUS query has a equal to 1. With
     * no client, it returns false and clears initialized.
     */
    public final boolean isSoftbusTransferReady() {
        if (this.playerClient != null) {
            return this.playerClient.queryCapability(ERequestedCapability.TRANSFER_MODE_SOFTBUS).a == 1;
        } else {
            DmsdpLog.logError("AirSharingUtil", "mPlayerClient is null");
            this.initialized = false;
            return false;
        }
    }

    /**
     * Each window gets its own listener, registered on the virtual display and keyed by window
     * name, so onEvent can trace its events back to the window. Reusing a window name replaces the
     * map entry, and lookups then find only the newer listener.
     */
    public final void addSession(VirtualDisplay virtualDisplay, String windowName) {
        AirSharingListener session = new AirSharingListener((byte) 0);
        virtualDisplay.registerListener(session);
        this.sessionMap.put(windowName, session);
    }
}
