/*
 * Defines the callback through which camera service preemption events are delivered as a
 * DMSDPServiceStatus.
 */
package com.huawei.dmsdpdevice.camera.libdmsdpcamera.interfaces;

import com.huawei.dmsdpsdk.DMSDPServiceStatus;

public interface CameraPreemptionListener {
    /**
     * 监听相机服务抢占的事件，在该回调方法中监听相机多路应用抢占
     *
     * @param event: 事件类型
     */
    void onEvent(DMSDPServiceStatus event);
}
