package com.huawei.common.util.capability;

/**
 * Capabilities a remote device offers, as shown to the user when it asks to connect.
 */
public enum DeviceCapability {
    CAMERA,
    MIC,
    SPEAKER,
    DISPLAY,
    SENSOR,
    VIBRATE,
    NOTIFICATION
}
