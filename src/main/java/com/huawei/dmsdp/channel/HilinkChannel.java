/*
 * Connects a remote device through the HiLink kit as a chain of "dmsdp" plugin commands: key
 * negotiation, optional kit authentication, then port negotiation. connect() sends only the first
 * command, and each callback parses its reply and issues the next command, so steps run strictly
 * in that order and share one transaction id. Failures inside the callbacks go through
 * reportResult, which emits a channel-failed event with a step-specific code. A successful port
 * negotiation records the device in connectedDevices, registers this channel with the manager and,
 * for cameras, adds the device to a shared check thread; disconnect() sends command type 3 and
 * undoes those steps when its reply arrives.
 */
package com.huawei.dmsdp.channel;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.huawei.common.channel.Channel;
import com.huawei.common.domain.InnerDMSDPDevice;
import com.huawei.common.session.KeyPair;
import com.huawei.common.util.DmsdpLog;
import com.huawei.dmsdp.auth.KitAuthManager;
import com.huawei.dmsdp.auth.KitAuthMsg;
import com.huawei.dmsdp.session.SessionManagerProxy;
import com.huawei.dmsdp.util.DmsdpUtils;
import com.huawei.dmsdp.util.hilink.DeviceCheckThread;
import com.huawei.dmsdp.util.hilink.HiLinkProxyManager;
import com.huawei.dmsdp.util.hilink.HilinkUtil;
import com.huawei.hilink.framework.kit.HiLinkKit;
import com.huawei.hilink.framework.kit.callback.ResultCallback;
import com.huawei.hilink.framework.kit.entity.plugin.PluginResult;

import java.util.HashMap;
import java.util.Map;

public final class HilinkChannel implements Channel {
    private static final String CLASE_NAME = "HilinkChannel";

    /**
     * Single shared instance, created by getInstance and also passed as the channel when
     * registering or unregistering with the manager.
     */
    static HilinkChannel instance = null;

    /**
     * Maps deviceId to the transaction id of its handshake. An entry is added only after port
     * negotiation succeeds, so a device still mid-handshake is absent and connect() will not
     * reject it.
     */
    public HashMap<String, String> connectedDevices = new HashMap<>();

    private HiLinkKit kitClient;

    ChannelManagerProxy deviceManager;

    /**
     * One DeviceCheckThread serves every connected camera; null whenever no camera is being
     * checked, and only touched by the synchronized start/stop methods.
     */
    private DeviceCheckThread checkThread = null;

    /**
     * constructor of HilinkChannel
     * 
     * @param manager manager
     */
    private HilinkChannel(ChannelManagerProxy manager) {
        deviceManager = manager;
        kitClient = HiLinkProxyManager.getInstance(DmsdpUtils.getContext()).proxy;
    }

    /**
     * Create HilinkChannel instance
     * 
     * @param manager ChannelManagerProxy
     * @return HilinkChannel instance
     */
    public static synchronized HilinkChannel getInstance(ChannelManagerProxy manager) {
        // Lazy creation: the manager given on later calls is ignored, so the first caller's
        // manager stays in use for the instance's life.
        if (instance == null) {
            instance = new HilinkChannel(manager);
        }
        return instance;
    }

    @Override
    public int getType() {
        // Channel type 9; the channel-closed events below pass the same value as a literal rather
        // than through this method.
        return 9;
    }

    @Override
    public int connect(final InnerDMSDPDevice device) {
        DmsdpLog.logDebug(CLASE_NAME, "connect device by hilink");

        // the device has aready exists
        String deviceId = device.deviceId;
        // Returns -8 only for a device that finished port negotiation, because that is the only
        // point where entries are added.
        if (connectedDevices.containsKey(deviceId)) {
            DmsdpLog.logError(CLASE_NAME, "the device has aready connected");
            return -8;
        }

        // send key negotiate
        String transId = HilinkUtil.generateTransId();
        if (TextUtils.isEmpty(transId)) {
            DmsdpLog.logError(CLASE_NAME, "send key neg error, create trandId error");
            return -1;
        }
        // The fetched instance is discarded before the static createKeyPair call; the key pair is
        // kept and handed to the callback, which needs it to parse the peer's key reply.
        SessionManagerProxy.getInstance();
        KeyPair session = SessionManagerProxy.createKeyPair();
        String keyNegotiate = HilinkUtil.buildKeyNegotiateRequest(transId, session);
        if (TextUtils.isEmpty(keyNegotiate)) {
            DmsdpLog.logError(CLASE_NAME, "send key neg error, keyNeg command is null");
            return -1;
        }
        DmsdpLog.logDebug(CLASE_NAME, "send key negotiate by hilink");
        // Every command below uses this shape: plugin "dmsdp", type "type_msdp", the target
        // deviceId, a numeric commandType and a request string in data.
        Map<String, Object> commandMap = new HashMap<String, Object>();
        commandMap.put("plugin", "dmsdp");
        commandMap.put("data", keyNegotiate);
        // command type 1: key negotiate
        commandMap.put("commandType", 1);
        commandMap.put("deviceId", device.deviceId);
        commandMap.put("type", "type_msdp");
        HiLinkKit.invokeService(commandMap, new KeyNegotiateCallback(transId, session, device));
        // A return of 0 only means the request was handed to invokeService; the handshake outcome
        // is reported later through channel events, never through this value.
        return 0;
    }

