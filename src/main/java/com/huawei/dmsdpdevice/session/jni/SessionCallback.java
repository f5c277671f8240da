/*
 * An instance is passed to JniTools.start when SessionManagerAgent opens the session, so these
 * methods are the session's entry points into Java. Outgoing data is routed to a device found by
 * id through ChannelManagerAgent on channel id 1. State changes go to SessionEvent, and received
 * data returns to the SessionManagerAgent singleton. Ids are masked only for logging.
 */
package com.huawei.dmsdpdevice.session.jni;

import com.huawei.common.domain.InnerDMSDPDevice;
import com.huawei.common.session.SessionEvent;
import com.huawei.common.util.DmsdpLog;
import com.huawei.dmsdpdevice.airsharing.UtilAgent;
import com.huawei.dmsdpdevice.channel.ChannelManagerAgent;
import com.huawei.dmsdpdevice.control.ProfileManager;
import com.huawei.dmsdpdevice.device.DeviceManager2;
import com.huawei.dmsdpdevice.session.SessionManagerAgent;
import com.huawei.dmsdpdevice.session.VideoBitrates;

import java.util.Locale;

/**
 * jni事件回调类
 *
 */
public class SessionCallback {
    private static final String TAG = "AGENT_SessionCallback";

    /**
     * 发送数据
     *
     * @param deviceId deviceId
     * @param data     data
     * @param type     type
     * @return boolean
     */
    @SuppressWarnings("unused")
    public boolean sendData(final String deviceId, final byte[] data, final int type) {
        // The temporary device is used when its id matches. Otherwise the profile list is
        // consulted.
        InnerDMSDPDevice device = null;
        // The pending device is read once into a local, so the check and the use see the same
        // object.
        InnerDMSDPDevice pending = DeviceManager2.getInstance().pendingDevice;
        if (pending != null && pending.deviceId.equalsIgnoreCase(deviceId)) {
            device = pending;
        } else {
            // Exact-key lookup in the profile devices; a miss leaves device null.
            device = ProfileManager.ProfileManagerHolder.getInstance().devices.get(deviceId);
        }

        if (device != null) {
            DmsdpLog.logDebug(TAG, "device is not null, begin to sendData");
            // Channel id 1 matches the listener that SessionManagerAgent registers, so both
            // directions use the same channel.
            ChannelManagerAgent.getInstance()
                    .sendData(device, 1, data);
        }
        // Returns true whether or not a device was found and the data sent.
        return true;
    }

    /**
     * 通知服务状态
     *
     * @param deviceId    deviceId
     * @param serviceId   serviceId
     * @param channelType channelType
     * @param state       state
     */
    @SuppressWarnings("unused")
    public void notifyServiceState(final String deviceId, final String serviceId, final int channelType,
                                   final int state) {
        // The masked copies are only for the log line; SessionEvent receives the raw ids.
        String deviceIdMask = UtilAgent.maskSensitive(deviceId);
        String serviceIdMask = UtilAgent.maskSensitive(serviceId);
        DmsdpLog.logDebug(TAG, String.format(Locale.ROOT,
                "notifyServiceState deviceId = %s, serviceId = %s, channelType = %d, state = %d",
                deviceIdMask, serviceIdMask, channelType, state));
        // State, ids and channel type pass through unchanged, with a trailing constant of 1.
        SessionEvent.send(state, deviceId, serviceId, channelType, 1);
    }

    /**
     * 接收设备数据
     *
     * @param moduleId  moduleId
     * @param deviceId  deviceId
     * @param dataId    dataId
     * @param dataArray dataArray
     */
    @SuppressWarnings("unused")
    public void receiveDeviceData(final int moduleId, final String deviceId, final int dataId,
                                  final byte[] dataArray) {
        // Null payloads are dropped with a debug log and never reach the manager.
        if (dataArray == null) {
            DmsdpLog.logDebug(TAG, "receiveDeviceData: data is null");
            return;
        }
        String deviceIdMask = UtilAgent.maskSensitive(deviceId);
        DmsdpLog.logDebug(TAG, String.format(Locale.ROOT,
                "receiveDeviceData module = %d, deviceId = %s, type = %d", moduleId, deviceIdMask, dataId));
        // Passes the module, device and data ids through unchanged to the singleton manager.
        SessionManagerAgent.getInstance().receiveDeviceData(moduleId, deviceId, dataId, dataArray);
    }

    /**
     * 接收服务数据
     *
     * @param moduleId  moduleId
     * @param deviceId  deviceId
     * @param serviceId serviceId
     * @param dataArray dataArray
     */
    @SuppressWarnings("unused")
    public void receiveServiceData(final int moduleId, final String deviceId, final String serviceId,
                                   final byte[] dataArray) {
        // Same null guard as receiveDeviceData.
        if (dataArray == null) {
            DmsdpLog.logDebug(TAG, "receiveServiceData: data is null");
            return;
        }
        String deviceIdMask = UtilAgent.maskSensitive(deviceId);
        String serviceIdMask = UtilAgent.maskSensitive(serviceId);
        DmsdpLog.logDebug(TAG, String.format(Locale.ROOT,
                "receiveServiceData module = %d, deviceId = %s, serviceId = %s", moduleId, deviceIdMask, serviceIdMask));
        // Passes the module, device and service ids through unchanged to the singleton manager.
        SessionManagerAgent.getInstance().receiveServiceData(moduleId, deviceId, serviceId, dataArray);
    }

    /**
     * get device video bitrate by width and height
     *
     * @param negWidth       negWidth
     * @param negHeight      negHeight
     * @param remoteDeviceId remoteDeviceId
     * @param negCodecType   negCodecType
     * @return bitrate
     */
    @SuppressWarnings("unused")
    public int getVideoBitrate(final int negWidth, final int negHeight, final String remoteDeviceId,
                               final int negCodecType) {
        DmsdpLog.logDebug(TAG, String.format(Locale.ROOT,
                "GetVideoBitrate negWidth = %d, negHeight = %d, remoteDeviceID = %s, negCodecType = %d",
                negWidth, negHeight, UtilAgent.maskSensitive(remoteDeviceId), negCodecType));
        // The remote device id is only logged. The bitrate depends on size and codec type alone,
        // and a negative size returns the table's error value.
        return VideoBitrates.getVideoBitrate(negWidth, negHeight, negCodecType);
    }
}
