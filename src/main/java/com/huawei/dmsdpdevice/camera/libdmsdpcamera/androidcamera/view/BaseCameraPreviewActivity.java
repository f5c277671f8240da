package com.huawei.dmsdpdevice.camera.libdmsdpcamera.androidcamera.view;

import android.app.Activity;
import android.graphics.SurfaceTexture;

import com.huawei.dmsdpdevice.camera.libdmsdpcamera.androidcamera.controller.CameraFlashController;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.androidcamera.controller.CameraZoomController;

/**
 * The sink's camera preview screen: gives the camera manager the surface to draw the preview on,
 * and the zoom and flash controls that follow the remote's settings (none unless the screen has
 * them).
 */
public abstract class BaseCameraPreviewActivity extends Activity {
    public abstract SurfaceTexture getSurfaceTexture();

    public CameraZoomController getZoomController() {
        return null;
    }

    public CameraFlashController getFlashController() {
        return null;
    }
}
