/*
 * In-memory registry of devices keyed by deviceId and of service infos keyed by deviceId, "#" and
 * serviceId, with every method's map access done under the shared static LOCK. putDeviceService
 * merges properties into an existing entry while putDeviceServiceToMemory replaces it.
 * deleteDevice removes the device, its entry in VersionManager's versionMap and every service
 * stored under its id prefix.
 */
package com.huawei.dmsdp.events;

import com.huawei.common.domain.InnerDMSDPDevice;
import com.huawei.common.domain.ServiceInfo;
import com.huawei.common.util.DmsdpLog;
import com.huawei.common.version.VersionManager;
import com.huawei.dmsdp.util.NearbyDeviceConverter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class ProfileManager {
    public static final Object LOCK = new Object();
    /**
     * Keyed by deviceId; putDevice replaces an earlier device with the same id.
     */
    public ConcurrentHashMap<String, InnerDMSDPDevice> devices =
        new ConcurrentHashMap<>(1);

    private ConcurrentHashMap<String, ServiceInfo> services = new ConcurrentHashMap<>(1);

    private ProfileManager() {
        DmsdpLog.logDebug("ProfileManagement", "init");
    }

    public static final ProfileManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Returns the live map rather than a copy, so callers see later changes; LOCK only covers
     * reading the field.
     */
    public final Map<String, ServiceInfo> getServices() {
        synchronized (LOCK) {
            return services;
        }
    }

    /**
     * Snapshot of the values at call time; an empty map gives a new empty list.
     */
    public final List<ServiceInfo> getServiceList() {
        synchronized (LOCK) {
            if (services == null || services.isEmpty()) {
                return new ArrayList<>(1);
            }
            return new ArrayList<>(services.values());
        }
    }

    public final void putDevice(InnerDMSDPDevice device) {
        DmsdpLog.logDebug("ProfileManagement", "putDevice: " + device.toString());
        synchronized (LOCK) {
            devices.put(device.deviceId, device);
        }
    }

    /**
     * Example: an existing "d1#s1" with properties {1:a} and an incoming one with {1:b, 2:c} end
     * as {1:b, 2:c}; keys missing from the incoming map are kept, and the incoming object itself
     * is not stored.
     */
    public final void putDeviceService(ServiceInfo serviceInfo) {
        DmsdpLog.logInfo("ProfileManagement", "putDeviceService: " + serviceInfo.toString());
        synchronized (LOCK) {
            String id = serviceInfo.deviceId + "#" + serviceInfo.serviceId;
            if (services.containsKey(id)) {
                ServiceInfo existSerivce = services.get(id);
                Map<Integer, Object> properties = serviceInfo.properties;
                for (Entry<Integer, Object> entry : properties.entrySet()) {
                    existSerivce.properties.put(entry.getKey(), entry.getValue());
                }
            } else {
                services.put(id, serviceInfo);
            }
        }
    }

    /**
     * Replaces the whole entry, dropping properties the new object lacks.
     */
    public final void putDeviceServiceToMemory(ServiceInfo serviceInfo) {
        DmsdpLog.logDebug("ProfileManagement", "putDeviceServiceToMemory: " + serviceInfo.toString());
        synchronized (LOCK) {
            String id = serviceInfo.deviceId + "#" + serviceInfo.serviceId;
            services.put(id, serviceInfo);
        }
    }

    public final void deleteDeviceService(ServiceInfo serviceInfo) {
        DmsdpLog.logDebug("ProfileManagement", "deleteDeviceService: " + serviceInfo.toString());
        synchronized (LOCK) {
            String combineId = NearbyDeviceConverter
                .combineIdentity(serviceInfo.deviceId, serviceInfo.serviceId);
            services.remove(combineId);
        }
    }

    /**
     * A null list is logged and ignored; each element takes LOCK on its own, so the list is not
     * added as one step.
     */
    public final void putDeviceServices(List<ServiceInfo> serviceList) {
        DmsdpLog.logDebug("ProfileManagement", "putDeviceService list");
        if (serviceList == null) {
            DmsdpLog.logError("ProfileManagement", "serviceList is null");
            return;
        }
        for (ServiceInfo serviceInfo : serviceList) {
            putDeviceService(serviceInfo);
        }
    }

    /**
     * Removes the device entry, its versionMap entry and all of its services while holding LOCK,
     * so readers of this class never see only part of the removal.
     */
    public final void deleteDevice(InnerDMSDPDevice device) {
        DmsdpLog.logDebug("ProfileManagement", "deleteDevice: " + device.toString());
        synchronized (LOCK) {
            String deviceId = device.deviceId;
            devices.remove(deviceId);
            DmsdpLog
                .logDebug("ProfileManagement", "before deleteDevice versionMap size: " +
                VersionManager.InstanceHolder.getInstance().versionMap.size());
            VersionManager.InstanceHolder.getInstance().versionMap.remove(deviceId);
            DmsdpLog
                .logDebug("ProfileManagement", "after deleteDevice versionMap size: " +
                VersionManager.InstanceHolder.getInstance().versionMap.size());
            Set<Entry<String, ServiceInfo>> entrys = services.entrySet();
            Iterator<Entry<String, ServiceInfo>> it = entrys.iterator();
            while (it.hasNext()) {
                Entry<String, ServiceInfo> entry = it.next();
                String key = entry.getKey();
                // Matching on the id plus "#" keeps device "d1" from removing services of "d10".
                if (key.startsWith(deviceId + "#")) {
                    it.remove();
                }
            }
        }
    }

    /**
     * Holder idiom: the instance is created on the first getInstance call.
     */
    static final class InstanceHolder {
        private static final ProfileManager INSTANCE = new ProfileManager();
    }
}
