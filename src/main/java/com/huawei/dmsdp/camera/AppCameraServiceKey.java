/*
 * Bundles an app id, device id and service id into one value for use as a key. Two keys are equal
 * only when all three strings match. A key with any null or empty part equals no object, itself
 * included, and hashes to 0.
 */
package com.huawei.dmsdp.camera;

import com.google.common.base.Strings;

public class AppCameraServiceKey {
    private static final int HASH_CODE_OPERATOR = 17;

    private String appId;

    private String deviceId;

    private String serviceId;

    public AppCameraServiceKey(String appId, String deviceId, String serviceId) {
        this.appId = appId;
        this.deviceId = deviceId;
        this.serviceId = serviceId;
    }

    public String getAppId() {
        return appId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getServiceId() {
        return serviceId;
    }

    @Override
    public boolean equals(Object object) {
        if (Strings.isNullOrEmpty(appId) || Strings.isNullOrEmpty(deviceId) || Strings.isNullOrEmpty(serviceId)) {
            return false;
        }

        if (object instanceof AppCameraServiceKey) {
            AppCameraServiceKey key = (AppCameraServiceKey) object;
            return appId.equals(key.getAppId()) && deviceId.equals(key.getDeviceId())
                    && serviceId.equals(key.getServiceId());
        }

        return false;
    }

    @Override
    public int hashCode() {
        if (Strings.isNullOrEmpty(appId) || Strings.isNullOrEmpty(deviceId) || Strings.isNullOrEmpty(serviceId)) {
            return 0;
        }
        // Each step adds the next hash plus 17 times the running total, which multiplies the total
        // by 18. For string hashes 1, 2 and 3 the total goes 1, then 1+2+17=20, then 20+3+340=363.
        // Overflow wraps silently in int arithmetic.
        int result = 0;
        result += appId.hashCode() + result * HASH_CODE_OPERATOR;
        result += deviceId.hashCode() + result * HASH_CODE_OPERATOR;
        result += serviceId.hashCode() + result * HASH_CODE_OPERATOR;
        return result;
    }
}
