package com.huawei.dmsdp.session.jni.parameter;

/**
 * 设置虚拟设备的旋转角度和镜像参数
 */
public class CameraRotationPara {
    /**
     * 旋转角度
     */
    public static final int USE_ROTATION = 0x0001;

    /**
     * 镜像
     */
    public static final int USE_NEEDMIRROR = 0x0002;

    /**
     * 虚拟相机的类型
     */
    public static final int USE_VIRCAM_TYPE = 0x0008;

    /**
     * 帧处理策略
     */
    public static final int USE_FRM_STRATEGY = 0x0004;

    /**
     * 位图标识，标记哪些属性有效
     */
    private int cxtFlg;

    /**
     * 旋转角度
     */
    private int rotation;

    /**
     * 镜像类型
     */
    private int mirrorType;

    /**
     * 虚拟相机类型
     */
    private int virCamType;

    /**
     * 帧处理策略
     */
    private int frmDealStrategy;

    /**
     * getRotation
     *
     * @return rotation
     */
    public int getRotation() {
        return rotation;
    }

    /**
     * setRotation
     *
     * @param rotation rotation
     */
    public void setRotation(int rotation) {
        // Setting a value does not mark it valid on its own. The matching USE_ bit must also be
        // set in cxtFlg.
        this.rotation = rotation;
    }

    /**
     * getMirrorType
     *
     * @return mirrorType
     */
    public int getMirrorType() {
        return mirrorType;
    }

    /**
     * setMirrorType
     *
     * @param mirrorType mirrorType
     */
    public void setMirrorType(int mirrorType) {
        this.mirrorType = mirrorType;
    }

    /**
     * getVirCamType
     *
     * @return int
     */
    public int getVirCamType() {
        return virCamType;
    }

    /**
     * setVirCamType
     *
     * @param virCamType virCamType
     */
    public void setVirCamType(int virCamType) {
        this.virCamType = virCamType;
    }

    /**
     * getFrmDealStrategy
     *
     * @return frmDealStrategy
     */
    public int getFrmDealStrategy() {
        return frmDealStrategy;
    }

    /**
     * setFrmProcessStrategy
     *
     * @param frmProcessStrategy frmProcessStrategy
     */
    public void setFrmProcessStrategy(int frmProcessStrategy) {
        // This writes frmDealStrategy, the same field that getFrmDealStrategy reads, despite the
        // different method name.
        this.frmDealStrategy = frmProcessStrategy;
    }

    /**
     * getCxtFlg
     *
     * @return int
     */
    public int getCxtFlg() {
        return cxtFlg;
    }

    /**
     * 设置标志位
     *
     * @param cxtFlg cxtFlg
     */
    public void setCxtFlg(int cxtFlg) {
        // This replaces the whole mask. Nothing here merges bits. Combine the USE_ constants
        // before calling, for example USE_ROTATION | USE_NEEDMIRROR = 0x0003 marks rotation and
        // mirror as set, while the virtual camera type and frame strategy stay unmarked.
        this.cxtFlg = cxtFlg;
    }
}