    /**
     * Handles the reply to command type 1 and carries the transaction id, key pair and device
     * needed for the remaining steps.
     */
    final class KeyNegotiateCallback implements ResultCallback {
        String transId;

        private KeyPair session;

        InnerDMSDPDevice device;

        KeyNegotiateCallback(String transId, KeyPair session, InnerDMSDPDevice device) {
            this.transId = transId;
            this.session = session;
            this.device = device;
        }

        @Override
        public void onResult(int errCode, String msg, Object data) {
            // The reply is parsed before errCode is checked, so data is cast to String on every
            // path.
            final PluginResult result = JSON.parseObject((String) data, PluginResult.class);

            // the error code is not 0
            if (errCode != 0) {
                DmsdpLog.logError(CLASE_NAME, "key negotiate command failed, errCode: " + errCode + ", " + msg);
                reportResult(device, 1000);
                return;
            }
            DmsdpLog.logDebug(CLASE_NAME, "key negotiate success");

            // state 1 means the remote device is busy, 0 means success
            int state = HilinkUtil.parseKeyNegotiateStatus(result);
            if (state == 1) {
                DmsdpLog.logDebug(CLASE_NAME, "remote device is busy");
                reportResult(device, -5);
                deviceManager.removeDevice(device);
                return;
            } else if (state != 0) {
                reportResult(device, 1001);
                return;
            }
            DmsdpLog.logDebug(CLASE_NAME, "verify negotiate result state success");

            // parse the key negotiate result
            if (result instanceof PluginResult) {
                JSONObject resultData = result.data;
                boolean retFlag = false;
                if (resultData == null) {
                    DmsdpLog.logError(CLASE_NAME, "parse key negotiate result error, obj is null");
                } else if (!(resultData instanceof JSONObject)) {
                    DmsdpLog.logError(CLASE_NAME, "parse key negotiate result error, obj is not JSONObject type");
                } else {
                    // The helper gets the transaction id and key pair to check the reply against;
                    // a false return, like a null or non-JSONObject data field, ends the handshake
                    // with code 1001.
                    retFlag = HilinkUtil.parseKeyNegotiateResponse(resultData, transId, session, device);
                }
                if (!retFlag) {
                    reportResult(device, 1001);
                    return;
                }
            }

            // With kit auth enabled, port negotiation is deferred until the auth manager delivers
            // an "agreed" response; otherwise it is sent straight away in the else branch.
            if (KitAuthMsg.isAuthEnabled(device)) {
                // start kit auth
                DmsdpLog.logDebug(CLASE_NAME, "start kit auth");
                // The auth manager calls back for each message: requests (type 1) are forwarded to
                // the peer as command type 4, while responses (type 2) carry the local decision
                // that either continues or aborts the connection.
                KitAuthManager.InstanceHolder.getInstance().start(device, new KitAuthManager.AuthResponseCallback() {
                    @Override
                    public void sendAuthMessage(InnerDMSDPDevice device, KitAuthMsg msg) {
                        // message type 1: request, 2: response
                        if (msg.msgType == 1) {
                            String deviceId = device.deviceId;
                            String kitAuth = HilinkUtil.buildKitAuthRequest(transId, deviceId, device.businessId,
                                    msg);
                            if (TextUtils.isEmpty(kitAuth)) {
                                DmsdpLog.logError(CLASE_NAME, "send kit auth error, kitAuth is null");
                                reportResult(device, 1004);
                                return;
                            }
                            DmsdpLog.logDebug(CLASE_NAME, "send kit auth by hilink");
                            // send kit auth command
                            Map<String, Object> commandMap = new HashMap<String, Object>();
                            commandMap.put("plugin", "dmsdp");
                            commandMap.put("deviceId", deviceId);
                            commandMap.put("commandType", 4);
                            commandMap.put("data", kitAuth);
                            commandMap.put("type", "type_msdp");
                            // The transaction id is passed as the KitAuthCallback's authKey, tying
                            // the auth reply to this handshake.
                            HiLinkKit.invokeService(commandMap, new KitAuthCallback(transId, device));
                        } else if (msg.msgType == 2) {
                            // result code 0: agreed, 1: refused
                            int result = msg.resultCode;
                            // Agreement continues exactly like the no-auth path below, with the
                            // same command type 2 and the same 1002 code when the request cannot
                            // be built.
                            if (result == 0) {
                                DmsdpLog.logInfo(CLASE_NAME, "kit auth agree");
                                // send port negotiate command
                                String deviceId = device.deviceId;
                                String portNegotiate = HilinkUtil.buildPortNegotiateRequest(transId, deviceId,
                                        device.businessId);
                                if (TextUtils.isEmpty(portNegotiate)) {
                                    DmsdpLog.logError(CLASE_NAME, "send port negotiate error, portNegotiate is null");
                                    reportResult(device, 1002);
                                    return;
                                }
                                DmsdpLog.logDebug(CLASE_NAME, "send port negotiate by hilink");
                                Map<String, Object> commandMap = new HashMap<String, Object>();
                                commandMap.put("plugin", "dmsdp");
                                commandMap.put("data", portNegotiate);
                                commandMap.put("commandType", 2);
                                commandMap.put("deviceId", deviceId);
                                commandMap.put("type", "type_msdp");
                                HiLinkKit.invokeService(commandMap, new PortNegotiateCallback(transId, device));
                            } else if (result == 1) {
                                DmsdpLog.logInfo(CLASE_NAME, "kit auth refused");
                                DmsdpLog.logDebug(CLASE_NAME, "send disconnect by kit auth refuse");
                                Map<String, Object> commandMap = new HashMap<String, Object>();
                                commandMap.put("plugin", "dmsdp");
                                // The inner callbacks name the outer callback's device explicitly,
                                // because sendAuthMessage's own parameter is also called device.
                                commandMap.put("deviceId", KeyNegotiateCallback.this.device.deviceId);
                                commandMap.put("commandType", 3);
                                commandMap.put("data", HilinkUtil.buildTransIdRequest(transId));
                                commandMap.put("type", "type_msdp");
                                HiLinkKit.invokeService(commandMap, new ResultCallback() {
                                    @Override
                                    public void onResult(int errCode, String msg, Object data) {
                                        InnerDMSDPDevice authDevice = KeyNegotiateCallback.this.device;
                                        DmsdpLog.logDebug(CLASE_NAME,
                                                "disconnect device rst by kit auth fail: " + errCode + ", msg: " + msg);
                                        // The device was never added, so this removal has no
                                        // effect; stopDeviceCheck likewise returns early unless
                                        // the device is a tracked camera.
                                        connectedDevices.remove(authDevice.deviceId);
                                        ChannelManagerProxy.sendChannelClosedEvent(authDevice, 9, 2);
                                        deviceManager.unregisterChannel(authDevice, instance);
                                        stopDeviceCheck(authDevice.deviceType, authDevice.deviceId);
                                        reportResult(authDevice, 1004);
                                    }
                                });
                            } else {
                                DmsdpLog.logError(CLASE_NAME, "kit auth msg action err" + msg.resultCode);
                                reportResult(device, 1004);
                            }
                        } else {
                            DmsdpLog.logError(CLASE_NAME, "kit auth msg type err" + msg.msgType);
                            reportResult(device, 1004);
                        }
                    }
                });

            } else {
                // send port negotiate command
                String deviceId = device.deviceId;
                String portNegotiate = HilinkUtil.buildPortNegotiateRequest(transId, deviceId, device.businessId);
                if (TextUtils.isEmpty(portNegotiate)) {
                    DmsdpLog.logError(CLASE_NAME, "send port negotiate error, portNegotiate is null");
                    reportResult(device, 1002);
                    return;
                }
                DmsdpLog.logDebug(CLASE_NAME, "send port negotiate by hilink");
                Map<String, Object> commandMap = new HashMap<String, Object>();
                commandMap.put("plugin", "dmsdp");
                commandMap.put("data", portNegotiate);
                // command type 2: port negotiate
                commandMap.put("commandType", 2);
                commandMap.put("deviceId", deviceId);
                commandMap.put("type", "type_msdp");
                HiLinkKit.invokeService(commandMap, new PortNegotiateCallback(transId, device));
            }
            DmsdpLog.logDebug(CLASE_NAME, "send port success");
        }
    }

