/*
 * Mutable per-service settings for one virtual camera, exposed only through plain getters and
 * setters with no validation or synchronization.
 */
package com.huawei.dmsdp.camera.util;

import com.huawei.dmsdpsdk.DMSDPConfig;

/**
 * 单个虚拟相机服务的配置：默认方向、是否自动旋转、是否镜像与帧处理策略
 */
public class VirCamSvrCfg {
    /**
     * The phone and device default orientations both start as AUTOROTATION until they are set.
     */
    private DMSDPConfig.DeviceOri phoneDefOri = DMSDPConfig.DeviceOri.AUTOROTATION;

    private DMSDPConfig.DeviceOri deviceDefOri = DMSDPConfig.DeviceOri.AUTOROTATION;

    /**
     * Automatic orientation change and mirroring both default to false.
     */
    private boolean isAutoChangeOri = false;

    private boolean isMirror = false;

    /**
     * Frame processing defaults to FULL_CONTENT. A setter given null stores null, so readers then
     * see null instead of this default.
     */
    private DMSDPConfig.FrameProcessStratgy frmProcStratgy = DMSDPConfig.FrameProcessStratgy.FULL_CONTENT;

    public DMSDPConfig.DeviceOri getPhoneDefOri() {
        return phoneDefOri;
    }

    public void setPhoneDefOri(DMSDPConfig.DeviceOri phoneDefOri) {
        this.phoneDefOri = phoneDefOri;
    }

    public DMSDPConfig.DeviceOri getDeviceDefOri() {
        return deviceDefOri;
    }

    public void setDeviceDefOri(DMSDPConfig.DeviceOri deviceDefOri) {
        this.deviceDefOri = deviceDefOri;
    }

    public boolean isAutoChangeOri() {
        return isAutoChangeOri;
    }

    public void setAutoChangeOri(boolean isAutoChangeOri) {
        this.isAutoChangeOri = isAutoChangeOri;
    }

    public boolean isMirror() {
        return isMirror;
    }

    public void setMirror(boolean isMirror) {
        this.isMirror = isMirror;
    }

    public DMSDPConfig.FrameProcessStratgy getFrmProcStratgy() {
        return frmProcStratgy;
    }

    public void setFrmProcStratgy(DMSDPConfig.FrameProcessStratgy frmProcStratgy) {
        this.frmProcStratgy = frmProcStratgy;
    }
}
