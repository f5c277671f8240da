/*
 * Connects one device at a time over a soft bus session, running each step as a message on a
 * private HandlerThread. connect posts a request, the handler starts the session, and soft bus
 * callbacks only parse input and post the result back. Once the stream exists, the handler arms a
 * 5-second timeout and sends a key negotiation JSON. The peer's public key yields a shared key
 * saved in SessionKeyStore, and a port negotiation JSON is then sent. A valid port reply cancels
 * the timeout, registers the channel and sets connected; a status reply, the timeout or any failed
 * step ends in disconnectDevice on the ChannelManagerProxy callback.
 */
package com.huawei.dmsdp.channel;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.huawei.common.channel.Channel;
import com.huawei.common.channel.ChannelInfo;
import com.huawei.common.channel.ChannelRequest;
import com.huawei.common.crypto.SessionKeyStore;
import com.huawei.common.domain.InnerDMSDPDevice;
import com.huawei.common.session.KeyPair;
import com.huawei.common.util.DmsdpLog;
import com.huawei.common.util.system.DeviceNameUtils;
import com.huawei.common.util.softbus.SessionInfo2;
import com.huawei.dmsdp.auth.GroupAuthProxy;
import com.huawei.dmsdp.controller.ReceiverManager;
import com.huawei.dmsdp.display.DisplayProxy2;
import com.huawei.dmsdp.manage.DeviceManager;
import com.huawei.dmsdp.session.SessionManagerProxy;
import com.huawei.dmsdp.util.DmsdpUtils;
import com.huawei.dmsdp.util.softbus.SoftBusManagerProxy;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;

public class SoftBusChannel implements Channel {

    private static final String TAG = "PROXY_SoftBusChannel";

    /**
     * Set once by getInstance; other code may still call the public constructor directly.
     */
    private static volatile SoftBusChannel instance;

    /**
     * True only after port negotiation succeeds; disconnect sends a closed event and unregisters
     * only when it is set.
     */
    private volatile boolean connected;

    private String peerAddress;

    private boolean isSoftbusReplay;

    protected ChannelManagerProxy callback;

    /**
     * The device being connected or connected; it is cleared on disconnect, and stale stream
     * callbacks compare against it.
     */
    private volatile InnerDMSDPDevice device;

    protected Handler handler;

    /**
     * Created when the stream opens and bound into the ChannelRequest when the peer's key arrives;
     * it is null until then.
     */
    private KeyPair keyPair;

    private SoftBusManagerProxy softBusManager;

    private String deviceId = null;

    /**
     * Each construction starts its own HandlerThread and points the manager's adapter at this
     * instance's listener.
     */
    public SoftBusChannel(ChannelManagerProxy callback) {
        this.callback = callback;
        softBusManager = SoftBusManagerProxy.getInstance(DmsdpUtils.getContext());
        softBusManager.adapter = softBusListener;
        HandlerThread handlerThread = new HandlerThread(MessageHandler.class.getSimpleName());
        handlerThread.start();
        this.handler = new MessageHandler(handlerThread.getLooper());
    }

    /**
     * The callback argument matters only on the first call; later calls return the existing
     * instance unchanged.
     */
    public static SoftBusChannel getInstance(ChannelManagerProxy callback) {
        if (instance == null) {
            synchronized (SoftBusChannel.class) {
                if (instance == null) {
                    instance = new SoftBusChannel(callback);
                }
            }
        }
        return instance;
    }

    @Override
    public int connect(InnerDMSDPDevice deviceInfo) {
        int connectResult = 0;
        // Rejects with -8 only when the same device is held here and DeviceManager lists it as
        // connected; otherwise it queues the request and returns 0 before anything happens, with
        // the outcome reported later by events.
        if (this.device != null && this.device.deviceId.equals(deviceInfo.deviceId) && DeviceManager.getInstance()
                                                                                    .connectedDevices.containsKey
                (deviceInfo.deviceId)) {
            DmsdpLog.logWarning("PROXY_SoftBusChannel", "the device is connected");
            connectResult = -8;
        } else {
            postMessage(1, -1, deviceInfo);
        }

        return connectResult;
    }

