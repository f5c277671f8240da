/*
 * Scene the sink is used in: distributed camera, its controller, or another scene.
 */
package com.huawei.dmsdpdevice.camera.libdmsdpcamera.util.enumeration;

public enum SinkUsingScene {
    OTHER_SCENE,
    DISTRIBUTE_CAMERA,
    DISTRIBUTE_CAMERA_CONTROLLER
}
