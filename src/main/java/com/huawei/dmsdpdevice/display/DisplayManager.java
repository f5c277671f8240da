/*
 * Runs the receiving side of a screen projection. It learns the peer from channel events and gets
 * a stream port from session packets. It then builds a ProjectionDevice and asks the shared player
 * client to connect, play, pause or disconnect. Peer packets, channel closes, remote-control
 * input, timeouts and player callbacks all become messages for one handler on a dedicated
 * HandlerThread, which processes them one at a time. Display geometry and decoder settings are
 * re-read from local device properties whenever a connection or play starts. The handler thread
 * and the module-service calls share these fields without locking. One supported order is channel
 * event 3, then a packet with command 101 (connect), then startModuleService (play plus a
 * 20-second timeout), then pause or a channel close.
 */
package com.huawei.dmsdpdevice.display;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.view.WindowManager;

import com.json.core.JsonObject;
import com.google.common.eventbus.Subscribe;
import com.huawei.common.channel.ChannelEvent;
import com.huawei.common.channel.PacketUtil;
import com.huawei.common.controller.ModuleServiceController;
import com.huawei.common.crypto.SessionKeyStore;
import com.huawei.common.domain.InnerDMSDPDevice;
import com.huawei.common.domain.ServiceInfo;
import com.huawei.common.util.CommonUtil;
import com.huawei.common.util.DeviceIdConverter;
import com.huawei.common.util.DmsdpLog;
import com.huawei.common.util.radar.RadarUtils;
import com.huawei.dmsdpdevice.channel.ChannelManagerAgent;
import com.huawei.dmsdpdevice.session.SessionManagerAgent;
import com.huawei.dmsdpdevice.control.LocalInfoCollector;
import com.huawei.dmsdpdevice.control.ProfileManager;
import com.huawei.dmsdpdevice.controller.ReceiverManager;
import com.huawei.dmsdpdevice.display.refresh.RefreshManager;
import com.huawei.common.session.SessionManager;
import com.huawei.dmsdpdevice.airsharing.AirSharingClientUtil;
import com.huawei.dmsdpdevice.airsharing.UtilAgent;
import com.huawei.hisightsdk.CapabilityResponse;
import com.huawei.hisightsdk.HiSightCapability;
import com.huawei.hisightsdk.IDisplayInfoChangeProcessor;
import com.huawei.hisightsdk.IRemoteCtrlEventProcessor;
import com.huawei.hisightsdk.ProjectionDevice;
import com.huawei.hisightsdk.RequestedCapability;

import java.util.Locale;

/**
 * Process-wide singleton that maps the module-service lifecycle onto the player client; every
 * entry point either acts directly on projectionDevice or posts to the handler.
 */
public final class DisplayManager implements ModuleServiceController {
    /**
     * Message codes switched on by DisplayMsgHandler.handleMessage; each must stay distinct
     * because msg.what is the only thing that selects a case.
     */
    private static final int MSG_AIRSHARING_DEVICE_DISCONNECTED = 1;

    private static final int MSG_CONNECT_PROJECTION_DONE = 3;

    private static final int MSG_DISCONNECT_PROJECTION_DONE = 5;

    private static final int MSG_GET_CONTROL_COMMAND = 7;

    private static final int MSG_GET_HISIGHT_PORT = 2;

    private static final int MSG_GET_TEMP_ID = 8;

    private static final int MSG_PROJECTION_PLAYED = 4;

    /**
     * Posted with a delay by startProjection as a start timeout and removed by cancelStartTimeout;
     * if it is still queued when the delay ends, the handler reports a play failure for
     * connectingDevice.
     */
    private static final int MSG_PROJECTION_PLAY_FAILED = 9;

    private static final int MSG_PROJECTION_VIDEO_FRAME_COLOR_MODE = 12;

    private static final int MSG_PROJECTION_VIDEO_FRAME_STATISTICS = 10;

    private static final int MSG_DECODE_PROJECTION_DONE = 11;

    private static final String TAG = "AGENT_DisplayManager";

    private static final String HANDLER_TAG = "AGENT_DisplayMsgHandler";

    private static final String AIR_SHARING_TAG = "AirSharingClientUtil";

    /**
     * Delay in milliseconds before the queued play-failed message fires, so a play that is neither
     * paused nor cancelled within 20 seconds is reported as failed.
     */
    private static final int TIMEOUT_ALL_MEDIACASTSERVICE_INIT = 20000;

    /**
     * Guarded by the synchronized getInstance; there is no reset, so the handler thread and
     * listeners live for the process.
     */
    private static DisplayManager instance;

    /**
     * Set by channel event 3 and moved into pendingDevice when that device's channel closes; most
     * handler cases report their outcome against this device, so a null here means the report goes
     * to a null device.
     */
    public InnerDMSDPDevice connectingDevice;
    /**
     * Comes from channel event 1 and later selects which local host address is given to the
     * projection device as its host IP.
     */
    private int channelType;

