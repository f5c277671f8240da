/*
 * Callbacks a local app implements so that device and camera information can be queried, video
 * capture started and stopped by camera id or into a Surface, and camera parameters set or read.
 * HWThirdAdpterEngine.init passes this listener on to IDeviceCallbackImpl.
 */
package com.huawei.dmsdpsdk.localapp;

import android.view.Surface;

import java.util.HashMap;
import java.util.List;

public interface CaptureListener {
    List<DeviceInfo> getDeviceInfo();

    HashMap<String, CameraInfo> getCameraInfo(String cameraId);

    void checkPermissionOnCallback(int permission);

    int startCaptureVideo(String cameraId);

    int stopCaptureVideo(String cameraId);

    int notifyUnbindMSDPService();

    int setCameraParameters(CameraParameters cameraParameters);

    CameraParameters getCameraParameters(String cameraId);

    int startCaptureVideo(final String cameraId, final Surface surface);

}
