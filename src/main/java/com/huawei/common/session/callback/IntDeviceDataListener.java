package com.huawei.common.session.callback;

/**
 * device data listener for session
 */
public interface IntDeviceDataListener {
    /**
     * Called with the sending device's id, a numeric data kind and the raw payload.
     */
    void onDataReceived(String deviceId, int dataType, byte[] data);
}
