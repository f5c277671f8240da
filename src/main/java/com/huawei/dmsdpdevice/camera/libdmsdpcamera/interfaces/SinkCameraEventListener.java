package com.huawei.dmsdpdevice.camera.libdmsdpcamera.interfaces;

/**
 * Receives sink-side camera state changes as raw integer event codes.
 */
public interface SinkCameraEventListener {
    /**
     * Sink 相机事件回调；
     *
     * @param event 相机事件状态
     */
    void onCameraStateEvent(int event);
}
