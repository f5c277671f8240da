/*
 * Tracks, per remote device id, the version each numbered service runs at, in the shared
 * versionMap. negotiateVersion reads the peer's supported versions from property 2016 as a JSON
 * string and keeps the lower of each peer version and the local one from resolveServiceVersion. It
 * then stores that map and writes it back as JSON into the local device's property 2016.
 * storeVersion instead records the peer's property 2016 as given, with no comparison. In both
 * methods, a missing properties map or version string falls back to defaultVersions.
 */
package com.huawei.common.version;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.huawei.common.domain.InnerDMSDPDevice;
import com.huawei.common.util.DmsdpLog;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class VersionManager {
    private static final String TAG = "VersionManager";

    public static final class InstanceHolder {
        private static final VersionManager INSTANCE = new VersionManager();

        public static VersionManager getInstance() {
            return INSTANCE;
        }
    }

    /**
     * Each negotiate or store call replaces the entry for that device id, so later calls overwrite
     * earlier results.
     */
    public ConcurrentHashMap<String, Map<Integer, Integer>> versionMap = new ConcurrentHashMap<>();

    // Every known service at version 1.
    public static Map<Integer, Integer> defaultVersions() {
        // Builds a new map on each call, so no two devices share a map instance. Services 2 and 4
        // get 1 here, below the local version 2 from resolveServiceVersion, so a peer without
        // version data runs every service at 1.
        Map<Integer, Integer> serviceVersion = new HashMap<>();
        serviceVersion.put(1, 1);
        serviceVersion.put(4, 1);
        serviceVersion.put(2, 1);
        serviceVersion.put(8, 1);
        serviceVersion.put(16, 1);
        serviceVersion.put(256, 1);
        serviceVersion.put(512, 1);
        serviceVersion.put(2048, 1);
        serviceVersion.put(4096, 1);
        return serviceVersion;
    }

    public void negotiateVersion(InnerDMSDPDevice localDevice, InnerDMSDPDevice remoteDevice) {
        DmsdpLog.logDebug(TAG, "in negotiation");
        Map<Integer, Object> localProperties = remoteDevice.properties;
        if (localProperties == null) {
            DmsdpLog.logDebug(TAG, "remoteDevice properties is null");
            versionMap.put(remoteDevice.deviceId, defaultVersions());
            return;
        }
        // JSON object keys are strings, so the map is read with String keys and each key is parsed
        // to an int below.
        Map<String, Integer> remoteDeviceVersion = parseSupportVersion(
            localProperties.get(2016),
        new TypeReference<Map<String, Integer>>(){});
        if (remoteDeviceVersion == null) {
            DmsdpLog.logDebug(TAG, "remoteDevice properties has no support version");
            versionMap.put(remoteDevice.deviceId, defaultVersions());
            return;
        }
        // Each service takes the lower of the local and remote versions.
        Map<Integer, Integer> negotiateVersion = new HashMap<>();
        // Only services the peer lists appear in the result. A peer sending {"2":3,"8":1} gives
        // service 2 min(2,3)=2 and service 8 min(1,1)=1, and services it omits are absent rather
        // than defaulted.
        for (Map.Entry<String, Integer> entry : remoteDeviceVersion.entrySet()) {
            try {
                int serviceId = Integer.parseInt(entry.getKey());
                int remoteVersion = entry.getValue();
                int localVersion = resolveServiceVersion(serviceId);
                if (localVersion < remoteVersion) {
                    negotiateVersion.put(serviceId, localVersion);
                } else {
                    negotiateVersion.put(serviceId, remoteVersion);
                }
                DmsdpLog.logDebug(TAG, "service " + serviceId + " negotiateVersion " + negotiateVersion.get(serviceId));
            } catch (NumberFormatException e) {
                DmsdpLog.logError(TAG, "version key is not integer.");
            }
        }
        versionMap.put(remoteDevice.deviceId, negotiateVersion);
        // localDevice.properties must be non-null here; the negotiated map goes back as a JSON
        // string under the same key 2016 it was read from.
        localDevice.properties.put(2016, JSON.toJSONString(negotiateVersion));
    }


    public void storeVersion(InnerDMSDPDevice remoteDevice) {
        DmsdpLog.logDebug(TAG, "in storeVersion");
        Map<Integer, Object> remoteProperties = remoteDevice.properties;
        if (remoteProperties == null) {
            DmsdpLog.logDebug(TAG, "remoteDevice properties is null");
            versionMap.put(remoteDevice.deviceId, defaultVersions());
            return;
        }
        for (Map.Entry<Integer, Object> entry : remoteProperties.entrySet()) {
            DmsdpLog.logDebug(TAG, "key:" + entry.getKey() + " value:" + entry.getValue());
        }
        // Parsed straight to Integer keys and stored without taking the minimum against local
        // versions.
        Map<Integer, Integer> remoteDeviceVersion = parseSupportVersion(
            remoteProperties.get(2016),
        new TypeReference<Map<Integer, Integer>>(){});
        if (remoteDeviceVersion == null) {
            DmsdpLog.logError(TAG, "remoteDeviceVersion is null");
            versionMap.put(remoteDevice.deviceId, defaultVersions());
            return;
        }
        DmsdpLog.logDebug(TAG, "remoteDeviceVersion size " + remoteDeviceVersion.size());
        versionMap.put(remoteDevice.deviceId, remoteDeviceVersion);
    }

    private static <T> T parseSupportVersion(Object properties, TypeReference<T> type) {
        // Anything other than a String, including a missing key, yields null, so callers fall back
        // to defaults.
        String versionString = properties instanceof String ? (String) properties : null;
        if (versionString == null) {
            DmsdpLog.logError(TAG, "support version is null");
            return null;
        }
        return JSON.parseObject(versionString, type);
    }

    /**
     * Gives the local supported version for a service: 2 for services 2 and 4, and 1 for every
     * other id, including ids absent from defaultVersions.
     */
    public static int resolveServiceVersion(int serviceId) {
        switch (serviceId) {
            case 2:
            case 4:
                return 2;
            default:
                return 1;
        }
    }
}
