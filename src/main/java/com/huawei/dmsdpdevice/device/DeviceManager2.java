/*
 * Runs the device side of a device-to-device link: it listens for binary commands on device
 * channel 3, answers with device, service and disconnect packets, and turns channel and session
 * events into ReceiverManager notifications. Inbound packets arrive through onDataReceived, which
 * parses a PacketUtil header and either replies at once or posts a message to
 * DeviceMessageHandler. That handler's single background thread does the sending, bookkeeping and
 * notifying. Channel and session events from @Subscribe methods are filtered and queued to the
 * same thread. connectedDevices and connectTypes, both keyed by device id, hold the shared
 * connection state, and currentDevice is the last device a packet came from, which the disconnect
 * notices address.
 */
package com.huawei.dmsdpdevice.device;

import android.app.ActivityOptions;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.google.common.eventbus.Subscribe;
import com.huawei.common.channel.ChannelEvent;
import com.huawei.common.channel.PacketUtil;
import com.huawei.common.connect.DataPackager;
import com.huawei.common.connect.DeviceConnectManager;
import com.huawei.common.connect.MessageParser;
import com.huawei.common.crypto.SessionKeyStore;
import com.huawei.common.domain.InnerDMSDPDevice;
import com.huawei.common.domain.ServiceInfo;
import com.huawei.common.role.DeviceRole;
import com.huawei.common.session.SessionEvent;
import com.huawei.common.session.callback.IntDeviceDataListener;
import com.huawei.common.util.CommonUtil;
import com.huawei.common.util.DmsdpLog;
import com.huawei.common.util.capability.DeviceCapability;
import com.huawei.common.util.system.DeviceNameUtils;
import com.huawei.common.util.dfx.HieventDeviceError;
import com.huawei.common.util.radar.RadarUtils;
import com.huawei.common.util.radar.RadarUtils.BizStage;
import com.huawei.common.util.radar.RadarUtils.ChannelUsage;
import com.huawei.common.util.radar.RadarUtils.RadarInfo;
import com.huawei.common.util.radar.RadarUtils.RadarStage;
import com.huawei.common.util.radar.RadarUtils.Scene;
import com.huawei.common.util.radar.RadarUtils.StageResult;
import com.huawei.common.version.VersionManager;
import com.huawei.dmsdpdevice.audio.manage.AudioFocusManager;
import com.huawei.dmsdpdevice.audio.manage.VirtualAudioProxy;
import com.huawei.dmsdpdevice.audio.policy.DevicePolicy;
import com.huawei.dmsdpdevice.camera.CameraFacingListener;
import com.huawei.dmsdpdevice.camera.CameraStateManager;
import com.huawei.dmsdpdevice.camera.DeviceFoldHelper;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.CameraHandler;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.androidcamera.AndroidCamera2Handler;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.androidcamera.view.LockScreenNotification;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.interfaces.SinkCameraEventListener;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.util.DpmsUtil;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.util.enumeration.SinkUsingScene;
import com.huawei.dmsdpdevice.channel.ChannelManagerAgent;
import com.huawei.dmsdpdevice.controller.ReceiverManager;
import com.huawei.dmsdpdevice.airsharing.UtilAgent;
import com.huawei.dmsdpdevice.control.LocalInfoCollector;
import com.huawei.dmsdpdevice.control.ProfileManager;
import com.huawei.dmsdpdevice.session.SessionManagerAgent;
import com.huawei.dmsdpdevice.session.jni.DeviceInitPara;

import java.nio.charset.Charset;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Singleton built through DeviceManagerHolder. It implements IntDeviceDataListener so the session
 * layer can deliver channel-3 payloads to onDataReceived.
 */
public final class DeviceManager2 implements IntDeviceDataListener {
    private static final String TAG = "AGENT_DMSDPDeviceManager";
    /**
     * Number of resends allowed after the first send. DeviceDataThread loops while retryCount >=
     * 0, so counts 2, 1 and 0 allow at most three resends of one packet.
     */
    private static final int RETRY_COUNTS = 2;
    /**
     * Wait in milliseconds before each ACK check. An update that is never acknowledged is resent
     * at about 1, 2 and 3 seconds after the first send.
     */
    private static final int GUARD_DELAY_TIME = 1000;
    /**
     * Mode set on DeviceInitPara when a session is set up for a newly opened channel.
     */
    private static final int CONNECT_TYPE_INIT = 1;
    /**
     * Channel id used for the listener registration and for every sendDeviceData call in this
     * class.
     */
    private static final int DEVICE_CHANNEL_ID = 3;
    /**
     * dataType that marks a CMD_REQUEST_SERVICE body as JSON caller info with a displayName. It
     * routes to the permission-dialog path.
     */
    private static final int DATA_TYPE_REQ_CONTAINS_DISPLAY_NAME = 42;
    /**
     * dataType that marks a CMD_REQUEST_SERVICE body as a camera switch-mode request, which is
     * handled by the camera-controller path.
     */
    private static final int DATA_TYPE_CAMERA_SWITCH_MODE = 2021;
    /**
     * Command codes carried in PacketUtil headers. Some are parsed from inbound packets in
     * onDataReceived, and the others are used to build outbound packets in the handler.
     */
    private static final int CMD_DEVICE_INFO = 101;
    private static final int CMD_SERVICE_INFO = 102;
    private static final int CMD_SERVICE_STATE = 103;
    private static final int CMD_REQUEST_SERVICE = 104;
    private static final int CMD_DISCONNECT_REASON = 105;
    private static final int CMD_ACK = 106;
    private static final int CMD_SERVICE_UPDATE = 107;
    private static final int CMD_REJECT_ACCESS = 109;
    private static final int CMD_DEVICE_DISCONNECT = 112;
    private static final int CMD_DEVICE_SERVICE_DISCONNECT = 113;
    private static final int CMD_CAMERA_CLOSE = 114;
    private static final int CMD_REQ_OSD_CAPABILITY = 120;
    private static final int CMD_REQ_OSD_CAPABILITY_RESP = 121;
    /**
     * Registered with DeviceConnectManager for type-16 connections in handleChannelEvent. When
     * that manager drops the device, the remote is told through notifyRemoteDisconnect with status
     * 230. That call addresses currentDevice, not the deviceId passed in here.
     */
    private DeviceConnectManager.DeviceConnectCallback disconnectListener = new DeviceConnectManager.DeviceConnectCallback() {
        @Override
        public final void disconnectDevice(String deviceId, String reason) {
            DmsdpLog.logDebug(TAG, "allconnect disconnect agent device:" + CommonUtil.maskSensitive(deviceId));
            notifyRemoteDisconnect(230);
        }
    };
    /**
     * Already connected device in map format, include hidata, vpn, wlan etc.
     */
    public ConcurrentHashMap<String, InnerDMSDPDevice> connectedDevices = new ConcurrentHashMap<>(1);
    /**
     * Connect type mapped by deviceId. hidata, vpn, wlan etc.
     */
    public ConcurrentHashMap<String, Integer> connectTypes = new ConcurrentHashMap<>(1);
    /**
     * Device to be connected
     */
    public InnerDMSDPDevice pendingDevice = null;
    /**
     * Device of the most recent packet in onDataReceived. It is set even when the lookup returns
     * null. notifyRemoteActiveDisconnect and notifyRemoteDisconnect send to this device and do
     * nothing while it is null.
     */
    private InnerDMSDPDevice currentDevice = null;
    /**
     * Cast type filled into the remote device info
     */
    public int castType = 0;
    /**
     * Source of sequence numbers for service-update packets. incrementAndGet gives every packet to
     * every device its own id, starting at 1.
     */
    private AtomicInteger sendSequence = new AtomicInteger(0);
    /**
     * Service updates still waiting for their ACK, keyed by sequence number. CMD_ACK removes an
     * entry, and DeviceDataThread stops resending once its key is gone.
     */
    private ConcurrentHashMap<Integer, DeviceData2> pendingDataPackets = new ConcurrentHashMap<>(1);
    /**
     * DataPrefix for OSD
     */
    public String dataPrefix = "";
    /**
     * Handler bound to a dedicated HandlerThread. Messages posted here run one at a time in order,
     * so the handler's methods never run concurrently with each other.
     */
    private DeviceMessageHandler messageHandler;
    /**
     * Data connection.
     */
    public ChannelManagerAgent channelManager;
    /**
     * Data session.
     */
    public SessionManagerAgent sessionManager;

    /**
     * Private so that only DeviceManagerHolder creates the instance. The thread is started before
     * getLooper is called, because a HandlerThread has no Looper until it runs; getLooper waits
     * until the thread has prepared it.
     */
    private DeviceManager2() {
        DmsdpLog.logInfo(TAG, "init");
        UtilAgent.getSharedInstance().register(this);
        HandlerThread handlerThread = new HandlerThread(DeviceMessageHandler.class.getSimpleName());
        handlerThread.start();
        messageHandler = new DeviceMessageHandler(handlerThread.getLooper());

        channelManager = ChannelManagerAgent.getInstance();
        sessionManager = SessionManagerAgent.getInstance();

        // Registered only after messageHandler and sessionManager are assigned, since
        // onDataReceived uses both.
        sessionManager.registerDeviceDataListener(DEVICE_CHANNEL_ID, this);
    }

    /**
     * Returns the single instance. The holder class is initialized on the first call, and JVM
     * class initialization runs that creation once, even under concurrent callers.
     */
    public static DeviceManager2 getInstance() {
        return DeviceManagerHolder.INSTANCE;
    }

    /**
     * Get local device, if its device id is empty, fill it in.
     *
     * @return local device
     */
    public static InnerDMSDPDevice getLocalDevice() {
        // Reads the local device object held by LocalInfoCollector. The reference returned is that
        // same object, so callers that set fields on it, such as the SEND_DEVICE_INFO handler,
        // change the shared local device.
        InnerDMSDPDevice device = LocalInfoCollector.Holder.getInstance().localDevice;
        // Only an id that equals the empty string is filled in. A null id, or a null device, is
        // returned unchanged.
        if (device != null && "".equals(device.deviceId)) {
            device.deviceId = UtilAgent.getDeviceId();
        }
        return device;
    }

