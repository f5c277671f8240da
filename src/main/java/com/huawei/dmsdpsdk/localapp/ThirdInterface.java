package com.huawei.dmsdpsdk.localapp;

/**
 * What a local camera app reports back to the DMSDP service: device status and parameter changes
 * (for example 200 device disconnected, 100 video size changed).
 */
public interface ThirdInterface {
    void onDeviceStatusChange(String deviceId, int status);

    void onDevicesParamChange(String cameraId, String deviceId, int value);
}
