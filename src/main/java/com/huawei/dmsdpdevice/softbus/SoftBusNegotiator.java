/*
 * Runs a JSON negotiation with a peer over the soft bus, first for keys and then for addresses.
 * Messages from SoftBusManagerAgent arrive in sessionListener, which parses and validates them on
 * the calling thread. It then posts a Message with what 1 to 4 to a dedicated HandlerThread, so
 * all device changes happen on that one looper. Command 1 carries the peer's public key: the
 * handler replies with a local public key, computes a shared key and creates a DMSDPDevice.
 * Command 2 then supplies the IPs for that device, and traffic from any other device gets a busy
 * reply. The device field is written on the handler thread and read by the listener, and it is
 * volatile.
 */
package com.huawei.dmsdpdevice.softbus;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.huawei.common.channel.ChannelInfo;
import com.huawei.common.channel.ChannelRequest;
import com.huawei.common.session.KeyPair;
import com.huawei.common.util.DmsdpLog;
import com.huawei.dmsdpdevice.airsharing.UtilAgent;
import com.huawei.dmsdpdevice.session.SessionManagerAgent;
import com.huawei.dmsdpsdk.DMSDPDevice;

import java.nio.charset.StandardCharsets;

public class SoftBusNegotiator {
    private static volatile SoftBusNegotiator instance;
    private Context appContext;
    private int castType;
    private NegotiationCallback callback;
    public volatile DMSDPDevice device;
    private MessageHandler handler;
    private boolean isSoftbus;
    public SoftBusManagerAgent manager;
    private String remoteDeviceId = null;
    /**
     * Installed as manager.callback by the constructor, and so becomes the agent's only receiver
     * of session events and data.
     */
    private SoftBusManagerAgent.Callback sessionListener = new SoftBusManagerAgent.Callback() {
        @Override
        public final void onSessionState(String deviceId, int state) {
            DmsdpLog.logInfo("SoftBusUtil", "received session state:" + state);
            DMSDPDevice currentDevice = SoftBusNegotiator.this.device;
            // Only state 1 for the device currently being negotiated is forwarded. It is posted as
            // what 1 with arg1 2, which makes the handler clear device.
            if (state != 1 || currentDevice == null || deviceId == null || !currentDevice.getDeviceId().equals(deviceId)) {
                return;
            }
            SoftBusNegotiator.this.handler.sendMessage(SoftBusNegotiator.this.handler.obtainMessage(1, 2, -1, currentDevice));
        }

        @Override
        public final void onDataReceived(String deviceId, byte[] data) {
            DmsdpLog.logInfo("SoftBusUtil", "onDataReceived");
            if (deviceId == null) {
                return;
            }
            DMSDPDevice currentDevice = SoftBusNegotiator.this.device;
            // A null device means no negotiation is in progress, so data from any peer is
            // accepted. Otherwise only the current peer's data is parsed. For example, with device
            // "A" set, data from "B" skips this block and gets a busy reply.
            if (currentDevice == null || currentDevice.getDeviceId().equals(deviceId)) {
                // Null here covers empty data, text that does not parse, missing dvkit_version or
                // negotiate_cmd, and any version other than 1.
                JSONObject negotiateJson = parseNegotiateJson(data);
                if (negotiateJson == null) {
                    return;
                }
                Integer cmdValue;
                try {
                    // getInteger can throw on a value that is not numeric, which is why both
                    // exceptions are caught.
                    cmdValue = negotiateJson.getInteger("negotiate_cmd");
                } catch (JSONException | NumberFormatException e) {
                    DmsdpLog.logError("SoftBusUtil", "negotiate cmd is invalid");
                    return;
                }
                if (cmdValue == null) {
                    DmsdpLog.logError("SoftBusUtil", "negotiate cmd is null");
                    return;
                }
                int cmd = cmdValue;
                DmsdpLog.logInfo("SoftBusUtil", "current negotiate cmd:" + cmd);
                if (cmd == 1) {
                    // buildChannelRequest runs on this thread and can return null; the handler
                    // checks for that before using it.
                    SoftBusNegotiator.this.handler.sendMessage(SoftBusNegotiator.this.handler.obtainMessage(2, -1, -1, SoftBusNegotiator.this.buildChannelRequest(deviceId, negotiateJson)));
                    return;
                } else if (cmd == 2) {
                    SoftBusNegotiator.this.handler.sendMessage(SoftBusNegotiator.this.handler.obtainMessage(3, -1, -1, SoftBusNegotiator.this.buildChannelInfo(deviceId, negotiateJson)));
                    return;
                } else {
                    // Any other command, including the busy command 3 this class sends, is
                    // ignored.
                    return;
                }
            }
            SoftBusNegotiator.this.handler.sendMessage(SoftBusNegotiator.this.handler.obtainMessage(4, -1, -1, deviceId));
        }
    };

