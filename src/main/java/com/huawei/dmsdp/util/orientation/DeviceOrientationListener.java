/*
 * Turns raw device rotation angles into one of four Degree buckets and reports a bucket to the
 * VirCameraStatListener singleton only when it differs from the last one reported. The enable and
 * disable overrides keep the public enabled flag in step with whether the listener is registered.
 * onOrientationChanged both logs each reading and remembers the bucket it last pushed in
 * currentDegree.
 */
package com.huawei.dmsdp.util.orientation;

import android.content.Context;
import android.view.OrientationEventListener;

import com.huawei.common.util.DmsdpLog;
import com.huawei.dmsdp.camera.VirCameraStatListener;
import com.huawei.dmsdpdevice.camera.Degree;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * orientation listener.
 *
 */
public final class DeviceOrientationListener extends OrientationEventListener {
    /**
     * Indicates whether the dms listener is enabled.
     */
    public AtomicBoolean enabled = new AtomicBoolean(false);

    /**
     * Last bucket pushed; it starts as null, so the first known reading always differs from it and
     * is reported.
     */
    private Degree currentDegree = null;

    /**
     * dms listener constructor.
     *
     * @param context context.
     */
    public DeviceOrientationListener(Context context) {
        super(context);
    }

    @Override
    public final void enable() {
        super.enable();
        // Set after super.enable(), so enabled turns true only once registration has been
        // requested; disable() clears it the same way.
        enabled.set(true);
    }

    @Override
    public final void disable() {
        super.disable();
        enabled.set(false);
    }

    @Override
    public final void onOrientationChanged(int degree) {
        // Android reports ORIENTATION_UNKNOWN when the device lies close to flat; such readings
        // are dropped and the last bucket stays in force.
        if (degree == ORIENTATION_UNKNOWN) {
            return;
        } else {
            DmsdpLog.logInfo("DMSDPOrientationEventListener", "local dev ori degree: " + degree);
            // Neighbouring ranges share their end points and the first matching branch wins, so
            // 315 and 45 give DEGREE_0, 225 gives DEGREE_270 and 135 gives DEGREE_180.
            if ((degree >= 315 && degree <= 360) || (degree >= 0 && degree <= 45)) {
                // Only a change of bucket reaches the camera listener, so readings that stay
                // inside one range cause no repeated calls.
                if (currentDegree != Degree.DEGREE_0) {
                    DmsdpLog.logInfo("DMSDPOrientationEventListener", "Set local dev degree: " + Degree.DEGREE_0
                        .name());
                    VirCameraStatListener.getInstance().setLocalDevDegree(Degree.DEGREE_0);
                    currentDegree = Degree.DEGREE_0;
                }
            } else if (degree >= 225 && degree <= 315) {
                if (currentDegree != Degree.DEGREE_270) {
                    DmsdpLog.logInfo("DMSDPOrientationEventListener", "Set local dev degree: "
                        + Degree.DEGREE_270.name());
                    VirCameraStatListener.getInstance().setLocalDevDegree(Degree.DEGREE_270);
                    currentDegree = Degree.DEGREE_270;
                }
            } else if (degree <= 225 && degree >= 135) {
                if (currentDegree != Degree.DEGREE_180) {
                    DmsdpLog.logInfo("DMSDPOrientationEventListener", "Set local dev degree: "
                        + Degree.DEGREE_180.name());
                    VirCameraStatListener.getInstance().setLocalDevDegree(Degree.DEGREE_180);
                    currentDegree = Degree.DEGREE_180;
                }
            } else if (degree <= 135 && degree >= 45) {
                if (currentDegree != Degree.DEGREE_90) {
                    DmsdpLog.logInfo("DMSDPOrientationEventListener", "Set local dev degree: " + Degree.DEGREE_90
                        .name());
                    VirCameraStatListener.getInstance().setLocalDevDegree(Degree.DEGREE_90);
                    currentDegree = Degree.DEGREE_90;
                }
            }
        }
    }
}
