/*
 * Drives a device connection over a soft-bus session, optionally binding a remote service through
 * SpeManager first, and reports each outcome as a ChannelManagerProxy event. connect either defers
 * to a device that DeviceManager2 already holds, or records the device in pendingDevices and posts
 * work to one HandlerThread. That work runs in order: bind, or start the session directly; on a
 * successful onStreamCreated, send a cmd_connect_dev JSON request; on a cmd_connect_dev_rsp with
 * result 0, report the channel opened and register with agentListener. A per-device timeout
 * message, keyed by the interned id, fails the attempt unless a success reply cancels it first.
 * pendingDevices and bindTokens are shared by the handler thread, the soft-bus callbacks and the
 * binder callbacks, and releaseDevice plus removeDevice tear a device down.
 */
package com.huawei.dmsdp.channel;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.huawei.common.channel.Channel;
import com.huawei.common.domain.InnerDMSDPDevice;
import com.huawei.common.util.CommonUtil;
import com.huawei.common.util.DmsdpLog;
import com.huawei.common.util.UnityAgentBridge;
import com.huawei.common.util.softbus.SessionInfo2;
import com.huawei.dmsdp.manage.DeviceManager;
import com.huawei.dmsdp.util.DmsdpUtils;
import com.huawei.dmsdp.util.softbus.SoftBusManagerProxy;
import com.huawei.dmsdpdevice.device.DeviceManager2;
import com.huawei.hwddmp.sdk.spe.SpeManager;
import com.huawei.hwddmp.service.IBinderCallback;

import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Process-wide singleton Channel whose connect and disconnect return at once, with results
 * delivered later as events.
 */
public final class DeviceChannel implements Channel {
    private static final String TAG = "DMChannel";

    /**
     * The what codes handled by MessageHandler.handleMessage; removeMessages uses the same codes
     * to cancel pending retries, waits and timeouts.
     */
    private static final int MESSAGE_BIND_SPE = 1;

    private static final int MESSAGE_CONNECT_TIMEOUT = 2;

    private static final int MESSAGE_DEVICE_CONNECT = 3;

    private static final int MESSAGE_REPLY_BUSY = 4;

    private static final int MESSAGE_CONNECT_AGENT_DELAY = 5;

    private static final int MESSAGE_BIND_SPE_DELAY = 6;

    /**
     * Milliseconds before MESSAGE_CONNECT_TIMEOUT fails a queued device; a success response or
     * releaseDevice cancels it.
     */
    private static final long CONNECT_TIMEOUT = 30000L;

    /**
     * Poll interval while waiting for another agent-held device to go away. Together with
     * MAX_CHECK_TIMES of 20, polling stops roughly 10 s after connect.
     */
    private static final long AGENT_CHECK_DELAY_TIME = 500L;

    /**
     * Milliseconds before bindRemoteService is tried a second time; the remote onServiceConnected
     * callback cancels this retry.
     */
    private static final long BIND_SPE_RETRY_DELAY_TIME = 10000L;

    private static final int MAX_CHECK_TIMES = 20;

    /**
     * volatile so the unlocked first check in getInstance sees a fully constructed instance.
     */
    private static volatile DeviceChannel instance;

    /**
     * Bound to its own HandlerThread, so every message step runs off the caller's thread, one at a
     * time.
     */
    MessageHandler handler;

    private SoftBusManagerProxy sessionManager;

    private ChannelManagerProxy agentListener;

    private SpeManager speManager = null;

    /**
     * Devices tracked from enqueueDevice until removeDevice, including after a successful open,
     * keyed by deviceId. Every soft-bus callback is gated on membership here.
     */
    private Map<String, InnerDMSDPDevice> pendingDevices = new ConcurrentHashMap<>(1);

    /**
     * Token from each successful remote bind, per peer id, needed by unbindRemoteService in
     * disconnect and releaseDevice.
     */
    private Map<String, String> bindTokens = new ConcurrentHashMap<>(1);

    private int agentCheckCount = 0;

    /**
     * Cleared at each bind attempt and set only by the remote bind success callback; the connect
     * timeout uses it to choose its failure code.
     */
    private boolean speBound = false;

    /**
     * Set by updateParams; chooses between the SpeManager bind path and a direct startSession in
     * bindMessageHandle.
     */
    private boolean speServiceAvailable = false;

