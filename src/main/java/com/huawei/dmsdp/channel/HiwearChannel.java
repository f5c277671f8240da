/*
 * Connects watches through PhdKit and frames traffic with a 2-byte type header. connect and
 * disconnect maintain connectedDevices, register or unregister the channel with the manager and
 * send opened or closed events; the device-state listener is subscribed with the first device and
 * unsubscribed after the last. write frames outgoing data with buildPacket, while dataListener
 * posts incoming data to the shared handler, which splits it by version and type. KeepAliveTask
 * reads connectedDevices and hiwearKit and changes keepAliveCounts and keepAliveTimer.
 */
package com.huawei.dmsdp.channel;

import android.os.Handler;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.huawei.common.channel.Channel;
import com.huawei.common.domain.InnerDMSDPDevice;
import com.huawei.common.session.SessionEvent;
import com.huawei.common.util.DmsdpLog;
import com.huawei.common.util.dfx.HieventWearError;
import com.huawei.common.util.dfx.Plog;
import com.huawei.dmsdp.events.ProfileManager;
import com.huawei.dmsdp.manage.DeviceManager;
import com.huawei.dmsdp.session.SessionManagerProxy;
import com.huawei.dmsdp.util.DmsdpUtils;
import com.huawei.phdkit.DataReceiveListener;
import com.huawei.phdkit.DeviceData;
import com.huawei.phdkit.DeviceStateListener;
import com.huawei.phdkit.DvLiteDevice;
import com.huawei.phdkit.PhdKit;
import com.huawei.phdkit.PhdKit$5;
import com.huawei.phdkit.PhdKit$6;
import com.huawei.phdkit.PhdKit$7;

import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Timer;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 华为手表通道连接。
 */
