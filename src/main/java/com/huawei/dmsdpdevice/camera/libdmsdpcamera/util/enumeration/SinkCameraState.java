/*
 * States of the sink-side camera: idle, opening, opened or closed, plus the reasons a session can
 * stop.
 */
package com.huawei.dmsdpdevice.camera.libdmsdpcamera.util.enumeration;

public enum SinkCameraState {
    IDLE,
    OPENED,
    CLOSED,
    STOP_BTN_CLICK,
    STOP_ACCESS_PERMISSION,
    STOP_FROM_RECENT,
    GRAB_BY_OTHER_APP,
    STOP_SERVICE_BY_SOURCE,
    DISCONNECT_DEVICE_BY_SOURCE,
    SENT_STOP_MSG_TO_SOURCE,
    P2P_LINK_ABNORMAL,
    OPENING
}
