/*
 * Holds in-memory registries of devices keyed by deviceId and of their services keyed by
 * "deviceId#serviceId". Adding a service either stores it or merges its properties and status into
 * the stored entry. Deleting a device also drops its version entry and every service whose key
 * starts with its id and '#'. Both maps are concurrent and reached through the single holder
 * instance.
 */
package com.huawei.dmsdpdevice.control;

import com.huawei.common.domain.InnerDMSDPDevice;
import com.huawei.common.domain.ServiceInfo;
import com.huawei.common.util.DeviceConverter;
import com.huawei.common.util.DmsdpLog;
import com.huawei.common.version.VersionManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Profile Manager
 */

public final class ProfileManager {
    private static final String TAG = "ProfileManager";

    /**
     * deviceId to device; a later put with the same id replaces the earlier device.
     */
    public ConcurrentHashMap<String, InnerDMSDPDevice> devices = new ConcurrentHashMap<String, InnerDMSDPDevice>(1);

    /**
     * "deviceId#serviceId" to service info, keys built by putDeviceService.
     */
    public ConcurrentHashMap<String, ServiceInfo> deviceServices = new ConcurrentHashMap<String, ServiceInfo>(1);

    private ProfileManager() {
        DmsdpLog.logDebug(TAG, "init");
    }

    public final void putDevice(InnerDMSDPDevice device) {
        DmsdpLog.logDebug(TAG, "putDevice: " + device.toString());
        // Empty ids are skipped; a null deviceId throws here instead.
        if (device.deviceId.isEmpty()) {
            DmsdpLog.logDebug(TAG, "putDeviceService: deviceId invalid");
            return;
        }
        devices.put(device.deviceId, device);
    }

    public final void putDeviceService(ServiceInfo serviceInfo) {
        DmsdpLog.logDebug(TAG, "putDeviceService: " + serviceInfo.toString());
        if (serviceInfo.deviceId.isEmpty() || serviceInfo.serviceId.isEmpty()) {
            DmsdpLog.logDebug(TAG, "putDeviceService: deviceId or serviceId invalid");
            return;
        }
        // Example: deviceId "d1" and serviceId "s2" give the key "d1#s2".
        String identity = serviceInfo.deviceId + "#" + serviceInfo.serviceId;
        ServiceInfo s = deviceServices.get(identity);
        // The first ServiceInfo for an identity is stored; later ones only merge their properties and status
        // into it, and their values win for matching keys.
        if (s == null) {
            // putIfAbsent covers a race after the get: if another thread stored first, its entry
            // is returned and merged into instead of being overwritten.
            s = deviceServices.putIfAbsent(identity, serviceInfo);
        }
        if (s != null) {
            s.properties.putAll(serviceInfo.properties);
            s.status.putAll(serviceInfo.status);
        }
    }

    public final void deleteDeviceService(ServiceInfo serviceInfo) {
        DmsdpLog.logDebug(TAG, "deleteDeviceService: " + serviceInfo.toString());
        // The key comes from DeviceConverter.combineIdentity; it removes an entry only if that key
        // matches the "deviceId#serviceId" form stored by putDeviceService.
        String identity = DeviceConverter.combineIdentity(serviceInfo.deviceId, serviceInfo.serviceId);
        deviceServices.remove(identity);
    }

    public final void putDeviceServiceList(List<ServiceInfo> serviceList) {
        DmsdpLog.logDebug(TAG, "putDeviceServiceList");
        if (null == serviceList) {
            DmsdpLog.logError(TAG, "serviceList is null");
            return;
        }
        // A null element throws inside putDeviceService and stops the remaining items.
        for (ServiceInfo ser : serviceList) {
            putDeviceService(ser);
        }
    }

    public final void deleteDevice(InnerDMSDPDevice device) {
        DmsdpLog.logDebug(TAG, "deleteDevice: " + device.toString());
        String deviceId = device.deviceId;
        devices.remove(deviceId);
        DmsdpLog.logDebug(TAG, "before deleteDevice versionMap size: " + VersionManager.InstanceHolder.getInstance().versionMap.size());
        // The version entry is keyed by the same deviceId, so it is dropped along with the device.
        VersionManager.InstanceHolder.getInstance().versionMap.remove(deviceId);
        DmsdpLog.logDebug(TAG, "after deleteDevice versionMap size: " + VersionManager.InstanceHolder.getInstance().versionMap.size());
        // Example: deleting "d1" removes "d1#s2" but not "d10#s2", because the prefix includes
        // '#'.
        Iterator<Map.Entry<String, ServiceInfo>> it = deviceServices.entrySet().iterator();
        String key;
        while (it.hasNext()) {
            key = it.next().getKey();
            // Removes every service key beginning with "deviceId#", which covers its
            // deviceId#serviceId entries; ConcurrentHashMap iterators allow removal during
            // concurrent updates.
            if (key.startsWith(deviceId + "#")) {
                it.remove();
            }
        }
    }

    public final List<ServiceInfo> getServiceList() {
        DmsdpLog.logDebug(TAG, "getServiceList");
        // Returns a new list, not a view, so later map changes don't show in it.
        return new ArrayList<ServiceInfo>(deviceServices.values());
    }

    public final ServiceInfo getServiceById(String serviceId) {
        for (Map.Entry<String, ServiceInfo> entry : deviceServices.entrySet()) {
            ServiceInfo v = entry.getValue();
            // Matches serviceId ignoring case and returns the first hit; iteration order is
            // unspecified, so if several devices share a serviceId any one may come back, and null
            // means no match.
            if (v != null && v.serviceId != null && v.serviceId.equalsIgnoreCase(serviceId)) {
                return v;
            }
        }
        return null;
    }

    public static final class ProfileManagerHolder {
        private static final ProfileManager INSTANCE = new ProfileManager();

        public static ProfileManager getInstance() {
            return INSTANCE;
        }
    }
}
