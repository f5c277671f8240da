package com.huawei.common.channel;

import android.util.SparseArray;

import com.huawei.common.domain.InnerDMSDPDevice;
import com.huawei.common.domain.ServiceInfo;
import com.huawei.common.util.CommonUtil;
import com.huawei.common.util.DmsdpLog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * ChannelManager
 * 
 * 
 */
public abstract class ChannelManager {
    /**
     * Each device maps to a list of channels, and subclasses pick which one getChannelByDevice
     * returns. Data listeners are keyed by module id, one per module.
     */
    private static final String TAG = "ChannelManager";

    /**
     * device map
     */
    public ConcurrentHashMap<String, InnerDMSDPDevice> deviceMap = new ConcurrentHashMap<String, InnerDMSDPDevice>(0);

    /**
     * channel map
     */
    protected ConcurrentHashMap<InnerDMSDPDevice, List<Channel>> channelMap = new ConcurrentHashMap<InnerDMSDPDevice, List<Channel>>(0);

    /**
     * data listener list
     */
    private SparseArray<DataListener> dataListeners = new SparseArray<DataListener>();

    /**
     * next channel id
     */
    public int nextChannelId = 1;

    /**
     * Gets the channel of the device
     *
     * @param device device
     * @return channel
     */
    public abstract Channel getChannelByDevice(InnerDMSDPDevice device);

    /**
     * Gets channels of the specified type
     *
     * @param channelType channel type
     * @return channel
     */
    public abstract Channel getChannelByType(int channelType);

    /**
     * Gets channels type
     *
     * @param device device
     * @return channel type
     */
    public final int getChannelType(InnerDMSDPDevice device) {
        Channel channel = getChannelByDevice(device);
        if (channel != null) {
            return channel.getType();
        }
        // -1 means the device has no channel.
        return -1;
    }

    /**
     * find Channel
     *
     * @param channelList channelList
     * @param channelType channelType
     * @return first channel of the type, or null
     */
    protected static Channel findChannel(List<Channel> channelList, int channelType) {
        // Returns the first match in list order. A null list, an empty list or no match gives
        // null.
        if (channelList == null || channelList.size() == 0) {
            return null;
        }

        Channel retval = null;
        for (Channel chl : channelList) {
            if (chl.getType() == channelType) {
                retval = chl;
                break;
            }
        }
        return retval;
    }

    /**
     * Set data listener
     *
     * @param moduleId module id
     * @param listener listener
     */
    public final void setDataListener(int moduleId, DataListener listener) {
        // Replaces any listener already set for this module id.
        dataListeners.put(moduleId, listener);
    }

    /**
     * Register channel
     *
     * @param device  device
     * @param channel channel
     */
    public final void registerChannel(InnerDMSDPDevice device, Channel channel) {
        // ConcurrentHashMap rejects null keys, so a null device is refused here.
        if (device == null) {
            DmsdpLog.logError(TAG, "register channel error, device in null");
            return;
        }

        DmsdpLog.logDebug(TAG, "registerChannel. device:" + device.toString());

        List<Channel> channelList = channelMap.get(device);
        if (channelList == null) {
            // The new list holds just this channel. If another list was stored first, the channel
            // is added to that list instead.
            channelList = new ArrayList<Channel>(0);
            channelList.add(channel);
            List<Channel> existingList = channelMap.putIfAbsent(device, channelList);
            if (existingList == null) {
                return;
            }
            channelList = existingList;
        }
        // Equal channels are not added twice. The list is changed in place, so registration order
        // decides which channel findChannel returns first.
        if (!channelList.contains(channel)) {
            channelList.add(channel);
            channelMap.putIfAbsent(device, channelList);
        }
    }

    /**
     * Remove channel
     *
     * @param device  device
     * @param channel channel
     */
    public final void unregisterChannel(InnerDMSDPDevice device, Channel channel) {
        // device must be non-null, because toString runs before any check.
        DmsdpLog.logInfo(TAG, "unregisterChannel. device:" + device.toString());

        List<Channel> channelList = channelMap.get(device);
        if (channelList == null) {
            return;
        }
        // Removes the first equal entry only. The device's list stays in the map even when empty.
        if (channelList.contains(channel)) {
            channelList.remove(channel);
        }
    }