    /**
     * All MessageHandler work is posted to a new HandlerThread's looper, so steps for a device
     * keep their posting order.
     */
    private DeviceChannel(ChannelManagerProxy agentListener) {
        this.agentListener = agentListener;
        sessionManager = SoftBusManagerProxy.getInstance(CommonUtil.getContext());
        HandlerThread handlerThread = new HandlerThread(MessageHandler.class.getSimpleName());
        handlerThread.start();
        handler = new MessageHandler(handlerThread.getLooper());
    }

    /**
     * Double-checked lazy creation; agentListener only takes effect on the call that creates the
     * instance, and later arguments are ignored.
     */
    public static DeviceChannel getInstance(ChannelManagerProxy agentListener) {
        if (instance == null) {
            synchronized (WAudioChannel.class) {
                if (instance == null) {
                    instance = new DeviceChannel(agentListener);
                }
            }
        }
        return instance;
    }

    @Override
    public int getType() {
        // Channel type passed in every ChannelManagerProxy event this class sends.
        return 16;
    }

    @Override
    public String getHostIp() {
        return "";
    }

    @Override
    public int updateParams(InnerDMSDPDevice device, Map params) {
        if (params != null && "spe_service_not_start".equals(
            params.get("spe_service_status"))) {
            speServiceAvailable = false;
        } else {
            speServiceAvailable = true;
        }
        return connect(device);
    }

    @Override
    public int connect(InnerDMSDPDevice device) {
        DmsdpLog.logInfo(TAG, "connectDevice in");
        String sinkDeviceId = device.deviceId;
        String currDevId = null;
        if ((CommonUtil.getFlags() & 1) != 0) {
            if (sinkDeviceId != null) {
                // Look for a device that the agent already holds with connect type 16
                DeviceManager2 deviceManager2 = DeviceManager2.getInstance();
                Set<Map.Entry<String, InnerDMSDPDevice>> entrySet =
                    deviceManager2.connectedDevices.entrySet();
                for (Iterator<Map.Entry<String, InnerDMSDPDevice>> iterator = entrySet.iterator();
                     iterator.hasNext(); ) {
                    InnerDMSDPDevice conDev = iterator.next().getValue();
                    DmsdpLog.logError("UnityProxyAgentBridge",
                        "Connected device:" + conDev.toString());
                    if (deviceManager2.connectTypes.
                        get(conDev.deviceId) == 16) {
                        if (!sinkDeviceId.equals(conDev.deviceId)) {
                            // A different device holds the type-16 connection, so DeviceManager2
                            // is told to disconnect it before this device can go ahead.
                            deviceManager2.notifyRemoteDisconnect(230);
                        }
                        currDevId = conDev.deviceId;
                        break;
                    }
                }
            }
        }
        if (currDevId == null) {
            enqueueDevice(device);
        } else if (currDevId.equals(device.deviceId)) {
            ChannelManagerProxy.sendProjectConnectEvent(device, getType());
        } else {
            DmsdpLog.logInfo(TAG, "wait agent device disconnected");
            // Reset so the new wait gets a full MAX_CHECK_TIMES polls.
            agentCheckCount = 0;
            handler.sendMessageDelayed(handler.obtainMessage(MESSAGE_CONNECT_AGENT_DELAY, device),
                AGENT_CHECK_DELAY_TIME);
        }

        return 0;
    }

    @Override
    public int disconnect(InnerDMSDPDevice device) {
        DmsdpLog.logInfo(TAG, "disconnectDevice in");
        // Without an obj argument, this cancels the agent wait for every device, not only this
        // one.
        handler.removeMessages(MESSAGE_CONNECT_AGENT_DELAY);
        sessionManager.stopSession(device.deviceId);
        String deviceId = device.deviceId;
        InnerDMSDPDevice connectedDevice = getDevice(deviceId);
        if (connectedDevice == null) {
            DmsdpLog.logError(TAG, "can't get device");
        } else {
            UnityAgentBridge.resetAgentSession();
            if (bindTokens.containsKey(deviceId) && bindTokens.get(deviceId) != null) {
                if (speManager != null) {
                    speManager.unbindRemoteService(deviceId, "com.huawei.dmsdpdevice.DMSDP_DEVICE_SERVICE",
                        bindTokens.get(deviceId));
                }
            }
            bindTokens.remove(deviceId);
            removeDevice(connectedDevice.deviceId);
            ChannelManagerProxy.sendChannelClosedEvent(connectedDevice,
                getType(), 2);
            agentListener.unregisterChannel(connectedDevice, this);
        }
        return 0;
    }

