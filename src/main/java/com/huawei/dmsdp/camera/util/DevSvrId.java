/*
 * Immutable key made of a device id, a service id and a virtual camera type. equals and hashCode
 * both use all three fields, so instances built from the same values find the same map entry.
 */
package com.huawei.dmsdp.camera.util;

import com.huawei.dmsdpsdk.DMSDPConfig;

import java.util.Objects;

/**
 * 设备ID、服务ID与虚拟相机类型组成的唯一标识，用作虚拟相机配置表的键
 */
public class DevSvrId {
    private final String deviceId;

    private final String serviceId;

    private final DMSDPConfig.VirCameraType virCameraType;

    public DevSvrId(String deviceId, String serviceId, DMSDPConfig.VirCameraType virCameraType) {
        this.deviceId = deviceId;
        this.serviceId = serviceId;
        this.virCameraType = virCameraType;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getServiceId() {
        return serviceId;
    }

    public DMSDPConfig.VirCameraType getVirCameraType() {
        return virCameraType;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof DevSvrId)) {
            return false;
        }
        DevSvrId other = (DevSvrId) obj;
        // Objects.equals accepts null ids on either side, and the enum type is compared by
        // identity.
        return Objects.equals(deviceId, other.deviceId) && Objects.equals(serviceId, other.serviceId)
                && virCameraType == other.virCameraType;
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, so equal keys always land in the same
        // bucket.
        return Objects.hash(deviceId, serviceId, virCameraType);
    }
}