    /**
     * Parses one channel-3 packet: a PacketUtil header followed by a body whose layout depends on
     * header.cmd. Replies that need only the body, such as the OSD capability answer, are sent
     * inline. Work that builds device or service data, or shows UI, is posted to messageHandler so
     * it runs on the handler thread. Commands not listed below are only logged.
     */
    @Override
    public final void onDataReceived(String deviceId, int dataType, byte[] data) {
        if (data == null || deviceId == null) {
            DmsdpLog.logError(TAG, "onDataReceived error : data is null");
            return;
        }
        InnerDMSDPDevice currentDev = ProfileManager.ProfileManagerHolder.getInstance().devices.get(deviceId);
        // Assigned before the null check. A packet from an id unknown to ProfileManager therefore
        // leaves currentDevice null, which disables the notifyRemote methods until a known device
        // sends again.
        currentDevice = currentDev;
        if (currentDev == null) {
            DmsdpLog.logInfo(TAG, "onDataReceived : device is null");
            return;
        }

        int offset = 0;
        PacketUtil.PacketHeader header = PacketUtil.parseHeader(data, offset);
        // Rejects a header that claims to be longer than the whole packet, which would make the
        // body size negative.
        if (data.length < header.length) {
            DmsdpLog.logError(TAG, "onDataReceived error : data length invalid");
            return;
        }
        // The body is everything after the header. For example, a 40-byte packet with a 12-byte
        // header gives a 28-byte dataParsed starting at byte 12.
        byte[] dataParsed = new byte[data.length - header.length];
        UtilAgent.safeArrayCopy(data, offset + header.length, dataParsed, 0, data.length - header.length);
        DmsdpLog.logInfo(TAG, "onDataReceived. cmd:" + header.cmd + " type " + dataType);
        // Device-info exchange. The remote describes itself, this side may move its state to the
        // remote's reported id, and then it answers with its own device info from the handler
        // thread.
        if (header.cmd == CMD_DEVICE_INFO) {
            InnerDMSDPDevice remoteDevice = MessageParser.parseDeviceInfo(dataParsed);
            if (remoteDevice != null) {
                DmsdpLog.logInfo(TAG, "local device:" + currentDev.toString());
                DmsdpLog.logInfo(TAG, "remote device:" + remoteDevice.toString());
                // Save the device in the map: possibly new deviceId
                if (deviceId != null && remoteDevice != null) {
                    // Property 2016 is copied onto the entry stored under the session's id. If the
                    // ids differ, that entry is replaced by remoteDevice just below, and
                    // remoteDevice already carries the property.
                    if (remoteDevice.properties.containsKey(2016)) {
                        connectedDevices.get(deviceId).putProperty(2016, remoteDevice.properties.get(2016));
                    }

                    // When the remote reports an id different from the one the session used, every
                    // id-keyed record is moved to the new id. That covers the profile entry,
                    // connectedDevices, connectTypes together with the channel layer's mapping,
                    // the session key and the session manager. Later lookups, such as in
                    // handleSessionEvent, then use the new id.
                    if (!deviceId.equals(remoteDevice.deviceId)) {
                        InnerDMSDPDevice oldDevice = ProfileManager.ProfileManagerHolder.getInstance().devices.get(deviceId);
                        ProfileManager.ProfileManagerHolder.getInstance().deleteDevice(oldDevice);
                        ProfileManager.ProfileManagerHolder.getInstance().putDevice(remoteDevice);

                        connectedDevices.remove(deviceId);
                        connectedDevices.put(remoteDevice.deviceId, remoteDevice);

                        // The channel type is read before removal, so it can be stored again under
                        // the new id and handed to refreshNearbyDeviceId together with both ids.
                        Integer remoteChanType = connectTypes.get(deviceId);
                        if (remoteChanType != null) {
                            connectTypes.remove(deviceId);
                            connectTypes.put(remoteDevice.deviceId, remoteChanType);
                            ChannelManagerAgent.getInstance().refreshNearbyDeviceId(remoteChanType, deviceId,
                                    remoteDevice.deviceId);
                        }

                        // The key is saved as a copy under the new id and then deleted under the
                        // old one. A null or zero-length key means nothing is moved.
                        byte[] sessionKey = SessionKeyStore.getInstance().getSessionKey(deviceId,
                                remoteDevice.businessId);
                        if (sessionKey != null && sessionKey.length > 0) {
                            SessionKeyStore.getInstance().saveSessionKey(remoteDevice.deviceId,
                                    remoteDevice.businessId, sessionKey.clone());
                            SessionKeyStore.getInstance().deleteSessionKey(deviceId, remoteDevice.businessId);
                        }

                        sessionManager.refreshDeviceId(deviceId, remoteDevice.deviceId);
                    }
                }
                // Fill in channel type and cast type
                Integer chanType = connectTypes.get(remoteDevice.deviceId);
                // Looked up by the remote's own id, which after the block above is also the key in
                // connectTypes. Property 1036 receives the channel type. For channel types 10 and
                // 17, property 1035 also receives castType; other types get no cast type.
                if (chanType != null) {
                    remoteDevice.putProperty(1036, chanType);
                    if (chanType == 10 || chanType == 17) {
                        remoteDevice.putProperty(1035, castType);
                    }
                }
                DmsdpLog.logInfo(TAG, "Fill device casttype " + castType + ", channeltype " + chanType);
                // Clears the pending connection before the reply is queued. The reply itself is
                // packed and sent by the SEND_DEVICE_INFO case on the handler thread.
                pendingDevice = null;
                messageHandler.sendMessage(messageHandler.obtainMessage(
                        DeviceMessageHandler.SEND_DEVICE_INFO, remoteDevice));
                ChannelManagerAgent.sendChannelReadyEvent(remoteDevice, -1, 1);
            } else {
                DmsdpLog.logError(TAG, "onDataReceived: device is empty");
            }
        } else if (header.cmd == CMD_SERVICE_STATE) {
            // Service-state body: a 4-byte action followed by a packaged ServiceInfo. For example,
            // a 24-byte body splits into a 4-byte action and a 20-byte service. A body under 4
            // bytes is dropped.
            if (dataParsed.length < 4) {
                DmsdpLog.logError(TAG, "Service state length is not enough to parse.");
                return;
            }
            byte[] action = new byte[4];
            byte[] service = new byte[dataParsed.length - 4];
            UtilAgent.safeArrayCopy(dataParsed, 0, action, 0, 4);
            UtilAgent.safeArrayCopy(dataParsed, 4, service, 0, service.length);
            int actionType = UtilAgent.bytesToInt(action);
            ServiceInfo serviceInfo = MessageParser.parseServiceInfo(service);
            if (serviceInfo != null) {
                DmsdpLog.logInfo(TAG, "onDataReceived: action:" + actionType + " service:" + serviceInfo.toString());
                // The sender is matched to a connected device by comparing localIp values in
                // findDeviceByName. A miss passes null as the device to
                // sendDeviceServiceUpdateEvent.
                String deviceName = currentDev.localIp;
                InnerDMSDPDevice device = findDeviceByName(deviceName);
                ChannelManagerAgent.sendDeviceServiceUpdateEvent(device, serviceInfo, actionType, 1);
            } else {
                DmsdpLog.logError(TAG, "service is null");
            }
        } else if (header.cmd == CMD_REQUEST_SERVICE) {
            // Service request. The first 4 bytes are the requested service bitmask (action), and
            // the layout of the rest depends on dataType.
            byte[] actionArray = new byte[4];

            if (dataParsed.length < 4) {
                DmsdpLog.logError(TAG, "Service data length is not long enough to parse.");
                return;
            }

            UtilAgent.safeArrayCopy(dataParsed, 0, actionArray, 0, 4);
            int action = UtilAgent.bytesToInt(actionArray);
            // Display-name request: everything after the action is a JSON object with appUid and
            // displayName. Unparsable JSON drops the packet. If buildCallerInfo returns null, for
            // example when appUid is missing, nothing is posted and no dialog can appear.
            if (dataType == DATA_TYPE_REQ_CONTAINS_DISPLAY_NAME) {
                DmsdpLog.logDebug(TAG, "DATA_TYPE_REQ_CONTAINS_DISPLAY_NAME");
                CameraHandler.setSinkUsingScene(SinkUsingScene.DISTRIBUTE_CAMERA);
                String dataStr = "";
                byte[] contentArray = new byte[dataParsed.length - 4];
                if (contentArray.length >= 0) {
                    UtilAgent.safeArrayCopy(dataParsed, 4, contentArray, 0, contentArray.length);
                } else {
                    DmsdpLog.logError(TAG, "invalid array length");
                    return;
                }
                dataStr = CommonUtil.bytesToUtf8String(contentArray);
                JSONObject callerInfoJson = null;
                try {
                    callerInfoJson = JSON.parseObject(dataStr);
                } catch (JSONException e) {
                    DmsdpLog.logError(TAG, "data is unable to parse");
                    return;
                }
                JSONObject info = buildCallerInfo(currentDev, callerInfoJson);
                if (info != null) {
                    DpmsUtil.setCallingAppInfo(info.toJSONString());
                    String displayName = callerInfoJson.getString("displayName");
                    // An empty or missing displayName is only logged. The request still goes on
                    // with that value.
                    if (displayName == null || displayName.equals("")) {
                        DmsdpLog.logDebug(TAG, "sink: dealReqDeviceService displayName is empty");
                    }
                    Object[] messageArgs = new Object[3];
                    messageArgs[0] = currentDev;
                    messageArgs[1] = action;
                    messageArgs[2] = displayName;
                    messageHandler.sendMessage(messageHandler.obtainMessage(
                            DeviceMessageHandler.DEVICE_SERVICE_STATE,
                            DeviceMessageHandler.ACTION_REQ_CONTAINS_DISPLAY_NAME, -1, messageArgs));
                }
            } else if (dataType == DATA_TYPE_CAMERA_SWITCH_MODE) {
                DmsdpLog.logDebug(TAG, "DISTRIBUTE_CAMERA_SWITCH_MODE");
                CameraHandler.setSinkUsingScene(SinkUsingScene.DISTRIBUTE_CAMERA_CONTROLLER);
                byte[] tempBytes = new byte[4];
                if (dataParsed.length < 8) {
                    DmsdpLog.logError(TAG, "Service data length is not long enough to parse.");
                    return;
                }
                UtilAgent.safeArrayCopy(dataParsed, 4, tempBytes, 0, 4);
                int contentSize = CommonUtil.bytesToInt(tempBytes);
                DmsdpLog.logDebug(TAG, "appInfoLength is " + contentSize + " result.length " + dataParsed.length);
                if (contentSize < 0) {
                    DmsdpLog.logError(TAG, "Service data is not legal.");
                    return;
                }
                byte[] contentArray;
                // In both accepted layouts contentArray ends up exactly contentSize bytes long,
                // because the subtraction removes the 8-byte prefix and, in the second case, the
                // 4-byte flag as well.
                if (dataParsed.length - 8 - contentSize == 0) {
                    contentArray = new byte[dataParsed.length - 8];
                } else if (dataParsed.length - 12 - contentSize == 0) {
                    contentArray = new byte[dataParsed.length - 12];
                } else {
                    DmsdpLog.logError(TAG, "Service data is not legal.");
                    return;
                }
                UtilAgent.safeArrayCopy(dataParsed, 8, contentArray, 0, contentArray.length);

                String dataStr = "";
                dataStr = CommonUtil.bytesToUtf8String(contentArray);
                JSONObject callerInfoJson = null;
                try {
                    callerInfoJson = JSON.parseObject(dataStr);
                } catch (JSONException e) {
                    DmsdpLog.logError(TAG, "data is unable to parse.");
                    return;
                }
                JSONObject info = buildCallerInfo(currentDev, callerInfoJson);
                if (info != null) {
                    DpmsUtil.setCallingAppInfo(info.toJSONString());
                    String displayName = callerInfoJson.getString("displayName");
                    Object[] messageArgs = new Object[3];
                    messageArgs[0] = currentDev;
                    messageArgs[1] = action;
                    messageArgs[2] = displayName;

                    // Only a flag value of 3 is forwarded as arg2. Any other value becomes -1,
                    // which the handler treats as not a first connection.
                    int isFirstConnect = -1;
                    byte[] whetherConnected = new byte[4];
                    // Reads the 4 bytes right after the JSON, which is where the trailing flag
                    // sits in the 12-byte layout.
                    UtilAgent.safeArrayCopy(dataParsed, 8 + contentArray.length, whetherConnected, 0, 4);
                    int firstConnectType = CommonUtil.bytesToInt(whetherConnected);
                    DmsdpLog.logError(TAG, "firstConnectType " + firstConnectType);
                    if (firstConnectType == 3) {
                        isFirstConnect = firstConnectType;
                    }
                    messageHandler.sendMessage(messageHandler.obtainMessage(
                            DeviceMessageHandler.DEVICE_SERVICE_STATE,
                            DeviceMessageHandler.ACTION_CAMERA_SWITCH_MODE, isFirstConnect, messageArgs));
                }
            } else {
                // 4 is action
                if (dataParsed.length < 8) {
                    // Bodies under 8 bytes cannot hold both the action and the length field.
                    DmsdpLog.logError(TAG, "Service data length is not long enough to parse.");
                    return;
                }
                byte[] infoLength = new byte[4];
                UtilAgent.safeArrayCopy(dataParsed, 4, infoLength, 0, 4);
                int contentSize = CommonUtil.bytesToInt(infoLength);
                // contentSize must fit in what follows the 8-byte prefix. With a 50-byte body, any
                // length from 0 to 42 passes, and bytes after the JSON are ignored.
                if (contentSize < 0 || contentSize > dataParsed.length - 8) {
                    DmsdpLog.logError(TAG, "Service data is not legal.");
                    return;
                }
                byte[] contentArray = new byte[contentSize];
                UtilAgent.safeArrayCopy(dataParsed, 8, contentArray, 0, contentSize);
                String dataStr = CommonUtil.bytesToUtf8String(contentArray);
                JSONObject callerInfoJson = null;
                try {
                    callerInfoJson = JSON.parseObject(dataStr);
                } catch (JSONException e) {
                    DmsdpLog.logError(TAG, " dealReqDeviceService  JSONException" + e);
                }
                // Unlike the two branches above, a JSON error does not stop this request.
                // callerInfoJson stays null, buildCallerInfo returns null, and only the DpmsUtil
                // update is skipped.
                JSONObject info = buildCallerInfo(currentDev, callerInfoJson);
                if (info != null) {
                    DpmsUtil.setCallingAppInfo(info.toJSONString());
                }
                // Two-element args with arg1 of -1 send the handler to sendDeviceServiceInfo
                // rather than to either dialog path.
                Object[] messageArgs = new Object[2];
                messageArgs[0] = currentDev;
                messageArgs[1] = action;
                messageHandler.sendMessage(messageHandler.obtainMessage(
                        DeviceMessageHandler.DEVICE_SERVICE_STATE, -1, -1, messageArgs));
            }
        } else if (header.cmd == CMD_DISCONNECT_REASON) {
            // Disconnect reason: a 4-byte code stored in channelManager.nextChannelId. The
            // disconnect handlers later report it as DISCONNECT_TYPE and then reset it to 1. Code
            // 3 also sets channelManager.enabled.
            byte[] tempBytes = new byte[4];
            if (dataParsed.length - 4 >= 0) {
                UtilAgent.safeArrayCopy(dataParsed, 0, tempBytes, 0, 4);
            } else {
                DmsdpLog.logError(TAG, "array length invalid");
                return;
            }
            int disconnectReasonType = UtilAgent.bytesToInt(tempBytes);
            DmsdpLog.logInfo(TAG, "received disconnect type:" + disconnectReasonType);
            channelManager.nextChannelId = disconnectReasonType;
            if (disconnectReasonType == 3) {
                DmsdpLog.logInfo(TAG, "force update host ap next time");
                channelManager.enabled = true;
            }
        } else if (header.cmd == CMD_ACK) {
            // ACK: the 4-byte sequence number removes the matching pending update, which makes
            // DeviceDataThread stop resending it at its next check. An unknown sequence changes
            // nothing.
            if (dataParsed.length < 4) {
                DmsdpLog.logError(TAG, "array length invalid");
                return;
            }
            byte[] indexArray = new byte[4];
            UtilAgent.safeArrayCopy(dataParsed, 0, indexArray, 0, 4);
            int sequence = UtilAgent.bytesToInt(indexArray);
            pendingDataPackets.remove(sequence);
        } else if (header.cmd == CMD_CAMERA_CLOSE) {
            // The close type arrives in dataType, not in the body. Type 234 also sets the
            // lens-switch flag.
            CameraHandler.notifyCameraCloseType(dataType);
            if (dataType == 234) {
                CameraHandler.setCameraLenSwitch(true);
            }
        } else if (header.cmd == CMD_REQ_OSD_CAPABILITY) {
            // Answered inline. The response is the CMD_REQ_OSD_CAPABILITY_RESP header, then the
            // request body echoed back, then dataPrefix in UTF-8. For example, a 10-byte header, a
            // 6-byte body and a 4-byte prefix make a 20-byte response. An empty dataPrefix adds
            // nothing.
            DmsdpLog.logDebug(TAG, "dealRequestOSDCapability");
            byte[] cmdByte = PacketUtil.buildPacket(CMD_REQ_OSD_CAPABILITY_RESP);
            byte[] zpPrefix = dataPrefix.getBytes(Charset.forName("UTF-8"));
            byte[] responseData = new byte[cmdByte.length + dataParsed.length + zpPrefix.length];
            offset = 0;
            UtilAgent.safeArrayCopy(cmdByte, 0, responseData, offset, cmdByte.length);
            offset += cmdByte.length;
            UtilAgent.safeArrayCopy(dataParsed, 0, responseData, offset, dataParsed.length);
            offset += dataParsed.length;
            UtilAgent.safeArrayCopy(zpPrefix, 0, responseData, offset, zpPrefix.length);
            sessionManager.sendDeviceData(DEVICE_CHANNEL_ID, currentDev.deviceId, -1, responseData);
            // In legacy mode the camera facing is also set to FRONT after the reply is sent.
            if (UtilAgent.isLegacyModeEnabled()) {
                CameraStateManager.getInstance().setFacing(DeviceRole.FRONT);
            }
        } else {
            DmsdpLog.logError(TAG, "Other case, cmd getValue is " + header.cmd);
        }
    }

