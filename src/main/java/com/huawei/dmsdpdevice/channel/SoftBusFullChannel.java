/*
 * Sink side of a session handshake. It hooks a callback into the session agent and starts a
 * handler thread whose ReplyHandler sends replies and runs disconnects one after another. Incoming
 * data from a device other than the connected one gets a busy reply. So does any data while the
 * agent's DeviceManager2, or the proxy DeviceManager when flag bit 2 is set, holds a connection.
 * Otherwise a "cmd_connect_dev" JSON message creates connectedDevice, stores the local sink info,
 * registers the channel and sends the opened event. write queues the connect response, and a
 * closed session for the connected device queues a disconnect.
 */
package com.huawei.dmsdpdevice.channel;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.huawei.common.channel.Channel;
import com.huawei.common.domain.InnerDMSDPDevice;
import com.huawei.common.util.CommonUtil;
import com.huawei.common.util.DmsdpLog;
import com.huawei.dmsdp.manage.DeviceManager;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.CameraHandler;
import com.huawei.dmsdpdevice.control.LocalInfoCollector;
import com.huawei.dmsdpdevice.device.DeviceManager2;
import com.huawei.dmsdpdevice.airsharing.UtilAgent;
import com.huawei.dmsdpdevice.softbus.SoftBusManagerAgent;
import com.huawei.dmsdpsdk.DeviceInfo;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class SoftBusFullChannel implements Channel {
    private static volatile SoftBusFullChannel instance;

    private SoftBusManagerAgent sessionChannel;

    private ChannelManagerAgent channelHub;

    /**
     * The one remote device connected through this channel; callers copy it into a local variable
     * first, so a concurrent clear cannot change it between checks.
     */
    private volatile InnerDMSDPDevice connectedDevice;

    private SoftBusFullChannel(ChannelManagerAgent channelHub) {
        DmsdpLog.logInfo("SoftBusFullChannel sink", "SoftBusFullChannel init");
        this.channelHub = channelHub;
        sessionChannel = SoftBusManagerAgent.getInstance(CommonUtil.getContext());
        // sessionCallback is a field initializer, so it already exists when the constructor body
        // runs.
        sessionChannel.callback = sessionCallback;
        // A dedicated looper thread handles all replies and disconnects in queue order, away from
        // the session callback thread.
        HandlerThread handlerThread = new HandlerThread(ReplyHandler.class.getSimpleName());
        handlerThread.start();
        handler = new ReplyHandler(handlerThread.getLooper());
        UtilAgent.getSharedInstance().register(this);
    }

    public static SoftBusFullChannel getInstance(ChannelManagerAgent channelHub) {
        if (instance == null) {
            synchronized (SoftBusChannel.class) {
                if (instance == null) {
                    instance = new SoftBusFullChannel(channelHub);
                }
            }
        }
        return instance;
    }

    @Override
    public int getType() {
        return 16;

    }

    @Override
    public int connect(InnerDMSDPDevice device) {
        // Does nothing; a connection is made only when a cmd_connect_dev message arrives.
        return 0;
    }

    @Override
    public int updateParams(InnerDMSDPDevice device, Map map) {
        return -7;
    }

    @Override
    public int disconnect(InnerDMSDPDevice device) {
        InnerDMSDPDevice currentDevice = connectedDevice;
        // Disconnecting with no connected device is not an error and returns 0.
        if (currentDevice == null) {
            DmsdpLog.logError("SoftBusFullChannel sink", "device is disconnected.");
            return 0;
        }
        // device must not be null here; a different deviceId leaves the connection untouched and
        // still returns 0.
        if (!currentDevice.deviceId.equals(device.deviceId)) {
            DmsdpLog.logError("SoftBusFullChannel sink",
                    "device is not current connected device:" + CommonUtil.maskSensitive(device.deviceId));
            return 0;
        }
        // Cleared before teardown, so data arriving meanwhile no longer sees this device as
        // connected.
        connectedDevice = null;
        sessionChannel.buildErrorSessionInfo(device.deviceId);
        ChannelManagerAgent.sendChannelClosedEvent(device,getType(), 1);
        channelHub.unregisterChannel(device, instance);
        return 0;
    }

    @Override
    public int write(InnerDMSDPDevice device, int type, byte[] data) {
        // type and data are ignored: each write queues a {"cmd":"cmd_connect_dev_rsp","result":0}
        // reply to the device's id on the handler thread.
        handler.sendMessage(handler.obtainMessage(1, device.deviceId));
        return 0;
    }

    @Override
    public String getHostIp() {
        // This channel reports no host address.
        return "";
    }

    private ReplyHandler handler;

    private SoftBusManagerAgent.Callback sessionCallback = new SoftBusManagerAgent.Callback() {
        @Override
        public void onSessionState(String deviceId, int errorType) {
            DmsdpLog.logInfo("SoftBusFullChannel sink", String.format(Locale.ENGLISH,
                    "onSessionResult,device:%s, ret:%d", CommonUtil.maskSensitive(deviceId), errorType));
            // Only errorType 1 for the currently connected device triggers a disconnect; it is
            // queued as message 3 so it runs on the handler thread.
            if (errorType == 1) {
                InnerDMSDPDevice currentDevice = connectedDevice;
                if (currentDevice != null && deviceId != null && currentDevice.deviceId.equals(deviceId)) {
                    handler.sendMessage(handler.obtainMessage(3, deviceId));
                    CameraHandler.onSinkSessionClosed();
                }
            }
        }

        @Override
        public void onDataReceived(String deviceId, byte[] jsonData) {
            String data = CommonUtil.bytesToUtf8String(jsonData);
            // Payloads that decode to an empty string are dropped without a reply.
            if (data.isEmpty()) {
                return;
            }
            boolean connected = false;
            InnerDMSDPDevice currentDevice = connectedDevice;
            if (currentDevice != null) {
                DmsdpLog.logInfo("SoftBusFullChannel sink", "Current connect device:" + currentDevice);
                // Busy only for a different device; the connected device may resend
                // cmd_connect_dev, which replaces connectedDevice with a fresh object.
                if (!currentDevice.deviceId.equals(deviceId)) {
                    connected = true;
                }
            } else { // no local connection: check the agent's and the proxy's connections
                ConcurrentHashMap agentConnected = DeviceManager2.getInstance().connectedDevices;
                boolean isAgentConnected = agentConnected.size() > 0;
                if (isAgentConnected) {
                    DmsdpLog.logError("SoftBusFullChannel sink", "Agent connect device:" + agentConnected.toString());
                    connected = true;
                } else {
                    int flags = CommonUtil.getFlags();
                    boolean filterOther = false;
                    // Bit 2 of the global flags turns on the proxy check; without it, and with no
                    // agent connection, the request is accepted.
                    if ((flags & 2) != 0) {
                        ConcurrentHashMap proxyConnected = DeviceManager.getInstance().connectedDevices;
                        boolean isProxyConnected = proxyConnected.size() > 0;
                        if (isProxyConnected) {
                            DmsdpLog.logError("UnityProxyAgentBridge", "Proxy connect device:" + proxyConnected.toString());
                            filterOther = true;
                        }
                    }
                    connected = filterOther;
                }
            }
            // another device is connected: reply busy
            if (connected) {
                handler.sendMessage(handler.obtainMessage(2, deviceId));
                return;
            }
            try {
                // Text that is not JSON raises JSONException, which is logged below and gets no
                // reply.
                JSONObject dataJson = JSON.parseObject(data);
                if (dataJson == null) {
                    return;
                }
                if (dataJson.getString("cmd").equals("cmd_connect_dev")) {
                    JSONObject connectObj = dataJson.getJSONObject("data");
                    if (connectObj != null) {
                        String sourceDevName = connectObj.getString("source_dev_name");
                        int deviceType = 1;
                        String type = connectObj.getString("source_dev_type");
                        // "phone" maps to 1 and "pad" to 2; any other type keeps the default 1 and
                        // only logs a warning.
                        switch (type) {
                            case "phone":
                                deviceType = 1;
                                break;
                            case "pad":
                                deviceType = 2;
                                break;
                            default:
                                DmsdpLog.logWarning("SoftBusFullChannel sink", "unkonwn type " + type);
                                break;
                        }
                        connectedDevice = new InnerDMSDPDevice(deviceId, deviceType);
                        connectedDevice.deviceName = sourceDevName;
                        String sinkDevId = connectObj.getString("sink_dev_id");
                        String sinkDevName = connectObj.getString("sink_dev_name");
                        int sinkDevType = 0;
                        // A missing or non-numeric sink_dev_type leaves the sink type at 0, and
                        // the connection still goes ahead.
                        try {
                            sinkDevType = connectObj.getIntValue("sink_dev_type");
                        } catch (JSONException e) {
                            DmsdpLog.logWarning("SoftBusFullChannel sink", "Can't deserialize data.");
                        } catch (NumberFormatException e) {
                            DmsdpLog.logWarning("SoftBusFullChannel sink", "Error parsing data.");
                        }
                        DeviceInfo localDevice = new DeviceInfo(sinkDevId);
                        localDevice.setDeviceType(sinkDevType);
                        localDevice.setDeviceName(sinkDevName);
                        // The sink id, name and type from the request are stored as local device
                        // info under code 4.
                        LocalInfoCollector.Holder.getInstance().setDeviceInfo(localDevice, 4);
                        // The channel is registered before the opened event is sent.
                        channelHub.registerChannel(connectedDevice, instance);
                        ChannelManagerAgent.sendChannelOpenedEvent(connectedDevice, getType(), 1);
                    }
                }
            } catch (JSONException e) {
                DmsdpLog.logError("SoftBusFullChannel sink", "handleReviceData JSONException " + e.getLocalizedMessage());
            }
        }

    };

    class ReplyHandler extends Handler {
        public ReplyHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            DmsdpLog.logInfo("SoftBusFullChannel msgHandler", "handleMessage: " + msg.what);
            // Codes: 1 sends the connect response, 2 sends the busy reply, 3 disconnects the
            // current device; obj carries the target deviceId for 1 and 2.
            switch (msg.what) {
                case 1:
                    if (msg.obj instanceof String) {
                        replyCmdConnectDev((String) msg.obj);
                    }
                    break;
                case 2:
                    if (msg.obj instanceof String) {
                        replyCmdDeviceBusy((String) msg.obj);
                    }
                    break;
                case 3:
                    // Reads connectedDevice when the message runs; if it has already been cleared,
                    // disconnect just logs and returns.
                    disconnect(connectedDevice);
                    break;
                default:
                    break;
            }
        }

        private void replyCmdConnectDev(String deviceId) {
            JSONObject cmdReplyJson = new JSONObject();
            // The object is new, so putIfAbsent behaves like put.
            cmdReplyJson.putIfAbsent("cmd", "cmd_connect_dev_rsp");
            cmdReplyJson.putIfAbsent("result", 0);
            final String responseStr = cmdReplyJson.toJSONString();
            // Sent as UTF-8 bytes of the JSON text through the session agent.
            sessionChannel.sendData(deviceId, responseStr.getBytes(StandardCharsets.UTF_8));
        }

        private void replyCmdDeviceBusy(String deviceId) {
            DmsdpLog.logInfo("SoftBusFullChannel msgHandler", "replyCmdDeviceBusy, deviceId: " + CommonUtil.maskSensitive(deviceId));
            JSONObject cmdReplyJson = new JSONObject();
            // The busy reply also carries result 0; only the cmd value tells it apart from the
            // connect response.
            cmdReplyJson.putIfAbsent("cmd", "cmd_connect_dev_busy");
            cmdReplyJson.putIfAbsent("result", 0);
            final String responseStr = cmdReplyJson.toJSONString();
            sessionChannel.sendData(deviceId, responseStr.getBytes(StandardCharsets.UTF_8));
        }

    }
}