    /**
     * Handles the reply to command type 2, the last handshake step; on success it turns the device
     * into a connected one.
     */
    final class PortNegotiateCallback implements ResultCallback {
        private String transId;

        private InnerDMSDPDevice device;

        PortNegotiateCallback(String transId, InnerDMSDPDevice device) {
            this.transId = transId;
            this.device = device;
        }

        @Override
        public void onResult(int errCode, String msg, Object data) {
            final PluginResult result = JSON.parseObject((String) data, PluginResult.class);

            // the error code is not 0
            if (errCode != 0) {
                DmsdpLog.logError(CLASE_NAME, "port negotiate command failed, errCode: " + errCode + ", msg: " + msg);
                reportResult(device, 1002);
                return;

            }
            DmsdpLog.logDebug(CLASE_NAME, "port negotiate success");

            // Also catches a null parse result, so a missing reply payload reports 1003 rather
            // than reaching result.data.
            if (!(result instanceof PluginResult)) {
                reportResult(device, 1003);
                return;
            }

            // parse the result
            JSONObject resultData = result.data;
            int priority;
            if (resultData == null) {
                DmsdpLog.logError(CLASE_NAME, "parse port negotiate result error, obj is null");
                priority = -1;
            } else if (resultData instanceof JSONObject) {
                // The helper returns the negotiated priority, checking the reply against the
                // transaction id; -1 marks failure and leads to code 1003.
                priority = HilinkUtil.parsePortNegotiateResponse(resultData, transId);
            } else {
                DmsdpLog.logError(CLASE_NAME, "parse port negotiate result error, obj is not JSONObject type");
                priority = -1;
            }
            if (priority == -1) {
                reportResult(device, 1003);
                return;
            }

            // Priority is set before the opened event is sent, so listeners of that event see it.
            device.priority = priority;

            // caus channel is created, add reliant relations between device and channel
            ChannelManagerProxy.sendChannelOpenedEvent(device, getType(), 2);
            deviceManager.registerChannel(device, instance);
            String deviceId = device.deviceId;
            connectedDevices.put(deviceId, transId);
            startDeviceCheck(device.deviceType, deviceId);
        }
    }

