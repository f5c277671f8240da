/*
 * Chooses frame rotation and mirror for each remote orientation named in a method, given the local
 * Degree. On two property-gated paths it also changes the service's max-screen-fill strategy
 * through VirCameraManager. The roles flip compared with CptStrategyForLocBackFactory: front
 * tables use the name's number minus the degree and keep 180 as a plain rotation. Back tables use
 * the degree minus that number and write a 180 difference as 0 plus VERTICAL_MIRROR. The two
 * private crop helpers map a CameraLocation to a MaxScreenFillStratgy value and log it. They run
 * after the rotation is set, from the DEGREE_270 cases of frontRemoteDevDegree0 and
 * frontRemoteDevDegree180, and isNeedAdapt picks which one runs.
 */
package com.huawei.dmsdp.camera.factory;

import com.huawei.common.util.DmsdpLog;
import com.huawei.dmsdp.camera.VirCameraManager;
import com.huawei.dmsdp.camera.VirCameraStatListener;
import com.huawei.dmsdpsdk.camera.CameraLocation;
import com.huawei.dmsdp.camera.util.DevSvrId;
import com.huawei.dmsdpdevice.camera.Degree;
import com.huawei.dmsdp.camera.util.MaxScreenFillStratgy;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.util.VirCamMirrorType;

/**
 * strategy for local front factory
 */
public class CptStrategyForLocFrontFactory {
    /**
     * Log tag for the crop helpers' messages.
     */
    private static final String TAG = "CptStrategyForLocFrontFactory";

    /**
     * location is read only on the DEGREE_270 path with the property at "-1" and no adaptation
     * needed, so on other paths any location, even null, passes without a switch on it.
     */
    public static void frontRemoteDevDegree0(DevSvrId svrId, Degree degree,
            VirCameraStatListener.FrameProcess process, CameraLocation location) {
        switch (degree) {
            case DEGREE_0:
                process.setRotateDegree(0);
                return;
            case DEGREE_90:
                // Property "-1" gives 0 minus 90, stored as 270; any other value writes 180
                // instead.
                if (VirCameraStatListener.getHwOSDPropertyValue().equals("-1")) {
                    process.setRotateDegree(270);
                } else {
                    process.setRotateDegree(180);
                }
                return;
            case DEGREE_180:
                process.setRotateDegree(180);
                return;
            case DEGREE_270:
                // The rotation of 90 is set first, then the crop strategy changes only if
                // isNeedAdapt() is false; with the property not "-1", neither rotation nor crop
                // changes.
                if (VirCameraStatListener.getHwOSDPropertyValue().equals("-1")) {
                    process.setRotateDegree(90);
                    if (!VirCameraStatListener.getInstance().isNeedAdapt()) {
                        cropStrategyForNoNeedAdapt(location, svrId);
                    }
                }
                return;
            default:
                // Do nothing
                return;
        }
    }

    /**
     * 90 minus the degree: DEGREE_180 gives -90, stored as 270, and DEGREE_270 gives -180, kept as
     * rotation 180 with no mirror.
     */
    public static void frontRemoteDevDegree90(DevSvrId svrId, Degree degree,
            VirCameraStatListener.FrameProcess process) {
        switch (degree) {
            case DEGREE_0:
                process.setRotateDegree(90);
                return;
            case DEGREE_90:
                process.setRotateDegree(0);
                return;
            case DEGREE_180:
                process.setRotateDegree(270);
                return;
            case DEGREE_270:
                process.setRotateDegree(180);
                return;
            default:
                // Do nothing
                return;
        }
    }