    /**
     * Remove all channel
     */
    public final void removeAllChannels() {
        DmsdpLog.logInfo(TAG, "removeAllChannel");

        // Empties every list but keeps all device keys in channelMap.
        Iterator<Map.Entry<InnerDMSDPDevice, List<Channel>>> iterator = channelMap.entrySet().iterator();
        while (iterator.hasNext()) {
            List<Channel> channelList = iterator.next().getValue();
            if (channelList != null) {
                channelList.clear();
            }
        }
    }

    /**
     * Send data
     *
     * @param moduleId   moduleId
     * @param data       data
     * @param deviceInfo deviceInfo
     */
    public final void sendData(InnerDMSDPDevice deviceInfo, int moduleId, byte[] data) {
        if (deviceInfo == null) {
            DmsdpLog.logError(TAG, "sendData device is null");
            return;
        }
        // Null data logs length -1 and empty data logs 0. Either way nothing is written.
        if (data == null || data.length == 0) {
            DmsdpLog.logError(TAG, "data is invalid. length:" + (data == null ? -1 : data.length));
            return;
        }

        Channel channel = getChannelByDevice(deviceInfo);
        if (channel == null) {
            DmsdpLog.logError(TAG, "no available channel");
            return;
        }

        DmsdpLog.logDebug(TAG, "sendData module: " + moduleId + " device: " + CommonUtil.maskSensitive(deviceInfo.localIp));

        // The result code of write is not passed back. sendData returns nothing either way.
        channel.write(deviceInfo, moduleId, data);
    }

    /**
     * Gets host of the channel
     *
     * @param channelType channelType
     * @return host ip, or null if the channel does not exist
     */
    public final String getChannelHost(int channelType) {
        // Gives null when no channel has this type, and also when the channel's host is unset.
        Channel channel = getChannelByType(channelType);
        if (channel != null) {
            return channel.getHostIp();
        }
        DmsdpLog.logDebug(TAG, "channel is not exist.");
        return null;
    }

    /**
     * Gets channel map
     *
     * @return channel map
     */
    public final ConcurrentHashMap<InnerDMSDPDevice, List<Channel>> getChannelMap() {
        // This is the live map, so changes made through it affect registration.
        return channelMap;
    }

    /**
     * send Opened Event
     *
     * @param device  device
     * @param channelType channelType
     */
    public static void sendChannelOpenedEvent(InnerDMSDPDevice device, int param, int channelType) {
        DmsdpLog.logDebug(TAG, "sendChannelOpenedEvent.");
        // Opened, ready and closed events all carry null data.
        ChannelEvent.send(device, ChannelEvent.CHANNEL_CONNECTED, param, null, channelType);
    }

    /**
     * send Failed Event
     *
     * @param device      device
     * @param param       param
     * @param errorInfo   errorInfo
     * @param channelType channelType
     */
    public static void sendChannelFailedEvent(InnerDMSDPDevice device, int param, int errorInfo, int channelType) {
        DmsdpLog.logDebug(TAG, "sendChannelFailedEvent.");
        ChannelEvent.send(device, ChannelEvent.CHANNEL_FAIL, param, errorInfo, channelType);
    }

    /**
     * sendChannelOpenSessionFailEvent
     *
     * @param device      device
     * @param param       param
     * @param errorInfo   errorInfo
     */
    public static void sendChannelOpenSessionFailEvent(InnerDMSDPDevice device, int param, int errorInfo) {
        DmsdpLog.logDebug(TAG, "sendChannelOpenSessionFailEvent.");
        // Open-session-fail and fail-code events always use channel type 2.
        ChannelEvent.send(device, ChannelEvent.CHANNEL_OPEN_SESSION_FAIL, param, errorInfo, 2);
    }

