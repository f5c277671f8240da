/*
 * Defines vendor-specific CameraCharacteristics keys, each created once at class load by
 * KeyGenerator.generateCharacteristicsKey from a tag name string and a value class. Two keys hold
 * byte arrays and three hold int arrays, for use with CameraCharacteristics.get like any platform
 * key.
 */
package com.huawei.dmsdpdevice.camera.libdmsdpcamera.util.metadata;

import android.hardware.camera2.CameraCharacteristics;

import com.huawei.dmsdpsdk.util.camera.KeyGenerator;

public final class CameraCharacteristicsEx {
    /**
     * Shares its tag name with the raw-metadata keys in CaptureRequestEx and CaptureResultEx, so
     * one tag name is used across characteristics, requests and results.
     */
    public static final CameraCharacteristics.Key<byte[]> HUAWEI_CAMERA_RAW_METADATA =
            KeyGenerator.generateCharacteristicsKey(
                    "com.huawei.capture.metadata.hwRawMetadata",
                    byte[].class);

    public static final CameraCharacteristics.Key<byte[]> HUAWEI_CAMERA_TRANSFER_VENDOR =
            KeyGenerator.generateCharacteristicsKey(
                    "com.huawei.capture.metadata.hwTransferVendorTag",
                    byte[].class);

    public static final CameraCharacteristics.Key<int[]> HUAWEI_WIDE_ANGLE_ZOOM_CAPABILITY =
            KeyGenerator.generateCharacteristicsKey(
                    "com.huawei.device.capabilities.zoomCapability",
                    int[].class);

    public static final CameraCharacteristics.Key<int[]> HUAWEI_BASE_RATIO_CAPABILITY =
            KeyGenerator.generateCharacteristicsKey(
                    "com.huawei.device.capabilities.baseRatioCapability",
                    int[].class);

    public static final CameraCharacteristics.Key<int[]> HUAWEI_SENCONDARY_SENSOR_PIXEL_ARRAY_SIZE =
            KeyGenerator.generateCharacteristicsKey(
                    "com.huawei.device.capabilities.hwSubActiveArraySize",
                    int[].class);
}
