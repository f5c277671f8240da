package com.huawei.dmsdpdevice.camera.libdmsdpcamera.interfaces;

import com.huawei.dmsdpdevice.camera.libdmsdpcamera.util.abilities.CameraInfoItem;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.util.enumeration.CameraType;
import com.huawei.dmsdpsdk.DMSDPServiceStatus;

/**
 * 更新相机接口定义
 *
 */
public interface IUpdateCameraHandler {
    /**
     * 更新相机状态
     *
     * @param cameraId 相机id
     * @param status 相机状态
     * @param type 相机类型
     * @return 更新状态
     */
    int updateCameraStatus(String cameraId, DMSDPServiceStatus status, CameraType type);

    /**
     * 更新相机信息接口
     *
     * @param cameraId 相机id
     * @param info 相机信息
     * @param type 相机类型
     * @return 更新状态
     */
    int updateCameraInfo(String cameraId, CameraInfoItem info, CameraType type);

    /**
     * 更新相机feature信息
     *
     * @param id feature id
     * @param textData 更新信息
     * @return 更新状态
     */
    int updateCameraFeature(int id, byte[] textData);
}
