package com.huawei.dmsdp.camera.oirstrategy;

import com.huawei.common.role.DeviceRole;
import com.huawei.dmsdp.camera.VirCameraStatListener;
import com.huawei.dmsdp.camera.util.DevSvrId;
import com.huawei.dmsdp.camera.util.RemoteDeviceState;
import com.huawei.dmsdp.session.jni.parameter.CameraRotationPara;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.util.VirCamMirrorType;

/**
 * 本机形态对应的旋转角度与镜像计算策略
 */
public interface PhoneStateStrategy {
    /**
     * 计算旋转角度
     *
     * @param devSvrId 设备和服务ID
     * @param localFacing 本地相机方向
     * @param remoteDeviceState 远程设备状态
     * @return 帧处理参数
     */
    VirCameraStatListener.FrameProcess computeDegree(DevSvrId devSvrId, DeviceRole localFacing,
            RemoteDeviceState remoteDeviceState);

    /**
     * 计算镜像类型
     *
     * @param localFacing 本地相机方向
     * @param remoteCameraFacing 远程相机方向
     * @return 旋转与镜像参数
     */
    CameraRotationPara computeMirrorType(DeviceRole localFacing, DeviceRole remoteCameraFacing);

    /**
     * 本地相机方向对应的镜像类型
     *
     * @param localFacing 本地相机方向
     * @return 镜像类型
     */
    VirCamMirrorType getLocalMirrorType(DeviceRole localFacing);

    /**
     * 远程相机方向对应的镜像类型
     *
     * @param remoteCameraFacing 远程相机方向
     * @return 镜像类型
     */
    VirCamMirrorType getRemoteMirrorType(DeviceRole remoteCameraFacing);
}