    @Override
    public String getHostIp() {
        return DmsdpUtils.getSoftApIpAddress();
    }

    @Override
    public int write(InnerDMSDPDevice device, int realParamLength, byte[] realData) {
        return 0;
    }

    @Override
    public int updateParams(InnerDMSDPDevice device, Map params) {
        return -7;
    }

    @Override
    public int disconnect(final InnerDMSDPDevice device) {
        DmsdpLog.logDebug(CLASE_NAME, "disconnect device by hilink");

        String deviceId = device.deviceId;
        // Devices that never completed port negotiation return -1 here and no command is sent.
        if (!connectedDevices.containsKey(deviceId)) {
            return -1;
        }

        int protocol;
        // property 1011: device protocol
        Object proObj = device.getProperty(1011);
        if (proObj == null) {
            DmsdpLog.logError(CLASE_NAME, "get device protocol error, proObj is null");
            protocol = -1;
        } else if (proObj instanceof Integer) {
            protocol = (Integer) proObj;
        } else {
            DmsdpLog.logError(CLASE_NAME, "protocol is wrong type");
            protocol = -1;
        }
        if (protocol == -1) {
            DmsdpLog.logError(CLASE_NAME, "disconnect device, protocol is wrong");
            return -1;
        }
        // The transaction id stored at connect time identifies the session to the peer.
        String disconnect = HilinkUtil.buildTransIdRequest(connectedDevices.get(deviceId));
        DmsdpLog.logDebug(CLASE_NAME, "send disconnect by hilink");
        Map<String, Object> commandMap = new HashMap<String, Object>();
        commandMap.put("plugin", "dmsdp");
        commandMap.put("deviceId", deviceId);
        // command type 3: disconnect
        commandMap.put("commandType", 3);
        commandMap.put("data", disconnect);
        commandMap.put("type", "type_msdp");
        // Cleanup happens only in this callback and regardless of errCode, so the device stays in
        // connectedDevices until the reply arrives and a second disconnect in that window sends
        // another request.
        HiLinkKit.invokeService(commandMap, new ResultCallback() {
            @Override
            public void onResult(int errCode, String msg, Object data) {
                DmsdpLog.logDebug(CLASE_NAME, "disconnect device rst: " + errCode + ", msg: " + msg);
                connectedDevices.remove(deviceId);
                ChannelManagerProxy.sendChannelClosedEvent(device, 9, 2);
                deviceManager.unregisterChannel(device, instance);
                stopDeviceCheck(device.deviceType, deviceId);
                // Unlike the kit-auth-refused path, this cleanup stops the auth manager and sends
                // no failure report.
                KitAuthManager.InstanceHolder.getInstance().stop();
            }
        });
        return 0;
    }

