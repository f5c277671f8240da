/*
 * Forwards the service's binder calls to the app's CaptureListener, which is held in a single
 * volatile field. Each method reads that field once into a local, so a concurrent clear() cannot
 * make the listener null between the check and the call. The calls that return nothing simply do
 * nothing once the listener is gone.
 */
package com.huawei.dmsdpsdk.localapp;

import android.util.Log;
import android.view.Surface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The binder the local camera app registers with DMSDPLocalAppService. Each call is handed to the
 * app's CaptureListener; after clear() the calls find no listener and answer empty or -1.
 */
public class IDeviceCallbackImpl extends IDeviceCallback.Stub {
    private static final String TAG = "IDeviceCallbackImpl";

    /**
     * Written by the constructor and clear(), and read by binder threads; volatile lets those
     * threads see a clear() without a lock.
     */
    private volatile CaptureListener captureListener;

    public IDeviceCallbackImpl(CaptureListener captureListener) {
        this.captureListener = captureListener;
    }

    public void clear() {
        captureListener = null;
    }

    @Override
    public List<DeviceInfo> getDeviceInfo() {
        CaptureListener listener = captureListener;
        if (listener == null) {
            Log.e(TAG, "getDeviceInfo: listener is null");
            return new ArrayList<>();
        }
        return listener.getDeviceInfo();
    }

    @Override
    public Map<String, CameraInfo> getCameraInfo(String deviceId) {
        CaptureListener listener = captureListener;
        if (listener == null) {
            Log.e(TAG, "getCameraInfo: listener is null");
            return new HashMap<>();
        }
        return listener.getCameraInfo(deviceId);
    }

    @Override
    public void checkPermissionOnCallback(int result) {
        CaptureListener listener = captureListener;
        if (listener != null) {
            // With no listener the permission result is dropped, and there is no return value to
            // signal that it was lost.
            listener.checkPermissionOnCallback(result);
        }
    }

    @Override
    public int startCaptureVideo(Surface surface, String cameraId) {
        CaptureListener listener = captureListener;
        if (listener == null) {
            // -1 is the only answer this class makes up; any other value, negative ones included,
            // comes from the listener unchanged.
            return -1;
        }
        // The listener takes the camera id first and the surface second, the reverse of this
        // method's order.
        return listener.startCaptureVideo(cameraId, surface);
    }

    @Override
    public int stopCaptureVideo(String cameraId) {
        CaptureListener listener = captureListener;
        if (listener == null) {
            return -1;
        }
        return listener.stopCaptureVideo(cameraId);
    }

    @Override
    public int notifyUnbindMSDPService() {
        CaptureListener listener = captureListener;
        if (listener == null) {
            return -1;
        }
        return listener.notifyUnbindMSDPService();
    }

    @Override
    public CameraParameters getCameraParameters(String cameraId) {
        CaptureListener listener = captureListener;
        if (listener == null) {
            // Unlike the int calls, a missing listener yields null here, so callers must test for
            // null rather than -1.
            return null;
        }
        return listener.getCameraParameters(cameraId);
    }
}