    /**
     * sendChannelFailCodeEvent
     *
     * @param device      device
     * @param param       param
     */
    public static void sendChannelFailCodeEvent(InnerDMSDPDevice device, int param) {
        DmsdpLog.logDebug(TAG, "sendChannelFailCodeEvent.");
        int errorInfo = 129;
        ChannelEvent.send(device, ChannelEvent.CHANNEL_FAIL_CODE, param, errorInfo, 2);
    }

    /**
     * send Ready Event
     *
     * @param device      device
     * @param channelType channelType
     */
    public static void sendChannelReadyEvent(InnerDMSDPDevice device, int param, int channelType) {
        DmsdpLog.logDebug(TAG, "sendChannelReadyEvent.");
        ChannelEvent.send(device, ChannelEvent.CHANNEL_READY, param, null, channelType);
    }

    /**
     * send Closed Event
     *
     * @param device      device
     * @param channelType channelType
     */
    public static void sendChannelClosedEvent(InnerDMSDPDevice device, int param, int channelType) {
        DmsdpLog.logInfo(TAG, "sendChannelClosedEvent.");
        ChannelEvent.send(device, ChannelEvent.CHANNEL_CLOSED, param, null, channelType);
    }

    /**
     * send Device Service Update Event
     *
     * @param device      device
     * @param service     service
     * @param channelType channelType
     */
    public static void sendDeviceServiceUpdateEvent(InnerDMSDPDevice device, ServiceInfo service, int param, int channelType) {
        // service must be non-null for this log. The param argument travels inside data as
        // {service, param}, while the event's own param is -1.
        DmsdpLog.logDebug(TAG, "sendDeviceServiceUpdateEvent. device service:" + service.toString());
        ChannelEvent.send(device, ChannelEvent.DEVICE_SERVICE_UPDATE, -1, new Object[]{service, param}, channelType);
    }

    /**
     * send ProjectConnectEvent
     *
     * @param device      device
     * @param channelType channelType
     */
    public static void sendProjectConnectEvent(InnerDMSDPDevice device, int channelType) {
        // A null device is accepted and logged as "null".
        DmsdpLog.logInfo(TAG, "sendProjectConnectEvent. device:" + (null == device ? "null" : device.toString()));
        ChannelEvent.send(device, ChannelEvent.PROJECT_CONNECT_EVENT, -1, null, channelType);
    }

    /**
     * send ProjectDisconnectEvent
     *
     * @param device device
     */
    public static void sendProjectDisconnectEvent(InnerDMSDPDevice device) {
        DmsdpLog.logInfo(TAG, "sendProjectDisconnectEvent. device:" + (null == device ? "null" : device.toString()));
        ChannelEvent.send(device, ChannelEvent.PROJECT_DISCONNECT_EVENT, -1, null,
                2);
    }

    /**
     * sendNotSupportSoftBusEvent
     *
     * @param device device
     */
    public static void sendNotSupportSoftBusEvent(InnerDMSDPDevice device, int channelType) {
        DmsdpLog.logInfo(TAG, "sendNotSupportSoftBusEvent. device:" + (null == device ? "null" : device.toString()));
        // NOT_SUPPORT_SOFT_BUS (31) is sent as both the event and the param.
        ChannelEvent.send(device, ChannelEvent.NOT_SUPPORT_SOFT_BUS, ChannelEvent.NOT_SUPPORT_SOFT_BUS, null,
                channelType);
    }

    /**
     * send DataReceived Event
     *
     * @param device   device
     * @param moduleId module
     * @param data     data
     */
    public final void notifyDataReceived(InnerDMSDPDevice device, int moduleId, byte[] data) {
        DmsdpLog.logDebug(TAG, "sendDataReceivedEvent. module:" + moduleId);
        // Logs and returns when no listener is set for moduleId. data is handed on as the same
        // array.
        DataListener dataListener = dataListeners.get(moduleId);
        if (dataListener == null) {
            DmsdpLog.logError(TAG, "data receive listener is null");
            return;
        }
        dataListener.onDataReceived(device, data);
    }
}
