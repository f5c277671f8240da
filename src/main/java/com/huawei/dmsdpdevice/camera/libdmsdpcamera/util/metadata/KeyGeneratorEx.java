package com.huawei.dmsdpdevice.camera.libdmsdpcamera.util.metadata;

import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;

/**
 * Makes capture request and result keys for vendor tags that CaptureRequest and CaptureResult do
 * not name.
 */
public final class KeyGeneratorEx {
    private KeyGeneratorEx() {
    }

    public static <T> CaptureRequest.Key<T> generateCaptureRequestKey(String name, Class<T> type) {
        return new CaptureRequest.Key<>(name, type);
    }

    public static <T> CaptureResult.Key<T> generateCaptureResultKey(String name, Class<T> type) {
        return new CaptureResult.Key<>(name, type);
    }
}
