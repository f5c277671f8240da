/*
 * Acts as a single shared manager that maps numeric channel types to their channel singletons,
 * such as socket, nearby BR/P2P/USB, auth, soft-bus variants and OSD. It picks the preferred
 * registered channel for a device by a fixed type order, and routes connect and disconnect
 * requests to the channel for a given type. Per-device channel lists (channelMap) and deviceMap
 * come from the ChannelManager base class. Static helpers post numbered ChannelEvents for
 * projection, frame, disconnect, encode, mic and binder-death notifications. connectDevice,
 * disconnectDevice and refreshNearbyDeviceId are synchronized on the single instance.
 */
package com.huawei.dmsdpdevice.channel;

import com.huawei.common.channel.Channel;
import com.huawei.common.channel.ChannelEvent;
import com.huawei.common.channel.ChannelManager;
import com.huawei.common.channel.NoSocketChannel;
import com.huawei.common.domain.InnerDMSDPDevice;
import com.huawei.common.util.DmsdpLog;
import com.huawei.dmsdpdevice.airsharing.UtilAgent;
import com.huawei.dmsdpdevice.channel.auth.AuthChannel;
import com.huawei.dmsdpdevice.nearbychannel.BrChannel;
import com.huawei.dmsdpdevice.nearbychannel.P2pChannel;
import com.huawei.dmsdpdevice.nearbychannel.UsbChannel;
import com.huawei.dmsdpdevice.device.DeviceManager2;

import java.util.List;
import java.util.Map;

public final class ChannelManagerAgent extends ChannelManager {
    private static final String TAG = "ChannelManagerAgent";

    /**
     * Created lazily by getInstance and kept for the life of the process.
     */
    private static ChannelManagerAgent instance = null;
    public boolean enabled = false;
    /**
     * Created on the first request for type 2 and reused afterwards, so every type-2 lookup
     * returns the same NoSocketChannel bound to this manager.
     */
    private NoSocketChannel cachedChannel = null;

    private ChannelManagerAgent() {
        // Unless legacy or multi-screen mode is on, the full soft-bus channel is created here and
        // bound to this manager before any type lookup happens.
        if (!UtilAgent.isLegacyModeEnabled() && !UtilAgent.isMultiScreenEnabled()) {
            SoftBusFullChannel.getInstance(this);
        }
    }

    /**
     * Synchronized so concurrent first callers cannot build two managers.
     */
    public static synchronized ChannelManagerAgent getInstance() {
        if (instance == null) {
            instance = new ChannelManagerAgent();
        }
        return instance;
    }

    /**
     * Returns the channel for the given channel type, or null if the type is not supported.
     *
     * @param channelType
     *            the channel type
     */
    @Override
    public final Channel getChannelByType(int channelType) {
        DmsdpLog.logDebug(TAG, "getChannel:" + channelType);
        Channel channel = null;
        if (channelType == 1) {
            channel = SocketChannel.getInstance(this);
        } else if (channelType == 2) {
            // Unlike the other types, which use each channel's own getInstance, type 2 is cached
            // in this manager's field.
            if (cachedChannel == null) {
                cachedChannel = new NoSocketChannel(this, 1);
            }
            channel = cachedChannel;
        } else if (channelType == 3) {
            channel = BrChannel.getInstance(this);
        } else if (channelType == 4) {
            channel = P2pChannel.getInstance(this);
        } else if (channelType == 5) {
            channel = UsbChannel.getInstance(this);
        } else if (channelType == 10) {
            channel = AuthChannel.getInstance(this);
        } else if (channelType == 14) {
            channel = SoftBusChannel.getInstance(this);
        } else if (channelType == 15) {
            channel = SoftBusChannel.getInstance(this);
        } else if (channelType == 16) {
            channel = SoftBusFullChannel.getInstance(this);
        } else if (channelType == 17) {
            channel = SoftBusAuthChannel.getInstance(this);
        } else if (channelType == 18) {
            channel = OsdChannel.getInstance(this);
        } else {
            // Any other type, including 12, which getChannelByDevice still searches for, yields
            // null.
            DmsdpLog.logError(TAG, "channelType not support");
        }
        return channel;
    }

    @Override
    public final Channel getChannelByDevice(InnerDMSDPDevice device) {
        // channelMap is inherited and keyed by device; a missing or empty list means nothing has
        // been registered for this device.
        List<Channel> channelList = channelMap.get(device);
        if (channelList == null || channelList.size() == 0) {
            DmsdpLog.logError(TAG, "no available channel");
            return null;
        }

        // device-channel:specified order
        Channel channel = findChannel(channelList, 5);
        if (channel != null) {
            return channel;
        }

        channel = findChannel(channelList, 4);
        if (channel != null) {
            return channel;
        }

        channel = findChannel(channelList, 1);
        if (channel != null) {
            return channel;
        }

        channel = findChannel(channelList, 3);
        if (channel != null) {
            return channel;
        }

        channel = findChannel(channelList, 10);
        if (channel != null) {
            return channel;
        }

        channel = findChannel(channelList, 12);
        if (channel != null) {
            return channel;
        }

        channel = findChannel(channelList, 15);
        if (channel != null) {
            return channel;
        }

        channel = findChannel(channelList, 17);
        if (channel != null) {
            return channel;
        }

        channel = findChannel(channelList, 18);
        if (channel != null) {
            return channel;
        }

        channel = findChannel(channelList, 16);
        if (channel != null) {
            return channel;
        }

        // Reached only when no type matched, so this returns null.
        return channel;
    }

