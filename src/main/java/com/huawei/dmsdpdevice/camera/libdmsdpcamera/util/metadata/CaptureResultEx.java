/*
 * Defines one CaptureResult key for the raw-metadata tag, built by KeyGeneratorEx, for reading
 * that tag from capture results.
 */
package com.huawei.dmsdpdevice.camera.libdmsdpcamera.util.metadata;

import android.hardware.camera2.CaptureResult;

public class CaptureResultEx {

    public static final CaptureResult.Key<byte[]> HUAWEI_CAMERA_RAW_METADATA =
            KeyGeneratorEx.generateCaptureResultKey(
                    "com.huawei.capture.metadata.hwRawMetadata", byte[].class);
}
