/*
 * Keeps the rotation, mirror parameters and remote mirroring of CommonStatePhone, but mirrors the
 * local front camera vertically; other roles stay unmirrored.
 */
package com.huawei.dmsdp.camera.oirstrategy;

import com.huawei.common.role.DeviceRole;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.util.VirCamMirrorType;

/**
 * 外折屏摄像头整合手机：同一组摄像头翻转后作前置使用，前置画面为垂直镜像
 */
public class OutsideFolderIntegrationPhone extends CommonStatePhone {
    @Override
    public VirCamMirrorType getLocalMirrorType(DeviceRole localFacing) {
        return localFacing == DeviceRole.FRONT ? VirCamMirrorType.VERTICAL_MIRROR : VirCamMirrorType.NO_MIRROR;
    }
}
