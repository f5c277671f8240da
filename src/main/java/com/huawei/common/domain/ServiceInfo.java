/*
 * Holds one device service's identifiers plus two concurrent maps keyed by int. properties is
 * filled through putProperty, which checks each pair with CommonUtil.isValidParam, and status is
 * reached only through the public field. toString masks the three identifiers, so the object can
 * be logged.
 */
package com.huawei.common.domain;

import com.huawei.common.util.CommonUtil;

import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service info: one service (camera, audio, display ...) of a device
 *
 */

public final class ServiceInfo implements Serializable {
    public String deviceId;
    public String deviceName;
    public String serviceId;
    public int serviceType;
    /**
     * ConcurrentHashMap rejects null keys and values, so writes should go through putProperty
     * rather than the field.
     */
    public Map<Integer, Object> properties = new ConcurrentHashMap<>(1);
    public Map<Integer, Object> status = new ConcurrentHashMap<>(1);

    public ServiceInfo(String deviceId, String deviceName, String serviceId, int serviceType) {
        this.deviceId = deviceId;
        this.deviceName = deviceName;
        this.serviceId = serviceId;
        this.serviceType = serviceType;
    }

    /**
     * get property
     *
     */
    public final Object getProperty(int key) {
        return properties.get(key);
    }

    /**
     * put property if it is valid
     *
     */
    public final boolean putProperty(int key, Object value) {
        boolean isSucess = false;
        // A rejected pair leaves the map unchanged and returns false; an accepted key replaces any
        // earlier value.
        if (CommonUtil.isValidParam(key, value)) {
            properties.put(key, value);
            isSucess = true;
        }
        return isSucess;
    }

    @Override
    public final String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("ServiceInfo{");
        sb.append("mDeviceId='").append(CommonUtil.maskSensitive(deviceId)).append('\'');
        sb.append(", mDeviceName='").append(CommonUtil.maskSensitive(deviceName)).append('\'');
        sb.append(", mServiceId='").append(CommonUtil.maskSensitive(serviceId)).append('\'');
        // Only the numeric type is printed unmasked; properties and status are left out of the
        // text.
        sb.append(", mServiceType=").append(serviceType);
        sb.append('}');
        return sb.toString();
    }
}
