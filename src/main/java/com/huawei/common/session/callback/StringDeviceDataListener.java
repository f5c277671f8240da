package com.huawei.common.session.callback;

/**
 * device data listener for session
 */
public interface StringDeviceDataListener {
    /**
     * Same callback as the int variant, except that the data kind arrives as a string.
     */
    void onDataReceived(String deviceId, String dataType, byte[] data);
}