    /**
     * Defaults for the sink layout (1920 by 720 at 0,0); updateDisplayParams overwrites each one
     * only when the matching property is present, so a missing property keeps the last value seen.
     */
    private int displayWidth = 1920;

    /**
     * Public so callers outside this class can post or cancel on the same queue; built in the
     * constructor and never replaced.
     */
    public DisplayMsgHandler handler;

    private int displayHeight = 720;
    private int displayLeft = 0;
    private int displayTop = 0;
    /**
     * Read only by the disconnect-done case: the value 10 keeps the player client alive across the
     * disconnect; any other value tears the client down, and the field is reset to 0 in either
     * case.
     */
    public int projectionState = 0;

    /**
     * Remembers the device whose channel closed while it was connecting, so the later
     * disconnect-done report still has a target after connectingDevice was cleared.
     */
    private InnerDMSDPDevice pendingDevice;

    /**
     * Null until the first updateDisplayParams; each call replaces it with a fresh object, and the
     * port-message case passes it to the player before connecting.
     */
    private HiSightCapability capability = null;

    /**
     * Non-null only from a handled port message until disconnect-done; start, pause, resume and
     * stop all fail with -1 while it is null.
     */
    private ProjectionDevice projectionDevice;

    /**
     * Assigned from outside; startProjection and applyDisplayParams do nothing until it is set,
     * and it is handed to the player before every play.
     */
    public Surface surface;

    /**
     * Business of the device whose projection is starting, set when the player reports it started.
     */
    public int businessId;

    /**
     * Supplies the local host address for the channel type picked by channel event 1.
     */
    private ChannelManagerAgent sessionHelper;

    private SessionManager session;

    /**
     * The handler thread is started before the data listener is registered, so packets arriving
     * straight after registration already have a looper to post to.
     */
    private DisplayManager() {
        DmsdpLog.logDebug(TAG, "init");
        UtilAgent.getSharedInstance().register(this);

        HandlerThread handlerThread = new HandlerThread(
                DisplayMsgHandler.class.getSimpleName());
        handlerThread.start();
        this.handler = new DisplayMsgHandler(handlerThread.getLooper());
        this.sessionHelper = ChannelManagerAgent.getInstance();

        session = SessionManagerAgent.getInstance();
        // Runs on whatever thread the session layer delivers data on; it only parses and posts, so
        // connection work always happens on the handler thread. Only data type 5 is received here.
        session.registerDeviceDataListener(5, (deviceId, businessId, data) -> {
            InnerDMSDPDevice device = ProfileManager.ProfileManagerHolder.getInstance().devices.get(deviceId);
            if (device == null) {
                DmsdpLog.logError(TAG, "onDataReceived error : device is null");
                return;
            }
            PacketUtil.PacketHeader header = PacketUtil.parseHeader(data, 0);
            // Rejects packets whose header claims more bytes than were received; otherwise the
            // payload array size would be negative.
            if (data.length - header.length < 0) {
                DmsdpLog.logError(TAG, "invalid array length");
                return;
            }
            // Strips the outer header, so a 20-byte packet with an 8-byte header yields a 12-byte
            // payload.
            byte[] realData = new byte[data.length - header.length];
            UtilAgent.safeArrayCopy(data, header.length, realData, 0,
                    data.length - header.length);
            DmsdpLog.logInfo(TAG, "onDataReceived. cmd:" + header.cmd);

            // Only command 101 is acted on; other commands are logged and dropped.
            if (header.cmd == 101) {
                // the inner packet carries the HiSight port
                PacketUtil.PacketHeader packageHeader = PacketUtil.parseHeader(realData, 0);
                // The inner header's cmd field carries the port number, which travels as arg1 with
                // the source device as obj.
                postEventWithArg(MSG_GET_HISIGHT_PORT, packageHeader.cmd, device);
            }
        });

        // The player client is set up early only when multi-screen or HDR is enabled; otherwise
        // the port-message case has to find it ready later.
        if (UtilAgent.isMultiScreenEnabled() || UtilAgent.isHdrEnabled()) {
            AirSharingClientUtil.getInstance().initClient();
        }
    }

    /**
     * Lazy creation under the class lock; the first caller pays for starting the handler thread
     * and registering listeners.
     */
    public static synchronized DisplayManager getInstance() {
        if (instance == null) {
            instance = new DisplayManager();
        }
        return instance;
    }

    /**
     * Both arguments are ignored; the result depends only on whether startProjection could hand
     * the surface to the player and start playback.
     */
    @Override
    public final int startModuleService(ServiceInfo service, int serviceType) {
        if (startProjection()) {
            return 0;
        } else {
            return -1;
        }
    }