    /**
     * Builds {deviceID, uid} from the device id and the JSON's appUid. It returns null when either
     * argument is null or either value is missing, and callers treat null as having no caller info
     * to pass to DpmsUtil.
     */
    private static JSONObject buildCallerInfo(InnerDMSDPDevice device, JSONObject jsonObject) {
        if (jsonObject == null || device == null) {
            return null;
        }
        JSONObject info = null;
        String deviceId = device.deviceId;
        String callerUid = jsonObject.getString("appUid");
        if (deviceId != null && callerUid != null) {
            info = new JSONObject();
            info.putIfAbsent("deviceID", deviceId);
            info.putIfAbsent("uid", callerUid);
        }
        return info;
    }

    /**
     * Collects the connected devices whose businessId equals type into a new map keyed by
     * deviceId. Changes to the result do not affect connectedDevices, and null entries are
     * skipped.
     */
    public final ConcurrentHashMap<String, InnerDMSDPDevice> getDevicesByType(int type) {
        ConcurrentHashMap<String, InnerDMSDPDevice> rets = new ConcurrentHashMap<>();
        for (InnerDMSDPDevice device : connectedDevices.values()) {
            if (device != null && device.businessId == type) {
                rets.put(device.deviceId, device);
            }
        }
        return rets;
    }

    /**
     * Matches on localIp. It returns the first connected device with an equal localIp, or null for
     * an empty map or a null or empty argument. When several devices match, which one is returned
     * depends on the map's iteration order.
     */
    private InnerDMSDPDevice findDeviceByName(String localIp) {
        if (connectedDevices.size() == 0 || localIp == null || localIp.isEmpty()) {
            return null;
        }
        for (InnerDMSDPDevice device : connectedDevices.values()) {
            if (device.localIp != null && localIp.equals(device.localIp)) {
                return device;
            }
        }
        return null;
    }

    /**
     * update device service info with action.
     *
     * @param serviceInfo remote service info.
     * @param actionType  action type.
     */
    public final void sendUpdateServiceInfo(ServiceInfo serviceInfo, int actionType) {
        if (serviceInfo == null) {
            DmsdpLog.logError(TAG, "sendUpdateServiceInfo service is null");
            return;
        }
        // Only queues the work. The SERVICE_STATE case calls the handler's own private
        // sendUpdateServiceInfo, which sends the update to every connected device with ACK
        // tracking.
        messageHandler.sendMessage(messageHandler.obtainMessage(DeviceMessageHandler.SERVICE_STATE, actionType, -1,
                serviceInfo));
    }

    /**
     * Send device service list through device channel.
     *
     * @param receiver remote device
     * @param type     type of service
     */
    public final void sendDeviceServiceInfoMsg(InnerDMSDPDevice receiver, int type) {
        if (receiver == null) {
            DmsdpLog.logError(TAG, "sendDeviceServiceInfoMsg device is null");
            return;
        }
        // The send runs on the handler thread, where type is used as the requested-service bitmask
        // that filters which local services go out.
        messageHandler.sendMessage(messageHandler.obtainMessage(DeviceMessageHandler.SEND_DEVICE_SERVICE_INFO_MSG,
                type, -1, receiver));
    }

    /**
     * Tell remote device that the access request was rejected.
     *
     * @param receiver remote device
     * @param cmd      cmd type
     */
    public final void notifyRejectAccessRes(InnerDMSDPDevice receiver, int cmd) {
        if (receiver == null) {
            DmsdpLog.logError(TAG, "notifyRejectAccessRes device is null");
            return;
        }
        // Handled by the NOTIFY_REJECT_ACCESS_RES case, which sends CMD_REJECT_ACCESS followed by
        // the receiver's packaged device data.
        messageHandler.sendMessage(messageHandler.obtainMessage(DeviceMessageHandler.NOTIFY_REJECT_ACCESS_RES, cmd, -1,
                receiver));
    }

    /**
     * Actively notify the remote device that the device is disconnecting.
     *
     * @param status device status
     */
    public final void notifyRemoteActiveDisconnect(int status) {
        // currentDevice is read once, so the null check and the posted message refer to the same
        // device even if onDataReceived changes the field meanwhile.
        InnerDMSDPDevice device = currentDevice;
        if (device == null) {
            DmsdpLog.logError(TAG, "notifyRemoteActiveDisconnect device is null");
            return;
        }
        // The handler sends CMD_DEVICE_DISCONNECT and passes status as the third argument of
        // sendDeviceData in place of the usual -1.
        messageHandler.sendMessage(messageHandler.obtainMessage(DeviceMessageHandler.NOTIFY_DEVICE_DISCONNECT_ACTIVE,
                status, -1, device));
    }

    /**
     * Notify the remote device that the device service is disconnecting.
     *
     * @param status device status
     */
    public final void notifyRemoteDisconnect(int status) {
        InnerDMSDPDevice device = currentDevice;
        if (device == null) {
            DmsdpLog.logError(TAG, "notifyRemoteActiveDisconnect device is null");
            return;
        }
        // Same flow as notifyRemoteActiveDisconnect, but the handler sends
        // CMD_DEVICE_SERVICE_DISCONNECT instead.
        messageHandler.sendMessage(messageHandler.obtainMessage(DeviceMessageHandler.NOTIFY_DEVICE_DISCONNECT, status,
                -1, device));
    }

    /**
     * notify controller that a service changed
     */
    public static void sendServiceToController(ServiceInfo service, int action) {
        // Forwards straight to ReceiverManager with 4 as the first argument, the same value that
        // notifyDevicesUpdate passes.
        ReceiverManager.getInstance().notifyDeviceServiceChange(4, service, action);
    }

    /**
     * notify Device service list change
     */
    public static void notifyDevicesUpdate(int event) {
        // Sends the full current service list twice, with 2 and then 256 as the third argument,
        // both times with the same event.
        List<ServiceInfo> serviceList = ProfileManager.ProfileManagerHolder.getInstance().getServiceList();
        ReceiverManager.getInstance().notifyDeviceServiceChanges(4, serviceList, 2, event, null);
        ReceiverManager.getInstance().notifyDeviceServiceChanges(4, serviceList, 256, event, null);
    }

    /**
     * notify controller that device voip status change
     */
    public static void notifyVoipStatus(int status) {
        DmsdpLog.logDebug(TAG, "notifyVoipStatus status:" + status);
        // Passes on whatever getServiceById returns for the id speaker1, including null if that
        // service is not in the profile.
        ServiceInfo serviceInfo = ProfileManager.ProfileManagerHolder.getInstance().getServiceById("speaker1");
        ReceiverManager.getInstance().notifyDeviceServiceChange(1, serviceInfo, status);
    }

    /**
     * Listener for channel event.
     *
     * @param channelEvent An object with device information
     */
    @Subscribe
    public final void onChannelEvent(ChannelEvent channelEvent) {
        if (channelEvent == null) {
            DmsdpLog.logDebug(TAG, "onChannelEvent event is null");
            return;
        }
        // Only type-1 events are handled. The work moves to the handler thread, where
        // handleMessage offers the event to the mic, adv, information and channel handlers in
        // turn.
        if (channelEvent.type != 1) {
            return;
        }
        DmsdpLog.logDebug(TAG, String.format(Locale.ENGLISH, "onChannelEvent event=%d",
                channelEvent.event));
        messageHandler.sendMessage(messageHandler.obtainMessage(DeviceMessageHandler.EVENT_CHANNEL, channelEvent));
    }

    /**
     * Listener for session event.
     *
     * @param sessionEvent An object with device information
     */
    @Subscribe
    public final void onSessionEvent(SessionEvent sessionEvent) {
        if (sessionEvent == null) {
            DmsdpLog.logDebug(TAG, "onSessionEvent event is null");
            return;
        }
        // Only role-1 session events are queued. The handler then requires the event's deviceId to
        // be present in connectedDevices.
        if (sessionEvent.role != 1) {
            return;
        }
        DmsdpLog.logDebug(TAG, String.format(Locale.ENGLISH, "onSessionEvent event=%d",
                sessionEvent.event));
        messageHandler.sendMessage(messageHandler.obtainMessage(DeviceMessageHandler.EVENT_SESSION, sessionEvent));
    }

    /**
     * Holder idiom: INSTANCE is created when this class is first initialized, which happens on the
     * first getInstance call.
     */
    static final class DeviceManagerHolder {
        private static final DeviceManager2 INSTANCE = new DeviceManager2();
    }

    /**
     * Target id and exact bytes of a sent service update. It is kept in pendingDataPackets so
     * DeviceDataThread can resend the same packet unchanged.
     */
    static final class DeviceData2 {
        String deviceId;
        byte[] data;

        /**
         * Data waiting for its ACK.
         *
         * @param deviceId target device id
         * @param data     data sent
         */
        DeviceData2(String deviceId, byte[] data) {
            super();
            this.deviceId = deviceId;
            this.data = data;
        }
    }

    /**
     * Send data and check ack in second.
     */
    final class DeviceDataThread extends Thread {
        private DeviceData2 packet;
        private int sequenceId;

        DeviceDataThread(String name, DeviceData2 packet, int sequenceId) {
            super(name);
            this.packet = packet;
            this.sequenceId = sequenceId;
        }

