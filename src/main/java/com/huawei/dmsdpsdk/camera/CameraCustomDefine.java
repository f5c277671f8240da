package com.huawei.dmsdpsdk.camera;

import java.util.HashMap;
import java.util.Map;

/**
 * The cameras a device offers, with their custom info: Android cameras by numeric id and native
 * cameras by id. Apps pass it as JSON in device property 2019.
 */
public class CameraCustomDefine {
    private Map<Integer, CameraExtInfo> androidCamInfos = new HashMap<>();
    private Map<String, CameraExtInfo> nativeCamInfos = new HashMap<>();

    public Map<Integer, CameraExtInfo> getAndroidCamInfos() {
        return androidCamInfos;
    }

    public void setAndroidCamInfos(Map<Integer, CameraExtInfo> androidCamInfos) {
        this.androidCamInfos = androidCamInfos;
    }

    public Map<String, CameraExtInfo> getNativeCamInfos() {
        return nativeCamInfos;
    }

    public void setNativeCamInfos(Map<String, CameraExtInfo> nativeCamInfos) {
        this.nativeCamInfos = nativeCamInfos;
    }
}
