package com.huawei.dmsdpsdk;

/**
 * The status of a local service as the camera libraries report it. Each value carries the service
 * event code that LocalInfoCollector sends for it; fromValue maps a native status code back.
 */
public enum DMSDPServiceStatus {
    PLUGIN(201),
    UNAVAILABLE(202),
    AVAILABLE(203),
    REQUEST(204),
    UNPLUG(208),
    ERROR(210),
    NATIVE_CAMERA_OPEN(211);

    private final int value;

    DMSDPServiceStatus(int value) {
        this.value = value;
    }

    /**
     * @param value status code
     * @return the status with that code, or null for an unknown code
     */
    public static DMSDPServiceStatus fromValue(int value) {
        for (DMSDPServiceStatus status : values()) {
            if (status.value == value) {
                return status;
            }
        }
        return null;
    }
}