        /**
         * Sleeps, then checks the sequence. If it is still pending, the packet is resent and one
         * retry is used up; otherwise the thread stops. With RETRY_COUNTS of 2 the checks fall at
         * about 1, 2 and 3 seconds, and the thread exits after the third resend without checking
         * again.
         */
        @Override
        public final void run() {
            DmsdpLog.logDebug(TAG, "device data thread start running.");
            int retryCount = RETRY_COUNTS;
            while (retryCount >= 0) {
                try {
                    TimeUnit.MILLISECONDS.sleep(GUARD_DELAY_TIME);
                } catch (InterruptedException e) {
                    // An interrupt only cuts the wait short. The check and any resend still happen
                    // in the same iteration.
                    DmsdpLog.logError(TAG, "GuardThread InterruptedException");
                }

                if (pendingDataPackets.containsKey(sequenceId)) {
                    sessionManager.sendDeviceData(DEVICE_CHANNEL_ID, packet.deviceId, -1, packet.data);
                    retryCount--;
                } else {
                    DmsdpLog.logDebug(TAG, "device data send success");
                    break;
                }
            }
        }
    }

    /**
     * Runs all queued work on the HandlerThread started in the constructor. msg.what selects the
     * job, and arg1, arg2 and obj carry its parameters as described at each case.
     */
    class DeviceMessageHandler extends Handler {
        private static final String HANDLER_TAG = "AGENT_DeviceMsgHandler";
        static final int EVENT_CHANNEL = 1;
        static final int EVENT_SESSION = 2;
        static final int SEND_DEVICE_INFO = 3;
        static final int SERVICE_STATE = 4;
        static final int DEVICE_SERVICE_STATE = 6;
        static final int SEND_DEVICE_SERVICE_INFO_MSG = 7;
        static final int NOTIFY_REJECT_ACCESS_RES = 8;
        static final int NOTIFY_DEVICE_DISCONNECT_ACTIVE = 9;
        static final int NOTIFY_DEVICE_DISCONNECT = 10;
        /**
         * Delayed message that turns a type-16 disconnecting session event into a full disconnect
         * if it is not cancelled within 2000 ms.
         */
        static final int DISCONNECT_WHEN_SESSION_NOT_READY = 11;
        /**
         * arg1 values for DEVICE_SERVICE_STATE that select the permission-dialog path or the
         * camera switch-mode path. Any other arg1, such as -1, selects the plain service reply.
         */
        static final int ACTION_REQ_CONTAINS_DISPLAY_NAME = 300;
        static final int ACTION_CAMERA_SWITCH_MODE = 2021;

        DeviceMessageHandler(Looper looper) {
            super(looper);
        }

        /**
         * Bit tests on the requested-service bitmask: camera uses bit 1, mic 2, speaker 4 and
         * display 8, sensor 0x800, vibrate 0x1000 and notification 0x2000. A mask of 3, for
         * example, sets camera and mic.
         */
        private boolean isAccessContainDistributedCamera(int capacityList) {
            return (capacityList & 1) == 1;
        }

        private boolean isAccessContainMic(int capacityList) {
            return (capacityList & 2) == 2;
        }

        private boolean isAccessContainSpeaker(int capacityList) {
            return (capacityList & 4) == 4;
        }

        private boolean isAccessContainDisplay(int capacityList) {
            return (capacityList & 8) == 8;
        }

        private boolean isAccessContainSensor(int capacityList) {
            return (capacityList & 0x800) == 0x800;
        }

        private boolean isAccessContainsVibrater(int capacityList) {
            return (capacityList & 0x1000) == 0x1000;
        }

        private boolean isAccessContainsNotification(int capacityList) {
            return (capacityList & 0x2000) == 0x2000;
        }

        /**
         * Reports a successful connection through RadarInfo. For channel type 18 with multi-screen
         * or legacy mode enabled, it first sends the TV device policy. setNearbyCallPkg is true
         * only for a device that is both soft-bus and LAN.
         */
        private void handleDeviceConnectEvent(int channelType, InnerDMSDPDevice dev) {
            DmsdpLog.logDebug(HANDLER_TAG, "handleDeviceConnectEvent");
            if (channelType == 18
                    && (UtilAgent.isMultiScreenEnabled() || UtilAgent.isLegacyModeEnabled())) {
                DevicePolicy.sendHwTvDevicePolicy();
            }
            RadarInfo radarInfo = new RadarInfo(Scene.SCENCE_SINK, BizStage.DMSDP_CONNECT_DEVICE,
                    RadarStage.DMSDP_CONNECT_DEVICE_END, StageResult.RES_SUCCESS, false);
            radarInfo.setChUsage(ChannelUsage.DMSDP_CONTROL);
            radarInfo.setNearbyCallPkg(dev.isSoftBus() && dev.isLanDevice());
            radarInfo.report(dev.businessId);
        }

        /**
         * Tells receivers with event 143 that the device is disconnecting, passing the last
         * received reason from nextChannelId. Unlike handleDeviceDisconnect, it neither resets
         * that value nor touches any map.
         */
        private void handleDeviceDisconnecting(InnerDMSDPDevice dev) {
            DmsdpLog.logInfo(HANDLER_TAG, "agent handleDeviceDisconnecting");
            Map<String, Object> convertMap = new HashMap<>(0);
            convertMap.put("DISCONNECT_TYPE", channelManager.nextChannelId);
            ReceiverManager.getInstance().notifyDeviceChange(dev.businessId, dev, 143, convertMap);
        }

        private void handleSpeakerNetStability(InnerDMSDPDevice dev) {
            DmsdpLog.logInfo(HANDLER_TAG, "handleSpeakerNetStability");
            // The reported stability is the constant 0, sent as a 4-byte int with data type 12.
            int stability = 0;
            DmsdpLog.logDebug(HANDLER_TAG, "report speaker net stability, status=" + stability);
            ReceiverManager.getInstance().dispatchDataReceive(dev.businessId, dev, 12,
                    UtilAgent.intToBytes(stability));
        }

        /**
         * Dispatches a session event for a device already in connectedDevices; events with a null,
         * empty or unknown id are dropped. The service named by serviceId is looked up once, and
         * only the virtual-modem cases use it.
         */
        private void handleSessionEvent(SessionEvent msgEvent) {
            if (msgEvent == null) {
                DmsdpLog.logError(HANDLER_TAG, "handleSessionEvent. event is null");
                return;
            }
            if (msgEvent.deviceId == null || msgEvent.deviceId.isEmpty()) {
                DmsdpLog.logError(HANDLER_TAG, "handleSessionEvent. deviceId is null");
                return;
            }
            InnerDMSDPDevice dev = connectedDevices.get(msgEvent.deviceId);
            if (dev == null) {
                DmsdpLog.logError(HANDLER_TAG, "handleSessionEvent. device is null. deviceId:" + UtilAgent
                        .maskSensitive(msgEvent.deviceId));
                return;
            }
            ServiceInfo deviceService = ProfileManager.ProfileManagerHolder.getInstance().getServiceById(msgEvent.serviceId);
            if (deviceService != null) {
                DmsdpLog.logInfo(HANDLER_TAG, "getDeviceService from profile " + deviceService.toString());
            }
            switch (msgEvent.event) {
                case 10:
                    handleSpeakerNetStability(dev);
                    break;
                case 101:
                    handleDeviceConnectEvent(msgEvent.channelType, dev);
                    break;
                case 103:
                    DmsdpLog.logInfo(HANDLER_TAG, "SessionEvent.EVENT_DEVICE_DISCONNECTED103");
                    // A real disconnect cancels any pending DISCONNECT_WHEN_SESSION_NOT_READY, so
                    // the delayed message cannot run the disconnect a second time for this event.
                    messageHandler.removeMessages(DISCONNECT_WHEN_SESSION_NOT_READY);
                    CameraHandler.sendCapsuleBroadcast(0, true, false);
                    handleDeviceDisconnect(dev);
                    break;
                case 104:
                    // Channel type 18 reports disconnecting right away. Channel type 16 schedules
                    // a forced disconnect 2000 ms later, which a 103, 106 or another 104 in the
                    // meantime cancels through removeMessages. Other channel types are ignored.
                    messageHandler.removeMessages(DISCONNECT_WHEN_SESSION_NOT_READY);
                    if (msgEvent.channelType == 18) {
                        handleDeviceDisconnecting(dev);
                    } else if (msgEvent.channelType == 16) {
                        messageHandler.sendMessageDelayed(
                                messageHandler.obtainMessage(DISCONNECT_WHEN_SESSION_NOT_READY, msgEvent), 2000L);
                    } else {
                        DmsdpLog.logWarning(HANDLER_TAG, "ignore");
                    }
                    break;
                case 106:
                    DmsdpLog.logError(HANDLER_TAG, "handleSessionEvent EVENT_DEVICE_ABNORMAL_DISCONNECT sink");
                    // Abnormal disconnect also cancels the delayed forced disconnect, reports the
                    // error with the device type, broadcasts the capsule state and then runs the
                    // abnormal cleanup.
                    messageHandler.removeMessages(DISCONNECT_WHEN_SESSION_NOT_READY);
                    HieventDeviceError.reportDeviceAbDisconnect(dev.deviceType);
                    CameraHandler.sendCapsuleBroadcast(0, true, false);
                    handleDeviceAbnormalDisconnect(dev);
                    break;
                case 108:
                    handleDeviceOpenSuccess(dev);
                    break;
                case 109:
                    // Event 109 runs the same cleanup as 106 but skips the cancel, the error
                    // report and the capsule broadcast.
                    handleDeviceAbnormalDisconnect(dev);
                    break;
                case 209:
                    handleVirModemCallingEvent(dev, deviceService);
                    break;
                case 210:
                    handleVirModemHangUpEvent(dev, deviceService);
                    break;
                default:
                    break;
            }
        }

        /**
         * Maps channel events 23 and 24 to device-change events 114 and 115. The device passed is
         * the first one in connectedDevices' iteration order, or null when none is connected.
         * Other codes return after a debug log.
         */
        private void handleMicEvent(ChannelEvent event) {
            if (event == null) {
                DmsdpLog.logError(HANDLER_TAG, "handleMicEvent. event is null");
                return;
            }
            int eventType;
            if (event.event == 23) {
                eventType = 114;
            } else if (event.event == 24) {
                eventType = 115;
            } else {
                eventType = -1;
            }
            if (eventType == -1) {
                DmsdpLog.logDebug(HANDLER_TAG, event.event + " is not mic event");
                return;
            }
            InnerDMSDPDevice device = connectedDevices.isEmpty() ? null
                    : connectedDevices.values().iterator().next();
            ReceiverManager.getInstance().notifyDeviceChange(1, device, eventType, null);
        }

        private void handleAdvEvent(ChannelEvent event) {
            if (event == null) {
                DmsdpLog.logError(HANDLER_TAG, "handleAdvEvent. event is null");
                return;
            }
            int eventType;
            // Maps channel events 21 and 22 to 111 and 112, reported without a device.
            if (event.event == 21) {
                eventType = 111;
            } else if (event.event == 22) {
                eventType = 112;
            } else {
                eventType = -1;
            }
            if (eventType == -1) {
                DmsdpLog.logDebug(HANDLER_TAG, event.event + " is not adv event");
                return;
            }
            ReceiverManager.getInstance().notifyDeviceChange(1, null, eventType, null);
        }

        private void handleInformationEvnet(ChannelEvent event) {
            if (event == null) {
                DmsdpLog.logError(HANDLER_TAG, "handleInformationEvnet. event is null");
                return;
            }
            int eventType;
            // Maps channel events 29 and 30 to 121 and 122, reported without a device.
            if (event.event == 29) {
                eventType = 121;
            } else if (event.event == 30) {
                eventType = 122;
            } else {
                eventType = -1;
            }
            if (eventType == -1) {
                DmsdpLog.logDebug(HANDLER_TAG, event.event + " is not binder died event");
                return;
            }
            ReceiverManager.getInstance().notifyDeviceChange(1, null, eventType, null);
        }

