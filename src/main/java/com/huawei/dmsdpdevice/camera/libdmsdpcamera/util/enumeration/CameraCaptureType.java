/*
 * Tags a capture as frames or an encoded stream, each with an int code that can be looked up.
 */
package com.huawei.dmsdpdevice.camera.libdmsdpcamera.util.enumeration;

public enum CameraCaptureType {
    CAMERA_FRAME(1),
    CAMERA_STREAM(2);

    private int type;

    CameraCaptureType(int type) {
        this.type = type;
    }

    public final int getType() {
        return type;
    }

    /**
     * Linear scan over values(): getCaptureType(2) gives CAMERA_STREAM, while an unknown code such
     * as 3 gives null.
     */
    public static CameraCaptureType getCaptureType(int type) {
        for (CameraCaptureType captureType : values()) {
            if (captureType.getType() == type) {
                return captureType;
            }
        }

        return null;
    }
}
