/*
 * Turns each change of the camera sensor privacy toggle into a camera state event. The constructor
 * registers a PrivacyChangedListener for sensor 2 on the context's main executor. The listener
 * passes 238 when privacy turns on and 239 when it turns off to
 * AndroidCamera2Handler.processCameraStateEvent. One instance is kept in a static field and
 * created on the first getInstance call.
 */
package com.huawei.dmsdpdevice.camera;

import android.content.Context;

import com.huawei.android.hardware.SensorPrivacyChangedListenerEx;
import com.huawei.android.hardware.SensorPrivacyManagerEx;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.androidcamera.AndroidCamera2Handler;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.util.HwLog;

public class CameraPrivacyMonitor {

    public static final String TAG = "f";

    private static CameraPrivacyMonitor instance;

    private Context context;

    public SensorPrivacyManagerEx mSensorPrivacyManager;

    public boolean isFirstImageCheck = true;

    private CameraPrivacyMonitor(Context context) {
        this.context = context;

        mSensorPrivacyManager = new SensorPrivacyManagerEx(context);
        // sensor 2 is the camera sensor
        mSensorPrivacyManager.addSensorPrivacyListener(2, context.getMainExecutor(), new PrivacyChangedListener());
        HwLog.d(TAG, "init and add sensor privacy listener successful.");

    }

    public static CameraPrivacyMonitor getInstance(Context context) {
        // Only the first call's context is used; later calls return the existing instance and
        // ignore their argument.
        if (instance == null) {
            instance = new CameraPrivacyMonitor(context);
        }
        return instance;
    }

    final class PrivacyChangedListener extends SensorPrivacyChangedListenerEx {

        @Override
        public final void onSensorPrivacyChanged(int sensor, boolean enabled) {
            if (sensor == 2 && enabled) {
                HwLog.d(TAG, "Camera sensor privacy change to enabled, and camera is unavailable.");
                AndroidCamera2Handler.getInstance().processCameraStateEvent(238);
            }
            if (sensor == 2 && !enabled) {
                HwLog.d(TAG, "Camera sensor privacy change to disabled, and camera is available");
                AndroidCamera2Handler.getInstance().processCameraStateEvent(239);
            }
        }
    }

}
