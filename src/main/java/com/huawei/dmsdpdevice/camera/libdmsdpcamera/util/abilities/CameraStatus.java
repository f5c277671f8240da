/*
 * Pairs a camera id, and optionally its CameraParam, with an OPEN or CLOSE operation; a
 * constructor sets every field once, and afterwards they are only read.
 */
package com.huawei.dmsdpdevice.camera.libdmsdpcamera.util.abilities;

public class CameraStatus {


    private String cameraId;


    private CameraParam cameraParam;


    private CameraOperateType operateType;


    /**
     * Takes the id from the param; with a null param the id stays null and getCameraParam returns
     * null.
     */
    public CameraStatus(CameraParam cameraPrarm, CameraOperateType operateType) {
        this.cameraParam = cameraPrarm;
        this.operateType = operateType;
        if (cameraPrarm != null) {
            this.cameraId = cameraPrarm.getId();
        }
    }
    public CameraStatus(String cameraId, CameraOperateType operateType) {
        this.cameraId = cameraId;
        this.operateType = operateType;
    }

    public String getCameraId() {
        return cameraId;
    }

    public CameraParam getCameraParam() {
        return cameraParam;
    }

    public CameraOperateType getOperateType() {
        return operateType;
    }

    public enum CameraOperateType {
        OPEN,
        CLOSE,
    }
}