    @Override
    public int disconnect(InnerDMSDPDevice deviceInfo) {
        // Returns 0 at once; the actual teardown runs on the handler thread.
        postMessage(2, -1, deviceInfo);
        return 0;
    }

    @Override
    public int write(InnerDMSDPDevice deviceInfo, int moduleType, byte[] data) {
        // This channel carries only negotiation traffic; writes always fail with -1.
        DmsdpLog.logError("PROXY_SoftBusChannel", "sendData Not support.");
        return -1;
    }

    @Override
    public final int updateParams(InnerDMSDPDevice deviceInfo, Map properties) {
        return -7;
    }

    @Override
    public String getHostIp() {
        return peerAddress;
    }

    private SoftBusManagerProxy.SoftBusCallback softBusListener = new SoftBusManagerProxy.SoftBusCallback() {
        @Override
        public void onStreamCreated(String peerDeviceId, SessionInfo2 sessionInfo, int status) {
            // The device is read once into a local, so a disconnect or new connect in the meantime
            // makes this stream stale, and it is stopped.
            if (status == 0) {
                InnerDMSDPDevice currentDevice = device;
                if (currentDevice == null || !currentDevice.deviceId.equals(peerDeviceId)) {
                    DmsdpLog.logDebug(TAG, "open nearby session canceled");
                    softBusManager.stopSession(peerDeviceId);
                } else {
                    postMessage(3, -1, sessionInfo);
                }
            } else {
                DmsdpLog.logError(TAG, "open nearby session failed");
                // 如果创建会话失败，断开设备
                InnerDMSDPDevice failedDevice = device;
                // The failure path disconnects the device and reports the soft bus error code from
                // sessionInfo.
                callback.disconnectDevice(getType(), failedDevice);
                ChannelManagerProxy.sendChannelOpenSessionFailEvent(failedDevice, getType(), sessionInfo.errorCode);
            }
        }

        @Override
        public void onSessionClosed2(String peerDeviceId, int errorCode) {
            // Only error code 1 is forwarded; other close codes are ignored here.
            if (errorCode == 1) {
                postMessage(4, errorCode, null);
            }
        }

        @Override
        public void onDataReceived(String peerDeviceId, byte[] dataBytes) {
            // Returns null unless the payload is JSON with negotiate_cmd and dvkit_version equal
            // to 1.
            JSONObject dataJson = parseNegotiationJson(dataBytes);
            if (dataJson == null) {
                return;
            }
            int cmd = dataJson.getInteger("negotiate_cmd");
            DmsdpLog.logInfo(TAG, "current negotiate cmd: " + cmd);
            switch (cmd) {
                case 1:
                    ChannelRequest keyNegInfo = null;
                    // Any failure here posts a null request, and the handler treats that as a
                    // failed key negotiation with code -2.
                    if (dataJson == null || !dataJson.containsKey("publicKey") || !dataJson.containsKey("len")) {
                        DmsdpLog.logError(TAG, "json key is invalid");
                    } else {
                        // readPublicKey returns an empty array on any error, so no request is
                        // built.
                        byte[] publicKeyBytes = readPublicKey(dataJson);
                        if (publicKeyBytes.length != 0) {
                            if (keyPair == null) {
                                DmsdpLog.logError(TAG, "keyPair has not initial.");
                            } else {
                                keyNegInfo = new ChannelRequest(peerDeviceId, keyPair);
                                keyNegInfo.data = publicKeyBytes;
                            }
                        }
                    }
                    postMessage(5, -1, keyNegInfo);
                    break;
                case 2:
                    ChannelInfo portNegInfo = null;
                    boolean portNegInfoValid = false;
                    // A missing field or a port of 0 or less posts null, and the handler then
                    // fails the channel with -3.
                    if (dataJson == null || !dataJson.containsKey("DeviceId")
                            || !dataJson.containsKey("PORT")) {
                        DmsdpLog.logError(TAG, "json type is invalid");
                    } else if (dataJson.getString("DeviceId") == null) {
                        DmsdpLog.logError(TAG, "deviceId is null");
                    } else {
                        portNegInfoValid = true;
                    }
                    if (portNegInfoValid) {
                        // The peer's DeviceId is stored and passed to DmsdpUtils before the port
                        // is checked.
                        deviceId = dataJson.getString("DeviceId");
                        DmsdpUtils.setDeviceId(deviceId);
                        int port = dataJson.getInteger("PORT");
                        if (port <= 0) {
                            DmsdpLog.logError(TAG, "port is invalid");
                        } else {
                            portNegInfo = new ChannelInfo(peerDeviceId);
                            portNegInfo.port = port;
                        }
                    }
                    postMessage(6, -1, portNegInfo);
                    break;
                case 3:
                    String infoStr = null;
                    // The whole reply is forwarded as a JSON string for the status step in the
                    // handler.
                    if (dataJson != null && dataJson.containsKey("status")) {
                        infoStr = dataJson.toJSONString();
                    } else {
                        DmsdpLog.logError(TAG, "json type is invalid");
                    }
                    postMessage(7, -1, infoStr);
                    break;
                default:
                    DmsdpLog.logDebug(TAG, "nothing match cmd.");
                    break;
            }
        }
    };

