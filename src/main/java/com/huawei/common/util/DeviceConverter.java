/*
 * Converts devices and services between the internal domain types and the SDK types, and chooses
 * which device id each result carries. The two outgoing converters choose the id the same way.
 * When property 5041 is Boolean true, they do a reverse lookup in hashToRealIds on the shared
 * DeviceIdConverter singleton. They then swap in the mapped outer id when the device is paired or
 * the service has property 5050 set to true. The incoming converters map ids back through the same
 * singleton, and the outgoing service path blanks three camera metadata fields first.
 */
package com.huawei.common.util;

import com.huawei.common.domain.InnerDMSDPDevice;
import com.huawei.common.domain.ServiceInfo;
import com.huawei.dmsdpsdk.DMSDPDevice;
import com.huawei.dmsdpsdk.DMSDPDeviceService;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * a common util to convert between InnerDMSDPDevice and DMSDPDevice,
 * ServiceInfo and DMSDPDeviceService
 */
public class DeviceConverter {

    /**
     * @param innerDevice InnerDMSDPDevice
     * @return DMSDPDevice
     */
    public static DMSDPDevice toSdkDevice(InnerDMSDPDevice innerDevice) {
        String deviceId = null;
        if (innerDevice == null) {
            return null;
        }
        // One process-wide converter holds every id map, so ids mapped elsewhere through the
        // singleton are visible here.
        DeviceIdConverter idConverter = DeviceIdConverter.InstanceHolder.getInstance();
        Object useUdid = innerDevice.getProperty(5041);
        // Only a Boolean true under property 5041 turns on the hash lookup; a missing or
        // non-Boolean value falls through to the plain device id.
        if (useUdid instanceof Boolean && (Boolean) useUdid) {
            // getRealIdByHash scans the values of hashToRealIds, ignoring case, and returns the
            // matching key, or null when nothing matches.
            deviceId = idConverter.getRealIdByHash(innerDevice.deviceId);
            if (deviceId != null) {
                // Records the unmapped id as property 2030 on the input object itself, so the
                // property copy at the end carries it into the SDK device.
                innerDevice.putProperty(2030, innerDevice.deviceId);
            } else {
                deviceId = innerDevice.deviceId;
            }
        } else {
            deviceId = innerDevice.deviceId;
        }
        // For a paired device this discards the id chosen above and uses the outer id mapped from
        // the original inner id. Without a mapping that is the inner id again.
        if (innerDevice.isPaired()) {
            DmsdpLog.logDebug("Converter", "this device needConvertId.");
            deviceId = DeviceIdConverter.InstanceHolder.getInstance().getOuterDeviceId(innerDevice.deviceId);
        }

        DMSDPDevice sdkDevice = new DMSDPDevice(deviceId, innerDevice.deviceType);
        sdkDevice.setDeviceName(innerDevice.deviceName);
        sdkDevice.setBluetoothMac(innerDevice.bluetoothMac);
        sdkDevice.setBtName(innerDevice.btName);
        sdkDevice.setLocalIp(innerDevice.localIp);
        sdkDevice.setRemoteIp(innerDevice.remoteIp);
        sdkDevice.setPort(innerDevice.priority);
        // Properties are copied last, so property 2030, when set above, is included.
        sdkDevice.addProperties(innerDevice.properties);
        return sdkDevice;
    }

    /**
     * convert from DMSDPDevice to InnerDMSDPDevice
     *
     * @param sdkDevice DMSDPDevice
     * @return InnerDMSDPDevice
     */
    public static InnerDMSDPDevice toDomainDevice(DMSDPDevice sdkDevice) {
        if (sdkDevice == null) {
            return null;
        }
        String deviceId = sdkDevice.getDeviceId();

        InnerDMSDPDevice innerDmsdpDevice = new InnerDMSDPDevice(deviceId, sdkDevice.getDeviceType());
        innerDmsdpDevice.deviceName = sdkDevice.getDeviceName();
        innerDmsdpDevice.bluetoothMac = sdkDevice.getBluetoothMac();
        innerDmsdpDevice.btName = sdkDevice.getBtName();
        innerDmsdpDevice.localIp = sdkDevice.getLocalIp();
        innerDmsdpDevice.remoteIp = sdkDevice.getRemoteIp();
        innerDmsdpDevice.priority = sdkDevice.getPort();
        innerDmsdpDevice.putProperties(sdkDevice.getProperties());
        // Only a device that is both softbus and LAN has its id translated: the SDK id is searched
        // among the outer ids, and the matching inner id replaces it. An id with no mapping is
        // kept unchanged.
        if (innerDmsdpDevice.isSoftBus() && innerDmsdpDevice.isLanDevice()) {
            innerDmsdpDevice.deviceId = DeviceIdConverter.InstanceHolder.getInstance()
                    .getInnerDeviceId(sdkDevice.getDeviceId());

            DmsdpLog.logDebug("Converter", "device id is converted from networkId to udid: " +
                    CommonUtil.maskSensitive(innerDmsdpDevice.deviceId));
        }
        return innerDmsdpDevice;
    }