        /**
         * Handle channel event.
         *
         * @param channelEvent An object with device information
         */
        private void handleChannelEvent(ChannelEvent channelEvent) {
            InnerDMSDPDevice dev = null;
            if (channelEvent == null) {
                DmsdpLog.logError(HANDLER_TAG, "handleChannelEvent. event is null");
                return;
            } else {
                dev = channelEvent.device;
            }

            if (dev == null) {
                DmsdpLog.logError(HANDLER_TAG, "handleChannelEvent device is null");
                return;
            }
            // For channel events, param holds the channel type, which decides how a session is set
            // up and is stored per device in connectTypes.
            int channelType = channelEvent.param;
            DmsdpLog.logInfo(HANDLER_TAG, "handleChannelEvent. channelType:" + channelType + ";event"
                    + channelEvent.event);
            switch (channelEvent.event) {
                // Channel opened. The device is recorded in connectedDevices, ProfileManager and
                // connectTypes for every channel type, but a session is set up only for types 2,
                // 14, 16, 17 and 18.
                case 1: {
                    if (channelManager == null) {
                        DmsdpLog.logError(HANDLER_TAG, "mChannelManager is null");
                        return;
                    }
                    // Property 5055 counts as the cloud flag only when it is a Boolean. A null or
                    // any other type means false.
                    Object cloudProperty = dev.getProperty(5055);
                    boolean isCloud = false;
                    if (cloudProperty instanceof Boolean) {
                        isCloud = (boolean) cloudProperty;
                    }
                    connectedDevices.put(dev.deviceId, dev);
                    ProfileManager.ProfileManagerHolder.getInstance().putDevice(dev);
                    connectTypes.put(dev.deviceId, channelType);
                    boolean established = false;
                    if (channelType == 2 || channelType == 14 || channelType == 16 || channelType == 17
                            || channelType == 18) {
                        established = true;
                    }
                    if (established) {
                        DmsdpLog.logInfo(HANDLER_TAG, "handleChannelOpenEvent : channelType: " + channelType
                                + ",device:" + dev.toString());
                        DeviceInitPara paraNew = new DeviceInitPara();
                        paraNew.setMode(CONNECT_TYPE_INIT);
                        paraNew.setRemoteIp(dev.localIp);
                        String localIp = channelManager.getChannelHost(channelType);
                        paraNew.setLocalIp(localIp);
                        // Cloud devices on channel 14 or 17, or with businessId 13, are set up as
                        // channel 18 with feature 2 instead of their own type. For example,
                        // channel 17 with isCloud true is set up as 18, while channel 17 without
                        // the flag stays 17.
                        if ((channelType == 17 || channelType == 14 || 13 == dev.businessId) && isCloud) {
                            paraNew.setChannelType(18);
                            paraNew.addFeature(2);
                            DmsdpLog.logInfo(HANDLER_TAG, "set tv support softbus flag");
                        } else {
                            paraNew.setChannelType(channelType);
                        }
                        // Feature 1 is added for businessId 3 on channel 18. This tests the
                        // original channelType, not the value set just above.
                        if (channelType == 18 && dev.businessId == 3) {
                            paraNew.addFeature(1);
                        }
                        paraNew.setPackageName("com.huawei.dmsdp");
                        InnerDMSDPDevice selfDevice = DeviceManager2.getLocalDevice();
                        String selfDeviceId = selfDevice.deviceId;
                        paraNew.setSelfDeviceId(selfDeviceId);
                        DmsdpLog.logInfo(HANDLER_TAG, "handleChannelOpen, businessId: " + dev.businessId);
                        paraNew.setBusinessId(dev.businessId);
                        // On failure nothing is dispatched, and the device stays in the maps
                        // filled above.
                        if (!SessionManagerAgent.getInstance().handleFoundDevice(dev.deviceId, paraNew)) {
                            DmsdpLog.logError(HANDLER_TAG, "session manager foundDevice failed");
                            return;
                        }
                        // The port is read from paraNew after handleFoundDevice returns and is
                        // delivered to receivers as a 4-byte int with data type 6.
                        byte[] portArray = UtilAgent.intToBytes(paraNew.getPort());
                        ReceiverManager.getInstance().dispatchDataReceive(dev.businessId, dev, 6, portArray);
                        // Channel 16 also gets a one-byte zero payload with command 110 through
                        // the channel manager.
                        if (channelType == 16) {
                            byte[] empty = new byte[1];
                            channelManager.sendData(dev, 110, empty);
                        }
                    }
                    break;
                }
                case 3: {
                    // Session ready. Audio focus negotiation flags are reset and rechecked.
                    // Receivers get event 101 with CONNECT_TYPE when the channel type is known, or
                    // a null map otherwise. Type-16 connections are also registered with
                    // DeviceConnectManager using disconnectListener and told state 2.
                    AudioFocusManager.getInstance().setIsNegotiatedVersion(false);
                    AudioFocusManager.getInstance().setIsSupportAudioFocus(false);
                    VirtualAudioProxy.getInstance().checkAudioFocus();
                    Map<String, Object> infoMap = new HashMap<>(0);
                    Integer value = connectTypes.get(dev.deviceId);
                    if (value != null) {
                        infoMap.put("CONNECT_TYPE", value);
                    } else {
                        infoMap = null;
                    }
                    ReceiverManager.getInstance().notifyDeviceChange(dev.businessId, dev, 101, infoMap);
                    if (value != null && value == 16) {
                        DeviceConnectManager.Holder.getInstance();
                        String connectState = DeviceConnectManager.buildDeviceStateJson(dev.deviceId, 2);
                        DeviceConnectManager.regConnectManagerEx(dev, "DistributedCameraSink",
                                disconnectListener);
                        DeviceConnectManager.notifyConnectManagerEx(dev, "DistributedCameraSink", connectState);
                    }
                    break;
                }
                case 4:
                    // Channel lost: the session key is dropped and the session layer is told the
                    // device is gone. connectedDevices and connectTypes are not changed here.
                    SessionKeyStore.getInstance().deleteSessionKey(dev.deviceId, dev.businessId);
                    if (!SessionManagerAgent.getInstance().handleLostDevice(dev.deviceId)) {
                        DmsdpLog.logError(HANDLER_TAG, "session handleLostDevice failed");
                    }
                    break;
                case 5: {
                    // Service update. data must be a two-element Object[] of {ServiceInfo, Integer
                    // action}; a null array, a wrong length or a non-ServiceInfo first element is
                    // logged and ignored.
                    Object[] updateData = (Object[]) channelEvent.data;
                    if (updateData == null) {
                        DmsdpLog.logError(HANDLER_TAG, "obj is null");
                        return;
                    }
                    if (updateData.length != 2) {
                        DmsdpLog.logError(HANDLER_TAG, "obj length invalid");
                        return;
                    }
                    if (updateData[0] instanceof ServiceInfo) {
                        ServiceInfo updatedService = (ServiceInfo) updateData[0];
                        int updateAction = (Integer) updateData[1];
                        DmsdpLog.logDebug(HANDLER_TAG,
                                "handleDeviceServiceUpdate action:" + updateAction + ",service:" + updatedService);
                        ReceiverManager.getInstance().notifyDeviceServiceChange(dev.businessId, updatedService,
                                updateAction);
                        return;
                    }
                    DmsdpLog.logError(HANDLER_TAG, "service invalid");
                    break;
                }
                case 7: {
                    // Events 7, 10 and 25 each forward the full service list, with event codes
                    // 204, 209 and 210.
                    List<ServiceInfo> serviceList = ProfileManager.ProfileManagerHolder.getInstance().getServiceList();
                    ReceiverManager.getInstance().notifyDeviceServiceChanges(dev.businessId, serviceList, 8, 204, null);
                    break;
                }
                case 9: {
                    // Project disconnect. A String payload is parsed as JSON, and ERROR_CODE_EX is
                    // passed as hisightError. The map is created before parsing, so a parse error
                    // sends an empty map; a non-String payload sends null.
                    Object values = channelEvent.data;
                    DmsdpLog.logDebug(HANDLER_TAG, "handleProjectDisconnectEvent");
                    Map<String, Object> valuesMap = null;
                    if (values instanceof String) {
                        try {
                            valuesMap = new HashMap<>();
                            valuesMap.put("hisightError", JSON.parseObject((String) values).getIntValue("ERROR_CODE_EX"));
                        } catch (NumberFormatException | JSONException e) {
                            DmsdpLog.logWarning(HANDLER_TAG, "Error parsing data.");
                        }
                    }
                    List<ServiceInfo> projectServiceList = ProfileManager.ProfileManagerHolder.getInstance().getServiceList();
                    ReceiverManager.getInstance().notifyDeviceServiceChanges(dev.businessId, projectServiceList,
                            8, 205, valuesMap);
                    break;
                }
                case 10: {
                    List<ServiceInfo> serviceList = ProfileManager.ProfileManagerHolder.getInstance().getServiceList();
                    ReceiverManager.getInstance().notifyDeviceServiceChanges(dev.businessId, serviceList, 8, 209, null);
                    break;
                }
                case 25: {
                    List<ServiceInfo> serviceList = ProfileManager.ProfileManagerHolder.getInstance().getServiceList();
                    ReceiverManager.getInstance().notifyDeviceServiceChanges(dev.businessId, serviceList, 8, 210, null);
                    break;
                }
                case 26:
                case 27:
                case 28:
                    if (dev == null) {
                        DmsdpLog.logError(HANDLER_TAG, "handleHiChainEvent device is null");
                        return;
                    }
                    // Auth and network events 26, 27 and 28 map to device-change events 301, 302
                    // and 303 for this device.
                    switch (channelEvent.event) {
                        case 26:
                            DmsdpLog.logInfo(HANDLER_TAG, "onDeviceChange EVENT_HICHAIN_AUTH_FAIL");
                            ReceiverManager.getInstance().notifyDeviceChange(dev.businessId, dev, 301, null);
                            break;
                        case 27:
                            DmsdpLog.logInfo(HANDLER_TAG, "onDeviceChange EVENT_HICHAIN_AUTH_SUCCESS");
                            ReceiverManager.getInstance().notifyDeviceChange(dev.businessId, dev, 302, null);
                            break;
                        case 28:
                            DmsdpLog.logInfo(HANDLER_TAG, "onDeviceChange EVENT_NETWORK_WEAK");
                            ReceiverManager.getInstance().notifyDeviceChange(dev.businessId, dev, 303, null);
                            break;
                        default:
                            DmsdpLog.logInfo(HANDLER_TAG, "onDeviceChange other event");
                            break;
                    }
                    break;
                case 31: {
                    // Event 31 forwards the full service list with event code 403.
                    DmsdpLog.logInfo(HANDLER_TAG, "handleProjectNotSupSoftBus");
                    List<ServiceInfo> notSupServiceList = ProfileManager.ProfileManagerHolder.getInstance().getServiceList();
                    ReceiverManager.getInstance().notifyDeviceServiceChanges(dev.businessId, notSupServiceList,
                            8, 403, null);
                    break;
                }
                case 32: {
                    // Decoder statistics. decoded and rendered keep 0 when parsing throws a
                    // JSONException or NumberFormatException, and both are sent with event 240
                    // either way.
                    Object statObject = channelEvent.data;
                    String statInfo = statObject instanceof String ? (String) statObject : "";
                    int decoded = 0;
                    int rendered = 0;
                    try {
                        JSONObject jsonObject = JSON.parseObject(statInfo);
                        decoded = jsonObject.getIntValue("decoded");
                        rendered = jsonObject.getIntValue("rendered");
                    } catch (JSONException e) {
                        DmsdpLog.logWarning(HANDLER_TAG, "Can't deserialize data.");
                    } catch (NumberFormatException e) {
                        DmsdpLog.logWarning(HANDLER_TAG, "Error parsing data.");
                    }
                    DmsdpLog.logDebug(HANDLER_TAG, "handleChannelEvent, decoded: " + decoded + ", rendered: "
                            + rendered);
                    Map<String, Object> state = new HashMap<>();
                    state.put("decoded", decoded);
                    state.put("rendered", rendered);
                    List<ServiceInfo> decodeList = ProfileManager.ProfileManagerHolder.getInstance().getServiceList();
                    ReceiverManager.getInstance().notifyDeviceServiceChanges(dev.businessId, decodeList,
                            8, 240, state);
                    break;
                }
                case 35: {
                    // Decoder error. Only a String payload is handled: ERROR_CODE goes out as
                    // hisightError with event 241, and a parse error sends nothing.
                    Object decoderObject = channelEvent.data;
                    DmsdpLog.logDebug(HANDLER_TAG, "handleProjectDecoderEvent");
                    if (decoderObject instanceof String) {
                        try {
                            Map<String, Object> eventMap = new HashMap<>();
                            int errorCode = JSON.parseObject((String) decoderObject).getIntValue("ERROR_CODE");
                            DmsdpLog.logDebug(HANDLER_TAG, "get Decoder error data: " + errorCode);
                            eventMap.put("hisightError", errorCode);
                            List<ServiceInfo> serviceList = ProfileManager.ProfileManagerHolder.getInstance().getServiceList();
                            ReceiverManager.getInstance().notifyDeviceServiceChanges(dev.businessId, serviceList,
                                    8, 241, eventMap);
                        } catch (NumberFormatException | JSONException e) {
                            DmsdpLog.logWarning(HANDLER_TAG, "obj Invalid");
                        }
                    }
                    break;
                }
                case 38: {
                    // Color mode is parsed the same way as the decoder statistics: it keeps 0 on a
                    // parse exception and is sent with event 242.
                    Object colorObject = channelEvent.data;
                    String colorInfo = colorObject instanceof String ? (String) colorObject : "";
                    int colorMode = 0;
                    try {
                        colorMode = JSON.parseObject(colorInfo).getIntValue("colorMode");
                    } catch (JSONException e) {
                        DmsdpLog.logWarning(HANDLER_TAG, "Can't deserialize data.");
                    } catch (NumberFormatException e) {
                        DmsdpLog.logWarning(HANDLER_TAG, "Error parsing data.");
                    }
                    DmsdpLog.logDebug(HANDLER_TAG, "handleChannelEvent, colorMode: " + colorMode);
                    Map<String, Object> colorModeMap = new HashMap<>();
                    colorModeMap.put("colorMode", colorMode);
                    List<ServiceInfo> ctrlModelList = ProfileManager.ProfileManagerHolder.getInstance().getServiceList();
                    ReceiverManager.getInstance().notifyDeviceServiceChanges(dev.businessId, ctrlModelList,
                            8, 242, colorModeMap);
                    break;
                }
                default:
                    break;
            }
        }

