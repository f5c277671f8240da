/*
 * Lists a virtual camera's mirroring modes, each with a fixed int code of 0, 1 or 2 read through
 * getType.
 */
package com.huawei.dmsdpdevice.camera.libdmsdpcamera.util;

/**
 * 虚拟相机镜像枚举类型
 */
public enum VirCamMirrorType
{
    /** 不镜像 */
    NO_MIRROR(0),
    /** 普通镜像 */
    NORMAL_MIRROR(1),
    /** 垂直镜像 */
    VERTICAL_MIRROR(2);

    private int type;

    VirCamMirrorType(int typeVal)
    {
        this.type = typeVal;
    }

    /**
     * Returns the explicit code, not ordinal(). The two match now, but reordering the constants
     * would change only ordinal().
     */
    public final int getType()
    {
        return this.type;
    }
}
