/*
 * Holds rotation, mirror, virtual camera type, context flag and frame-handling values as a plain
 * mutable bean. The USE_* constants are distinct single-bit masks (0x01, 0x02, 0x04, 0x08), so
 * they can be combined with OR and tested with AND. The bean itself neither checks nor applies
 * them.
 */
package com.huawei.dmsdpdevice.camera.libdmsdpcamera.util;

public class CameraRotationPara {
    /**
     * 镜像标志位
     */
    public static final int USE_NEEDMIRROR = 0x02;

    /**
     * 虚拟相机类型标志位
     */
    public static final int USE_VIRCAM_TYPE = 0x08;

    /**
     * 帧数据处理策略标志位
     */
    public static final int USE_FRM_STRATEGY = 0x04;

    /**
     * 旋转标志位
     */
    public static final int USE_ROTATION = 0x01;

    private int mirrorType;

    private int rotation;

    private int virCamType;

    private int cxtFlg;

    private int frmDealStrategy;

    /**
     * 获取相机镜像类型
     * @return 镜像类型
     */
    public int getMirrorType() {
        return mirrorType;
    }

    /**
     * 设置相机镜像类型
     * @param mirrorType 镜像类型
     */
    public void setMirrorType(int mirrorType) {
        this.mirrorType = mirrorType;
    }

    public int getRotation() {
        return rotation;
    }

    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    public int getVirCamType() {
        return virCamType;
    }

    public void setVirCamType(int virCamType) {
        this.virCamType = virCamType;
    }

    public int getCxtFlg() {
        return cxtFlg;
    }

    public void setCxtFlg(int cxtFlg) {
        this.cxtFlg = cxtFlg;
    }

    public int getFrmDealStrategy() {
        return frmDealStrategy;
    }

    /**
     * The setter name differs from its getter, getFrmDealStrategy, but both use the same field.
     */
    public void setFrmProcessStrategy(int frmDealStrategy) {
        this.frmDealStrategy = frmDealStrategy;
    }
}