        /**
         * Present audio call coming up.
         *
         * @param remoteDevice remote device
         * @param serviceInfo  audio service.
         */
        private void handleVirModemCallingEvent(InnerDMSDPDevice remoteDevice, ServiceInfo serviceInfo) {
            DmsdpLog.logDebug(HANDLER_TAG, "handleVirModemCallingEvent");
            // A call start maps to service event 211 and a hang-up, just below, to 212, both using
            // the device's businessId.
            ReceiverManager.getInstance().notifyDeviceServiceChange(remoteDevice.businessId, serviceInfo, 211);
        }

        /**
         * Present audio call hangup up.
         *
         * @param remoteDevice remote device
         * @param serviceInfo  audio service.
         */
        private void handleVirModemHangUpEvent(InnerDMSDPDevice remoteDevice, ServiceInfo serviceInfo) {
            DmsdpLog.logDebug(HANDLER_TAG, "handleVirModemHangUpEvent");
            ReceiverManager.getInstance().notifyDeviceServiceChange(remoteDevice.businessId, serviceInfo, 212);
        }

        /**
         * Notify that the device opened successfully.
         *
         * @param device remote device
         */
        private void handleDeviceOpenSuccess(InnerDMSDPDevice device) {
            DmsdpLog.logDebug(HANDLER_TAG, "handleDeviceOpenSuccess");
            // Event 131 tells receivers the device opened successfully.
            ReceiverManager.getInstance().notifyDeviceChange(device.businessId, device, 131, null);
        }

        /**
         * handler disconnection
         *
         * @param device remote disconnected device
         */
        private void handleDeviceDisconnect(InnerDMSDPDevice device) {
            // The channel type is read before the device leaves connectTypes, because the switch
            // below needs it. Type 16 reports distributed-camera state, and type 18 closes the
            // channel. Receivers then get event 102 with the last disconnect reason.
            Integer value = connectTypes.get(device.deviceId);
            connectedDevices.remove(device.deviceId);
            connectTypes.remove(device.deviceId);
            ProfileManager.ProfileManagerHolder.getInstance().deleteDevice(device);
            if (value != null) {
                switch (value) {
                    case 16:
                        DeviceConnectManager.Holder.getInstance().reportDistributedCameraState(device);
                        break;
                    case 18:
                        ChannelManagerAgent.getInstance().disconnectDevice(value, device);
                        break;
                    default:
                        break;
                }
            }
            Map<String, Object> eventMap = new HashMap<>(0);
            eventMap.put("DISCONNECT_TYPE", channelManager.nextChannelId);
            ReceiverManager.getInstance().notifyDeviceChange(device.businessId, device, 102, eventMap);
            // Reset to 1, so a later disconnect that received no reason of its own reports 1.
            channelManager.nextChannelId = 1;
        }

        /**
         * Device session disconnect event.
         *
         * @param device device with disconnect channel.
         */
        private void handleDeviceAbnormalDisconnect(InnerDMSDPDevice device) {
            DmsdpLog.logInfo(HANDLER_TAG, "handleDeviceAbnormalDisconnect");

            // Session key and session state are cleared first, then the profile entry, while
            // connectTypes still holds the channel type used below to pick the teardown. The maps
            // are cleared only at the end.
            SessionKeyStore.getInstance().deleteSessionKey(device.deviceId, device.businessId);
            if (!SessionManagerAgent.getInstance().handleLostDevice(device.deviceId)) {
                DmsdpLog.logError(HANDLER_TAG, "session handleLostDevice failed");
            }

            ProfileManager.ProfileManagerHolder.getInstance().deleteDevice(device);

            Integer value = connectTypes.get(device.deviceId);
            DmsdpLog.logInfo(HANDLER_TAG, "disconnect device with channel:" + value);
            if (value != null && value == 16) {
                DeviceConnectManager.Holder.getInstance().reportDistributedCameraState(device);
            }

            int businessId = device.businessId;
            // businessId 4 and 1 close the channel whatever its type, as long as the type is
            // known.
            if (businessId == 4 || businessId == 1) {
                DmsdpLog.logDebug(HANDLER_TAG, "businessId:" + businessId);
                if (value != null) {
                    ChannelManagerAgent.getInstance().disconnectDevice(value, device);
                }
            }
            // For channel type 18 the channel is closed and the method returns here. On this path
            // there is no failure radar report, no map removal and no event 102.
            if (value != null && value == 18) {
                DmsdpLog.logInfo(HANDLER_TAG, "channel type is osd, do not report state");
                ChannelManagerAgent.getInstance().disconnectDevice(value, device);
                return;
            }
            // Reports the connection as failed, with error offset 102 in the connect module.
            RadarInfo radarInfo = new RadarInfo(Scene.SCENCE_SINK, BizStage.DMSDP_CONNECT_DEVICE,
                    RadarStage.DMSDP_CONNECT_DEVICE_END, StageResult.RES_FAIL, false);
            radarInfo.setChUsage(ChannelUsage.DMSDP_CONTROL);
            radarInfo.setErrorCode(RadarUtils
                    .getErrorCodeWithOffset("SUBSYS_DMSDP", RadarUtils.ModuleType.MODULE_CONNECT, 102));
            radarInfo.setNearbyCallPkg(device.isSoftBus() && device.isLanDevice());
            radarInfo.report(device.businessId);

            connectedDevices.remove(device.deviceId);
            connectTypes.remove(device.deviceId);

            Map<String, Object> eventMap = new HashMap<>(0);
            eventMap.put("DISCONNECT_TYPE", channelManager.nextChannelId);
            ReceiverManager.getInstance().notifyDeviceChange(device.businessId, device, 102, eventMap);
            // Reset after reporting, so the next disconnect without its own reason reports 1.
            channelManager.nextChannelId = 1;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case EVENT_CHANNEL: {
                    // A non-ChannelEvent obj becomes null, which each handler logs and skips. The
                    // event codes the four handlers act on do not overlap, so at most one of them
                    // acts on a given event.
                    ChannelEvent chanEvent = msg.obj instanceof ChannelEvent ? (ChannelEvent) msg.obj : null;
                    handleMicEvent(chanEvent);
                    handleAdvEvent(chanEvent);
                    handleInformationEvnet(chanEvent);
                    handleChannelEvent(chanEvent);
                    break;
                }
                case EVENT_SESSION: {
                    SessionEvent event = null;
                    if (msg.obj instanceof SessionEvent) {
                        event = (SessionEvent) msg.obj;
                    }
                    handleSessionEvent(event);
                    break;
                }
                // Reply to a device-info packet. The shared local device is rewritten with the
                // remote's businessId and the matching address pair, versions are negotiated, and
                // CMD_DEVICE_INFO followed by the packaged local device is sent back.
                case SEND_DEVICE_INFO: {
                    InnerDMSDPDevice remoteDevice = (InnerDMSDPDevice) msg.obj;
                    if (remoteDevice == null) {
                        DmsdpLog.logError(HANDLER_TAG, "sendDeviceInfo device is null");
                        return;
                    }
                    DmsdpLog.logInfo(HANDLER_TAG, "sendDeviceInfo. remote device:" + remoteDevice.toString());
                    InnerDMSDPDevice local = DeviceManager2.getInstance().getLocalDevice();
                    local.businessId = remoteDevice.businessId;
                    // For businessId 6 the local address comes from channel host 12. Otherwise it
                    // is taken from the remote's remoteIp, and local.remoteIp is set to the
                    // remote's localIp.
                    if (remoteDevice.businessId == 6) {
                        local.localIp = channelManager.getChannelHost(12);
                    } else {
                        local.localIp = remoteDevice.remoteIp;
                    }
                    local.remoteIp = remoteDevice.localIp;
                    VersionManager.InstanceHolder.getInstance().negotiateVersion(local, remoteDevice);
                    // In legacy mode a non-empty system device name replaces local.deviceName
                    // before packing.
                    if (UtilAgent.isLegacyModeEnabled()) {
                        String deviceName = DeviceNameUtils.getDeviceName();
                        if (!TextUtils.isEmpty(deviceName)) {
                            local.deviceName = deviceName;
                        }
                    }
                    DmsdpLog.logInfo(HANDLER_TAG, "sendDeviceInfo. current device:" + local.toString());
                    byte[] localCmd = PacketUtil.buildPacket(CMD_DEVICE_INFO);
                    byte[] localInfo = DataPackager.packageDeviceData(local);
                    byte[] data = new byte[localCmd.length + localInfo.length];
                    UtilAgent.safeArrayCopy(localCmd, 0, data, 0, localCmd.length);
                    UtilAgent.safeArrayCopy(localInfo, 0, data, 0 + localCmd.length, localInfo.length);
                    sessionManager.sendDeviceData(DEVICE_CHANNEL_ID, remoteDevice.deviceId, -1, data);
                    break;
                }
                case SERVICE_STATE: {
                    int serviceAction = msg.arg1;
                    ServiceInfo serviceInfo = null;
                    DmsdpLog.logDebug(TAG, "handleMessage: SERVICE_STATE");
                    if (msg.obj instanceof ServiceInfo) {
                        serviceInfo = (ServiceInfo) msg.obj;
                    }
                    // Resolves to the handler's private sendUpdateServiceInfo, not the outer
                    // public method, so this does the actual sending instead of posting again.
                    sendUpdateServiceInfo(serviceInfo, serviceAction);
                    break;
                }
                case DEVICE_SERVICE_STATE: {
                    // arr is {device, Integer action[, displayName]}. arg1 picks the path: the
                    // display-name path runs only when camera sharing is allowed and otherwise
                    // falls through to the plain reply, while switch-mode sets the first-connect
                    // and same-account flags before the camera controller flow.
                    int type = msg.arg1;
                    Object[] arr = (Object[]) msg.obj;
                    if (arr == null) {
                        DmsdpLog.logError(HANDLER_TAG, "obj is null");
                        return;
                    }
                    InnerDMSDPDevice remoteDevice = null;
                    if (arr[0] instanceof InnerDMSDPDevice) {
                        remoteDevice = (InnerDMSDPDevice) arr[0];
                    }
                    if (remoteDevice == null) {
                        DmsdpLog.logError(HANDLER_TAG, "remoteDevice is null");
                        return;
                    }
                    int action = (Integer) arr[1];
                    String displayName = "";
                    // displayName stays empty unless a third element exists and is a String, which
                    // only the two dialog paths supply.
                    if (arr.length > 2 && arr[2] instanceof String) {
                        displayName = (String) arr[2];
                        DmsdpLog.logError(HANDLER_TAG, "displayName " + displayName + " serviceType " + action);
                    }
                    if (UtilAgent.isCameraSharingAllowed() && type == ACTION_REQ_CONTAINS_DISPLAY_NAME) {
                        DmsdpLog.logError(HANDLER_TAG, "actioneType DEVICE_SERVICE_REQ_CONTAINS_DISPLAY_NAME");
                        allowAccessSensitiveResources(remoteDevice, action, displayName);
                    } else if (type == ACTION_CAMERA_SWITCH_MODE) {
                        DmsdpLog.logError(HANDLER_TAG, "actioneType DISTRIBUTE_CAMERA_SWITCH_MODE");
                        // True only when arg2 is 3, the value onDataReceived forwards for a first
                        // connection.
                        boolean isFirstConnect = msg.arg2 != 3 ? false : true;
                        boolean hasSameViction = AndroidCamera2Handler.getInstance()
                                .isSameHWAccount(CameraHandler.getContext(), remoteDevice.deviceId);
                        AndroidCamera2Handler.getInstance().setFirstConnect(isFirstConnect);
                        AndroidCamera2Handler.getInstance().setSystemLevelTrust(hasSameViction);
                        DmsdpLog.logDebug(HANDLER_TAG, "isFirstConnect " + isFirstConnect + "  isSystemLevelTrust "
                                + hasSameViction + " isShowPermissionDialog ");
                        handleCameraControllerRequestDeviceService(remoteDevice);
                    } else {
                        DmsdpLog.logError(HANDLER_TAG, "actioneType other");
                        sendDeviceServiceInfo(remoteDevice, action);
                    }
                    break;
                }
                case SEND_DEVICE_SERVICE_INFO_MSG: {
                    int serviceType = msg.arg1;
                    InnerDMSDPDevice remote = (InnerDMSDPDevice) msg.obj;
                    sendDeviceServiceInfo(remote, serviceType);
                    break;
                }
                case NOTIFY_REJECT_ACCESS_RES: {
                    InnerDMSDPDevice rejectDevice = (InnerDMSDPDevice) msg.obj;
                    if (rejectDevice == null) {
                        DmsdpLog.logError(HANDLER_TAG, "sendDeviceServiceInfo device is null");
                        return;
                    }
                    DmsdpLog.logDebug(HANDLER_TAG, "sendDeviceServiceInfo");
                    // Reject packet: the CMD_REJECT_ACCESS header followed by the rejected
                    // device's packaged data, sent on channel 3.
                    byte[] rejectCmd = PacketUtil.buildPacket(CMD_REJECT_ACCESS);
                    DmsdpLog.logDebug(HANDLER_TAG, "byteCmd:" + UtilAgent.bytesToHex(rejectCmd));
                    byte[] rejectInfo = DataPackager.packageDeviceData(rejectDevice);
                    byte[] rejectData = new byte[rejectCmd.length + rejectInfo.length];
                    UtilAgent.safeArrayCopy(rejectCmd, 0, rejectData, 0, rejectCmd.length);
                    UtilAgent.safeArrayCopy(rejectInfo, 0, rejectData, 0 + rejectCmd.length, rejectInfo.length);
                    sessionManager.sendDeviceData(DEVICE_CHANNEL_ID, rejectDevice.deviceId, -1, rejectData);
                    break;
                }
                case NOTIFY_DEVICE_DISCONNECT_ACTIVE: {
                    int status = msg.arg1;
                    InnerDMSDPDevice device = (InnerDMSDPDevice) msg.obj;
                    if (device == null) {
                        DmsdpLog.logError(TAG, "sendDeviceServiceInfo device is null");
                        return;
                    }
                    DmsdpLog.logError(TAG, "handleDeviceChangeStatus");
                    // The command to the peer
                    byte[] cmdByte = PacketUtil.buildPacket(CMD_DEVICE_DISCONNECT);
                    DmsdpLog.logDebug(TAG, "byteCmd:" + UtilAgent.bytesToHex(cmdByte));
                    byte[] deviceInfos = DataPackager.packageDeviceData(device);
                    byte[] readyToSend = new byte[cmdByte.length + deviceInfos.length];
                    UtilAgent.safeArrayCopy(cmdByte, 0, readyToSend, 0, cmdByte.length);
                    UtilAgent.safeArrayCopy(deviceInfos, 0, readyToSend, 0 + cmdByte.length, deviceInfos.length);
                    sessionManager.sendDeviceData(DEVICE_CHANNEL_ID, device.deviceId, status, readyToSend);
                    break;
                }
                case NOTIFY_DEVICE_DISCONNECT: {
                    int serviceChange = msg.arg1;
                    // Service disconnect uses the same layout with CMD_DEVICE_SERVICE_DISCONNECT.
                    // A non-device obj is dropped without a log.
                    if (!(msg.obj instanceof InnerDMSDPDevice)) {
                        break;
                    }
                    InnerDMSDPDevice disConnectDevice = (InnerDMSDPDevice) msg.obj;
                    if (disConnectDevice == null) {
                        DmsdpLog.logError(TAG, "sendDeviceServiceInfo device is null");
                        return;
                    }
                    DmsdpLog.logDebug(TAG, "handleDeviceServiceChangeStatus");
                    byte[] changeByte = PacketUtil.buildPacket(CMD_DEVICE_SERVICE_DISCONNECT);
                    DmsdpLog.logDebug(TAG, "byteCmd:" + UtilAgent.bytesToHex(changeByte));
                    byte[] ready = DataPackager.packageDeviceData(disConnectDevice);
                    byte[] changeData = new byte[changeByte.length + ready.length];
                    UtilAgent.safeArrayCopy(changeByte, 0, changeData, 0, changeByte.length);
                    UtilAgent.safeArrayCopy(ready, 0, changeData, 0 + changeByte.length, ready.length);
                    sessionManager.sendDeviceData(DEVICE_CHANNEL_ID, disConnectDevice.deviceId,
                            serviceChange, changeData);
                    break;
                }
                case DISCONNECT_WHEN_SESSION_NOT_READY: {
                    // Fires 2000 ms after a type-16 disconnecting event unless cancelled. The
                    // stored event is rewritten to 103 and dispatched again, so it goes through
                    // the normal disconnect path, including the connectedDevices lookup.
                    DmsdpLog.logDebug(HANDLER_TAG, "handleMessage:11");
                    SessionEvent event = null;
                    if (msg.obj instanceof SessionEvent) {
                        event = (SessionEvent) msg.obj;
                    }
                    if (event != null) {
                        // Handle as a device disconnect event
                        event.event = 103;
                        handleSessionEvent(event);
                    }
                    break;
                }
                default:
                    break;
            }
        }