    /**
     * The property gates DEGREE_90 and DEGREE_270; DEGREE_0 writes the full 180 as a rotation
     * rather than a mirror.
     */
    public static void frontRemoteDevDegree180(DevSvrId svrId, Degree degree,
            VirCameraStatListener.FrameProcess process, CameraLocation location) {
        switch (degree) {
            case DEGREE_0:
                process.setRotateDegree(180);
                return;
            case DEGREE_90:
                if (VirCameraStatListener.getHwOSDPropertyValue().equals("-1")) {
                    process.setRotateDegree(90);
                }
                return;
            case DEGREE_180:
                process.setRotateDegree(0);
                return;
            case DEGREE_270:
                if (VirCameraStatListener.getHwOSDPropertyValue().equals("-1")) {
                    process.setRotateDegree(270);
                    // This is the opposite flag test from frontRemoteDevDegree0: the crop helper
                    // runs when isNeedAdapt() is true, and it uses the mapping that selects the
                    // side opposite the pad location.
                    if (VirCameraStatListener.getInstance().isNeedAdapt()) {
                        cropStrategyForNeedAdapt(location, svrId);
                    }
                }
                return;
            default:
                // Do nothing
                return;
        }
    }

    /**
     * 270 minus the degree: DEGREE_90 gives 180 as a rotation, and DEGREE_180 gives 90.
     */
    public static void frontRemoteDevDegree270(DevSvrId svrId, Degree degree,
            VirCameraStatListener.FrameProcess process) {
        switch (degree) {
            case DEGREE_0:
                process.setRotateDegree(270);
                return;
            case DEGREE_90:
                process.setRotateDegree(180);
                return;
            case DEGREE_180:
                process.setRotateDegree(90);
                return;
            case DEGREE_270:
                process.setRotateDegree(0);
                return;
            default:
                // Do nothing
                return;
        }
    }

    /**
     * Degree minus 0 with no property check; DEGREE_180's 180 difference is written as 0 plus
     * vertical mirror.
     */
    public static void backRemoteDevDegree0(DevSvrId svrId, Degree degree,
            VirCameraStatListener.FrameProcess process) {
        switch (degree) {
            case DEGREE_0:
                process.setRotateDegree(0);
                return;
            case DEGREE_90:
                process.setRotateDegree(90);
                return;
            case DEGREE_180:
                process.setRotateDegree(0);
                process.setMirrorType(VirCamMirrorType.VERTICAL_MIRROR.getType());
                return;
            case DEGREE_270:
                process.setRotateDegree(270);
                return;
            default:
                // Do nothing
                return;
        }
    }

    /**
     * Degree minus 90: DEGREE_0 gives -90, stored as 270, and DEGREE_270's 180 difference becomes
     * 0 plus mirror.
     */
    public static void backRemoteDevDegree90(DevSvrId svrId, Degree degree,
            VirCameraStatListener.FrameProcess process) {
        switch (degree) {
            case DEGREE_0:
                process.setRotateDegree(270);
                return;
            case DEGREE_90:
                process.setRotateDegree(0);
                return;
            case DEGREE_180:
                process.setRotateDegree(90);
                return;
            case DEGREE_270:
                process.setRotateDegree(0);
                process.setMirrorType(VirCamMirrorType.VERTICAL_MIRROR.getType());
                return;
            default:
                // Do nothing
                return;
        }
    }

    /**
     * Degree minus 180: DEGREE_0 is the 180 case with the mirror, and DEGREE_90 gives -90, stored
     * as 270.
     */
    public static void backRemoteDevDegree180(DevSvrId svrId, Degree degree,
            VirCameraStatListener.FrameProcess process) {
        switch (degree) {
            case DEGREE_0:
                process.setRotateDegree(0);
                process.setMirrorType(VirCamMirrorType.VERTICAL_MIRROR.getType());
                return;
            case DEGREE_90:
                process.setRotateDegree(270);
                return;
            case DEGREE_180:
                process.setRotateDegree(0);
                return;
            case DEGREE_270:
                process.setRotateDegree(90);
                return;
            default:
                // Do nothing
                return;
        }
    }