    protected void dispatchMessage(Message msg) {
        switch (msg.what) {
            case 1: // 连接设备
                // Same start-up as connectWithModules, but it uses startSession and runs on the
                // handler thread.
                InnerDMSDPDevice deviceInfo = toDeviceInfo(msg.obj);
                if (deviceInfo == null) {
                    DmsdpLog.logError(TAG, "the device is null. ");
                    return;
                }
                // A second request for the device already held is ignored, whether that device is
                // still connecting or already connected.
                if (device != null && device.deviceId.equals(deviceInfo.deviceId)) {
                    DmsdpLog.logWarning(TAG, "the device is connecting. ");
                    return;
                }
                this.device = deviceInfo;
                this.connected = false;
                // Sets this instance's listener on the manager again before the session starts, so
                // that session's callbacks come back here.
                softBusManager.adapter = softBusListener;
                softBusManager.startSession(deviceInfo.deviceId);
                break;
            case 2: // 断开设备
                InnerDMSDPDevice portNegInfo = toDeviceInfo(msg.obj);
                if (portNegInfo == null || this.device == null) {
                    DmsdpLog.logError(TAG, "the device is null");
                    return;
                }
                // 断开连接时，直接停止SoftBus会话
                softBusManager.stopSession(portNegInfo.deviceId);
                // Cancels a pending timeout so it cannot fire after this disconnect.
                removeTimeout();

                if (connected) {
                    ChannelManagerProxy.sendChannelClosedEvent(portNegInfo, this.getType(), 2);
                    callback.unregisterChannel(portNegInfo, SoftBusChannel.this);
                    connected = false;
                }
                // Clearing the device makes a later stream-created callback stop its session and
                // makes the queued steps below bail out.
                this.device = null;
                break;
            case 3: // 会话打开成功，发起密钥协商
                SessionInfo2 sessionInfo2 = msg.obj instanceof SessionInfo2 ? (SessionInfo2) msg.obj : null;
                if (sessionInfo2 == null) {
                    DmsdpLog.logError(TAG, "the Inner ConnectInfo is null");
                    return;
                }
                if (this.device == null) {
                    DmsdpLog.logError(TAG, "the device is already disconnect");
                    return;
                }
                DmsdpLog.logDebug(TAG, "startTimeout");
                // Arms the connection timeout (message 8 after 5000 ms); disconnect, the port
                // reply and the status reply cancel it.
                Message timeoutMsg = Message.obtain(this.handler, 8, null);
                this.handler.sendMessageDelayed(timeoutMsg, 5000);
                // The session's peer IP is stored as the device's localIp and its own IP as
                // remoteIp and as the host IP returned by getHostIp; port negotiation later sends
                // these as DEVICE_IP and PHONE_IP.
                this.device.localIp = sessionInfo2.peerIp;
                this.device.remoteIp = sessionInfo2.myIp;
                this.peerAddress = sessionInfo2.myIp;

                int intCastType = 0;
                Object castTypeObj = device.getProperty(1035);
                DmsdpLog.logInfo(TAG, "castTypeObj = " + castTypeObj);
                // Only 1 and 2 are kept: a property of 3, or any non-Integer value, sends castType
                // 0.
                if (castTypeObj instanceof Integer) {
                    intCastType = (Integer) castTypeObj;
                    if (intCastType != 1 && intCastType != 2) {
                        intCastType = 0;
                    }
                }
                DmsdpLog.logInfo(TAG, "castType = " + intCastType);

                // 记录密钥协商开始时间
                long currentTimeMillis = System.currentTimeMillis();
                DisplayProxy2.setLastFrameTime(currentTimeMillis);
                DmsdpLog.logInfo(TAG, String.format(Locale.ENGLISH, "start key negotiation, currentTime: %d",
                        currentTimeMillis));
                String peerDeviceId = sessionInfo2.peerDeviceId;
                // A fresh key pair is made for every opened stream, replacing any earlier one.
                keyPair = SessionManagerProxy.getInstance().createKeyPair();
                String keyNeg = "";
                if (keyPair == null) {
                    DmsdpLog.logError(TAG, "combine key negotiate error, keyPair is null.");
                } else {
                    // The public key travels as hex with a fixed len of 32, which readPublicKey
                    // checks against the decoded length on the receiving side.
                    String publicKeyStr = DmsdpUtils.bytesToHex(keyPair.getPublicKey());
                    if (TextUtils.isEmpty(publicKeyStr)) {
                        DmsdpLog.logError(TAG, "publicKeyStr is null or empty,combine key negotiate error.");
                    } else {
                        JSONObject keyNegJson = new JSONObject();
                        keyNegJson.putIfAbsent("dvkit_version", 1);
                        keyNegJson.putIfAbsent("negotiate_cmd", 1);
                        keyNegJson.putIfAbsent("publicKey", publicKeyStr);
                        keyNegJson.putIfAbsent("len", 32);
                        keyNegJson.putIfAbsent("DeviceName", DeviceNameUtils.getDeviceName());
                        keyNegJson.putIfAbsent("castType", intCastType);
                        keyNegJson.putIfAbsent("isSoftbus", true);
                        keyNeg = keyNegJson.toJSONString();
                    }
                }
                // No message is sent on failure, so the timeout armed above ends the attempt with
                // -4 after 5 seconds.
                if (TextUtils.isEmpty(keyNeg)) {
                    DmsdpLog.logError(TAG, "send key neg error, keyNeg command is null");
                    return;
                }
                DmsdpLog.logDebug(TAG, "send key negotiate by soft bus.");
                softBusManager.sendData(peerDeviceId, keyNeg.getBytes(StandardCharsets.UTF_8));
                break;
            case 4: // 会话关闭
                if (msg.arg1 == 1) {
                    DmsdpLog.logError(TAG, "received abnormal session closed");
                    callback.disconnectDevice(getType(), device);
                }
                break;
            case 5: // 收到密钥协商
                // A null request means the peer's key reply was rejected, so the device is
                // disconnected and the failure is reported with -2.
                ChannelRequest keyNegInfo = msg.obj instanceof ChannelRequest ? (ChannelRequest) msg.obj : null;
                if (keyNegInfo == null) {
                    DmsdpLog.logError(TAG, "keyNegInfo is invalid");
                    callback.disconnectDevice(getType(), device);
                    ChannelManagerProxy.sendChannelFailedEvent(device, getType(), -2, 2);
                    return;
                }
                if (device != null) {
                    // The ChannelRequest carries the key pair captured when the reply arrived; the
                    // peer's public key is added to it before the shared key is computed.
                    KeyPair session = keyNegInfo.session;
                    session.setPublicKey(keyNegInfo.data);
                    byte[] sharedKeyBytes = SessionManagerProxy.getInstance().computeSharedKey(session);
                    // An empty shared key returns without disconnecting, leaving the timeout to
                    // end the attempt.
                    if (sharedKeyBytes.length == 0) {
                        DmsdpLog.logError(TAG, "get shared key error, sharedKeyBytes length is zero");
                        return;
                    }
                    // The shared key is saved under the device id and business id.
                    SessionKeyStore.getInstance().saveSessionKey(device.deviceId, device.businessId,
                            sharedKeyBytes);
                    DmsdpLog.logInfo(TAG, "start port negotiation");
                    // send portNegotiation
                    JSONObject portNegJson = new JSONObject();
                    portNegJson.putIfAbsent("dvkit_version", 1);
                    portNegJson.putIfAbsent("negotiate_cmd", 2);
                    portNegJson.putIfAbsent("DeviceId", device.deviceId);
                    portNegJson.putIfAbsent("PHONE_IP", device.remoteIp);
                    portNegJson.putIfAbsent("DEVICE_IP", device.localIp);
                    softBusManager.sendData(this.device.deviceId,
                            portNegJson.toJSONString().getBytes(StandardCharsets.UTF_8));
                }
                break;
            case 6: // 收到端口协商
                ChannelInfo channelInfo = msg.obj instanceof ChannelInfo ? (ChannelInfo) msg.obj : null;
                // A rejected port reply disconnects the device and reports the failure with -3.
                if (channelInfo == null) {
                    DmsdpLog.logError(TAG, "PortNegInfo is invalid");
                    callback.disconnectDevice(getType(), device);
                    ChannelManagerProxy.sendChannelFailedEvent(device, getType(), -3, 2);
                    return;
                }
                if (device != null) {
                    removeTimeout();
                    // The negotiated port is stored in device.priority.
                    this.device.priority = channelInfo.port;
                    DmsdpLog.logInfo(TAG, String.format(Locale.ENGLISH, "start channelOpen, currentTime: %d",
                            System.currentTimeMillis()));
                    ChannelManagerProxy.sendChannelOpenedEvent(this.device, this.getType(), 2);
                    // 注册Channel
                    callback.registerChannel(this.device, SoftBusChannel.this);
                    // getType returns 14 in this class, so this branch runs only when a subclass
                    // overrides it to return 17.
                    if (getType() == 17) {
                        GroupAuthProxy.getInstance().deletePendingPeer();
                    }
                    connected = true;
                }
                break;
            case 7: // 收到设备状态
                // A status reply is passed to ReceiverManager and then ends the attempt: the
                // timeout is cancelled and the device is disconnected.
                String statusMsg = msg.obj instanceof String ? (String) msg.obj : null;
                if (statusMsg == null) {
                    DmsdpLog.logError(TAG, "StateNegInfo is invalid");
                    return;
                }
                byte[] payload = statusMsg.getBytes(StandardCharsets.UTF_8);
                DmsdpLog.logDebug(TAG, "device status msg sync");
                ReceiverManager.getInstance().dispatchDataReceive(4, null, 26, payload);

                removeTimeout();
                callback.disconnectDevice(getType(), device);
                if (getType() == 17) {
                    ChannelManagerProxy.sendChannelFailedEvent(device, this.getType(), -105, 2);
                }
                break;
            case 8: // 连接超时
                // Reached only when none of disconnect, the port reply or the status reply removed
                // message 8 within 5 seconds.
                DmsdpLog.logInfo(TAG, "connect device timeout");
                callback.disconnectDevice(getType(), device);
                ChannelManagerProxy.sendChannelFailedEvent(device, this.getType(), -4, 2);
                break;
            default:
                break;
        }
    }

