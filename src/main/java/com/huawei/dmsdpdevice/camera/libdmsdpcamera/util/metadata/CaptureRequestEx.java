/*
 * Defines vendor-specific CaptureRequest keys, each built once at class load through
 * KeyGeneratorEx.generateCaptureRequestKey from a tag name and a value class.
 */
package com.huawei.dmsdpdevice.camera.libdmsdpcamera.util.metadata;

import android.hardware.camera2.CaptureRequest;

public final class CaptureRequestEx {

    /**
     * Same tag name as the raw-metadata keys in CameraCharacteristicsEx and CaptureResultEx, so
     * all three address one tag across characteristics, requests and results.
     */
    public static final CaptureRequest.Key<byte[]> HUAWEI_CAMERA_RAW_METADATA =
            KeyGeneratorEx.generateCaptureRequestKey(
                    "com.huawei.capture.metadata.hwRawMetadata", byte[].class);

    public static final CaptureRequest.Key<Byte> HUAWEI_CUSTOM_MULTI_REMOTE_CAMERA_FLAG =
            KeyGeneratorEx.generateCaptureRequestKey(
                    "com.huawei.capture.metadata.multiRemoteCameraFlag", Byte.class);

    /**
     * Here and in later keys the value class is given as a primitive class such as int.class,
     * while the key's generic type is the boxed type; the generic type is what get and set calls
     * see at compile time.
     */
    public static final CaptureRequest.Key<Integer> HAUWEI_CAMERA_SESSION_SCENE_MODE =
            KeyGeneratorEx.generateCaptureRequestKey(
                    "com.huawei.capture.metadata.cameraSessionSceneMode", int.class);

    public static final CaptureRequest.Key<Byte> HUAWEI_CAMERA_KIT_FLAG =
            KeyGeneratorEx.generateCaptureRequestKey(
                    "com.huawei.capture.metadata.hwCameraKitFlag", byte.class);

    /**
     * Uses the same tag name as the transfer key in CameraCharacteristicsEx.
     */
    public static final CaptureRequest.Key<byte[]> HUAWEI_CAMERA_TRANSFER_VENDOR =
            KeyGeneratorEx.generateCaptureRequestKey(
                    "com.huawei.capture.metadata.hwTransferVendorTag", byte[].class);

    /**
     * A float-valued zoom key, separate from the platform zoom key that CaptureMetaDataCompatible
     * looks up by reflection.
     */
    public static final CaptureRequest.Key<Float> HUAWEI_CAMERA_SYNC_ZOOM =
            KeyGeneratorEx.generateCaptureRequestKey(
                    "com.huawei.capture.metadata.zoomRatio", float.class);

    public static final CaptureRequest.Key<Byte> HUAWEI_CAPTURE_MIRROR =
            KeyGeneratorEx.generateCaptureRequestKey(
                    "com.huawei.capture.metadata.captureMirrorMode", byte.class);

    public static final CaptureRequest.Key<Byte> HUAWEI_CAMERA_FLAG =
            KeyGeneratorEx.generateCaptureRequestKey(
                    "com.huawei.capture.metadata.hwCamera2Flag", byte.class);

    public static final CaptureRequest.Key<Integer> HAUWEI_CAMERA_SCENE_MODE =
            KeyGeneratorEx.generateCaptureRequestKey(
                    "com.huawei.capture.metadata.cameraSceneMode", int.class);

    public static final CaptureRequest.Key<Byte> OVERRIDE_GPU_ROATION =
            KeyGeneratorEx.generateCaptureRequestKey(
                    "com.huawei.capture.metadata.JpegRotation", byte.class);
}