    /**
     * @param innerService ServiceInfo
     * @return DMSDPDeviceService
     */
    public static DMSDPDeviceService toSdkService(ServiceInfo innerService) {
        String deviceId = null;
        if (innerService == null) {
            return null;
        }
        DeviceIdConverter idConverter = DeviceIdConverter.InstanceHolder.getInstance();
        Object useUdid = innerService.getProperty(5041);
        // Same selection as toSdkDevice, except that the unmapped id is not recorded in any
        // property.
        if (useUdid instanceof Boolean && (Boolean) useUdid) {
            deviceId = idConverter.getRealIdByHash(innerService.deviceId);
            if (deviceId == null) {
                deviceId = innerService.deviceId;
            }
        } else {
            deviceId = innerService.deviceId;
        }
        // Boolean.TRUE.equals accepts only a Boolean true, so a missing property leaves the id
        // alone. When it is set, the outer id comes from the service's original device id, not
        // from the hash result.
        if (Boolean.TRUE.equals(innerService.getProperty(5050))) {
            DmsdpLog.logDebug("Converter", "this deviceService needConvertId.");
            deviceId = DeviceIdConverter.InstanceHolder.getInstance().getOuterDeviceId(innerService.deviceId);
        }


        DMSDPDeviceService sdkService = new DMSDPDeviceService(deviceId, innerService.deviceName,
                innerService.serviceId, innerService.serviceType);
        // Copying first means the camera stripping below rewrites only this copy, never
        // innerService.properties.
        Map<Integer, Object> innerProperties = new ConcurrentHashMap<>(innerService.properties);

        // 不允许返回characteristicMeta/captureRequestMeta/vendorTransforMeta
        if (innerProperties.containsKey(2014)) {
            Object value = innerProperties.get(2014);
            // Only String values are rewritten; any other type under key 2014 passes through
            // unchanged.
            if (value instanceof String) {
                innerProperties.put(2014,
                        stripCameraMeta((String) value));
            }
        }

        sdkService.addProperties(innerProperties);
        sdkService.addStatus(innerService.status);
        return sdkService;
    }

    /**
     * strip characteristicMeta/captureRequestMeta/vendorTransforMeta for Camera
     */
    private static String stripCameraMeta(String jsonStr) {
        // Blanks the three fields but keeps their keys. For example,
        // {"characteristicMeta":"abc","w":1} comes back with characteristicMeta set to "" and w
        // still 1.
        try {
            JSONObject json = new JSONObject(jsonStr);
            if (json.has("characteristicMeta")) {
                json.put("characteristicMeta", "");
            }
            if (json.has("captureRequestMeta")) {
                json.put("captureRequestMeta", "");
            }
            if (json.has("vendorTransforMeta")) {
                json.put("vendorTransforMeta", "");
            }
            return json.toString();
        } catch (JSONException e) {
            DmsdpLog.logError("Converter", "parse camera info json data exception");
            // On malformed JSON the whole value becomes an empty string, so none of the original
            // text reaches the caller.
            return "";
        }
    }

    /**
     * convert from DMSDPDeviceService to ServiceInfo
     *
     * @param sdkService DMSDPDeviceService
     * @return ServiceInfo
     */
    public static ServiceInfo toDomainService(DMSDPDeviceService sdkService) {
        String deviceId = null;
        if (sdkService == null) {
            return null;
        }
        DeviceIdConverter idConverter = DeviceIdConverter.InstanceHolder.getInstance();
        Object useUdid = sdkService.getProperties(5041);
        if (useUdid instanceof Boolean && (Boolean) useUdid) {
            // This is a forward get with the SDK id as the key, the reverse of getRealIdByHash. If
            // toSdkService mapped inner id X to key K, then K maps back to X here.
            deviceId = idConverter.hashToRealIds.get(sdkService.getDeviceId());
            if (deviceId != null) {
                DmsdpLog.logInfo("IdConverter", "Map to realid");
            } else {
                deviceId = sdkService.getDeviceId();
            }
        } else {
            deviceId = sdkService.getDeviceId();
        }
        ServiceInfo domainService = new ServiceInfo(deviceId, sdkService.getDeviceName(),
                sdkService.getServiceId(), sdkService.getServiceType());
        // Each property is copied individually through putProperty rather than as a whole map.
        for (Map.Entry<Integer, Object> entry : sdkService.getProperties().entrySet()) {
            domainService.putProperty(entry.getKey(), entry.getValue());
        }
        return domainService;
    }

    /**
     * combine obj id and per sdk identity to be a unique identity.
     *
     * @param perId perSdkIdentity
     * @param id objId
     * @return combined identity str
     */
    public static String combineIdentity(String perId, String id) {
        // For example, perId "p1" and id "7" give "p1#7". A null part becomes the text null
        // through string concatenation.
        return perId + '#' + id;
    }
}
