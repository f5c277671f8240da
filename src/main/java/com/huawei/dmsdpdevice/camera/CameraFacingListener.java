/*
 * Holds the camera id, availability callback, callback thread and context that
 * CameraStateManager.start fills in and stop tears down, and turns a back/front flag into a facing
 * role sent through CameraStateManager.
 */
package com.huawei.dmsdpdevice.camera;

import android.content.Context;
import android.hardware.camera2.CameraManager;
import android.os.HandlerThread;

import com.huawei.common.role.DeviceRole;

public final class CameraFacingListener {
    /**
     * Reset to empty by start and later set to the id of the last camera seen busy, so that only
     * that id's availability event resets facing to FREE.
     */
    public String cameraId;
    CameraManager.AvailabilityCallback availabilityCallback;
    HandlerThread callbackThread;
    Context context;

    public static final class SingletonHolder {
        private static final CameraFacingListener instance = new CameraFacingListener();

        public static CameraFacingListener getInstance() {
            return instance;
        }
    }

    public static void applyFacing(boolean isBack) {
        if (isBack) {
            CameraStateManager.getInstance().setFacing(DeviceRole.BACKEND);
        } else {
            CameraStateManager.getInstance().setFacing(DeviceRole.FRONT);
        }
    }
}