    /**
     * Degree minus 270: DEGREE_0 gives -270, stored as 90, DEGREE_90 is the 180 case with the
     * mirror, and DEGREE_180 gives -90, stored as 270.
     */
    public static void backRemoteDevDegree270(DevSvrId svrId, Degree degree,
            VirCameraStatListener.FrameProcess process) {
        switch (degree) {
            case DEGREE_0:
                process.setRotateDegree(90);
                return;
            case DEGREE_90:
                process.setRotateDegree(0);
                process.setMirrorType(VirCamMirrorType.VERTICAL_MIRROR.getType());
                return;
            case DEGREE_180:
                process.setRotateDegree(270);
                return;
            case DEGREE_270:
                process.setRotateDegree(0);
                return;
            default:
                // Do nothing
                return;
        }
    }

    /**
     * Opposite-side mapping: PAD_LEFT selects MAX_SCREEN_FILL_SAVE_RIGHT and PAD_RIGHT selects
     * MAX_SCREEN_FILL_SAVE_LEFT; a null location throws NullPointerException from the switch.
     */
    private static void cropStrategyForNeedAdapt(CameraLocation location, DevSvrId svrId) {
        switch (location) {
            case PAD_LEFT:
                VirCameraManager.getInstance()
                        .changeMaxScreenFill(svrId, MaxScreenFillStratgy.MAX_SCREEN_FILL_SAVE_RIGHT);
                DmsdpLog.logInfo(TAG, "Fold Disp phone Change frame process stratgy to " +
                        MaxScreenFillStratgy.MAX_SCREEN_FILL_SAVE_RIGHT.name());
                return;
            case PAD_RIGHT:
                VirCameraManager.getInstance()
                        .changeMaxScreenFill(svrId, MaxScreenFillStratgy.MAX_SCREEN_FILL_SAVE_LEFT);
                DmsdpLog.logInfo(TAG, "Fold Disp phone  Change frame process stratgy to " +
                        MaxScreenFillStratgy.MAX_SCREEN_FILL_SAVE_LEFT.name());
                return;
            // Any location other than the two pads falls here and selects the center strategy.
            default:
                VirCameraManager.getInstance()
                        .changeMaxScreenFill(svrId, MaxScreenFillStratgy.MAX_SCREEN_FILL_SAVE_CENTER);
                DmsdpLog.logInfo(TAG, "Fold Disp phone Change frame process stratgy to " +
                        MaxScreenFillStratgy.MAX_SCREEN_FILL_SAVE_CENTER.name());
                return;
        }
    }

    /**
     * Same-side mapping: PAD_LEFT selects MAX_SCREEN_FILL_SAVE_LEFT, PAD_RIGHT selects
     * MAX_SCREEN_FILL_SAVE_RIGHT, and any other location selects center; each branch changes the
     * strategy before logging its name.
     */
    private static void cropStrategyForNoNeedAdapt(CameraLocation location, DevSvrId svrId) {
        switch (location) {
            case PAD_LEFT:
                VirCameraManager.getInstance()
                        .changeMaxScreenFill(svrId, MaxScreenFillStratgy.MAX_SCREEN_FILL_SAVE_LEFT);
                DmsdpLog.logInfo(TAG, "Change frame process stratgy to " +
                        MaxScreenFillStratgy.MAX_SCREEN_FILL_SAVE_LEFT.name());
                return;
            case PAD_RIGHT:
                VirCameraManager.getInstance()
                        .changeMaxScreenFill(svrId, MaxScreenFillStratgy.MAX_SCREEN_FILL_SAVE_RIGHT);
                DmsdpLog.logInfo(TAG, "Change frame process stratgy to " +
                        MaxScreenFillStratgy.MAX_SCREEN_FILL_SAVE_RIGHT.name());
                return;
            default:
                VirCameraManager.getInstance()
                        .changeMaxScreenFill(svrId, MaxScreenFillStratgy.MAX_SCREEN_FILL_SAVE_CENTER);
                DmsdpLog.logInfo(TAG, "Change frame process stratgy to " +
                        MaxScreenFillStratgy.MAX_SCREEN_FILL_SAVE_CENTER.name());
                return;
        }
    }
}
