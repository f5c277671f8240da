/*
 * Serializable description of one camera: an id, three opaque metadata byte arrays, frame and
 * stream ability objects, and a map of extra string entries. The byte-array accessors copy on the
 * way in and out, so no caller shares a stored array. The id, abilities and map are stored and
 * returned by reference.
 */
package com.huawei.dmsdpdevice.camera.libdmsdpcamera.util.abilities;

import com.huawei.dmsdpsdk.util.Util;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class CameraInfoItem implements Serializable {
    private static final long serialVersionUID = 2358223487329306653L;

    public static final String CAMERA_ID_PREFIX = "Camera_";

    private String id = "";

    /**
     * Starts empty, and this and the other two metadata arrays change only when a setter receives
     * a non-null array, so passing null keeps the previous contents.
     */
    private byte[] characteristicMeta = new byte[0];

    private byte[] captureRequestMeta = new byte[0];

    private byte[] vendorTransforMeta = new byte[0];

    private FrameCameraAbility frameAbility = new FrameCameraAbility();

    private StreamCameraAbility streamAbility = new StreamCameraAbility();

    private Map<String, String> extendInfos = new HashMap<>();

    /**
     * Allocates a new array of the stored length and fills it from the field, so writes to the
     * result never reach this object; a null field yields an empty array.
     */
    public byte[] getCharacteristicMeta() {
        if (characteristicMeta == null) {
            return new byte[0];
        }

        byte[] result = new byte[characteristicMeta.length];
        Util.arraycopy(characteristicMeta, 0, result, 0, characteristicMeta.length);
        return result;
    }

    /**
     * Ignores null; otherwise allocates a new array of the same length and fills it, so later
     * changes to the caller's array are not seen here.
     */
    public void setCharacteristicMeta(byte[] characteristicMeta) {
        if (characteristicMeta == null) {
            return;
        }

        this.characteristicMeta = new byte[characteristicMeta.length];
        Util.arraycopy(characteristicMeta, 0, this.characteristicMeta, 0, characteristicMeta.length);
    }

    public byte[] getCaptureRequestMeta() {
        if (captureRequestMeta == null) {
            return new byte[0];
        }

        byte[] result = new byte[captureRequestMeta.length];
        Util.arraycopy(captureRequestMeta, 0, result, 0, captureRequestMeta.length);
        return result;
    }

    public void setCaptureRequestMeta(byte[] captureRequestMeta) {
        if (captureRequestMeta == null) {
            return;
        }

        this.captureRequestMeta = new byte[captureRequestMeta.length];
        Util.arraycopy(captureRequestMeta, 0, this.captureRequestMeta, 0, captureRequestMeta.length);
    }

    public byte[] getVendorTransforMeta() {
        if (vendorTransforMeta == null) {
            return new byte[0];
        }

        byte[] result = new byte[vendorTransforMeta.length];
        Util.arraycopy(vendorTransforMeta, 0, result, 0, vendorTransforMeta.length);
        return result;
    }

    public void setVendorTransforMeta(byte[] vendorTransforMeta) {
        if (vendorTransforMeta == null) {
            return;
        }

        this.vendorTransforMeta = new byte[vendorTransforMeta.length];
        Util.arraycopy(vendorTransforMeta, 0, this.vendorTransforMeta, 0, vendorTransforMeta.length);
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public FrameCameraAbility getFrameAbility() {
        return frameAbility;
    }

    public void setFrameAbility(FrameCameraAbility frameAbility) {
        this.frameAbility = frameAbility;
    }

    public StreamCameraAbility getStreamAbility() {
        return streamAbility;
    }

    public void setStreamAbility(StreamCameraAbility streamAbility) {
        this.streamAbility = streamAbility;
    }

    /**
     * Returns the live map, so entries the caller adds change this object; setExtendInfos likewise
     * keeps the passed map itself, null included.
     */
    public Map<String, String> getExtendInfos() {
        return extendInfos;
    }

    public void setExtendInfos(Map<String, String> extendInfos) {
        this.extendInfos = extendInfos;
    }
}
