package com.huawei.dmsdp.channel;

import com.huawei.common.channel.Channel;
import com.huawei.common.domain.InnerDMSDPDevice;
import com.huawei.common.domain.ServiceInfo;
import com.huawei.common.util.DmsdpLog;
import com.huawei.common.util.osd.OsdParser;
import com.huawei.dmsdp.camera.DVCameraProxy;
import com.huawei.dmsdp.events.ProfileManager;
import com.huawei.dmsdp.manage.DeviceManager;
import com.huawei.dmsdp.util.DmsdpUtils;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * OSD Soft Bus Channel.
 */
public class OsdChannel implements Channel {
    private static volatile OsdChannel instance;

    private String deviceIp;

    private ChannelManagerProxy channelManager;

    private CopyOnWriteArrayList<ServiceInfo> deviceServices = new CopyOnWriteArrayList<>();

    private OsdChannel(ChannelManagerProxy channelManager) {
        DmsdpLog.logInfo("OSDSoftBusChannel", "create OSDChannel");
        this.channelManager = channelManager;
    }

    /**
     * Get singleton instance.
     *
     * @param channelManager channel manager instance
     * @return singleton instance
     */
    public static OsdChannel getInstance(ChannelManagerProxy channelManager) {
        // The channelManager argument is used only by the call that creates the instance; later
        // calls return the existing object and ignore it. The volatile field lets this
        // double-checked lock hand out a fully built object.
        if (instance == null) {
            synchronized (OsdChannel.class) {
                if (instance == null) {
                    instance = new OsdChannel(channelManager);
                }
            }
        }
        return instance;
    }

    /**
     * connect device.
     *
     * @param device device
     * @return result
     */
    @Override
    public final int connect(InnerDMSDPDevice device) {
        // Always -7; this channel is set up through updateParams instead.
        return -7;
    }

    /**
     * Connect the specified remote device.
     *
     * @param device device
     * @param params connect parameters
     * @return result
     */
    @Override
    public final int updateParams(InnerDMSDPDevice device, Map params) {
        DmsdpLog.logInfo("OSDSoftBusChannel", "Connect OSD Device.");
        if (device == null) {
            DmsdpLog.logError("OSDSoftBusChannel", "device is null.");
            return -1;
        }
        // Kept for getHostIp until disconnect clears it.
        deviceIp = device.remoteIp;

        // message openChannel
        ChannelManagerProxy.sendChannelOpenedEvent(device, getType(), 2);
        // The open event and the registration happen before the params checks, so they stay in
        // place even when -1 is returned below. businessId 2 or 3 returns 0 here with no
        // capabilities stored.
        channelManager.registerChannel(device, instance);
        if (device.businessId == 3 || device.businessId == 2) {
            return 0;
        }
        if (params == null) {
            DmsdpLog.logError("OSDSoftBusChannel", "param is null.");
            return -1;
        }

        DmsdpLog.logInfo("OSDSoftBusChannel", "set OSD Device Capabilities");
        int setResult = 0;

        // soft bus device
        Object capabilities = params.get("capabilityOSD");
        if (capabilities == null) {
            DmsdpLog.logError("OSDSoftBusChannel", "params is not invalid");
            setResult = -1;
        } else {
            // deviceServices is replaced with the services parsed for this device, so later
            // steps receive only those services.
            deviceServices = new CopyOnWriteArrayList<>(OsdParser.parseDevices(capabilities.toString()));
            DVCameraProxy.getInstance().notifyReqOSDCapabilityResult(0, device.deviceId, "", 0,
                capabilities.toString());
        }
        // setResult becomes -1 only when capabilityOSD is missing.
        if (setResult == 0) {
            // store the device capabilities in the device manager
            DeviceManager manager = DeviceManager.getInstance();
            int channelType = getType();
            List<ServiceInfo> services = deviceServices;
            DmsdpLog.logInfo("DMSDP_DM", "setDeviceCapability");
            if (device == null) {
                DmsdpLog.logError("DMSDP_DM", "setDeviceCapability: device is null");
            } else {
                String deviceId = device.deviceId;
                // getType returns 18 here, so the connectedDevices check is skipped unless a
                // subclass overrides getType.
                if (channelType != 18 && manager.connectedDevices.containsKey(deviceId)) {
                    DmsdpLog.logError("DMSDP_DM", "device:" + DmsdpUtils.maskSensitive(deviceId) + " is not connected");
                } else {
                    DmsdpLog.logInfo("DMSDP_DM", "device:" + DmsdpUtils.maskSensitive(deviceId) + " is connected");
                    if (services != null && services.size() != 0) {
                        ProfileManager.getInstance().putDeviceServices(services);
                        manager.remainDevices.put(device.deviceId, device);
                        // addAllAbsent adds only services not already in the manager's list, so
                        // repeated calls do not duplicate entries.
                        manager.remainServices.addAllAbsent(services);
                    } else {
                        DmsdpLog.logError("DMSDP_DM", "setDeviceCapability: services is empty");
                    }
                }
            }
        }
        if (setResult != 0) {
            DmsdpLog.logError("OSDSoftBusChannel", "set DeviceCapability failed!");
            return -1;
        }

        return 0;
    }

    /**
     * Disconnect the specified remote device.
     *
     * @param device device
     * @return result
     */
    @Override
    public final int disconnect(InnerDMSDPDevice device) {
        DmsdpLog.logInfo("OSDSoftBusChannel", "disconnectDevice");

        if (device == null) {
            DmsdpLog.logError("OSDSoftBusChannel", "device is null.");
            return -1;
        }

        // message closeChannel
        ChannelManagerProxy.sendChannelClosedEvent(device, getType(), 2);

        channelManager.unregisterChannel(device, instance);
        // From here getHostIp returns null until the next updateParams.
        deviceIp = null;

        return 0;
    }

    /**
     * Send data to the specified remote device.
     *
     * @param device        device
     * @param dataType      dataType
     * @param data          data
     * @return result
     */
    @Override
    public final int write(InnerDMSDPDevice device, int dataType, byte[] data) {
        DmsdpLog.logError("OSDSoftBusChannel", "sendData Not support");

        return -1;
    }

    /**
     * Obtain the connection IP address between the local device and the
     * remote device.
     *
     * @return IP address
     */
    @Override
    public final String getHostIp() {
        return deviceIp;
    }

    /**
     * Obtain the channel type.
     *
     * @return channel type
     */
    @Override
    public int getType() {
        return 18;
    }
}
