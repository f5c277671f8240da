/*
 * Singleton ChannelManager that maps numeric channel types to channel singletons, picks a
 * preferred channel for a device, and runs connect and disconnect requests while tracking
 * connecting devices in the inherited deviceMap. connectDevice refuses a device id already in
 * deviceMap or a channel type some tracked device already uses, records the device once the
 * channel's code allows it, and reports the result through ServiceNotifier. disconnectDevice,
 * removeDevice, cancelConnecting and a delayed handler message each take entries back out. The
 * static send helpers wrap ChannelEvent.send with fixed event codes.
 */
package com.huawei.dmsdp.channel;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.huawei.common.util.DeviceConverter;
import com.huawei.common.channel.Channel;
import com.huawei.common.channel.ChannelEvent;
import com.huawei.common.channel.ChannelManager;
import com.huawei.common.channel.NoSocketChannel;
import com.huawei.common.connect.DeviceConnectManager;
import com.huawei.common.domain.InnerDMSDPDevice;
import com.huawei.common.domain.ServiceInfo;
import com.huawei.common.util.CommonUtil;
import com.huawei.common.util.DmsdpLog;
import com.huawei.dmsdp.events.ServiceNotifier;
import com.huawei.dmsdp.manage.DeviceManager;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public final class ChannelManagerProxy extends ChannelManager {
    /**
     * Created lazily by getInstance under the class lock.
     */
    private static ChannelManagerProxy instance;
    /**
     * Type-2 channel; unlike every other type it is built here rather than fetched from a
     * per-class getInstance, and the same object is returned on later calls.
     */
    private NoSocketChannel cachedChannel = null;
    /**
     * Runs on its own HandlerThread, so the connect timeout clears deviceMap entries off the
     * caller's thread.
     */
    private ChannelMsgHandler handler;
    public int disconnectState = 1;
    private ChannelManagerProxy() {
        // The thread is started before getLooper so that a looper exists for the handler.
        HandlerThread handlerThread = new HandlerThread(ChannelMsgHandler.class.getSimpleName());
        handlerThread.start();
        handler = new ChannelMsgHandler(handlerThread.getLooper());
    }

    /**
     * Class-level synchronization ensures the constructor, and so the HandlerThread, runs only
     * once.
     */
    public static synchronized ChannelManagerProxy getInstance() {
        if (instance == null) {
            instance = new ChannelManagerProxy();
        }
        return instance;
    }

    /**
     * Returns the channel for a numeric type. Types 6 and 12 and anything outside 1 to 18 log an
     * error and yield null, which connectDevice turns into -2 and disconnectDevice into -1. Type
     * 15 is the only channel obtained without passing this manager.
     */
    @Override
    public Channel getChannelByType(int channelType) {
        DmsdpLog.logDebug("ChannelManagerProxy", "getChannel:" + channelType);
        if (channelType == 1) {
            return SocketChannel.getInstance(this);
        } else if (channelType == 2) {
            if (cachedChannel == null) {
                cachedChannel = new NoSocketChannel(this, 2);
            }
            return cachedChannel;
        } else if (channelType == 3) {
            return ControlChannel.getInstance(this);
        } else if (channelType == 4) {
            return SecureChannel.getInstance(this);
        } else if (channelType == 5) {
            return StreamChannel.getInstance(this);
        } else if (channelType == 8) {
            return LocalAppChannel.getInstance(this);
        } else if (channelType == 7) {
            return P2pChannel.getInstance(this);
        } else if (channelType == 9) {
            return HilinkChannel.getInstance(this);
        } else if (channelType == 10) {
            return ScreenChannel.getInstance(this);
        } else if (channelType == 11) {
            return HiwearChannel.getInstance(this);
        } else if (channelType == 13) {
            return WAudioChannel.getInstance(this);
        } else if (channelType == 14) {
            return SoftBusChannel.getInstance(this);
        } else if (channelType == 15) {
            return RemoteCtrlChannel.getInstance();
        } else if (channelType == 16) {
            return DeviceChannel.getInstance(this);
        } else if (channelType == 17) {
            return SoftbusAuthChannel.getInstance(this);
        } else if (channelType == 18) {
            return OsdChannel.getInstance(this);
        } else {
            DmsdpLog.logError("ChannelManagerProxy", "channelType not support");
        }
        return null;
    }

    /**
     * Looks up the device's channels in the inherited channelMap and returns the first channel of
     * the most preferred type present. Example: a device holding channels of types 1 and 4 is
     * grouped into {1:[..], 4:[..]}, and 4 comes before 1 in the order, so the first type-4
     * channel is returned. Types absent from the order, such as 2, 13, 14 and 16, are never
     * picked, so a device with only those gets null.
     */
    @Override
    public Channel getChannelByDevice(InnerDMSDPDevice device) {
        List<Channel> deviceChannels = super.channelMap.get(device);
        if (deviceChannels == null || deviceChannels.size() == 0) {
            DmsdpLog.logError("ChannelManagerProxy",
                    "no available channel");
            return null;
        }
        // channel types in order of preference
        List<Integer> defaultChannelType = Stream.of(5, 4, 7, 1, 3, 8, 9, 10, 11, 15, 17, 18)
                .collect(Collectors.toList());
        // groupingBy keeps the list's encounter order, so get(0) below is the earliest channel of
        // that type in the device's list.
        Map<Integer, List<Channel>> channels = deviceChannels.stream()
                .collect(Collectors.groupingBy(Channel::getType));
        for (Integer channelType : defaultChannelType) {
            List<Channel> channelList = channels.get(channelType);
            if (channelList != null && !channelList.isEmpty()) {
                return channelList.get(0);
            }
        }
        return null;
    }

    /**
     * Returns -2 for a null device or unsupported type and -5 when a connection is already
     * tracked; otherwise it returns whatever code the channel gives back.
     */
    public synchronized int connectDevice(int channelType, InnerDMSDPDevice device,
            Map<String, Object> params) {
        if (device == null) {
            DmsdpLog.logError("ChannelManagerProxy", "connectDevice inner device is null");
            return -2;
        }
        Channel channel = getChannelByType(channelType);
        if (channel == null) {
            DmsdpLog.logError("ChannelManagerProxy",
                    "connectDevice channel type " + channelType + " is not valid.");
            return -2;
        }

        // Any tracked device with the same channelType field blocks the request, even for a
        // different device id.
        if (deviceMap.containsKey(device.deviceId) || hasConnectingType(channelType)) {
            DmsdpLog.logError("ChannelManagerProxy",
                    "device is connecting. device: " + device.toString());
            return -5;
        }
        // After five seconds the handler removes the device id from deviceMap whatever the outcome
        // of the connection; devices of deviceType 3 get no such message, so their entry stays
        // until a disconnect, removeDevice or cancelConnecting.
        if (device.deviceType != 3) {
            // drop the connecting entry if the connection does not finish in time
            handler.sendMessageDelayed(handler.obtainMessage(2, device), 5000L);
        }
        DmsdpLog.logInfo("ChannelManagerProxy", "in connectDevice");
        DeviceConnectManager.Holder.getInstance();
        DmsdpLog.logInfo("EMUI_DeviceConnectManager", "in notifyConnectManager, the old interface is discarded.");
        int retCode;
        // Only types 18 and 16 use params, passing them to updateParams; every other type ignores
        // params and calls connect.
        if (channelType == 18 || channelType == 16) {
            retCode = channel.updateParams(device, params);
        } else {
            retCode = channel.connect(device);
        }
        // Codes -1 and -8 leave deviceMap unchanged; any other code, other negatives included,
        // records the device, so a second call for the same id returns -5.
        if (retCode != -1 && retCode != -8) {
            deviceMap.put(device.deviceId, device);
        }
        // Reports with 0 as the second argument, where disconnectDevice passes 1.
        ServiceNotifier.getInstance().reportDeviceConnectResult(DeviceConverter.toSdkDevice(device),
                0, channelType, retCode);
        return retCode;
    }

    /**
     * Linear scan over the tracked devices; null values are skipped.
     */
    private boolean hasConnectingType(int channelType) {
        for (InnerDMSDPDevice device : deviceMap.values()) {
            if (device != null && device.channelType == channelType) {
                return true;
            }
        }
        return false;
    }

    /**
     * Entries under both deviceId and extraName are removed before the channel is looked up, so
     * they are gone even when the type is unsupported and -1 is returned without any report.
     */
    public synchronized int disconnectDevice(int channelType, InnerDMSDPDevice device) {
        if (device == null) {
            DmsdpLog.logError("ChannelManagerProxy", "disconnectDevice inner device is null");
            return -2;
        }
        deviceMap.remove(device.deviceId);
        if (!TextUtils.isEmpty(device.extraName)) {
            deviceMap.remove(device.extraName);
        }
        Channel channel = getChannelByType(channelType);
        if (channel != null) {
            int retCode = channel.disconnect(device);
            ServiceNotifier.getInstance().reportDeviceConnectResult(DeviceConverter.toSdkDevice(device),
                    1, channelType, retCode);
            return retCode;
        }
        return -1;
    }

    /**
     * Only types 5, 4 and 3 support refreshing a device id; other types are logged and ignored.
     */
    public synchronized void refreshNearbyDeviceId(int channelType, String deviceId, String nearbyDeviceId) {
        DmsdpLog.logDebug("ChannelManagerProxy", "refresh nearby device id");
        if (channelType == 5) {
            StreamChannel.getInstance(this).refreshDeviceId(deviceId, nearbyDeviceId);
        } else if (channelType == 4) {
            SecureChannel.getInstance(this).refreshDeviceId(deviceId, nearbyDeviceId);
        } else if (channelType == 3) {
            ControlChannel.getInstance(this).refreshDeviceId(deviceId, nearbyDeviceId);
        } else {
            DmsdpLog.logInfo("ChannelManagerProxy", "this channel type is not need to refresh nearby device id");
        }
    }

    /**
     * Disconnects every tracked device whose property 2024 equals the given id, deriving the
     * channel type from the device itself.
     */
    public synchronized void cancelConnecting(String nearbyDeviceId) {
        if (nearbyDeviceId == null) {
            return;
        }
        for (InnerDMSDPDevice device : deviceMap.values()) {
            if (nearbyDeviceId.equals(device.getProperty(2024))) {
                DmsdpLog.logDebug("ChannelManagerProxy",
                        "Cancel [" + nearbyDeviceId + "] connecting device:" + CommonUtil.maskSensitive(device.deviceName));
                // derive the channel type from device type, inner channel and protocol
                int type = 0;
                // The base type comes from deviceType (3 to 7, 9 to 11, 5 to 8, 6 to 6, else 0);
                // types 6 and 0 have no channel, so disconnectDevice only drops the entries and
                // returns -1.
                if (device.deviceType == 3) {
                    type = 7;
                } else if (device.deviceType == 9) {
                    type = 11;
                } else if (device.deviceType == 5) {
                    type = 8;
                } else if (device.deviceType == 6) {
                    type = 6;
                }
                Object channel = device.getProperty(1050);
                // Presence of property 1050 overrides the base type with 9, whatever its value.
                if (channel != null) {
                    type = 9;
                }
                Object protocol = device.getProperty(1013);
                // A protocol value overrides both earlier choices: 64 gives 10, 1 gives 4, 512
                // gives 17, other values keep the earlier type. Example: deviceType 3 with
                // protocol 1 yields 4, not 7. The property must hold an Integer or the cast
                // throws.
                if (protocol != null) {
                    DmsdpLog.logDebug("ChannelManagerProxy",
                            "Device protocol is " + protocol);
                    if ((Integer) protocol == 64) {
                        type = 10;
                    } else if ((Integer) protocol == 1) {
                        type = 4;
                    } else if ((Integer) protocol == 512) {
                        type = 17;
                    } else {
                        DmsdpLog.logDebug("ChannelManagerProxy", "Unkown protocol.");
                    }
                }
                DmsdpLog.logDebug("ChannelManagerProxy", "getDeviceChannelType:" + type);
                disconnectDevice(type, device);
            }
        }
    }

    /**
     * True only when the device has a non-empty id equal to the local device's id; the device
     * itself must be non-null.
     */
    public static boolean isServerSide(InnerDMSDPDevice device) {
        boolean isServerSide = device.deviceId != null && !device.deviceId.isEmpty() &&
                device.deviceId.equals(DeviceManager.getInstance().localDevice.deviceId);
        DmsdpLog.logDebug("ChannelManagerProxy",
                "check the device role whether is server side:" + isServerSide);
        return isServerSide;
    }

    /**
     * send third-party channel opened event
     *
     * param device device info
     */
    public static void sendThirdPartyChannelOpenedEvent(InnerDMSDPDevice device, int channelType) {
        DmsdpLog.logDebug("ChannelManagerProxy", "sendThirdPartyChannelOpenedEvent.");
        ChannelEvent.send(device, 12, channelType,
                null, 2);
    }

    /**
     * send channel ready event
     *
     * param device device info
     */
    public static void sendChannelReadyEvent(InnerDMSDPDevice device, int channelType) {
        DmsdpLog.logDebug("ChannelManagerProxy", "sendChannelReadyEvent.");
        ChannelEvent.send(device, 13, channelType,
                null, 2);
    }

    /**
     * The project events pass -1 in place of a channel type; every helper passes null and 2 as the
     * last two arguments.
     */
    public static void sendProjectPauseEvent(InnerDMSDPDevice device) {
        DmsdpLog.logInfo("ChannelManagerProxy",
                "sendProjectPauseEvent. device:" + (device == null ? "null" : device.toString()));
        ChannelEvent.send(device, 16, -1,
                null, 2);
    }

    public static void sendProjectPlayingEvent(InnerDMSDPDevice device) {
        DmsdpLog.logInfo("ChannelManagerProxy",
                "sendProjectPlayingEvent. device:" + (device == null ? "null" : device.toString()));
        ChannelEvent.send(device, 10, -1,
                null, 2);
    }

    public static void sendProjectThermalWarningEvent(InnerDMSDPDevice device) {
        DmsdpLog.logInfo("ChannelManagerProxy",
                "sendProjectThermalWarningEvent. device:" + (device == null ? "null" : device.toString()));
        ChannelEvent.send(device, 36,
                -1, null, 2);
    }

    public static void sendProjectConnectionStatusEvent(InnerDMSDPDevice device) {
        DmsdpLog.logInfo("ChannelManagerProxy",
                "sendProjectConnectionStatusEvent. device:" + (device == null ? "null" : device.toString()));
        ChannelEvent.send(device, 37,
                -1, null, 2);
    }

    /**
     * send third-party service update event
     *
     * param device device info
     * param serviceInfo service info
     */
    public static void sendThirdPartyServiceUpdateEvent(InnerDMSDPDevice device, ServiceInfo serviceInfo) {
        DmsdpLog.logDebug("ChannelManagerProxy", "sendThirdPartyServiceUpdateEvent.");
        DmsdpLog.logInfo("ChannelEvent", "send event:15");
        // Unlike the other helpers this builds the event directly from the service info and posts
        // it through CommonUtil's shared instance instead of ChannelEvent.send.
        ChannelEvent event = new ChannelEvent(device, serviceInfo);
        CommonUtil.getSharedInstance().post(event);
    }

    /**
     * send active disconnect event
     *
     * param device device info
     */
    public static void sendActiveDisconnectEvent(InnerDMSDPDevice device, int channelType) {
        DmsdpLog.logInfo("ChannelManagerProxy",
                "sendActiveDisconnectEvent. device:" + (device == null ? "null" : device.toString()));
        ChannelEvent.send(device, 17, channelType,
                null, 2);
    }

    /**
     * Drops the same entries disconnectDevice drops, without calling a channel or reporting a
     * result; an empty map returns at once.
     */
    public void removeDevice(InnerDMSDPDevice device) {
        if (device == null || deviceMap.size() == 0) {
            return;
        }
        deviceMap.remove(device.deviceId);
        if (!TextUtils.isEmpty(device.extraName)) {
            deviceMap.remove(device.extraName);
        }
    }

    /**
     * Inner class so that it can reach the outer instance's deviceMap.
     */
    class ChannelMsgHandler extends Handler {
        ChannelMsgHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            DmsdpLog.logInfo("ChannelMsgHandler", "handleMessage: " + msg.what);
            // Only message 2, the connect timeout posted by connectDevice, is acted on; other
            // codes are just logged.
            if (msg.what == 2) {
                InnerDMSDPDevice device = null;
                Object payload = msg.obj;
                // The instanceof check means a message 2 without a device object does nothing.
                if (payload instanceof InnerDMSDPDevice) {
                    device = (InnerDMSDPDevice) payload;
                }
                if (device != null) {
                    ChannelManagerProxy.this.deviceMap.remove(device.deviceId);
                }
            }
        }
    }
}
