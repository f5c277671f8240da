/*
 * Encoded stream codecs, each with an int code: H264 as 1, H265 as 2. There is no lookup from code
 * to value.
 */
package com.huawei.dmsdpdevice.camera.libdmsdpcamera.util.enumeration;

import java.io.Serializable;

public enum CameraStreamType implements Serializable {
    H264(1),
    H265(2);

    private int type;

    CameraStreamType(int type) {
        this.type = type;
    }

    public final int getType() {
        return type;
    }
}
