package com.huawei.dmsdpsdk;

/**
 * App-side listener for data a remote device sends for a registered data type.
 */
public interface DataListener {
    void onDataReceive(DMSDPDevice device, int dataType, byte[] data);
}