public class HiwearChannel implements Channel {
    private static final String TAG = "HiwearChannel";
    /**
     * 前面的9字节作为头部
     */
    private static final byte[] HEADER = new byte[]{
            0x24, 0x0, 0x0, 0x0, 0x3,
            0x0, 0x0, 0x0, -1};
    /**
     * Set once in the constructor; connect and write return -4 when it is null, and disconnect
     * skips the kit calls.
     */
    PhdKit hiwearKit;
    /**
     * Keyed by deviceId from connect until disconnect or a state callback removes the device;
     * KeepAliveTask pings only keys found here.
     */
    ConcurrentHashMap<String, InnerDMSDPDevice> connectedDevices = new ConcurrentHashMap<>(0);
    /**
     * KeepAliveTask cancels this timer and sets it to null once no heartbeats remain.
     */
    public Timer keepAliveTimer;
    /**
     * Remaining heartbeats per device id; KeepAliveTask decrements each entry per run and drops it
     * at zero or once the device leaves connectedDevices.
     */
    public ConcurrentHashMap<String, Integer> keepAliveCounts = new ConcurrentHashMap<>(0);
    private ChannelManagerProxy manager;
    private DataReceiveListener.Stub dataListener = new DataReceiveListener.Stub() {
        @Override
        public void onDataReceived(DeviceData deviceData) throws RemoteException {
            Handler handler = DmsdpUtils.getHandler();
            if (handler == null || deviceData == null) {
                DmsdpLog.logError(TAG, "onDataChanged handler or deviceData is null");
                return;
            }
            // Parsing runs later on the shared handler, so this callback returns as soon as the
            // work is queued.
            handler.post(() -> this.handleDeviceData(deviceData));
        }

        /**
         * 处理从设备收到的消息。
         * 根据不同协议类型进行响应。
         * @param deviceData 数据
         */
        private void handleDeviceData(DeviceData deviceData) {
            byte[] data = null;
            if (deviceData.data != null) {
                data = Arrays.copyOf(deviceData.data, deviceData.data.length);
            }
            // Version 1 data goes unchanged to the session manager with code 7 and the sender name
            // in both name slots; version 2 data starts with a 2-byte type; other versions are
            // ignored.
            switch (deviceData.version) {
                case 1:
                    SessionManagerProxy.getInstance().receiveServiceData(
                            7, deviceData.name, deviceData.name, data);
                    break;
                case 2:
                    byte[] heads = null;
                    // Null data or data of 2 bytes or fewer has no type, so even a bare type with
                    // no body is rejected and reported with code 1.
                    if (data != null && data.length > 2) {
                        heads = new byte[2];
                        DmsdpUtils.safeArrayCopy(data, 0, heads, 0, 2);
                    }
                    if (heads == null) {
                        DmsdpLog.logError(TAG, "handDataFromDevice: heads is null.");
                        HieventWearError.reportError(Integer.MAX_VALUE, Integer.MAX_VALUE, 1);
                        return;
                    }
                    // Example: 14 bytes of data give a type read from bytes 0 and 1 and a 12-byte
                    // msg.
                    int headMsg = DmsdpUtils.bytesToShort(heads);
                    byte[] msg = new byte[0];
                    if (data != null && data.length > 2) {
                        // data需要跳过头部的2个字节
                        msg = new byte[data.length - 2];
                        DmsdpUtils.safeArrayCopy(data, 2, msg, 0, data.length - 2);
                    }
                    switch (headMsg) {
                        // Type 1 mirrors write's module 1 framing: the 9 HEADER bytes are skipped
                        // and the rest goes to DeviceManager with code 4107, so a 12-byte msg
                        // forwards 3 bytes and one of 9 or fewer forwards an empty array.
                        case 1:
                            byte[] realMsg = new byte[0];
                            // 跳过9字节的头部
                            if (msg.length > 9) {
                                realMsg = new byte[msg.length - 9];
                                DmsdpUtils.safeArrayCopy(msg, 9, realMsg, 0, msg.length - 9);
                            }
                            DeviceManager.getInstance().onDataReceived(
                                    deviceData.name, 4107, realMsg);
                            break;
                        // Type 2 is text split on the platform line separator: a trimmed
                        // "DMSDP/1.0 200 OK" line sets responseRes=true, and other lines split on
                        // ": " keep only the first two pieces, so "Key: a: b" stores Key=a and a
                        // line without ": " is skipped.
                        case 2:
                            Plog.debug(10033, "CONTROL_MODE_CMD");
                            HashMap<String, String> map = new HashMap<>(0);
                            // 解析传递过来的map数据
                            for (String line : new String(msg, Charset.defaultCharset()).split(
                                    System.lineSeparator())) {
                                if (Objects.equals(line.trim(), "DMSDP/1.0 200 OK")) {
                                    map.put("responseRes", "true");
                                } else {
                                    String[] keyValue = line.trim().split(": ");
                                    if (keyValue.length > 1) {
                                        map.put(keyValue[0], keyValue[1]);
                                    }
                                }
                            }
                            DmsdpLog.logDebug(TAG, "handDataFromDevice: map " + map);
                            break;
                        default:
                            DmsdpLog.logWarning(TAG, "onDataChanged: unknown type ：" + headMsg);
                            HieventWearError.reportError(Integer.MAX_VALUE, Integer.MAX_VALUE, 2);
                            break;
                    }
                    break;
                default:
                    break;
            }
        }
    };