    @Override
    public int getType() {
        return 14;
    }

    /**
     * Runs on the caller's thread instead of the handler and opens the session with the given
     * modules through openSession.
     */
    protected final void connectWithModules(final InnerDMSDPDevice deviceInfo, final int[] modules) {
        if (deviceInfo == null) {
            DmsdpLog.logError(TAG, "the device is null");
            return;
        }
        if (this.device != null && this.device.deviceId.equals(deviceInfo.deviceId)) {
            DmsdpLog.logWarning(TAG, "the device is connecting");
            return;
        }
        this.device = deviceInfo;
        this.connected = false;
        softBusManager.adapter = softBusListener;
        softBusManager.openSession(deviceInfo.deviceId, modules);
    }

    private static InnerDMSDPDevice toDeviceInfo(final Object o) {
        return o instanceof InnerDMSDPDevice ? (InnerDMSDPDevice) o : null;
    }

    /**
     * Example: a payload whose dvkit_version is 2 is logged and yields null, as does text that
     * fastjson cannot parse.
     */
    private static JSONObject parseNegotiationJson(byte[] bytes) {
        JSONObject dataJson = null;
        if (bytes == null || bytes.length == 0) {
            DmsdpLog.logError(TAG, "data is null.");
            return dataJson;
        }

        String dataStr = new String(bytes, StandardCharsets.UTF_8);
        boolean jsonValid = false;
        try {
            dataJson = JSONObject.parseObject(dataStr);

            if (dataJson != null && dataJson.containsKey("dvkit_version") && dataJson.containsKey("negotiate_cmd")) {
                int dvkitVersion = dataJson.getInteger("dvkit_version");
                if (dvkitVersion != 1) {
                    DmsdpLog.logError(TAG, "dvkit version is not invalid: " + dvkitVersion);
                } else {
                    jsonValid = true;
                }
            } else {
                DmsdpLog.logError(TAG, "json is null or type is invalid.");
            }
        } catch (JSONException ex) {
            DmsdpLog.logError(TAG, "parse JSON object error.");
        }
        return jsonValid ? dataJson : null;
    }