    public interface NegotiationCallback {
    }

    /**
     * The first context creates the negotiator, and with it the agent and the handler thread;
     * later contexts are ignored.
     */
    public static SoftBusNegotiator getInstance(Context context) {
        SoftBusNegotiator softBusNegotiator;
        synchronized (SoftBusNegotiator.class) {
            if (instance == null) {
                instance = new SoftBusNegotiator(context);
            }
            softBusNegotiator = instance;
        }
        return softBusNegotiator;
    }

    private SoftBusNegotiator(Context context) {
        this.appContext = context;
        this.manager = SoftBusManagerAgent.getInstance(context);
        // Overwrites any callback already set on the shared agent.
        this.manager.callback = this.sessionListener;
        HandlerThread handlerThread = new HandlerThread(MessageHandler.class.getSimpleName());
        // The thread must be started before getLooper, which waits for a started thread's looper.
        handlerThread.start();
        this.handler = new MessageHandler(handlerThread.getLooper());
    }

    /**
     * Both keys must be present, and dvkit_version must parse to exactly 1. A parse failure leaves
     * dvkitVersion null, so the message is rejected rather than passed on.
     */
    private static boolean isValidNegotiateJson(JSONObject jsonObject) {
        if (jsonObject == null || !jsonObject.containsKey("dvkit_version") || !jsonObject.containsKey("negotiate_cmd")) {
            DmsdpLog.logError("SoftBusUtil", "json is null or type is invalid");
            return false;
        }
        Integer dvkitVersion = null;
        try {
            dvkitVersion = jsonObject.getInteger("dvkit_version");
        } catch (JSONException e) {
            DmsdpLog.logWarning("SoftBusUtil", "Can't deserialize data.");
        } catch (NumberFormatException e) {
            DmsdpLog.logWarning("SoftBusUtil", "Error parsing data.");
        }
        if (dvkitVersion == null) {
            DmsdpLog.logError("SoftBusUtil", "dvkit version is null");
            return false;
        } else if (dvkitVersion.intValue() != 1) {
            DmsdpLog.logError("SoftBusUtil", "dvkit version is not invalid: " + dvkitVersion);
            return false;
        } else {
            return true;
        }
    }

    /**
     * Decodes the bytes as UTF-8 before parsing. Both parse errors and failed validation end in
     * null, so callers only need to check for null.
     */
    private static JSONObject parseNegotiateJson(byte[] data) {
        if (data == null || data.length == 0) {
            DmsdpLog.logError("SoftBusUtil", "data is null");
            return null;
        }
        String text = new String(data, StandardCharsets.UTF_8);
        JSONObject jsonObject;
        boolean isValid;
        try {
            jsonObject = JSONObject.parseObject(text);
            isValid = isValidNegotiateJson(jsonObject);
        } catch (JSONException e) {
            DmsdpLog.logError("SoftBusUtil", "parse JSON object error");
            return null;
        }
        if (!isValid) {
            return null;
        }
        return jsonObject;
    }

