/*
 * Receives native camera status and info updates, validates them, mirrors them into
 * NativeCameraCollector's cache, and forwards them to the IUpdateCameraHandler registered through
 * setCameraHandler, tagged as a native camera. Until a handler is registered, every update returns
 * -1, and so does any validation failure. Otherwise each update method returns the forwarded
 * handler's result.
 */
package com.huawei.dmsdpdevice.camera.libdmsdpcamera.nativecamera;

import com.json.core.JsonUtil;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.CameraHandler;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.interfaces.IUpdateCameraHandler;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.util.CameraBaseUtil;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.util.HwLog;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.util.abilities.CameraInfoItem;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.util.enumeration.CameraType;
import com.huawei.dmsdpsdk.DMSDPServiceStatus;

/**
 * Native相机处理类
 *
 */
public class NativeCameraHandler {
    private static final String TAG = NativeCameraHandler.class.getSimpleName();

    /**
     * Downstream receiver. It stays null until setCameraHandler runs, and the update methods
     * require it.
     */
    private IUpdateCameraHandler cameraHandler;

    /**
     * The holder class delays creating the single instance until getInstance first runs; JVM class
     * initialization makes that creation happen once.
     */
    static class SingletonHolder {
        private static final NativeCameraHandler INSTANCE = new NativeCameraHandler();

        private SingletonHolder() {
        }
    }

    public static NativeCameraHandler getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * 更新native相机状态
     *
     * @param cameraId 相机Id
     * @param status 相机状态
     */
    public int updateCameraStatus(String cameraId, int status) {
        if (cameraHandler == null) {
            HwLog.e(TAG, "Camera Handler is null");
            return -1;
        }
        if (CameraBaseUtil.isAnyStringNull(cameraId)) {
            HwLog.e(TAG, "the camera id is null");
            return -1;
        }
        // Integer codes with no matching status come back as null and are rejected with -1.
        DMSDPServiceStatus serviceStatus = DMSDPServiceStatus.fromValue(status);
        if (serviceStatus == null) {
            HwLog.e(TAG, "can not find corresponding status, status: " + status);
            return -1;
        }
        // An unplugged camera is removed from the cache before the receiver is notified, so later
        // lookups no longer find it.
        if (serviceStatus.equals(DMSDPServiceStatus.UNPLUG)) {
            NativeCameraCollector.deleteNativeCameraInfo(cameraId);
        }
        if (serviceStatus.equals(DMSDPServiceStatus.PLUGIN)) {
            // 重置校验信息
            CameraHandler.resetCameraChecked();
        }
        HwLog.d(TAG, "Camera status , status:" + status);
        return cameraHandler.updateCameraStatus(cameraId, serviceStatus, CameraType.CAMERA_NATIVE);
    }

    /**
     * 更新native 相机信息
     *
     * @param cameraId 相机Id
     * @param serviceInfo 相机信息
     */
    public int updateCameraInfo(String cameraId, String serviceInfo) {
        if (cameraHandler == null) {
            HwLog.e(TAG, "Camera Handler is null");
            return -1;
        }
        if (CameraBaseUtil.isAnyStringNull(cameraId, serviceInfo)) {
            HwLog.e(TAG, "The camera id or info is null");
            return -1;
        }
        HwLog.i(TAG, "update camera info, id: " + cameraId + ", info: " + serviceInfo);
        // 相机信息及feature转换为object
        CameraInfoItem cameraInfoItem = JsonUtil.fromJson(serviceInfo, CameraInfoItem.class);
        // A null parse result is rejected before anything is cached or forwarded.
        if (cameraInfoItem == null) {
            HwLog.e(TAG, "Can not parse service info string to object");
            return -1;
        }
        // The parsed item is cached before forwarding, replacing any entry stored under the same
        // id.
        NativeCameraCollector.addNativeCameraInfo(cameraId, cameraInfoItem);
        return cameraHandler.updateCameraInfo(cameraId, cameraInfoItem, CameraType.CAMERA_NATIVE);
    }

    public void setCameraHandler(IUpdateCameraHandler cameraHandler) {
        this.cameraHandler = cameraHandler;
    }
}