    /**
     * Handles the peer's reply to a forwarded kit auth request; authKey holds the handshake's
     * transaction id.
     */
    final class KitAuthCallback implements ResultCallback {
        private String authKey;

        private InnerDMSDPDevice device;

        KitAuthCallback(String authKey, InnerDMSDPDevice device) {
            this.authKey = authKey;
            this.device = device;
        }

        @Override
        public void onResult(int errCode, String msg, Object data) {
            final PluginResult result = JSON.parseObject((String) data, PluginResult.class);
            if (errCode == 0) {
                DmsdpLog.logDebug(CLASE_NAME, "kit auth cmd success");
                KitAuthMsg rsp = new KitAuthMsg();
                // Unlike the other callbacks this one guards against a null parse result, treating
                // it like a missing data field.
                JSONObject resultData = result == null ? null : result.data;
                boolean parsed = false;
                if (resultData == null) {
                    DmsdpLog.logError(CLASE_NAME, "parse kit auth result error, obj is null");
                } else if (!(resultData instanceof JSONObject)) {
                    DmsdpLog.logError(CLASE_NAME, "parse kit auth error, obj is not JSONObject type");
                } else {
                    // On success the helper fills rsp, which is then fed back into the auth
                    // manager; a failed parse reports 1005, while a failed command reports 1004.
                    parsed = HilinkUtil.parseKitAuthResponse(resultData, authKey, device, rsp);
                }
                if (!parsed) {
                    reportResult(device, 1005);
                    return;
                }

                KitAuthManager.InstanceHolder.getInstance().handleResponse(device, rsp);
            } else {
                DmsdpLog.logError(CLASE_NAME, "kit auth command failed, errCode: " + errCode + ", " + msg);
                reportResult(device, 1004);
            }
        }
    }

    /**
     * Only device type 5 is checked. The thread is created and started on the first camera and
     * reused for later ones by adding their ids.
     */
    final synchronized void startDeviceCheck(int deviceType, String deviceId) {
        // device type 5: camera
        if (deviceType != 5) {
            DmsdpLog.logError(CLASE_NAME, "only check camera device");
            return;
        }
        if (checkThread != null) {
            checkThread.addDevice(deviceId);
        } else {
            checkThread = new DeviceCheckThread();
            checkThread.addDevice(deviceId);
            checkThread.start();
        }
    }

    /**
     * Example: with cameras A and B connected, stopping A leaves the thread running for B;
     * stopping B empties its set, flags the thread stopped and drops the reference, so the next
     * camera starts a new thread.
     */
    public final synchronized void stopDeviceCheck(int deviceType, String deviceId) {
        if (deviceType != 5) {
            DmsdpLog.logError(CLASE_NAME, "only stop check when device is camera");
            return;
        }
        if (checkThread == null) {
            DmsdpLog.logError(CLASE_NAME, "device check thread is not exists");
            return;
        }
        // Edits the thread's device set directly, under this object's lock.
        checkThread.deviceIds.remove(deviceId);
        if (checkThread.deviceIds.size() == 0) {
            checkThread.stopped = true;
            checkThread = null;
        }
    }

    /**
     * Common failure path for every handshake step: stops any kit auth in progress and emits a
     * channel-failed event. Codes in use are 1000 and 1001 for key negotiation, 1002 and 1003 for
     * port negotiation, 1004 and 1005 for kit auth, and -5 when the peer is busy. It neither
     * unregisters the channel nor touches connectedDevices.
     */
    final void reportResult(InnerDMSDPDevice device, int sysErrCode) {
        KitAuthManager.InstanceHolder.getInstance().stop();
        // The fetched instance is discarded; the event is sent through a static method.
        ChannelManagerProxy.getInstance();
        ChannelManagerProxy.sendChannelFailedEvent(device, getType(), sysErrCode, 2);
    }
}
