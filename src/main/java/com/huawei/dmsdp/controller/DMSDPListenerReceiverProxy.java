/*
 * Adapts a client IDMSDPListener for device and service change events, and cleans up after that
 * client's binder dies. On death it unregisters the listener and collects device ids from the
 * app's connected devices and from the shared DeviceManager map. It then stops the app's services
 * and disconnects every channel ChannelManagerProxy holds for each collected device. Change
 * callbacks convert inner objects with DeviceConverter. For app names that isSupportedDeviceName
 * accepts, they swap inner device ids for outer ids and drop events that have no outer id.
 */
package com.huawei.dmsdp.controller;

import android.os.RemoteException;

import com.huawei.common.util.DeviceConverter;
import com.huawei.common.channel.Channel;
import com.huawei.common.controller.DMSDPListenerReceiver;
import com.huawei.common.domain.InnerDMSDPDevice;
import com.huawei.common.domain.ServiceInfo;
import com.huawei.common.util.DeviceIdConverter;
import com.huawei.common.util.DmsdpLog;
import com.huawei.dmsdp.capability.ServiceController;
import com.huawei.dmsdp.channel.ChannelManagerProxy;
import com.huawei.dmsdp.manage.DeviceManager;
import com.huawei.dmsdp.util.DmsdpUtils;
import com.huawei.dmsdpsdk.DMSDPDevice;
import com.huawei.dmsdpsdk.DMSDPDeviceService;
import com.huawei.dmsdpsdk.IDMSDPListener;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class DMSDPListenerReceiverProxy extends DMSDPListenerReceiver {
    public final String appName;
    /**
     * Used only for its serviceKeys set, which handleDmsdpListenerServiceChange reads.
     */
    private DmsdpDeviceController idConverter;

    /**
     * Paired with appName to look up and stop the app's devices and services on binder death.
     */
    int userId = 0;

    public DMSDPListenerReceiverProxy(int businessId, IDMSDPListener listener, String appName, int userId) {
        super(businessId, listener);
        this.appName = appName;
        this.idConverter = DmsdpDeviceController.getInstance();
        this.userId = userId;
    }

    @Override
    public void handleDmsdpListenerBinderdied(int businessId, IDMSDPListener listener) {
        DmsdpLog.logError(
            "DMSDPListenerReceiverProxy", "binderDied " + Integer.toHexString(System.identityHashCode(listener.asBinder())));
        ServiceController instance = ServiceController.InstanceHolder.getInstance();
        DmsdpDeviceController.unRegisterDMSDPListener(listener);
        // Devices the app connected under this user; the same list is later handed to
        // removeRunningDevices.
        ArrayList<String> needCloseDevices = instance.getConnectedDevicesByAppName(appName, userId);
        int size = needCloseDevices.size();
        DeviceManager deviceManager = DeviceManager.getInstance();

        // A raw set gathers ids from both sources and holds each id once, even when both sources
        // report it.
        Set deviceIds = new HashSet<>();
        ConcurrentHashMap<String, InnerDMSDPDevice> connectedDevices = deviceManager.connectedDevices;

        for (ConcurrentHashMap.Entry<String, InnerDMSDPDevice> innerDMSDPDeviceEntry : connectedDevices.entrySet()) {
            // Keeps entries whose businessId equals this receiver's, but none at all when
            // businessId is 4. For example, with businessId 2 an entry tagged 2 is kept and one
            // tagged 3 is skipped.
            if (!(innerDMSDPDeviceEntry.getValue().businessId != businessId || businessId == 4)) {
                deviceIds.add(innerDMSDPDeviceEntry.getKey());
            }
        }

        // When neither source names a device, the method returns here and the app's services are
        // not stopped.
        if (size == 0 && deviceIds.isEmpty()) {
            DmsdpLog.logDebug("DMSDPListenerReceiverProxy", "this app did not connect any devices.");
            return;
        }
        // Services are stopped before the running devices are removed and their ids merged into
        // the set.
        instance.stopServicesByAppName(appName, userId);
        deviceIds.addAll(instance.removeRunningDevices(needCloseDevices));
        DmsdpLog.logDebug("DMSDPListenerReceiverProxy", "need to disconnect " + deviceIds.size() + " devices when binder died.");
        ChannelManagerProxy channelManagerProxy = ChannelManagerProxy.getInstance();
        for (String deviceId : (Set<String>) deviceIds) {
            ConcurrentHashMap<InnerDMSDPDevice, List<Channel>> channelMap = channelManagerProxy.getChannelMap();
            // Channels are disconnected only when businessId is not 5 and a channel map exists.
            // The map is keyed by the InnerDMSDPDevice object from connectedDevices, not by the id
            // string.
            if (businessId != 5 && null != channelMap) {
                InnerDMSDPDevice innerDevice = connectedDevices.get(deviceId);
                if (null == innerDevice) {
                    DmsdpLog.logDebug("DMSDPListenerReceiverProxy", "deviceId is not in the list of connected devices, deviceId: " + DmsdpUtils.maskSensitive(deviceId));
                } else {
                    List<Channel> channels = channelMap.get(innerDevice);
                    if (null == channels) {
                        DmsdpLog.logError("DMSDPListenerReceiverProxy", "this device's channelInterfaceList is null, deviceId: " + DmsdpUtils.maskSensitive(deviceId));
                    } else {
                        // Disconnects every channel of the device by its type, so a device with
                        // two channels gets two disconnect calls.
                        for (Channel channel : channels) {
                            DmsdpLog.logInfo("DMSDPListenerReceiverProxy", "disconnect device when binder died. device:" + innerDevice.toString());
                            channelManagerProxy.disconnectDevice(channel.getType(), innerDevice);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void handleDmsdpListenerDeviceChange(InnerDMSDPDevice innerDevice, int stateChange, Map<String, Object> extras, IDMSDPListener listener) {
        try {
            DMSDPDevice device = DeviceConverter.toSdkDevice(innerDevice);
            // Apps that isSupportedDeviceName does not accept receive the converted device with
            // its inner id unchanged.
            if (!DmsdpDeviceController.isSupportedDeviceName(this.appName)) {
                DmsdpLog.logDebug("DMSDPListenerReceiverProxy", "onDeviceChange, do not need to convert Id, mAppName: " + this.appName);
                listener.onDeviceChange(device, stateChange, extras);
                return;
            }
            DmsdpLog.logDebug("DMSDPListenerReceiverProxy", "onDeviceChange, need to convert Id, mAppName: " + this.appName);
            DMSDPDevice outerDevice = DeviceIdConverter.InstanceHolder.getInstance().getOuterDevice(device);
            // A null means the converter holds no outer id for this device, and the event is
            // dropped without telling the client.
            if (outerDevice == null) {
                DmsdpLog.logError("DMSDPListenerReceiverProxy", "onDeviceChange, this device does not need to notify related applications");
                return;
            }
            listener.onDeviceChange(outerDevice, stateChange, extras);
        } catch (RemoteException e) {
            DmsdpLog.logError("DMSDPListenerReceiverProxy", "DMSDPListenerReceiver onDeviceServiceUpdate remote exception");
        }
    }

    @Override
    public void handleDmsdpListenerServiceChange(ServiceInfo serviceInfo, int stateChange, Map<String, Object> extras, IDMSDPListener listener) {
        try {
            DMSDPDeviceService service = DeviceConverter.toSdkService(serviceInfo);
            // Converts ids only when the app name is accepted and the key deviceId#serviceType is
            // not in serviceKeys. For example, device "A" with service type 2 gives "A#2", and if
            // that key is present the service is sent as is.
            if (DmsdpDeviceController.isSupportedDeviceName(this.appName) && !this.idConverter.serviceKeys.contains(serviceInfo.deviceId + "#" + serviceInfo.serviceType)) {
                DmsdpLog.logDebug("DMSDPListenerReceiverProxy", "onDeviceServiceChange, need to convert Id, mAppName: " + this.appName);
                DeviceIdConverter instance = DeviceIdConverter.InstanceHolder.getInstance();
                DmsdpLog.logDebug("IdConverter", "getOuterService");
                DMSDPDeviceService outerService = null;
                if (null == service) {
                    DmsdpLog.logError("IdConverter", "innerDeviceService is null");
                } else {
                    // The outer service is a clone of the service carrying the mapped outer id; an
                    // unmapped device id leaves outerService null.
                    if (instance.innerToOuterIds.containsKey(service.getDeviceId())) {
                        outerService = DeviceIdConverter.cloneServiceWithId(instance.innerToOuterIds.get(service.getDeviceId()), service);
                    }
                }
                // Reached with null both for a null service and for an unmapped id; neither
                // notifies the client.
                if (outerService == null) {
                    DmsdpLog.logError("DMSDPListenerReceiverProxy", "onDeviceServiceChange, this service does not need to notify related applications");
                    return;
                }
                listener.onDeviceServiceChange(outerService, stateChange, extras);
                return;
            }
            DmsdpLog.logDebug("DMSDPListenerReceiverProxy", "onDeviceServiceChange, do not need to convert Id, mAppName: " + this.appName);
            listener.onDeviceServiceChange(service, stateChange, extras);
        } catch (RemoteException e) {
            DmsdpLog.logError("DMSDPListenerReceiverProxy", "DMSDPListenerReceiver onDeviceServiceUpdate remote exception");
        }
    }
}