    /**
     * Fails with -1 when there is no projection device, no player client, or the player refuses to
     * pause. Only a successful pause removes the pending start timeout, so a paused session is not
     * later reported as a play failure.
     */
    @Override
    public final int pauseModuleService(ServiceInfo service, int serviceType) {
        boolean result;
        if (projectionDevice != null) {
            AirSharingClientUtil clientUtil = AirSharingClientUtil.getInstance();
            DmsdpLog.logInfo(AIR_SHARING_TAG, "pause...");
            if (clientUtil.playerClient != null) {
                result = clientUtil.playerClient.pause(projectionDevice);
            } else {
                DmsdpLog.logError(AIR_SHARING_TAG, "mPlayerClient is null");
                // Marks the client as uninitialised so the next init attempt starts from scratch.
                clientUtil.playerInited = false;
                result = false;
            }
        } else {
            result = false;
        }
        if (result) {
            cancelStartTimeout();
            return 0;
        } else {
            return -1;
        }
    }

    /**
     * Goes through the same path as start, so a resume sets the surface again and arms a new
     * 20-second timeout.
     */
    @Override
    public final int resumeModuleService(ServiceInfo service, int serviceType) {
        if (startProjection()) {
            return 0;
        } else {
            return -1;
        }
    }

    /**
     * Accepts every request without doing any work here; connection setup is driven by channel
     * events and session packets instead.
     */
    @Override
    public final int requestModuleService(InnerDMSDPDevice device, int serviceType) {
        return 0;
    }

    /**
     * Only asks the player to disconnect; projectionDevice stays set here and is cleared only by
     * the disconnect-done case.
     */
    @Override
    public final int stopModuleService(ServiceInfo service, int serviceType) {
        boolean result = projectionDevice != null
                ? AirSharingClientUtil.getInstance().disconnectDevice(projectionDevice) : false;
        if (result) {
            return 0;
        } else {
            return -1;
        }
    }
    /**
     * Re-reads the layout properties and pushes position and size to the player for a running
     * projection; it is skipped until both a projection device and a surface exist.
     */
    public final void applyDisplayParams() {
        if (projectionDevice == null || surface == null) {
            return;
        }
        updateDisplayParams();
        AirSharingClientUtil.getInstance()
                .setSinkPlayerParameters(displayWidth, displayHeight, displayLeft, displayTop);
    }

    /**
     * Order matters: the surface must be accepted before play, and the geometry is pushed only
     * after play succeeds. The timeout is armed only on success, so a failed play returns false
     * without a queued failure report.
     */
    private boolean startProjection() {
        if (projectionDevice == null || surface == null) {
            return false;
        }
        if (!AirSharingClientUtil.getInstance().setHiSightSurface(surface)) {
            DmsdpLog.logError(TAG, "set hisight surface failed");
            return false;
        }
        boolean ret = AirSharingClientUtil.getInstance().play(projectionDevice);
        if (ret) {
            updateDisplayParams();
            AirSharingClientUtil.getInstance()
                    .setSinkPlayerParameters(displayWidth, displayHeight, displayLeft, displayTop);
            // Each successful start or resume queues another delayed message; cancelStartTimeout
            // removes every queued copy at once.
            handler.sendMessageDelayed(handler.obtainMessage(MSG_PROJECTION_PLAY_FAILED, null),
                    TIMEOUT_ALL_MEDIACASTSERVICE_INIT);
        }
        return ret;
    }

    /**
     * Static so the handler can push the capability without the instance. With no player client,
     * the capability is dropped and the client is marked uninitialised.
     */
    public static void setCapability(HiSightCapability capability) {
        DmsdpLog.logInfo(TAG, "set capability with:" + capability);
        AirSharingClientUtil clientUtil = AirSharingClientUtil.getInstance();
        DmsdpLog.logInfo(AIR_SHARING_TAG, "setHiSightCapability...");
        if (clientUtil.playerClient == null) {
            DmsdpLog.logError(AIR_SHARING_TAG, "mPlayerClient is null");
            clientUtil.playerInited = false;
            return;
        }
        clientUtil.playerClient.setCapability(capability);
    }

    /**
     * Uses the real metrics of the default display, which report the full panel size. When the
     * window service is unavailable, it falls back to a default DisplayCapability.
     */
    public static DisplayCapability getDisplayInfo() {
        DisplayMetrics metrics = new DisplayMetrics();
        Object windowManager =
                UtilAgent.getContext().getSystemService("window");
        // The instanceof test also handles a null service, which then takes the error branch
        // below.
        WindowManager wm = (windowManager instanceof WindowManager)
                ?
                (WindowManager) windowManager : null;

        if (wm == null) {
            DmsdpLog.logError(TAG, "window manager is null");
            return new DisplayCapability();
        } else {
            wm.getDefaultDisplay().getRealMetrics(metrics);
            return new DisplayCapability(metrics.density, metrics.widthPixels,
                    metrics.heightPixels);
        }
    }

