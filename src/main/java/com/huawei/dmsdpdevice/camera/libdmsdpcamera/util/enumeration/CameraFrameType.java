/*
 * Frame pixel formats, each carrying the matching android.graphics.ImageFormat constant so that
 * formats reported by the platform can be checked and converted.
 */
package com.huawei.dmsdpdevice.camera.libdmsdpcamera.util.enumeration;

import android.graphics.ImageFormat;

import java.io.Serializable;

public enum CameraFrameType implements Serializable {
    NV21(ImageFormat.NV21),
    RGB565(ImageFormat.RGB_565),
    YUV420P(ImageFormat.YUV_420_888),
    JPEG(ImageFormat.JPEG);

    private int type;

    CameraFrameType(int type) {
        this.type = type;
    }

    public final int getType() {
        return type;
    }

    public static boolean contains(int type) {
        for (CameraFrameType frameType : values()) {
            if (frameType.getType() == type) {
                return true;
            }
        }
        return false;
    }

    /**
     * Scans values() for an equal ImageFormat code, so valueFrom(ImageFormat.JPEG) gives JPEG and
     * an unlisted format gives null; contains makes the same check and returns a boolean.
     */
    public static CameraFrameType valueFrom(int type) {
        for (CameraFrameType frameType : values()) {
            if (frameType.getType() == type) {
                return frameType;
            }
        }
        return null;
    }
}