    /**
     * Returns -2 for a null device or an unsupported type; otherwise returns the selected
     * channel's own result code.
     */
    public synchronized int connectDevice(int channelType, InnerDMSDPDevice device, Map params) {
        if (device == null) {
            DmsdpLog.logError(TAG, "connectDevice inner device is null");
            return -2;
        }

        Channel channel = getChannelByType(channelType);
        if (channel == null) {
            DmsdpLog.logError(TAG, "connectDevice channel type " + channelType + " is not valid.");
            return -2;
        }

        // For type 18, a connect request is passed on as a parameter update with params. Every
        // other type ignores params and calls connect.
        if (channelType == 18) {
            return channel.updateParams(device, params);
        }
        return channel.connect(device);
    }

    public synchronized int disconnectDevice(int channelType, InnerDMSDPDevice device) {
        if (device == null) {
            DmsdpLog.logError(TAG, "disconnectDevice inner device is null");
            return -2;
        }
        // The inherited deviceMap is emptied for all devices before the type is checked, so it is
        // cleared even when the call then returns -1 for an unsupported type.
        deviceMap.clear();
        Channel channel = getChannelByType(channelType);
        if (channel != null) {
            return channel.disconnect(device);
        }
        return -1;
    }

    public synchronized void refreshNearbyDeviceId(int channelType, String serviceName, String uuid) {
        DmsdpLog.logDebug(TAG, "refresh nearby device id");
        // Only the USB, P2P and BR channels keep nearby device ids; other types just log and
        // return.
        if (channelType == 5) {
            UsbChannel.getInstance(this).refreshDeviceId(serviceName, uuid);
        } else if (channelType == 4) {
            P2pChannel.getInstance(this).refreshDeviceId(serviceName, uuid);
        } else if (channelType == 3) {
            BrChannel.getInstance(this).refreshDeviceId(serviceName, uuid);
        } else {
            DmsdpLog.logInfo(TAG, "this channel type is not need to refresh nearby device id");
        }
    }

    /**
     * Returns true only when the device has a non-empty id equal to the local device's id. A null
     * device throws NullPointerException on the field access, and a null local id compares as not
     * equal.
     */
    public static boolean isServerSide(InnerDMSDPDevice device) {
        boolean isServer = false;
        if (device.deviceId != null && !device.deviceId.isEmpty()) {
            String localDeviceId = DeviceManager2.getInstance().getLocalDevice().deviceId;
            if (device.deviceId.equals(localDeviceId)) {
                isServer = true;
            }
        }
        DmsdpLog.logDebug(TAG, "check the device role whether is server side:" + isServer);
        return isServer;
    }

    /**
     * Each sender passes the device (or null), an event code, -1, an optional string payload and 1
     * to ChannelEvent.send. The logging substitutes "null" for a missing device instead of
     * dereferencing it.
     */
    public static void sendProjectPlayEvent(InnerDMSDPDevice device) {
        DmsdpLog.logInfo(TAG, "sendProjectPlayEvent. device:" + ((device == null) ? "null" : device.toString()));
        ChannelEvent.send(device, 10, -1, null, 1);
    }

    public static void sendProjectPlayFailedEvent(InnerDMSDPDevice device) {
        DmsdpLog.logInfo(TAG, "sendProjectPlayFailedEvent. device:" + ((device == null) ? "null" : device.toString()));
        ChannelEvent.send(device, 25, -1, null, 1);
    }

    public static void sendProjectionVideoFrameStatisticsEvent(InnerDMSDPDevice device, String data) {
        DmsdpLog.logInfo(TAG,
                "sendProjectionVideoFrameStatisticsEvent. device:" + ((device == null) ? "null" : device.toString()));
        ChannelEvent.send(device, 32, -1, data, 1);
    }

    public static void sendProjectionVideoFrameColorModeEvent(InnerDMSDPDevice device, String data) {
        DmsdpLog.logInfo(TAG,
                "sendProjectionVideoFrameColorModeEvent. device:" + ((device == null) ? "null" : device.toString()));
        ChannelEvent.send(device, 38, -1, data, 1);
    }

    public static void sendDisconnectInfoEvent(InnerDMSDPDevice device, String info) {
        DmsdpLog.logInfo(TAG, "sendDisconnectInfoEvent. device:" + ((device == null) ? "null" : device.toString()));
        ChannelEvent.send(device, 9, -1, info, 1);
    }

    public static void sendEncodeInfoEvent(InnerDMSDPDevice device, String info) {
        DmsdpLog.logInfo(TAG, "sendEncodeInfoEvent. device:" + ((device == null) ? "null" : device.toString()));
        ChannelEvent.send(device, 35, -1, info, 1);
    }

    /**
     * The mic and binder-death events are not tied to a device, so null is sent in the device
     * slot.
     */
    public static void sendRequestMicEvent() {
        DmsdpLog.logInfo(TAG, "sendRequestMicEvent");
        ChannelEvent.send(null, 23, -1, null, 1);
    }

    public static void sendReleaseMicEvent() {
        DmsdpLog.logInfo(TAG, "sendReleaseMicEvent");
        ChannelEvent.send(null, 24, -1, null, 1);
    }

    public static void sendHiSightBinderDiedEvent() {
        DmsdpLog.logInfo(TAG, "sendHiSightBinderDiedEvent");
        ChannelEvent.send(null, 30, -1, null, 1);
    }
}