        /**
         * Turns the service bitmask into capabilities. Only if camera or mic is among them does it
         * launch InvitationAlertDialog as a new task, with the device, capability set, mask and
         * displayName in the extras. For example, mask 3 launches the dialog, while mask 4
         * (speaker only) launches nothing. A missing activity is logged, not thrown.
         */
        private void allowAccessSensitiveResources(InnerDMSDPDevice remoteDevice, int serviceType, String displayName) {
            DmsdpLog.logError(HANDLER_TAG, "allowAccessSensitiveResources.");
            if (remoteDevice == null) {
                DmsdpLog.logError(HANDLER_TAG, "device is null, return.");
                return;
            }
            EnumSet<DeviceCapability> remoteCapabilitySet = EnumSet.noneOf(DeviceCapability.class);
            if (isAccessContainDistributedCamera(serviceType)) {
                DmsdpLog.logError(HANDLER_TAG, "need access Camera 1");
                remoteCapabilitySet.add(DeviceCapability.CAMERA);
            }
            if (isAccessContainMic(serviceType)) {
                DmsdpLog.logError(HANDLER_TAG, "need access Mic 2");
                remoteCapabilitySet.add(DeviceCapability.MIC);
            }
            if (isAccessContainSpeaker(serviceType)) {
                DmsdpLog.logError(HANDLER_TAG, "need access Speaker 4");
                remoteCapabilitySet.add(DeviceCapability.SPEAKER);
            }
            if (isAccessContainDisplay(serviceType)) {
                DmsdpLog.logError(HANDLER_TAG, "need access Display 8");
                remoteCapabilitySet.add(DeviceCapability.DISPLAY);
            }
            if (isAccessContainSensor(serviceType)) {
                DmsdpLog.logError(HANDLER_TAG, "need access Sensor 2048");
                remoteCapabilitySet.add(DeviceCapability.SENSOR);
            }
            if (isAccessContainsVibrater(serviceType)) {
                DmsdpLog.logError(HANDLER_TAG, "need access Vibrate 4096");
                remoteCapabilitySet.add(DeviceCapability.VIBRATE);
            }
            if (isAccessContainsNotification(serviceType)) {
                DmsdpLog.logError(HANDLER_TAG, "need access Notifacation 8192");
                remoteCapabilitySet.add(DeviceCapability.NOTIFICATION);
            }
            DmsdpLog.logError(HANDLER_TAG, "SensitiveResources:" + remoteCapabilitySet);
            DmsdpLog.logDebug(HANDLER_TAG, "handleAccessSensitiveRes");
            if (remoteDevice == null) {
                DmsdpLog.logError(HANDLER_TAG, "device or info is null, return.");
                return;
            }

            if (remoteCapabilitySet.contains(DeviceCapability.CAMERA)
                    || remoteCapabilitySet.contains(DeviceCapability.MIC)) {
                Bundle bundle = new Bundle();
                bundle.putSerializable("device", remoteDevice);
                bundle.putSerializable("deviceCapabilities", remoteCapabilitySet);
                bundle.putInt("serviceType", serviceType);
                bundle.putString("displayName", displayName);
                Intent intent = new Intent();
                intent.setClassName("com.huawei.dmsdp", "com.huawei.dmsdpdevice.view.InvitationAlertDialog");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtras(bundle);
                ActivityOptions activityOptions = ActivityOptions.makeBasic();
                // Windowing mode 1 is applied to the launch options through DeviceFoldHelper
                // before starting the activity.
                DeviceFoldHelper.setLaunchWindowingMode(activityOptions, 1, UtilAgent.getContext());
                try {
                    UtilAgent.getContext().startActivity(intent, activityOptions.toBundle());
                } catch (ActivityNotFoundException e) {
                    DmsdpLog.logWarning(HANDLER_TAG, "not found activity.");
                }
            }
        }

        /**
         * Sets up the camera controller. It stores the remote's name and id in CameraHandler and
         * registers a listener that maps camera state codes to disconnect notices, service replies
         * or facing updates. It then decides how to ask the user for consent.
         */
        private void handleCameraControllerRequestDeviceService(InnerDMSDPDevice remoteDeviceTmp) {
            DmsdpLog.logDebug(HANDLER_TAG, "handleCameraControllerRequestDeviceService");
            final InnerDMSDPDevice currentDevice = remoteDeviceTmp;
            if (currentDevice == null) {
                DmsdpLog.logError(HANDLER_TAG, "remoteDevice is null");
                return;
            }

            CameraHandler.setRemoteDeviceName(currentDevice.deviceName);
            CameraHandler.setPermissionRemoteDeviceId(currentDevice.deviceId);
            CameraHandler.setSupportDistributeCamera(true);
            CameraHandler.registerCameraEventListener(new SinkCameraEventListener() {
                @Override
                public final void onCameraStateEvent(int cameraStateNum) {
                    // Codes 132 to 142, other than 134 and 141, send an active disconnect notice.
                    // 134 does that and also resends camera service info (type 1) with a capsule
                    // broadcast, and 141 does only those last two. 228 to 239 send a service
                    // disconnect notice. All notices go to currentDevice, not to the device
                    // captured here.
                    switch (cameraStateNum) {
                        case 132:
                        case 133:
                        case 135:
                        case 137:
                        case 138:
                        case 139:
                        case 140:
                        case 142:
                            notifyRemoteActiveDisconnect(cameraStateNum);
                            break;
                        case 134:
                            notifyRemoteActiveDisconnect(cameraStateNum);
                            sendDeviceServiceInfo(currentDevice, 1);
                            CameraHandler.sendCapsuleBroadcast(1, true, true);
                            break;
                        case 141:
                            sendDeviceServiceInfo(currentDevice, 1);
                            CameraHandler.sendCapsuleBroadcast(1, true, true);
                            break;
                        case 228:
                        case 229:
                        case 230:
                        case 231:
                        case 238:
                        case 239:
                            notifyRemoteDisconnect(cameraStateNum);
                            break;
                        // Syncs CameraStateManager to the facing of the camera
                        // CameraFacingListener holds: facing 1 sets FRONT and 0 sets BACKEND. A
                        // non-numeric id, or an index at or above the camera count, leaves the
                        // facing unchanged.
                        case 232: {
                            // Set the facing of the currently opened camera
                            CameraFacingListener facingListener = CameraFacingListener.SingletonHolder.getInstance();
                            if (facingListener.cameraId != null && !facingListener.cameraId.isEmpty()) {
                                try {
                                    int cameraIndex = Integer.parseInt(facingListener.cameraId);
                                    if (cameraIndex >= Camera.getNumberOfCameras()) {
                                        return;
                                    }
                                    Camera.CameraInfo info = new Camera.CameraInfo();
                                    Camera.getCameraInfo(cameraIndex, info);
                                    if (info.facing == 1) {
                                        CameraStateManager.getInstance().setFacing(DeviceRole.FRONT);
                                    }
                                    if (info.facing == 0) {
                                        CameraStateManager.getInstance().setFacing(DeviceRole.BACKEND);
                                    }
                                    return;
                                } catch (NumberFormatException e) {
                                    DmsdpLog.logWarning("CameraFacingListener",
                                            "reopen camera facing,current camera Id is not integer.");
                                    return;
                                }
                            }
                            break;
                        }
                        // 241 and 242 apply facing with false and true, and 243 and 244 send the
                        // local fold status as true and false.
                        case 241:
                            CameraFacingListener.SingletonHolder.getInstance().applyFacing(false);
                            break;
                        case 242:
                            CameraFacingListener.SingletonHolder.getInstance().applyFacing(true);
                            break;
                        case 243:
                            CameraFacingListener.SingletonHolder.getInstance();
                            CameraStateManager.getInstance().sendLocalDeviceFlodStatus(true);
                            break;
                        case 244:
                            CameraFacingListener.SingletonHolder.getInstance();
                            CameraStateManager.getInstance().sendLocalDeviceFlodStatus(false);
                            break;
                        default:
                            break;
                    }
                }
            });
            remoteDeviceTmp = currentDevice;
            String displayName = remoteDeviceTmp.deviceName;
            AndroidCamera2Handler.getInstance().setDeviceName(displayName);
            boolean isShowPermissionDialog = AndroidCamera2Handler.getInstance().isShowPermissionDialog(
                    remoteDeviceTmp.deviceId,
                    remoteDeviceTmp.deviceName);
            // A screen that is off or locked gets a lock-screen notification. If it is unlocked
            // and the permission dialog is required, the dialog is shown with a 60000 ms argument.
            // Otherwise state 141 goes straight to CameraHandler, the code the listener above
            // answers by sending camera service info.
            if (!AndroidCamera2Handler.isScreenOnAndUnlocked()) {
                DmsdpLog.logDebug(HANDLER_TAG, "!isScreenOnAndUnlocked");
                LockScreenNotification.getInstance().showNotification(CameraHandler.getContext());
            } else if (AndroidCamera2Handler.isScreenOnAndUnlocked()
                    && isShowPermissionDialog) {
                DmsdpLog.logDebug(HANDLER_TAG, "isShowPermissionDialog");
                AndroidCamera2Handler.getInstance().showPermissionDialog(CameraHandler.getRemoteDeviceName(), 60000L);
            } else {
                DmsdpLog.logDebug(HANDLER_TAG, "!isShowPermissionDialog and isScreenOnAndUnlocked");
                CameraHandler.processCameraStateEvent(141);
            }
        }

