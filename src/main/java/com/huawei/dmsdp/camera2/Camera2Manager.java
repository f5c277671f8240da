/*
 * Eager singleton whose construction forces RemoteCtrlManager to be created, which registers the
 * session-close listener when this class initializes.
 */
package com.huawei.dmsdp.camera2;

/**
 * 手表遥控相机模块的入口：创建时建立遥控管理，使其接收遥控会话的关闭事件
 */
public final class Camera2Manager {
    private static final Camera2Manager INSTANCE = new Camera2Manager();

    private Camera2Manager() {
        RemoteCtrlManager.getInstance();
    }

    public static Camera2Manager getInstance() {
        return INSTANCE;
    }
}