    /**
     * Decodes the bytes as UTF-8 and forwards them with the event type; returns false without
     * forwarding when no player client exists.
     */
    public static boolean inputJsonData(int type, byte[] data) {
        DmsdpLog.logInfo(TAG, "inputJsonDataForCast with event:" + type);
        AirSharingClientUtil clientUtil = AirSharingClientUtil.getInstance();
        DmsdpLog.logInfo(AIR_SHARING_TAG, "input jsonData for cast...");
        if (clientUtil.playerClient == null) {
            DmsdpLog.logError(AIR_SHARING_TAG, "mPlayerClient is null");
            clientUtil.playerInited = false;
            return false;
        }
        String jsonData = CommonUtil.bytesToUtf8String(data);
        return clientUtil.playerClient.inputJsonDataForCast(type, jsonData);
    }

    /**
     * Every case runs on the dedicated looper, so fields such as projectionDevice and
     * connectingDevice change in posting order relative to each other.
     */
    public class DisplayMsgHandler extends Handler {

        DisplayMsgHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            Object obj = msg.obj;
            Object arg0 = obj;
            String info;
            switch (msg.what) {
                // Posted after a channel close; asks the player to drop the projection without
                // clearing local state, which the disconnect-done case handles.
                case MSG_AIRSHARING_DEVICE_DISCONNECTED:
                    if (projectionDevice != null) {
                        AirSharingClientUtil.getInstance()
                                .disconnectDevice(projectionDevice);
                    } else {
                        DmsdpLog.logError(HANDLER_TAG, "projection device is already disconnected");
                    }
                    break;
                // Reached only when the start timeout was not cancelled in time.
                case MSG_PROJECTION_PLAY_FAILED:
                    DmsdpLog.logInfo(HANDLER_TAG, "handleProjectionPlayFailed");
                    ChannelManagerAgent.sendProjectPlayFailedEvent(connectingDevice);
                    break;
                case MSG_CONNECT_PROJECTION_DONE:
                    DmsdpLog.logDebug(HANDLER_TAG, "handleConnectProjectionDone");
                    ChannelManagerAgent.sendProjectConnectEvent(connectingDevice, 1);
                    break;
                case MSG_PROJECTION_PLAYED:
                    DmsdpLog.logDebug(HANDLER_TAG, "handleProjectionPlayed");
                    ChannelManagerAgent.sendProjectPlayEvent(connectingDevice);
                    break;
                // Tears down the player client unless projectionState is 10, then clears local
                // projection state. The reason text is sent to connectingDevice, or to
                // pendingDevice when the channel already closed; info is null when obj is not a
                // String.
                case MSG_DISCONNECT_PROJECTION_DONE:
                    info = (arg0 instanceof String) ? (String) arg0 : null;
                    DmsdpLog.logDebug(HANDLER_TAG, "handleDisconnectProjectionDone");
                    if (projectionState != 10) {
                        AirSharingClientUtil clientUtil = AirSharingClientUtil.getInstance();
                        DmsdpLog.logInfo(AIR_SHARING_TAG, "deInitAirSharingClient...");
                        if (clientUtil.playerClient != null) {
                            clientUtil.playerClient.deinit();
                        }
                        clientUtil.playerClient = null;
                        clientUtil.playerInited = false;
                        clientUtil.displayCastOn = false;
                        clientUtil.displayCastState = 0;
                    }
                    projectionState = 0;
                    projectionDevice = null;
                    if (connectingDevice != null) {
                        ChannelManagerAgent.sendDisconnectInfoEvent(connectingDevice, info);
                    } else {
                        ChannelManagerAgent.sendDisconnectInfoEvent(pendingDevice, info);
                    }
                    pendingDevice = null;
                    break;

                // Carries input posted by RemoteCtrlEventProcessor; the bundle's event type and
                // bytes are routed to receivers of connectingDevice's business.
                case MSG_GET_CONTROL_COMMAND:
                    Bundle remoteCtrlData = arg0 instanceof Bundle ? (Bundle) arg0 : null;
                    DmsdpLog.logDebug(HANDLER_TAG, "receive data from remote device");
                    if (remoteCtrlData == null) {
                        break;
                    }
                    try {
                        int getEventType = remoteCtrlData.getInt("KEY.EVENT.TYPE");
                        byte[] getData = remoteCtrlData.getByteArray("SESSION.DATA.ARRAY");

                        DmsdpLog.logDebug(HANDLER_TAG, "remoteCtrlData.getByteArray, eventType:" + getEventType + ", data:" + (getData == null));
                        if (getData != null) {
                            onEventReceived(connectingDevice, getEventType, getData);
                        }
                    } catch (ArrayIndexOutOfBoundsException e) {
                        DmsdpLog.logError(HANDLER_TAG, "handleMessage ERROR:" + e.getLocalizedMessage());
                    }
                    break;
                // Turns arg1 into a byte array and dispatches it as event type 13 for
                // connectingDevice.
                case MSG_GET_TEMP_ID:
                    byte[] temp = UtilAgent.intToBytes(msg.arg1);
                    onEventReceived(connectingDevice, 13, temp);
                    break;
                // Port from a peer packet: validates the session key, waits for the player client,
                // rebuilds and pushes the capability, builds projectionDevice for the peer's
                // business, then connects. Each failed check returns before projectionDevice or
                // the player is touched, except the soft-bus check.
                case MSG_GET_HISIGHT_PORT:
                    if (obj instanceof InnerDMSDPDevice) {
                        InnerDMSDPDevice device = (InnerDMSDPDevice) (obj);
                        int port = msg.arg1;

                        if (device == null) {
                            DmsdpLog.logError(HANDLER_TAG, "device is null");
                            return;
                        }

                        SessionKeyStore keyStore = SessionKeyStore.getInstance();
                        byte[] key = keyStore.getSessionKey(device.deviceId, device.businessId);
                        // The session key must be at least 16 bytes; only the first 16 are used as
                        // the stream token below.
                        if (key == null || key.length < 16) {
                            DmsdpLog.logError(HANDLER_TAG, "invalid key");
                            return;
                        }

                        if (!AirSharingClientUtil.getInstance().waitForPlayerClientInit()) {
                            DmsdpLog.logError(HANDLER_TAG, "AirSharingClient init failed because of timeout.");
                            return;
                        }
                        DmsdpLog.logWarning(HANDLER_TAG, "receive hisight port complete");

                        // Properties are refreshed and the new capability is pushed before
                        // connecting, so the player negotiates with current settings.
                        updateDisplayParams();
                        setCapability(capability);

                        String remoteIp = device.localIp;
                        String localIp = sessionHelper.getChannelHost(channelType);
                        DmsdpLog.logInfo(HANDLER_TAG, "connectProjectionDevice. localIp:"
                                + UtilAgent.maskSensitive(localIp)
                                + " remoteIp:" + UtilAgent.maskSensitive(remoteIp));

                        // The business id picks the constructor's third argument: 3 and 7 give 5,
                        // 4 gives 8, and any other id gives 4. Only business 3 also sets subType
                        // 51 and checks soft-bus transfer.
                        if (device.businessId == 3) {
                            projectionDevice = new ProjectionDevice("HiSightSink",
                                    "HiSightSink", 5);
                            projectionDevice.subType = 51;

                            // A soft-bus peer needs the player to report support (result 1);
                            // otherwise a not-supported event goes to connectingDevice and the
                            // case returns without connecting.
                            if (device.isSoftBus()) {
                                AirSharingClientUtil clientUtil = AirSharingClientUtil.getInstance();
                                boolean isSupportSoftBus;
                                if (clientUtil.playerClient == null) {
                                    DmsdpLog.logError(AIR_SHARING_TAG, "mPlayerClient is null");
                                    clientUtil.playerInited = false;
                                    isSupportSoftBus = false;
                                } else {
                                    CapabilityResponse response = clientUtil.playerClient
                                            .requestCapability(RequestedCapability.TRANSFER_MODE_SOFTBUS);
                                    isSupportSoftBus = response != null && response.result == 1;
                                }
                                if (!isSupportSoftBus) {
                                    DmsdpLog.logError(HANDLER_TAG,
                                            "connectDevice fail because cast plus doesn't support softBus.");
                                    ChannelManagerAgent.sendNotSupportSoftBusEvent(connectingDevice, 1);
                                    return;
                                }
                                DmsdpLog.logDebug(HANDLER_TAG, "isSupportSoftBus: true");
                                projectionDevice.transferMode = 1;
                                // For a paired device, the projection device id becomes the outer
                                // id from the converter, which the radar report below also uses.
                                if (device.isPaired()) {
                                    String networkId = DeviceIdConverter.InstanceHolder.getInstance().getOuterDeviceId(device.deviceId);
                                    DmsdpLog.logDebug(HANDLER_TAG, "get networkId : " + CommonUtil.maskSensitive(networkId));
                                    projectionDevice.deviceId = networkId;
                                }
                            } else {
                                DmsdpLog.logDebug(HANDLER_TAG, "isSupportSoftBus: false");
                            }
                        } else if (device.businessId == 4) {
                            projectionDevice = new ProjectionDevice("HiSightSink",
                                    "HiSightSink", 8);
                        } else if (device.businessId == 7) {
                            projectionDevice = new ProjectionDevice("HiSightSink",
                                    "HiSightSink", 5);
                        } else {
                            projectionDevice = new ProjectionDevice("HiSightSink",
                                    "HiSightSink", 4);
                        }

                        projectionDevice.setHostIp(localIp);
                        projectionDevice.setPeerIp(remoteIp);
                        projectionDevice.setSocketPort(port);

                        // For example, a 32-byte key gives its first 16 bytes as the token, while
                        // an exactly 16-byte key is used as is.
                        if (key.length > 16) {
                            byte[] tk = new byte[16];
                            UtilAgent.safeArrayCopy(key, 0, tk, 0, 16);
                            projectionDevice.setToken(tk);
                        } else {
                            projectionDevice.setToken(key);
                        }

                        // The connect-start report uses connectingDevice's business id, which can
                        // differ from that of the packet's device.
                        if (connectingDevice == null) {
                            DmsdpLog.logError(HANDLER_TAG, "connecting device is null, no need to report");
                        } else {
                            RadarUtils.RadarInfo radarInfo = new RadarUtils.RadarInfo(RadarUtils.Scene.SCENCE_SINK,
                                    RadarUtils.BizStage.DMSDP_AIRSHARING,
                                    RadarUtils.RadarStage.DMSDP_AIRSHARING_CONNECT_START,
                                    RadarUtils.StageResult.RES_IDLE, true);
                            radarInfo.setLocalIp(localIp);
                            radarInfo.setPeerIp(remoteIp);
                            radarInfo.setNetId(projectionDevice.deviceId);
                            radarInfo.report(connectingDevice.businessId);
                        }

                        AirSharingClientUtil clientUtil = AirSharingClientUtil.getInstance();
                        ProjectionDevice targetDevice = projectionDevice;
                        DmsdpLog.logInfo(AIR_SHARING_TAG, "connectDevice...");
                        if (clientUtil.playerClient == null) {
                            DmsdpLog.logError(AIR_SHARING_TAG, "mPlayerClient is null.");
                            clientUtil.playerInited = false;
                            return;
                        }
                        // Display casting is flagged before connecting; the connect result is only
                        // logged, and this case posts no follow-up message.
                        clientUtil.setDisplayCast(true);
                        DmsdpLog.logInfo(AIR_SHARING_TAG,
                                "connectDevice result:" + clientUtil.playerClient.connectDevice(targetDevice));
                    }
                    break;
                // Frame statistics and the two cases below forward the player's text to
                // connectingDevice; a non-String obj is logged or dropped.
                case MSG_PROJECTION_VIDEO_FRAME_STATISTICS:
                    info = arg0 instanceof String ? (String) arg0 : null;
                    if (info != null) {
                        DmsdpLog.logInfo(HANDLER_TAG, "handleProjectionVideoFrameStatistics");
                        ChannelManagerAgent.sendProjectionVideoFrameStatisticsEvent(connectingDevice, info);
                    } else {
                        DmsdpLog.logError(HANDLER_TAG, "projection video frame statistics data is null.");
                    }
                    break;
                // Decode-done text is forwarded as an encode-info event, and null text is silently
                // ignored.
                case MSG_DECODE_PROJECTION_DONE:
                    info = arg0 instanceof String ? (String) arg0 : null;
                    if (info != null) {
                        DmsdpLog.logDebug(HANDLER_TAG, "handleDecodeProjectionDone");
                        ChannelManagerAgent.sendEncodeInfoEvent(connectingDevice, info);
                    }
                    break;
                case  MSG_PROJECTION_VIDEO_FRAME_COLOR_MODE:
                    info = arg0 instanceof String ? (String) arg0 : null;
                    if (info != null) {
                        DmsdpLog.logInfo(HANDLER_TAG, "handle projection video frame color mode");
                        DmsdpLog.logInfo(HANDLER_TAG, "handleProjectionVideoFrameColorMode");
                        ChannelManagerAgent.sendProjectionVideoFrameColorModeEvent(connectingDevice, info);
                    } else {
                        DmsdpLog.logError(HANDLER_TAG, "projection video frame color mode data is null.");
                    }
                    break;
            default:
                break;
            }
        }

    }

    /**
     * Binder stub, so calls arrive on binder threads and dispatch synchronously to receivers,
     * without the handler. Returns 0 on success, -2 for bad input and -4 when dispatch fails.
     */
    public final class DisplayInfoChangeProcessor extends IDisplayInfoChangeProcessor.Stub {

        public DisplayInfoChangeProcessor() {
        }

        @Override
        public final int updateDisplayInfo(int eventType, int length, byte[] data) {
            if (length == 0 || data == null || length != data.length) {
                DmsdpLog.logError(TAG, "process data or data length is invalid");
                return -2;
            }

            // Maps event types to business and packet type: 0 to 3/21, 2 to 4/50, 3 to 4/41; type
            // 1 is a frame-time update handled locally.
            switch (eventType) {
                case 0:
                    return dispatchDisplayEvent(3, 21, data);
                case 1:
                    return handleFrameTime(data);
                case 2:
                    return dispatchDisplayEvent(4, 50, data);
                case 3:
                    return dispatchDisplayEvent(4, 41, data);
                default:
                    DmsdpLog.logError(TAG, "process data eventType is invalid, eventType: "
                            + eventType);
                    return -2;
            }
        }

        /**
         * Dispatches with no device, so receivers get only the business id, packet type and bytes;
         * any non-zero dispatch result becomes -4.
         */
        private static int dispatchDisplayEvent(int businessId, int packetType, byte[] data) {
            DmsdpLog.logDebug(TAG, "processDisplayInfoChange, businessId = " + businessId);
            if (0 !=
                ReceiverManager.getInstance().dispatchDataReceive(businessId, null,
                    packetType, data)) {
                DmsdpLog.logError(TAG, "input device add receiverList is empty");
                return -4;
            }
            return 0;
        }

        /**
         * Needs JSON containing both frameTime and currentTime as longs, but forwards only
         * frameTime. For example, {"frameTime":123,"currentTime":456} sends 123 to the refresh
         * manager, while a missing key or a NumberFormatException yields -2.
         */
        private static int handleFrameTime(byte[] data) {
            JsonObject object = UtilAgent.parseJsonObject(data);
            if (object == null) {
                DmsdpLog.logError(TAG, "invalid data format, not json. data length: " + data.length);
                return -2;
            }
            if (!object.containsKey("frameTime")
                || !object.containsKey("currentTime")) {
                DmsdpLog.logError(TAG, "invalid data format, error key. ");
                return -2;
            }

            try {
                long frameTime = object.getLongValue("frameTime");
                // only checked for a valid long value
                object.getLongValue("currentTime");
                RefreshManager.getInstance().sendTimestamp(frameTime);
            } catch (NumberFormatException e) {
                DmsdpLog.logError(TAG, "invalid data format, value not long.");
                return -2;
            }
            return 0;
        }
    }

    /**
     * Binder stub that accepts only event type 2. It wraps the bytes in a Bundle tagged with event
     * type 8 and queues it for the handler, so 0 means accepted, not yet delivered.
     */
    public final class RemoteCtrlEventProcessor extends IRemoteCtrlEventProcessor.Stub {

        public RemoteCtrlEventProcessor() {
        }

        @Override
        public  final int dispatchEvent(int eventType, int length, byte[] bytes)
            throws RemoteException {
            DmsdpLog.logDebug(TAG, "process eventType:" + eventType + ",len:" + length);
            if (eventType != 2) {
                DmsdpLog.logError(TAG, "process data type is invalid");
                return -2;
            }

            if (length == 0 || bytes == null || length != bytes.length) {
                DmsdpLog.logError(TAG, "process data or data length is invalid");
                return -2;
            }

            Bundle data = new Bundle();
            data.putInt("KEY.EVENT.TYPE", 8);
            data.putByteArray("SESSION.DATA.ARRAY", bytes);
            postEvent(MSG_GET_CONTROL_COMMAND, data);
            return 0;
        }
    }

    /**
     * Event-bus subscriber that handles only type-1 events: event 1 records the channel type,
     * event 3 records the connecting device, and event 4 handles a channel close.
     */
    @Subscribe
    public final void onChannelEvent(ChannelEvent event) {
        if (event == null) {
            DmsdpLog.logError(TAG, "handleChannelEvent. event is null");
            return;
        }

        if (event.type != 1) {
            return;
        }

        DmsdpLog.logInfo(TAG, String.format(Locale.ENGLISH, "onChannelEvent event=%d obj=%s",
            event.event, event.data));

        switch (event.event) {
            case 1:
                channelType = event.param;
                break;
            case 3:
                connectingDevice = event.device;
                break;
            case 4:
                // When both devices are known, only a case-insensitive id match triggers a
                // disconnect. If either is null, the disconnect happens unconditionally, and
                // pendingDevice may then become null.
                if (event.device != null && connectingDevice != null) {
                    DmsdpLog.logInfo(TAG, "connecting device id: " +
                        UtilAgent.maskSensitive(connectingDevice.deviceId)
                            + "channel close device id: " +
                            UtilAgent.maskSensitive(event.device.deviceId));
                    if (event.device.deviceId.
                        equalsIgnoreCase(connectingDevice.deviceId)) {
                        pendingDevice = connectingDevice;
                        connectingDevice = null;
                        postEvent(MSG_AIRSHARING_DEVICE_DISCONNECTED, event.device);
                    } else {
                        DmsdpLog.logInfo(TAG, "device id not match projection device");
                    }
                } else {
                    pendingDevice = connectingDevice;
                    connectingDevice = null;
                    postEvent(MSG_AIRSHARING_DEVICE_DISCONNECTED, event.device);
                }
                break;
            default:
                break;
        }
    }

    /**
     * obtainMessage(what, obj) leaves arg1 at 0, so cases that read arg1 must be posted with
     * postEventWithArg.
     */
    public final void postEvent(int msgType, Object obj) {
        handler.sendMessage(handler.obtainMessage(msgType, obj));
    }

    /**
     * arg2 is fixed at -1 and no handler case reads it.
     */
    public final void postEventWithArg(int msgType, int arg, Object obj) {
        handler.sendMessage(handler.obtainMessage(msgType, arg,
                -1, obj));
    }

    /**
     * Requires a non-null capability, which updateDisplayParams creates just before calling here.
     * Each property overrides its field only when present, so a property actually stored as -1
     * counts as absent.
     */
    private void loadDisplayParams() {

        int videoProcThreadsNum = getIntParam(1015);
        if (videoProcThreadsNum != -1) {
            capability.videoProcThreadNum = videoProcThreadsNum;
        }

        int videoTunnelPlay = getIntParam(1018);
        if (videoTunnelPlay != -1) {
            capability.useVideoTunnelPlay = videoTunnelPlay;
        }

        int transTimeThres = getIntParam(1019);
        if (transTimeThres != -1) {
            capability.frameTransTimeThres = transTimeThres;
        }

        int widthAlignNum = getIntParam(1020);
        if (widthAlignNum != -1) {
            capability.widthAlignment = widthAlignNum;
        }

        int heightAlignNum = getIntParam(1021);
        if (heightAlignNum != -1) {
            capability.heightAlignment = heightAlignNum;
        }

        int colorAspects = getIntParam(1028);
        if (colorAspects != -1) {
            capability.videoColorAspects = colorAspects;
        }

        int sourceRegionInfo = getIntParam(1029);
        if (sourceRegionInfo != -1) {
            capability.sourceRegionInfo = sourceRegionInfo;
        }

        // In legacy mode, property 1024 only switches on a media-format key and its value is
        // ignored; otherwise the value becomes hdrInfo.
        int hdrInfo = getIntParam(1024);
        if (hdrInfo != -1) {
            if (UtilAgent.isLegacyModeEnabled()) {
                DmsdpLog.logDebug(TAG, "Set MediaFormatString.");
                capability.mediaFmtCapMap.put("vendor.hisi.fast-output-mode", "true");
            } else {
                capability.hdrInfo = hdrInfo;
            }
        }

        int frameRate = getIntParam(1045);
        if (frameRate != -1) {
            capability.frameRate = frameRate;
        }

        DmsdpLog.logDebug(TAG, "load display params:" + capability);
    }

    /**
     * Geometry fields keep their last value when a property is missing, while the four capability
     * sizes fall back to 0. The capability is replaced outright, so settings applied to the
     * previous object are lost.
     */
    private void updateDisplayParams() {
        int width = getIntParam(1005);
        if (width != -1) {
            displayWidth = width;
        }

        int height = getIntParam(1006);
        if (height != -1) {
            displayHeight = height;
        }

        int left = getIntParam(1007);
        if (left != -1) {
            displayLeft = left;
        }

        int top = getIntParam(1008);
        if (top != -1) {
            displayTop = top;
        }

        int transferWidth = getIntParam(1016);
        if (transferWidth == -1) {
            transferWidth = 0;
        }

        int transferHeight = getIntParam(1017);
        if (transferHeight == -1) {
            transferHeight = 0;
        }

        int screenWidth = getIntParam(1022);
        if (screenWidth == -1) {
            screenWidth = 0;
        }

        int screenHeight = getIntParam(1023);
        if (screenHeight == -1) {
            screenHeight = 0;
        }

        capability = new HiSightCapability(screenWidth, screenHeight,
                transferWidth, transferHeight);
        loadDisplayParams();
    }

    /**
     * Returns -1 when the property is missing, is not an Integer, or the cast fails, which callers
     * treat as not set.
     */
    private static int getIntParam(int paramId) {
        Integer result = -1;
        try {
            Object value =
                LocalInfoCollector.Holder.getInstance().localDevice.getProperty(paramId);
            if (value != null && value instanceof Integer) {
                result = (Integer) value;
            }
        } catch (ClassCastException e) {
            DmsdpLog.logWarning(TAG, "try get display parameters exception:" + e.getMessage());
        }
        return result;
    }

    /**
     * Removes every queued play-failed message, so after a successful pause no earlier start or
     * resume can still report a timeout.
     */
    public final void cancelStartTimeout() {
        if (handler == null) {
            DmsdpLog.logWarning(TAG, "mDisplayMsgHandler is null");
            return;
        }
        if (handler.hasMessages(MSG_PROJECTION_PLAY_FAILED)) {
            handler.removeMessages(MSG_PROJECTION_PLAY_FAILED);
        }
    }

    /**
     * Routes the data to receivers registered for the device's business id; a null device drops
     * the event after logging.
     */
    private static void onEventReceived(InnerDMSDPDevice device, int eventType, byte[] data) {
        DmsdpLog.logDebug(TAG, "onEventReceived, eventType:" + eventType);
        if (device == null) {
            DmsdpLog.logError(TAG, "device is null");
            return;
        }
        ReceiverManager.getInstance().dispatchDataReceive(device.businessId, device, eventType, data);
    }
}