    @Override
    public int write(InnerDMSDPDevice device, int type, byte[] data) {
        return 0;
    }

    /**
     * Order matters. The timeout is armed and the device recorded before the bind is posted,
     * because bindMessageHandle looks the device up in pendingDevices.
     */
    private void enqueueDevice(InnerDMSDPDevice device) {
        handler.sendMessageDelayed(handler.obtainMessage(MESSAGE_CONNECT_TIMEOUT, device.deviceId.intern()),
            CONNECT_TIMEOUT);
        pendingDevices.put(device.deviceId, device);
        handler.sendMessage(handler.obtainMessage(MESSAGE_BIND_SPE, device.deviceId));
    }

    private InnerDMSDPDevice getDevice(String deviceId) {
        if (pendingDevices.containsKey(deviceId)) {
            return pendingDevices.get(deviceId);
        } else {
            return null;
        }
    }

    private void removeDevice(String deviceId) {
        if (pendingDevices.containsKey(deviceId)) {
            pendingDevices.remove(deviceId);
        }
    }

    /**
     * Undoes setup for one id: it cancels the timeout, stops the session and unbinds. It leaves
     * the device in pendingDevices and returns it, so callers can report it before calling
     * removeDevice. A null return means the id was untracked, and callers then send no event.
     */
    private InnerDMSDPDevice releaseDevice(String deviceId) {
        // Removes only this device's pending connect timeout. The id is interned, so it matches
        // the msg.obj that enqueueDevice queued.
        handler.removeMessages(MESSAGE_CONNECT_TIMEOUT, deviceId.intern());
        sessionManager.stopSession(deviceId);
        if (bindTokens.containsKey(deviceId) && bindTokens.get(deviceId) != null) {
            if (speManager != null) {
                speManager.unbindRemoteService(deviceId, "com.huawei.dmsdpdevice.DMSDP_DEVICE_SERVICE",
                    bindTokens.get(deviceId));
            }
        }
        bindTokens.remove(deviceId);
        return getDevice(deviceId);
    }

