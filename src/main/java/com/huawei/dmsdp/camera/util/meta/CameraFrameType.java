/*
 * Maps a fixed set of camera frame formats to Android ImageFormat codes and back. contains is a
 * membership test, and valueFrom is the reverse lookup by code.
 */
package com.huawei.dmsdp.camera.util.meta;

import android.graphics.ImageFormat;

public enum CameraFrameType {
    NV21(ImageFormat.NV21),
    RGB565(ImageFormat.RGB_565),
    YUV420P(ImageFormat.YUV_420_888),
    JPEG(ImageFormat.JPEG);

    private int type;

    CameraFrameType(final int type) {
        this.type = type;
    }

    public final int getType() {
        return type;
    }

    public static boolean contains(int type) {
        for (CameraFrameType cameraFrameType : CameraFrameType.values()) {
            if (cameraFrameType.getType() == type) {
                return true;
            }
        }
        return false;
    }

    /**
     * Scans the values in declaration order and returns null for a code outside the set, so
     * callers should null-check or call contains first.
     */
    public static CameraFrameType valueFrom(int type) {
        for (CameraFrameType cameraFrameType : CameraFrameType.values()) {
            if (cameraFrameType.getType() == type) {
                return cameraFrameType;
            }
        }
        return null;
    }
}
