/*
 * Maps each supported encoded stream type, such as H264 or H265, to a CameraAbility; being a map,
 * it holds at most one ability per type.
 */
package com.huawei.dmsdpdevice.camera.libdmsdpcamera.util.abilities;

import com.huawei.dmsdpdevice.camera.libdmsdpcamera.util.enumeration.CameraStreamType;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class StreamCameraAbility implements Serializable {

    private static final long serialVersionUID = -7001111797412797256L;

    private Map<CameraStreamType, CameraAbility> supportStreamTypes = new HashMap<>();

    /**
     * Returns the live map, so entries the caller puts change this object.
     */
    public Map<CameraStreamType, CameraAbility> getSupportStreamTypes() {
        return supportStreamTypes;
    }

    public void setSupportStreamTypes(Map<CameraStreamType, CameraAbility> supportStreamTypes) {
        this.supportStreamTypes = supportStreamTypes;
    }
}