    /**
     * Soft-bus callbacks, installed as sessionManager.adapter in bindMessageHandle before any
     * session is started.
     */
    private SoftBusManagerProxy.SoftBusCallback sessionListener = new SoftBusManagerProxy.SoftBusCallback() {
        @Override
        public void onDataReceived(String deviceId, byte[] bytes) {
            if (pendingDevices.containsKey(deviceId)) {
                DmsdpLog.logInfo(TAG, String.format(Locale.ENGLISH, "onDataReceived," +
                    "device:%s", CommonUtil.maskSensitive(deviceId)));
                String dataStr = CommonUtil.bytesToUtf8String(bytes);
                // An empty payload is ignored without any reply.
                if (dataStr.isEmpty()) {
                    return;
                }
                try {
                    JSONObject receivedMess = JSON.parseObject(dataStr);
                    if (receivedMess == null) {
                        return;
                    }
                    String cmdName = receivedMess.getString("cmd");
                    // The expected success payload is {"cmd":"cmd_connect_dev_rsp","result":0}.
                    // Any other result is ignored here, so the connect timeout later fails the
                    // attempt.
                    if (cmdName.equals("cmd_connect_dev_rsp")) {
                        int errorCode = receivedMess.getIntValue("result");
                        if (errorCode == 0) {
                            handler.removeMessages(MESSAGE_CONNECT_TIMEOUT, deviceId.intern());
                            InnerDMSDPDevice device = getDevice(deviceId);
                            if (device != null) {
                                SoftBusManagerProxy sessionManager = DeviceChannel.this.sessionManager;
                                // userId stays empty unless both the local node id and its device
                                // id lookup are non-empty; setDeviceId is called either way.
                                String userId = "";
                                String localNodeId = sessionManager.getLocalNodeId();
                                if (!localNodeId.isEmpty()) {
                                    String id = sessionManager.getDeviceId(localNodeId);
                                    if (!id.isEmpty()) {
                                        userId = id;
                                    }
                                }
                                DmsdpUtils.setDeviceId(userId);
                                ChannelManagerProxy.sendChannelOpenedEvent(device, getType(),
                                    2);
                                // The device stays in pendingDevices after opening, which is how
                                // disconnect finds it later.
                                agentListener.registerChannel(device, DeviceChannel.this);
                            }
                        }
                    } else if (cmdName.equals("cmd_connect_dev_busy")) {
                        int errorCode = receivedMess.getIntValue("result");
                        DmsdpLog.logDebug(TAG, "handleCmdConnectDeviceBusy device: "
                            + CommonUtil.maskSensitive(deviceId));
                        // A busy reply with result 0 releases the device and reports it through
                        // sendProjectConnectEvent rather than as a failure.
                        if (errorCode == 0) {
                            InnerDMSDPDevice device = releaseDevice(deviceId);
                            if (device != null) {
                                removeDevice(deviceId);
                                ChannelManagerProxy
                                    .sendProjectConnectEvent(device, getType());
                            }
                        }
                    } else {
                        DmsdpLog.logError(TAG, "unknown cmdName = " + cmdName);
                    }
                } catch (JSONException e) {
                    DmsdpLog.logError(TAG, "handleReceiveData JSONException " + e.getLocalizedMessage());
                }
            } else {
                DmsdpLog.logError(TAG, "deviceId not exist in mMapCurConnectDevice and reply busy");
                // The busy reply goes through the handler, so it is sent on the handler thread
                // rather than inside the callback.
                handler.sendMessage(handler.obtainMessage(MESSAGE_REPLY_BUSY, deviceId));
            }
        }

        @Override
        public void onSessionClosed2(String deviceId, int reason) {
            if (pendingDevices.containsKey(deviceId)) {
                DmsdpLog.logInfo(TAG, String.format(Locale.ENGLISH, "onSessionResult," +
                    "device:%s, ret:%d", CommonUtil.maskSensitive(deviceId), reason));
                // Only reason 1 raises a device-change notification, with code 126; other reasons
                // are just logged.
                if (reason == 1) {
                    DeviceManager.getInstance().notifyDeviceChange(getDevice(deviceId),
                        126);
                }
            }
        }

        @Override
        public void onStreamCreated(String deviceId, SessionInfo2 info, int errorCode) {
            if (pendingDevices.containsKey(deviceId)) {
                DmsdpLog.logInfo(TAG, String.format(Locale.ENGLISH, "onConnectResult," +
                    "device:%s, ret:%d", CommonUtil.maskSensitive(deviceId), errorCode));
                // Success posts the connect request. Failure releases the device and reports the
                // error code carried in info.
                if (errorCode == 0) {
                    handler.sendMessage(handler
                        .obtainMessage(MESSAGE_DEVICE_CONNECT, deviceId));
                } else {
                    DmsdpLog.logError(TAG, "open nearby session failed");
                    InnerDMSDPDevice device = releaseDevice(deviceId);
                    if (device != null) {
                        removeDevice(deviceId);
                        ChannelManagerProxy.sendChannelOpenSessionFailEvent(device, getType(),
                            info.errorCode);
                    }
                }
            }
        }
    };