        /**
         * Sends one CMD_SERVICE_UPDATE per connected device: header | 4-byte sequence | 4-byte
         * action | packaged service. A 20-byte service, for example, gives infoLength 24 and
         * packets of header.length + 28 bytes. Each send that returns 0 is tracked and gets its
         * own DeviceDataThread; a send with any other result is neither tracked nor retried.
         */
        private void sendUpdateServiceInfo(ServiceInfo service, int eventType) {
            if (service == null) {
                DmsdpLog.logError(HANDLER_TAG, "sendUpdateServiceInfo device service is null");
                return;
            }
            byte[] action = UtilAgent.intToBytes(eventType);
            byte[] bdata = DataPackager.packageServiceData(service);
            int infoLength = bdata.length + 4;
            byte[] dataServiceInfo = new byte[infoLength];
            UtilAgent.safeArrayCopy(action, 0, dataServiceInfo, 0, 4);
            UtilAgent.safeArrayCopy(bdata, 0, dataServiceInfo, 4, bdata.length);

            byte[] header = PacketUtil.buildPacket(CMD_SERVICE_UPDATE);
            for (InnerDMSDPDevice device : connectedDevices.values()) {
                // Each device gets a fresh sequence, so its ACK clears only its own packet.
                int sequenceId = sendSequence.incrementAndGet();
                byte[] sequence = UtilAgent.intToBytes(sequenceId);

                byte[] data = new byte[header.length + 4 + infoLength];
                UtilAgent.safeArrayCopy(header, 0, data, 0, header.length);
                UtilAgent.safeArrayCopy(sequence, 0, data, header.length, 4);
                UtilAgent.safeArrayCopy(dataServiceInfo, 0, data, header.length + 4, infoLength);
                int sendResult = sessionManager.sendDeviceData(DEVICE_CHANNEL_ID, device.deviceId, -1, data);
                if (sendResult == 0) {
                    String deviceId = device.deviceId;
                    DeviceData2 packet = new DeviceData2(deviceId, data);
                    pendingDataPackets.put(sequenceId, packet);
                    DeviceDataThread thread = new DeviceDataThread("DeviceDataThread", packet, sequenceId);
                    thread.start();
                }
            }
        }

        /**
         * Reports the start of a service request through RadarInfo, tagged as data-channel use.
         */
        private void reportRequestServiceStart(int deviceType) {
            RadarInfo radarInfo = new RadarInfo(Scene.SCENCE_SINK, BizStage.DMSDP_REQUEST_SERVICE,
                    RadarStage.DMSDP_REQUEST_SERVICE_START, StageResult.RES_IDLE, true);
            radarInfo.setChUsage(ChannelUsage.DMSDP_DATA);
            radarInfo.report(deviceType);
        }

        /**
         * Answers a service request. It refreshes local service info, copies properties 1070, 5050
         * and 1060 from the remote onto every service, moves type-8 services to the front, and
         * walks the list. Every service that passes the filter triggers its side effects, but only
         * services owned by this device are sent.
         */
        private void sendDeviceServiceInfo(InnerDMSDPDevice remoteDevice, int requestServiceType) {
            if (remoteDevice == null) {
                DmsdpLog.logError(HANDLER_TAG, "sendDeviceServiceInfo device is null");
                return;
            }
            DmsdpLog.logInfo(HANDLER_TAG, "sendDeviceServiceInfo type:" + requestServiceType + ",remote device:"
                    + remoteDevice.toString());
            reportRequestServiceStart(remoteDevice.businessId);
            VersionManager versionManager = VersionManager.InstanceHolder.getInstance();
            String remoteId = remoteDevice.deviceId;
            DmsdpLog.logDebug("VersionManager", "get version for " + requestServiceType);
            Map<Integer, Integer> remoteVersions = versionManager.versionMap.get(remoteId);
            if (requestServiceType == 4194303) {
                if (remoteVersions == null) {
                    VersionManager.defaultVersions();
                }
            } else {
                Map<Integer, Integer> serviceVersions = new HashMap<>();
                if (remoteVersions == null) {
                    serviceVersions.put(requestServiceType, 1);
                } else {
                    Integer version = remoteVersions.get(requestServiceType);
                    if (version == null) {
                        serviceVersions.put(requestServiceType, 1);
                    } else {
                        serviceVersions.put(requestServiceType, version);
                        DmsdpLog.logDebug("VersionManager", "version for " + requestServiceType + " is " + version);
                    }
                }
            }
            LocalInfoCollector.Holder.getInstance().collectServiceInfo(4194303);
            List<ServiceInfo> list = ProfileManager.ProfileManagerHolder.getInstance().getServiceList();
            updateServiceStates(remoteDevice, list);
            // Sorting puts display-type services (8) ahead of the others before any service packet
            // is sent.
            Collections.sort(list, (first, second) -> compareServicePriority(first, second));
            DmsdpLog.logInfo(HANDLER_TAG, "service size: " + list.size());
            Iterator<ServiceInfo> localServiceIterator = list.iterator();
            while (localServiceIterator.hasNext()) {
                boolean isValidType;
                ServiceInfo serviceInfo = localServiceIterator.next();
                // Single-bit types pass only when their bit is set in the request. Request 3, for
                // example, passes types 1 and 2 but not 4. Types 256, 512 and 4194303 pass for any
                // request, and types not listed never pass.
                switch (serviceInfo.serviceType) {
                    case 1:
                    case 2:
                    case 4:
                    case 8:
                    case 16:
                    case 32:
                    case 16384:
                    case 32768:
                    case 65536:
                    case 131072:
                    case 262144:
                        isValidType = (requestServiceType & serviceInfo.serviceType) == serviceInfo.serviceType;
                        break;
                    case 256:
                    case 512:
                    case 4194303:
                        isValidType = true;
                        break;
                    default:
                        isValidType = false;
                        break;
                }
                if (!isValidType) {
                    DmsdpLog.logInfo(HANDLER_TAG, "Invalid type:" + serviceInfo.toString());
                } else {
                    // A passing type-16384 service notifies receivers with event 204. A passing
                    // type-4 service sends device policy 2.
                    if (serviceInfo.serviceType == 16384) {
                        int deviceType = remoteDevice.businessId;
                        DmsdpLog.logDebug(HANDLER_TAG, "updateMouseKeyboardServiceState.service:"
                                + serviceInfo.toString());
                        ReceiverManager.getInstance().notifyDeviceServiceChange(deviceType, serviceInfo, 204);
                    }
                    if (serviceInfo.serviceType == 4) {
                        DevicePolicy.sendDevicePolicy(2);
                    }
                    String localId = DeviceManager2.getLocalDevice().deviceId;
                    // Only services whose deviceId equals this device's id are sent. Others in the
                    // list still run the side effects above and below.
                    if (localId.equals(serviceInfo.deviceId)) {
                        sendDeviceOneServiceInfo(remoteDevice, serviceInfo);
                    }
                    if (serviceInfo.serviceType == 1
                            && (UtilAgent.isLegacyModeEnabled() || UtilAgent.isHdrEnabled())) {
                        CameraStateManager.getInstance().setFacing(DeviceRole.FRONT);
                    }
                    // Camera (1) and mic (2) services register their serviceId as a package for
                    // that business type.
                    if (serviceInfo.serviceType == 1 || serviceInfo.serviceType == 2) {
                        String serviceId = serviceInfo.serviceId;
                        UtilAgent.addPackageForBusiness(serviceInfo.serviceType, serviceId);
                    }
                }
            }
        }

        /**
         * Sets properties directly on the ServiceInfo objects in the list from ProfileManager,
         * copying whatever the remote returns for each key.
         */
        private void updateServiceStates(InnerDMSDPDevice remoteDevice, List<ServiceInfo> serviceInfoList) {
            for (ServiceInfo service : serviceInfoList) {
                service.putProperty(1070, remoteDevice.getProperty(1070));
                service.putProperty(5050, remoteDevice.getProperty(5050));
                service.putProperty(1060, remoteDevice.getProperty(1060));
            }
        }

        /**
         * Places type-8 services before the rest; other pairs compare equal. Collections.sort is
         * stable, so the relative order of the remaining services is kept.
         */
        private int compareServicePriority(ServiceInfo first, ServiceInfo second) {
            if (first.serviceType == 8) {
                return Integer.MIN_VALUE;
            }
            if (second.serviceType == 8) {
                return Integer.MAX_VALUE;
            }
            return 0;
        }

        /**
         * Sends CMD_SERVICE_INFO followed by the packaged service. For businessId 8, only
         * type-32768 services are sent, through the channel manager with command 102 instead of
         * the session, and other services to such a device are not sent. Every other device
         * receives the packet on session channel 3.
         */
        private void sendDeviceOneServiceInfo(InnerDMSDPDevice remoteDevice, ServiceInfo serviceInfo) {
            if (remoteDevice == null || serviceInfo == null) {
                DmsdpLog.logError(HANDLER_TAG, "device or service is null");
                return;
            }
            byte[] cmdByte = PacketUtil.buildPacket(CMD_SERVICE_INFO);
            DmsdpLog.logDebug(HANDLER_TAG, "byteCmd:" + UtilAgent.bytesToHex(cmdByte));
            DmsdpLog.logInfo(HANDLER_TAG, "sendCmd: service = " + serviceInfo.toString());
            byte[] serviceData = DataPackager.packageServiceData(serviceInfo);
            DmsdpLog.logDebug(HANDLER_TAG, "sendCmd: service length = " + serviceData.length);
            byte[] data = new byte[cmdByte.length + serviceData.length];
            UtilAgent.safeArrayCopy(cmdByte, 0, data, 0, cmdByte.length);
            UtilAgent.safeArrayCopy(serviceData, 0, data, 0 + cmdByte.length, serviceData.length);
            DmsdpLog.logDebug(HANDLER_TAG, "Remote Device:" + remoteDevice.toString());
            if (remoteDevice.businessId == 8) {
                if (serviceInfo.serviceType == 32768) {
                    channelManager.sendData(remoteDevice, 102, data);
                    DmsdpLog.logDebug(HANDLER_TAG,
                            "sendDeviceOneServiceInfo:  remoteCtrl channel type send data without session");
                }
            } else {
                sessionManager.sendDeviceData(DEVICE_CHANNEL_ID, remoteDevice.deviceId, -1, data);
            }
        }
    }
}
