/*
 * Looks up platform zoom-ratio keys by reflection, so the class still loads on platform builds
 * whose CaptureRequest or CameraCharacteristics lack those fields. On such builds the constant is
 * null, and callers must check it before use.
 */
package com.huawei.dmsdpdevice.camera.libdmsdpcamera.util.metadata;

import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureRequest;
import android.util.Range;

public class CaptureMetaDataCompatible {

    public static final CaptureRequest.Key<Float> CONTROL_ZOOM_RATIO =
            getCaptureRequestKey("CONTROL_ZOOM_RATIO");

    /**
     * Reads the public static field of that name; Field.get ignores its argument for a static
     * field, and a missing or inaccessible field returns null instead of throwing.
     */
    private static  <T> CaptureRequest.Key<T> getCaptureRequestKey(String keyName) {
        try {
            CaptureRequest.Key<T> key = (CaptureRequest.Key<T>) CaptureRequest.class
                    .getField(keyName).get(CaptureRequest.class);
            return key;
        } catch (NoSuchFieldException | IllegalAccessException e) {
            return null;
        }
    }

    public static final CameraCharacteristics.Key<Range<Float>> CONTROL_ZOOM_RATIO_RANGE =
            getCameraCharacteristicsKey("CONTROL_ZOOM_RATIO_RANGE");

    private static <T> CameraCharacteristics.Key<T> getCameraCharacteristicsKey(String keyName) {
        try {
            CameraCharacteristics.Key<T> key = (CameraCharacteristics.Key<T>) CameraCharacteristics.class
                    .getField(keyName).get(CameraCharacteristics.class);
            return key;
        } catch (NoSuchFieldException | IllegalAccessException e) {
            return null;
        }
    }
}