    /**
     * As a side effect, this stores castType and isSoftbus from the message even when the key is
     * later rejected. Missing values read as 0 and false. Every failure returns an empty array,
     * and buildChannelRequest treats length 0 as failure. The len field must equal the decoded
     * byte count: if hexToBytes yields 32 bytes, len must be 32.
     */
    private byte[] extractPublicKey(JSONObject jsonObject) {
        byte[] emptyKey = new byte[0];
        try {
            this.castType = jsonObject.getIntValue("castType");
            this.isSoftbus = jsonObject.getBooleanValue("isSoftbus");
            DmsdpLog.logInfo("SoftBusUtil", "Receive casttype = " + this.castType + "tvSoftbus = " + this.isSoftbus);
            String publicKeyHex = jsonObject.getString("publicKey");
            if (TextUtils.isEmpty(publicKeyHex)) {
                DmsdpLog.logError("SoftBusUtil", "parse key negotiate publicKey is null");
                return emptyKey;
            }
            int keyLength = jsonObject.getIntValue("len");
            byte[] publicKey = UtilAgent.hexToBytes(publicKeyHex);
            if (publicKey == null) {
                DmsdpLog.logError("SoftBusUtil", "hex string to bytes is null");
                return emptyKey;
            } else if (keyLength != publicKey.length) {
                DmsdpLog.logError("SoftBusUtil", "public key length is not right");
                return emptyKey;
            } else {
                return publicKey;
            }
        } catch (NumberFormatException e) {
            DmsdpLog.logError("SoftBusUtil", "parse key negotiate number format exception");
            return emptyKey;
        }
    }

    /**
     * Only checks that the keys exist, so DeviceName may still be null and become the device name.
     */
    private boolean isValidKeyNegotiate(JSONObject jsonObject) {
        if (jsonObject == null || !jsonObject.containsKey("publicKey") || !jsonObject.containsKey("len") || !jsonObject.containsKey("DeviceName")) {
            DmsdpLog.logError("SoftBusUtil", "json type is invalid");
            return false;
        }
        return true;
    }

    /**
     * Requires all three keys with non-null string values, since buildChannelInfo reads them
     * without further checks.
     */
    private boolean isValidAppNegotiate(JSONObject jsonObject) {
        if (jsonObject == null || !jsonObject.containsKey("DeviceId") || !jsonObject.containsKey("PHONE_IP") || !jsonObject.containsKey("DEVICE_IP")) {
            DmsdpLog.logError("SoftBusUtil", "json type is invalid");
            return false;
        } else if (jsonObject.getString("DeviceId") == null || jsonObject.getString("PHONE_IP") == null || jsonObject.getString("DEVICE_IP") == null) {
            DmsdpLog.logError("SoftBusUtil", "deviceId or ip is null");
            return false;
        } else {
            return true;
        }
    }