    @SuppressLint("HandlerLeak")
    class MessageHandler extends Handler {
        MessageHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            DmsdpLog.logInfo(TAG, String.format(Locale.ENGLISH, "handleMessage: %d", msg.what));
            switch (msg.what) {
                case MESSAGE_BIND_SPE:
                    bindMessageHandle(msg);
                    break;
                case MESSAGE_CONNECT_TIMEOUT:
                    String deviceId;
                    int code = 0;
                    if (msg.obj instanceof String) {
                        deviceId = (String) msg.obj;
                    } else {
                        break;
                    }
                    // speBound is false when the remote bind never succeeded, including on the
                    // direct path without SPE. Then the failure code is -107; otherwise it is 0.
                    if (!speBound) {
                        DmsdpLog.logError(TAG, "SPE bindRemote fail");
                        code = -107;
                    } else {
                        DmsdpLog.logError(TAG, "connect timeout");
                    }
                    // Reaching here means no success reply cancelled this device's timeout; the
                    // device is released and reported failed.
                    InnerDMSDPDevice device = releaseDevice(deviceId);
                    if (device != null) {
                        removeDevice(deviceId);
                        ChannelManagerProxy.sendChannelFailedEvent(device, getType(), code,
                            2);
                    }
                    break;
                case MESSAGE_DEVICE_CONNECT:
                    messageConnectHandle(msg);
                    break;
                case MESSAGE_REPLY_BUSY:
                    messageReplyBusyHandle(msg);
                    break;
                case MESSAGE_CONNECT_AGENT_DELAY:
                    if (msg.obj instanceof InnerDMSDPDevice) {
                        InnerDMSDPDevice innerDevice = (InnerDMSDPDevice) msg.obj;
                        DmsdpLog.logInfo(TAG, "check agent status times:" + agentCheckCount);
                        // Post-increment compares the old count, so counts 0 through 19 pass.
                        // Polls run every 500 ms, so the 21st poll, about 10.5 s after connect,
                        // posts nothing more and the device is neither queued nor reported. Once
                        // bit 0 of getFlags clears, the device is queued instead.
                        if (agentCheckCount++ < MAX_CHECK_TIMES) {
                            if ((CommonUtil.getFlags() & 1) != 0) {
                                handler.sendMessageDelayed(
                                    handler.obtainMessage(MESSAGE_CONNECT_AGENT_DELAY, innerDevice),
                                    AGENT_CHECK_DELAY_TIME);
                            } else {
                                enqueueDevice(innerDevice);
                            }
                        }
                    }
                    break;
                case MESSAGE_BIND_SPE_DELAY:
                    if (msg.obj instanceof String) {
                        String spe_id = (String) msg.obj;
                        DmsdpLog.logInfo(TAG, "handleBindRemoteServiceTimeout: "
                                + "try Bind SpeService again");
                        // Only one retry: this path does not post another MESSAGE_BIND_SPE_DELAY.
                        bindRemoteService(spe_id);
                    }
                    break;
                default:
                    break;
            }
        }

        /**
         * Needs the device still tracked and a non-empty String in property 2028. Otherwise it
         * returns without binding or starting a session, leaving the connect timeout to fail the
         * attempt.
         */
        private void bindMessageHandle(Message msg) {
            String deviceId;
            if (msg.obj instanceof String) {
                deviceId = (String) msg.obj;
            } else {
                return;
            }
            InnerDMSDPDevice device = getDevice(deviceId);
            if (device == null) {
                DmsdpLog.logError(TAG, "can't get connect device");
                return;
            }
            Object ip = device.getProperty(2028);
            String netWorkIp = "";
            if (ip instanceof String) {
                netWorkIp = (String) ip;
            }

            if (netWorkIp.isEmpty()) {
                DmsdpLog.logError(TAG, "can't get network id for device "
                        + device.deviceName);
                return;
            }

            // Cleared per attempt so the timeout code reflects this attempt only. The adapter is
            // set before either path can start a session.
            speBound = false;
            sessionManager.adapter = sessionListener;

            if (speServiceAvailable) {
                DmsdpLog.logInfo(TAG, "Try Bind SpeService");
                // A new SpeManager replaces the field on every SPE attempt. The 10 s retry is
                // armed before the first remote bind, so it fires unless the remote success
                // callback cancels it.
                speManager = new SpeManager(CommonUtil.getContext(), new SpeManager
                        .ServiceConnectionListener() {
                    @Override
                    public void onServiceConnected() {
                        DmsdpLog.logDebug(TAG, "bind SpeManager success");
                        handler.sendMessageDelayed(handler.obtainMessage(MESSAGE_BIND_SPE_DELAY,
                                deviceId), BIND_SPE_RETRY_DELAY_TIME);
                        bindRemoteService(deviceId);
                    }

                    @Override
                    public void onServiceDisconnected() {
                        DmsdpLog.logError(TAG, "Disconnect Local Spe");
                    }
                });
                speManager.bindSpeService();
                DmsdpLog.logDebug(TAG, "After Bind SpeService");
                return;
            }

            // Without SPE, no binding happens. The pending device opens its session directly.
            if (pendingDevices.containsKey(deviceId)) {
                sessionManager.startSession(deviceId);
            } else {
                InnerDMSDPDevice release = releaseDevice(deviceId);
                if (release != null) {
                    removeDevice(deviceId);
                    ChannelManagerProxy.sendChannelFailedEvent(release, getType(), 0,
                        2);
                }
            }
        }