    class MessageHandler extends Handler {
        MessageHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(final Message msg) {
            DmsdpLog.logInfo("PROXY_SoftBusMsgHandler", "handleMessage: " + msg.what);
            SoftBusChannel.this.dispatchMessage(msg);
        }
    }

    /**
     * Returns the decoded key only when its byte count equals len, for example 64 hex characters
     * with len 32; a mismatch such as 62 characters returns an empty array.
     */
    private byte[] readPublicKey(final JSONObject dataJson) {
        byte[] sharedKey = new byte[0];
        String publicKey = dataJson.getString("publicKey");
        if (TextUtils.isEmpty(publicKey)) {
            DmsdpLog.logError(TAG, "parse key negotiate publicKey is null");
            return sharedKey;
        }

        try {
            this.isSoftbusReplay = dataJson.getBooleanValue("isSoftbusReplay");
            int len = dataJson.getIntValue("len");
            byte[] keyBytes = DmsdpUtils.hexToBytes(publicKey);
            if (keyBytes == null) {
                DmsdpLog.logError(TAG, "hex string to bytes is null.");
                return sharedKey;
            }
            if (len != keyBytes.length) {
                DmsdpLog.logError(TAG, "public key length is not right.");
                return sharedKey;
            }
            sharedKey = keyBytes;
        } catch (NumberFormatException ex) {
            DmsdpLog.logError(TAG, "parse key negotiate number format exception.");
        }

        return sharedKey;
    }

    /**
     * arg2 is always -1 and unused; what selects the handler case, and arg1 carries the close
     * error code.
     */
    protected final void postMessage(int what, int arg1, Object obj) {
        this.handler.sendMessage(this.handler.obtainMessage(what, arg1, -1, obj));
    }

    private void removeTimeout() {
        DmsdpLog.logDebug(TAG, "removeTimeout");
        // A null object matches every pending message 8, so all armed timeouts are removed.
        this.handler.removeMessages(8, null);
    }
}