    /**
     * The reply carries version 1, command 1, the local public key and a len of 32. It adds
     * isSoftbusReplay only when the peer's last key message set isSoftbus. If the key pair is null
     * or encodes to an empty string, keyNegotiate stays empty and nothing is sent.
     */
    private void sendKeyNegotiate(String deviceId, KeyPair keyPair) {
        String keyNegotiate = "";
        if (keyPair == null) {
            DmsdpLog.logError("SoftBusUtil", "combine key negotiate error, keyPair is null");
        } else {
            String publicKeyStr = UtilAgent.bytesToHex(keyPair.getPublicKey());
            if (TextUtils.isEmpty(publicKeyStr)) {
                DmsdpLog.logError("SoftBusUtil", "combine key negotiate error, publicKeyStr is null");
            } else {
                JSONObject jsonObject = new JSONObject();
                jsonObject.putIfAbsent("dvkit_version", 1);
                jsonObject.putIfAbsent("negotiate_cmd", 1);
                jsonObject.putIfAbsent("publicKey", publicKeyStr);
                jsonObject.putIfAbsent("len", 32);
                if (this.isSoftbus) {
                    jsonObject.putIfAbsent("isSoftbusReplay", true);
                }
                keyNegotiate = jsonObject.toJSONString();
            }
        }
        if (TextUtils.isEmpty(keyNegotiate)) {
            DmsdpLog.logError("SoftBusUtil", "send key neg error, keyNeg is null");
        } else {
            DmsdpLog.logInfo("SoftBusUtil", "send key negotiate by soft bus");
            this.manager.sendData(deviceId, keyNegotiate.getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Packs the peer's public key into data and its DeviceName into token, together with a freshly
     * generated local key pair. The handler later reads name as the peer id and session as that
     * key pair.
     */
    private ChannelRequest buildChannelRequest(String deviceId, JSONObject jsonObject) {
        if (!isValidKeyNegotiate(jsonObject)) {
            return null;
        }
        byte[] publicKey = extractPublicKey(jsonObject);
        if (publicKey.length == 0) {
            return null;
        }
        String deviceName = jsonObject.getString("DeviceName");
        KeyPair keyPair = SessionManagerAgent.getInstance().generateKeyPair();
        ChannelRequest channelRequest = new ChannelRequest(deviceId, keyPair);
        channelRequest.data = publicKey;
        channelRequest.token = deviceName;
        return channelRequest;
    }

    /**
     * Stores DEVICE_IP in key and PHONE_IP in name. Handler case 3 turns name into the device's
     * local IP and key into its remote IP, and compares address against the current device id.
     */
    private ChannelInfo buildChannelInfo(String deviceId, JSONObject jsonObject) {
        if (!isValidAppNegotiate(jsonObject)) {
            return null;
        }
        this.remoteDeviceId = jsonObject.getString("DeviceId");
        DmsdpLog.logInfo("SoftBusUtil", "save local deviceId");
        String phoneIp = jsonObject.getString("PHONE_IP");
        String deviceIp = jsonObject.getString("DEVICE_IP");
        ChannelInfo channelInfo = new ChannelInfo(deviceId);
        channelInfo.key = deviceIp;
        channelInfo.name = phoneIp;
        return channelInfo;
    }

    // Handles connect events (1), key negotiation (2), port negotiation (3) and busy replies (4).
    class MessageHandler extends Handler {
        MessageHandler(Looper looper) {
            super(looper);
        }

        /**
         * Runs only on the negotiator's HandlerThread, so these steps never overlap one another.
         */
        @Override
        public void handleMessage(Message message) {
            DmsdpLog.logInfo("AGENT_SoftBusMsgHandler", "handleMessage: " + message.what);
            switch (message.what) {
                case 1:
                    Object sessionDevice = message.obj;
                    int status = message.arg1;
                    DmsdpLog.logInfo("AGENT_SoftBusMsgHandler", "handleConnectEvent status:" + status);
                    // The listener always posts arg1 2, so any other status is ignored.
                    if (status != 2) {
                        return;
                    }
                    if (SoftBusNegotiator.this.callback != null) {
                        NegotiationCallback negotiationCallback = SoftBusNegotiator.this.callback;
                    }
                    // Clearing device reopens the listener to key messages from any peer.
                    SoftBusNegotiator.this.device = null;
                    return;
                case 2:
                    Object channelRequestObj = message.obj;
                    ChannelRequest channelRequest = null;
                    if (channelRequestObj instanceof ChannelRequest) {
                        channelRequest = (ChannelRequest) channelRequestObj;
                    }
                    if (channelRequest == null) {
                        DmsdpLog.logError("AGENT_SoftBusMsgHandler", "keyNegInfo is invalid");
                        return;
                    }
                    // For cast type 1, only the SoftbusPublisher singleton is obtained; no publish
                    // call is made.
                    if (SoftBusNegotiator.this.castType == 1) {
                        Context context = SoftBusNegotiator.this.appContext;
                        SoftbusPublisher.getInstance();
                    }
                    String peerDeviceId = channelRequest.name;
                    KeyPair keyPair = channelRequest.session;
                    // The reply must go out before setPublicKey overwrites the pair's public key
                    // with the peer's. Sent afterwards, it would return the peer's own key.
                    SoftBusNegotiator.this.sendKeyNegotiate(peerDeviceId, keyPair);
                    keyPair.setPublicKey(channelRequest.data);
                    // The pair now holds the peer's public key, and computeSharedKey derives the
                    // shared key from it. An empty result stops here, so no device is created.
                    byte[] sharedKey = SessionManagerAgent.getInstance().computeSharedKey(keyPair);
                    if (sharedKey.length == 0) {
                        DmsdpLog.logError("AGENT_SoftBusMsgHandler", "get shared key error, sharedKeyBytes length is zero");
                        return;
                    } else {
                        // Replaces any device already stored, so a second key negotiation from the
                        // same peer starts over.
                        SoftBusNegotiator.this.createDevice(peerDeviceId, channelRequest.token, sharedKey);
                        return;
                    }
                case 3:
                    Object channelInfoObj = message.obj;
                    ChannelInfo channelInfo = null;
                    if (channelInfoObj instanceof ChannelInfo) {
                        channelInfo = (ChannelInfo) channelInfoObj;
                    }
                    if (channelInfo == null) {
                        DmsdpLog.logError("AGENT_SoftBusMsgHandler", "PortNegInfo is invalid");
                        return;
                    }
                    String portDeviceId = channelInfo.address;
                    // Address data is applied only after key negotiation has created a device with
                    // the same id.
                    if (SoftBusNegotiator.this.device == null) {
                        DmsdpLog.logError("AGENT_SoftBusMsgHandler", "remote device is not initial");
                        return;
                    } else if (!SoftBusNegotiator.this.device.getDeviceId().equals(portDeviceId)) {
                        DmsdpLog.logError("AGENT_SoftBusMsgHandler", "deviceId is invalid");
                        return;
                    } else {
                        SoftBusNegotiator.this.device.setLocalIp(channelInfo.name);
                        SoftBusNegotiator.this.device.setRemoteIp(channelInfo.key);
                        // Records whether the peer's key message had isSoftbus set, under property
                        // 5055.
                        SoftBusNegotiator.this.device.addProperties(5055, Boolean.valueOf(SoftBusNegotiator.this.isSoftbus));
                        if (SoftBusNegotiator.this.callback != null) {
                            NegotiationCallback negotiationCallback = SoftBusNegotiator.this.callback;
                            DMSDPDevice remoteDevice = SoftBusNegotiator.this.device;
                            return;
                        }
                        return;
                    }
                case 4:
                    Object busyDeviceIdObj = message.obj;
                    String busyDeviceId = null;
                    if (busyDeviceIdObj instanceof String) {
                        busyDeviceId = (String) busyDeviceIdObj;
                    }
                    // An object that is not a String leaves busyDeviceId null, and sendStateData
                    // then sends nothing.
                    SoftBusNegotiator.this.sendStateData(busyDeviceId);
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * castType comes from the most recent extractPublicKey call, so it reflects the peer's last
     * key message.
     */
    private void createDevice(String deviceId, String deviceName, byte[] sessionKey) {
        this.device = new DMSDPDevice(deviceId, 1);
        this.device.setDeviceName(deviceName);
        this.device.setSessionKey(sessionKey);
        this.device.addProperties(1034, 1);
        this.device.addProperties(1035, Integer.valueOf(this.castType));
    }

    /**
     * Replies with version 1, command 3 and status busy to a peer that spoke while another
     * negotiation was in progress.
     */
    private void sendStateData(String deviceId) {
        DmsdpLog.logInfo("SoftBusUtil", "sendStateData");
        if (deviceId == null) {
            return;
        }
        JSONObject jsonObject = new JSONObject();
        jsonObject.putIfAbsent("dvkit_version", 1);
        jsonObject.putIfAbsent("negotiate_cmd", 3);
        jsonObject.putIfAbsent("DeviceId", deviceId);
        jsonObject.putIfAbsent("status", "busy");
        byte[] bytes = jsonObject.toJSONString().getBytes(StandardCharsets.UTF_8);
        this.manager.sendData(deviceId, bytes);
    }
}
