/*
 * Default phone strategy in which the front camera needs a horizontal mirror. Rotation and mirror
 * parameters are computed by the shared VirCameraStatListener and VirCameraStatAdapter singletons,
 * and only the facing-to-mirror mapping is decided here. OutsideFolderIntegrationPhone overrides
 * just the local mapping and inherits everything else.
 */
package com.huawei.dmsdp.camera.oirstrategy;

import com.huawei.common.role.DeviceRole;
import com.huawei.dmsdp.camera.VirCameraStatAdapter;
import com.huawei.dmsdp.camera.VirCameraStatListener;
import com.huawei.dmsdp.camera.util.DevSvrId;
import com.huawei.dmsdp.camera.util.RemoteDeviceState;
import com.huawei.dmsdp.session.jni.parameter.CameraRotationPara;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.util.VirCamMirrorType;

/**
 * 普通手机：前置摄像头水平镜像，后置不镜像
 */
public class CommonStatePhone implements PhoneStateStrategy {
    @Override
    public VirCameraStatListener.FrameProcess computeDegree(DevSvrId devSvrId, DeviceRole localFacing,
            RemoteDeviceState remoteDeviceState) {
        return VirCameraStatListener.getInstance().prepareComputeFrameProcess(devSvrId, localFacing,
                remoteDeviceState);
    }

    @Override
    public CameraRotationPara computeMirrorType(DeviceRole localFacing, DeviceRole remoteCameraFacing) {
        return VirCameraStatAdapter.getInstance().computeCommonMirror(localFacing, remoteCameraFacing);
    }

    @Override
    public VirCamMirrorType getLocalMirrorType(DeviceRole localFacing) {
        // Only FRONT maps to NORMAL_MIRROR; every other role, including the FREE default, yields
        // NO_MIRROR.
        return localFacing == DeviceRole.FRONT ? VirCamMirrorType.NORMAL_MIRROR : VirCamMirrorType.NO_MIRROR;
    }

    @Override
    public VirCamMirrorType getRemoteMirrorType(DeviceRole remoteCameraFacing) {
        return remoteCameraFacing == DeviceRole.FRONT ? VirCamMirrorType.NORMAL_MIRROR : VirCamMirrorType.NO_MIRROR;
    }
}
