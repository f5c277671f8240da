/*
 * Tags video streams as H264 or H265, with integer codes 1 and 2.
 */
package com.huawei.dmsdp.camera.util.meta;

public enum CameraStreamType {
    H264(0x01),
    H265(0x02);
    private int type;

    CameraStreamType(final int type) {
        this.type = type;
    }

    public final int getType() {
        return type;
    }
}
