package com.huawei.dmsdpdevice.camera.libdmsdpcamera;

import android.hardware.camera2.impl.CameraCaptureSessionImpl;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;

/**
 * Robolectric's capture session with the two calls that stop a running preview, which it leaves
 * to the real session's driver.
 */
@Implements(value = CameraCaptureSessionImpl.class, isInAndroidSdk = false)
public class ShadowCaptureSession extends ShadowCameraCaptureSessionImpl {
    @Implementation
    protected void stopRepeating() {
    }

    @Implementation
    protected void abortCaptures() {
    }
}
