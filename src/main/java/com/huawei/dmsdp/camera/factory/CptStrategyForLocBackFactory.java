/*
 * Turns the local device's Degree into a rotation, and sometimes a vertical mirror, written into a
 * FrameProcess. There is one static table for each front or back remote camera at the orientation
 * named in the method. A call reads the degree and may consult VirCameraStatListener's HwOSD
 * property string. In one case it also checks fold and integration state. Outside those gated
 * branches, front tables use the name's number minus the degree, modulo 360, and write a 180
 * result as 0 plus VERTICAL_MIRROR. Back tables use the degree minus that number and set no
 * mirror.
 */
package com.huawei.dmsdp.camera.factory;

import com.huawei.common.util.DmsdpLog;
import com.huawei.dmsdp.camera.VirCameraStatAdapter;
import com.huawei.dmsdp.camera.VirCameraStatListener;
import com.huawei.dmsdpdevice.camera.Degree;
import com.huawei.dmsdp.camera.util.DeviceShapeUtils;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.util.VirCamMirrorType;

/**
 * Frame rotation and mirror tables, one method per remote orientation (the number in the method
 * name), each keyed by the Degree passed in. Each case sets its values and returns at once.
 * A case that sets nothing leaves the process as it was. A null degree throws NullPointerException
 * from the switch.
 */
public class CptStrategyForLocBackFactory {
    /**
     * Log tag; in this class it is used by the DEGREE_90 branch of backRemoteDevDegree0.
     */
    private static final String TAG = "CptStrategyForLocBackFactory";

    /**
     * Example: DEGREE_90 gives 0 - 90 = -90, stored as 270, and DEGREE_270 gives -270, stored as
     * 90; DEGREE_180 is the 180 case, so it becomes 0 plus a vertical mirror.
     */
    public static void frontRemoteDevDegree0(Degree degree, VirCameraStatListener.FrameProcess process) {
        switch (degree) {
            case DEGREE_0:
                // All three checks must hold for 180: this device counts as a camera integration
                // device, the screen is half folded, and the remote camera is not an integration
                // camera; if any check fails the rotation is 0.
                if (VirCameraStatAdapter.isCameraIntegrationDevice() && DeviceShapeUtils.isFoldingScreenHalf() &&
                        !VirCameraStatListener.getInstance().isRemoteCameraIntegration()) {
                    process.setRotateDegree(180);
                    return;
                }
                process.setRotateDegree(0);
                return;
            case DEGREE_90:
                process.setRotateDegree(270);
                return;
            case DEGREE_180:
                process.setRotateDegree(0);
                process.setMirrorType(VirCamMirrorType.VERTICAL_MIRROR.getType());
                return;
            case DEGREE_270:
                // Rotation 90 is written only when the HwOSD property equals "-1"; any other value
                // writes nothing, so the process keeps its earlier rotation.
                if (VirCameraStatListener.getHwOSDPropertyValue().equals("-1")) {
                    process.setRotateDegree(90);
                }
                return;
            default:
                // Do nothing
                return;
        }
    }

    /**
     * 90 minus the degree: DEGREE_180 gives -90, stored as 270, and DEGREE_270 gives -180, the 180
     * case, written as rotation 0 with a vertical mirror.
     */
    public static void frontRemoteDevDegree90(Degree degree, VirCameraStatListener.FrameProcess process) {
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
                process.setRotateDegree(0);
                process.setMirrorType(VirCamMirrorType.VERTICAL_MIRROR.getType());
                return;
            default:
                // Do nothing
                return;
        }
    }

    /**
     * 180 minus the degree: DEGREE_0 is the 180 case and gets the mirror, and DEGREE_270 gives
     * -90, stored as 270.
     */
    public static void frontRemoteDevDegree180(Degree degree, VirCameraStatListener.FrameProcess process) {
        switch (degree) {
            case DEGREE_0:
                process.setRotateDegree(0);
                process.setMirrorType(VirCamMirrorType.VERTICAL_MIRROR.getType());
                return;
            case DEGREE_90:
                process.setRotateDegree(90);
                return;
            case DEGREE_180:
                process.setRotateDegree(0);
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
     * 270 minus the degree: DEGREE_90 is the 180 case and gets the mirror, and DEGREE_180 gives
     * 90.
     */
    public static void frontRemoteDevDegree270(Degree degree, VirCameraStatListener.FrameProcess process) {
        switch (degree) {
            case DEGREE_0:
                process.setRotateDegree(270);
                return;
            case DEGREE_90:
                process.setRotateDegree(0);
                process.setMirrorType(VirCamMirrorType.VERTICAL_MIRROR.getType());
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
     * Rotation equals the degree, but the HwOSD property decides the DEGREE_90 and DEGREE_270
     * cases.
     */
    public static void backRemoteDevDegree0(Degree degree, VirCameraStatListener.FrameProcess process) {
        switch (degree) {
            case DEGREE_0:
                process.setRotateDegree(0);
                return;
            case DEGREE_90:
                // With the property at "-1" the rotation follows the degree and the choice is
                // logged; any other value writes 180 instead.
                if (VirCameraStatListener.getHwOSDPropertyValue().equals("-1")) {
                    DmsdpLog.logInfo(TAG, "VirtualCameraUtil.isCommonMode(90)");
                    process.setRotateDegree(90);
                } else {
                    process.setRotateDegree(180);
                }
                return;
            case DEGREE_180:
                process.setRotateDegree(180);
                return;
            case DEGREE_270:
                // There is no else branch here, unlike DEGREE_90: a property other than "-1"
                // leaves the rotation untouched.
                if (VirCameraStatListener.getHwOSDPropertyValue().equals("-1")) {
                    process.setRotateDegree(270);
                }
                return;
            default:
                // Do nothing
                return;
        }
    }

    /**
     * Degree minus 90, modulo 360: DEGREE_0 gives -90, stored as 270, and DEGREE_270 gives 180,
     * kept as a rotation rather than a mirror.
     */
    public static void backRemoteDevDegree90(Degree degree, VirCameraStatListener.FrameProcess process) {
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
                process.setRotateDegree(180);
                return;
            default:
                // Do nothing
                return;
        }
    }

    /**
     * Degree minus 180: DEGREE_90 gives -90, stored as 270, and DEGREE_270 gives 90.
     */
    public static void backRemoteDevDegree180(Degree degree, VirCameraStatListener.FrameProcess process) {
        switch (degree) {
            case DEGREE_0:
                process.setRotateDegree(180);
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
     * Degree minus 270: DEGREE_0 gives -270, stored as 90, and DEGREE_90 gives -180, written as
     * 180.
     */
    public static void backRemoteDevDegree270(Degree degree, VirCameraStatListener.FrameProcess process) {
        switch (degree) {
            case DEGREE_0:
                process.setRotateDegree(90);
                return;
            case DEGREE_90:
                process.setRotateDegree(180);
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
}
