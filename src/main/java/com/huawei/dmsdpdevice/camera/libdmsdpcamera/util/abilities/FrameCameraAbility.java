/*
 * Extends CameraAbility with the list of frame formats the camera supports, starting as an empty
 * list.
 */
package com.huawei.dmsdpdevice.camera.libdmsdpcamera.util.abilities;

import com.huawei.dmsdpdevice.camera.libdmsdpcamera.util.enumeration.CameraFrameType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class FrameCameraAbility extends CameraAbility implements Serializable {

    private static final long serialVersionUID = 8074374734758728112L;

    /**
     * Package-private, so same-package code can touch it directly; the getter returns this same
     * list, and the setter keeps the given one, null included.
     */
    List<CameraFrameType> supportFormats = new ArrayList<>();

    public List<CameraFrameType> getSupportFormats() {
        return supportFormats;
    }

    public void setSupportFormats(List<CameraFrameType> supportFormats) {
        this.supportFormats = supportFormats;
    }

}
