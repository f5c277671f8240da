/*
 * Turns raw orientation angles into one of four Degree buckets and sends a degree to
 * CameraStateManager only when the bucket changes. CameraStateManager.start creates and enables
 * it, and stop disables it.
 */
package com.huawei.dmsdpdevice.camera;

import android.content.Context;
import android.view.OrientationEventListener;

import com.huawei.common.util.DmsdpLog;

public final class DeviceOrientationListener extends OrientationEventListener {
    /**
     * Null until the first valid reading, so that reading always sends a degree.
     */
    private Degree lastDegree = null;

    public DeviceOrientationListener(Context context) {
        super(context);
        DmsdpLog.logInfo("DeviceOrientationListener", "Init Device Orientation Listener");
    }

    @Override
    public final void onOrientationChanged(int orientation) {
        // -1 is OrientationEventListener's unknown orientation; it is skipped and lastDegree keeps
        // its value.
        if (orientation != -1) {
            // A boundary shared by two ranges goes to the earlier branch: 45 lands in DEGREE_0,
            // 135 in DEGREE_90, 225 in DEGREE_180 and 315 in DEGREE_0. A reading of 300 sends
            // DEGREE_270.
            if ((orientation >= 315 && orientation <= 360) || (orientation >= 0 && orientation <= 45)) {
                if (this.lastDegree != Degree.DEGREE_0) {
                    DmsdpLog.logInfo("DeviceOrientationListener", "Set device degree: " + Degree.DEGREE_0.name());
                    CameraStateManager.getInstance().setDegree(Degree.DEGREE_0);
                    this.lastDegree = Degree.DEGREE_0;
                }
            } else if (orientation >= 45 && orientation <= 135) {
                if (this.lastDegree != Degree.DEGREE_90) {
                    DmsdpLog.logInfo("DeviceOrientationListener", "Set device degree: " + Degree.DEGREE_90.name());
                    CameraStateManager.getInstance().setDegree(Degree.DEGREE_90);
                    this.lastDegree = Degree.DEGREE_90;
                }
            } else if (orientation >= 135 && orientation <= 225) {
                if (this.lastDegree != Degree.DEGREE_180) {
                    DmsdpLog.logInfo("DeviceOrientationListener", "Set device degree: " + Degree.DEGREE_180.name());
                    CameraStateManager.getInstance().setDegree(Degree.DEGREE_180);
                    this.lastDegree = Degree.DEGREE_180;
                }
            } else if (orientation >= 225 && orientation <= 315 && this.lastDegree != Degree.DEGREE_270) {
                DmsdpLog.logInfo("DeviceOrientationListener", "Set device degree: " + Degree.DEGREE_270.name());
                CameraStateManager.getInstance().setDegree(Degree.DEGREE_270);
                this.lastDegree = Degree.DEGREE_270;
            }
        }
    }
}