        /**
         * Expects speManager to be already created, as it is only called after SpeManager reports
         * a connection. On success it stores the token, marks speBound and opens the session if
         * the peer is still tracked. The disconnect and failure callbacks only log, leaving the
         * timeout to fail the attempt.
         */
        final void bindRemoteService(String deviceId) {
            speManager.bindRemotePackageService(deviceId, "com.huawei.dmsdp", "com.huawei.dmsdpdevice.DMSDP_DEVICE_SERVICE",
                new IBinderCallback.Stub() {
                    @Override
                    public void onServiceConnected(String peerId, String bindName,
                                                   String bindToken) throws RemoteException {
                        DmsdpLog.logInfo(TAG, "Start Remote DMSDPDevice up success");
                        // Without an obj argument, this cancels pending bind retries for every
                        // device.
                        handler.removeMessages(MESSAGE_BIND_SPE_DELAY);
                        speBound = true;
                        // A null token is not stored, so disconnect and releaseDevice skip
                        // unbinding this peer.
                        if (bindToken != null) {
                            bindTokens.put(peerId, bindToken);
                        }
                        if (pendingDevices.containsKey(peerId)) {
                            sessionManager.openSession(peerId, (int[]) null);
                        } else {
                            InnerDMSDPDevice release = releaseDevice(peerId);
                            if (release != null) {
                                removeDevice(peerId);
                                ChannelManagerProxy.sendChannelFailedEvent(release, getType(), 0,
                                    2);
                            }
                        }
                    }

                    @Override
                    public void onServiceDisconnected(String peerId, String bindName, String bindToken) throws RemoteException {
                        DmsdpLog.logInfo(TAG, "Disconnect Remote Spe");
                    }

                    @Override
                    public void onConnectionFailed(String peerId, String bindName, int errorCode) throws RemoteException {
                        DmsdpLog.logInfo(TAG, "connection Remote Spe Failed");
                    }
                });
        }

        /**
         * Builds {"cmd":"cmd_connect_dev","data":{...}} and sends it as UTF-8 bytes.
         */
        private void messageConnectHandle(Message msg) {
            String deviceId;
            if (msg.obj instanceof String) {
                deviceId = (String) msg.obj;
            } else {
                return;
            }

            JSONObject mess = new JSONObject();
            mess.putIfAbsent("cmd", "cmd_connect_dev");
            JSONObject data = new JSONObject();
            data.putIfAbsent("source_dev_name",
                    sessionManager.getLocalDeviceName());

            int localDeviceType = sessionManager.getLocalDeviceType();
            String type;
            // Local type 2 maps to pad; 1 and any other value map to phone.
            if (localDeviceType == 1) {
                type = "phone";
            } else if (localDeviceType == 2) {
                type = "pad";
            } else {
                type = "phone";
            }

            data.putIfAbsent("source_dev_type", type);

            InnerDMSDPDevice device = getDevice(deviceId);
            if (device != null) {
                data.putIfAbsent("sink_dev_id", device.deviceId);
                data.putIfAbsent("sink_dev_name", device.deviceName);
                data.putIfAbsent("sink_dev_type", device.deviceType);
            } else {
                // The request is still sent without the sink fields when the device is no longer
                // tracked.
                DmsdpLog.logError(TAG, "device is null");
            }

            mess.putIfAbsent("data", data);
            sessionManager.sendData(deviceId, mess.toJSONString()
                .getBytes(StandardCharsets.UTF_8));
        }

        /**
         * Sends {"cmd":"cmd_connect_dev_busy","result":0}, the shape onDataReceived here treats as
         * a release.
         */
        private void messageReplyBusyHandle(Message msg) {
            String deviceId;
            if (msg.obj instanceof String) {
                deviceId = (String) msg.obj;
            } else {
                return;
            }
            DmsdpLog.logInfo(TAG, "sendBusyInfo, deviceId: "
                    + CommonUtil.maskSensitive(deviceId));
            JSONObject mess = new JSONObject();
            mess.putIfAbsent("cmd", "cmd_connect_dev_busy");
            mess.putIfAbsent("result", 0);
            sessionManager.sendData(deviceId, mess.toJSONString()
                .getBytes(StandardCharsets.UTF_8));
            // The agent session is reset only when this channel has no device in progress, so a
            // busy reply to a stray sender does not disturb an ongoing connection.
            if (pendingDevices.isEmpty()) {
                DmsdpLog.logInfo(TAG, "no device to connect and reset.");
                UnityAgentBridge.resetAgentSession();
            }
        }
    }
}