    private DeviceStateListener stateListener = new DeviceStateListener.Stub() {
        @Override
        public void onDeviceStateChanged(DvLiteDevice dvLiteDevice, int change) throws RemoteException {
            if (dvLiteDevice == null) {
                DmsdpLog.logError(TAG, "onDeviceStateChanged: dvLiteDevice is null.");
                return;
            }
            DmsdpLog.logDebug(TAG, "onDeviceStateChanged status: " + change);
            // Only change value 3 is handled: a device found by deviceId in ProfileManager's
            // devices is removed, announced closed and unregistered; an id unknown there stays in
            // connectedDevices.
            if (3 == change) {
                String deviceMac = dvLiteDevice.deviceId;
                InnerDMSDPDevice innerDevice = ProfileManager.getInstance().devices.get(deviceMac);
                if (innerDevice != null) {
                    connectedDevices.remove(deviceMac);
                    ChannelManagerProxy.sendChannelClosedEvent(innerDevice, getType(), 2);
                    manager.unregisterChannel(innerDevice, instance);
                }
            }
        }

        @Override
        public void onStateChanged() throws RemoteException {
            for (InnerDMSDPDevice device : connectedDevices.values()) {
                ChannelManagerProxy.sendChannelClosedEvent(device, getType(), 2);
                manager.unregisterChannel(device, instance);
            }
            connectedDevices.clear();
        }
    };
    private static volatile HiwearChannel instance = null;

    private HiwearChannel(ChannelManagerProxy manager) {
        this.manager = manager;
        this.hiwearKit = PhdKit.getInstance(DmsdpUtils.getContext());
    }

    /**
     * 获取通道单例。
     *
     * @param manager ChannelManagerProxy
     * @return HiwearChannel
     */
    public static HiwearChannel getInstance(ChannelManagerProxy manager) {
        // Double-checked locking on the volatile field; later calls return the first instance and
        // ignore their manager argument.
        if (instance == null) {
            synchronized (HiwearChannel.class) {
                if (instance == null) {
                    instance = new HiwearChannel(manager);
                }
            }
        }
        return instance;
    }

    @Override
    public int connect(InnerDMSDPDevice device) {
        Plog.debug(10028, "connectDevice");
        DmsdpLog.logDebug(TAG, "connectDevice");
        if (hiwearKit == null) {
            DmsdpLog.logError(TAG, "connectDevice: hiwearKit is null.");
            return -4;
        }
        // The state listener is subscribed only while no device is connected yet, so one
        // subscription serves all watches until disconnect removes the last one.
        if (connectedDevices.isEmpty()) {
            PhdKit kit = this.hiwearKit;
            Log.i("PhdKit", "subscribeDevice enter");
            if (this.stateListener != null) {
                kit.deviceStateListener = this.stateListener;
                kit.executor.execute(new PhdKit$6(kit, "", this.stateListener));
            }
        }
        // device must not be null. A known id returns -6 without re-registering; putIfAbsent only
        // finds an entry if another thread added the same id since the check, and then that is
        // just logged.
        if (connectedDevices.containsKey(device.deviceId)) {
            DmsdpLog.logWarning(TAG, "connectDevice: device connected already.");
            return -6;
        } else {
            InnerDMSDPDevice oldDevice = connectedDevices.putIfAbsent(device.deviceId, device);
            if (oldDevice != null) {
                DmsdpLog.logDebug(TAG, "connectDevice: device exist in devices");
            }
        }
        // Registration and the opened event come before the data listener; an empty deviceId is
        // still registered and returns 0, but gets no data listener.
        this.manager.registerChannel(device, instance);
        ChannelManagerProxy.sendChannelOpenedEvent(device, getType(), 2);
        Log.i("PhdKit", "connectDevice enter");
        if (this.dataListener != null && !TextUtils.isEmpty(device.deviceId)) {
            this.hiwearKit.executor.execute(new PhdKit$5(this.hiwearKit, device.deviceId, this.dataListener));
        } else {
            Log.i("PhdKit", "dataListener is null or udid is null");
        }
        // Session event 101 carries the deviceId in both id slots.
        SessionEvent.send(101, device.deviceId, device.deviceId, getType(), 2);
        Plog.debug(10029, "connectDevice");
        return 0;
    }

