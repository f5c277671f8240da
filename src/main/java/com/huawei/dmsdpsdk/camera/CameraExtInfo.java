package com.huawei.dmsdpsdk.camera;

/**
 * Custom location and description of one camera, an entry of CameraCustomDefine (parsed from JSON,
 * so it has setters).
 */
public class CameraExtInfo {
    private CameraLocation location;
    private String desc;

    public CameraLocation getLocation() {
        return location;
    }

    public void setLocation(CameraLocation location) {
        this.location = location;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }
}