    @Override
    public int disconnect(InnerDMSDPDevice device) {
        DmsdpLog.logDebug(TAG, "disconnectDevice");
        if (this.hiwearKit != null) {
            // An unknown device returns -4 with no events; with a null kit this block is skipped,
            // yet the closed event and unregistration still run and 0 is returned.
            if (!this.connectedDevices.containsKey(device.deviceId)) {
                return -4;
            }

            this.hiwearKit.disconnectDevice(device.deviceId, dataListener);
            this.connectedDevices.remove(device.deviceId);
            // Removing the last device unsubscribes the state listener, undoing connect's
            // first-device subscription.
            if (this.connectedDevices.isEmpty()) {
                PhdKit kit = this.hiwearKit;
                Log.i("PhdKit", "unSubscribeDevice enter");
                if (this.stateListener == null) {
                    Log.w("PhdKit", "type is null or deviceStateListener is null");
                } else {
                    kit.executor.execute(new PhdKit$7(kit, "", this.stateListener));
                }
            }
        }
        ChannelManagerProxy.sendChannelClosedEvent(device, getType(), 2);
        manager.unregisterChannel(device, instance);
        return 0;
    }

    @Override
    public int write(InnerDMSDPDevice device, int moduleId, byte[] data) {
        DmsdpLog.logDebug(TAG, "sendData: module" + moduleId);
        if (hiwearKit == null) {
            return -4;
        }
        byte[] data2Send;
        // data must not be null for modules 1 and 2. Module 2 is framed with type 2 as is; module
        // 1 gets HEADER then type 1, so 5 bytes become 2 + 9 + 5 = 16; module 3 goes unframed to
        // sendCommand; other modules return -7.
        switch (moduleId) {
            case 2:
                Plog.debug(10032, "CONTROL_MODE_CMD");
                data2Send = buildPacket(2, data);
                break;
            case 1:
                byte[] ctrlBuffer;
                // If adding HEADER would overflow an int, an empty body is framed, so only the
                // 2-byte type is sent.
                if (data.length > Integer.MAX_VALUE - HEADER.length) {
                    DmsdpLog.logError(TAG, "invalid array length");
                    ctrlBuffer = new byte[0];
                } else {
                    ctrlBuffer = new byte[data.length + HEADER.length];
                    DmsdpUtils.safeArrayCopy(HEADER, 0, ctrlBuffer, 0, HEADER.length);
                    DmsdpUtils.safeArrayCopy(data, 0, ctrlBuffer, HEADER.length + 0, data.length);
                }
                data2Send = buildPacket(1, ctrlBuffer);

                break;
            case 3:
                String dev = device.deviceId;
                Log.i("PhdKit", "sendDataCommand enter");
                hiwearKit.sendCommand(dev, data, 1, 1);
                return 0;
            default:
                return -7;
        }
        DmsdpLog.logDebug(TAG, "sendData in");
        this.hiwearKit.sendData(device.deviceId, data2Send);
        return 0;
    }

    /**
     * 获取IP
     *
     * @return String.
     */
    @Override
    public String getHostIp() {
        return DmsdpUtils.getSoftApIpAddress();
    }

    /**
     * 在数据前加上2字节的类型头。
     */
    static byte[] buildPacket(int version, byte[] body) {
        // The type is written as 2 big-endian bytes. A 3-byte body becomes a 5-byte packet; a
        // body too large to grow by 2 gives an empty packet with no type.
        byte[] version2DummyTwoByte = DmsdpUtils.shortToBytes(version);
        byte[] packet;
        if (body.length > Integer.MAX_VALUE - 2) {
            DmsdpLog.logError(TAG, "invalid array length");
            packet = new byte[0];
        } else {
            packet = new byte[body.length + 2];
            DmsdpUtils.safeArrayCopy(version2DummyTwoByte, 0, packet, 0, 2);
            DmsdpUtils.safeArrayCopy(body, 0, packet, 2, body.length);
        }
        return packet;
    }

    @Override
    public int updateParams(InnerDMSDPDevice device, Map params) {
        return -7;
    }

    @Override
    public int getType() {
        // Type 11 tags every opened, closed and session event this channel sends.
        return 11;
    }
}
