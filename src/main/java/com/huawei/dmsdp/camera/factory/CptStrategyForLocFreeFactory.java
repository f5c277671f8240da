/*
 * Stateless static tables turn the local Degree into a FrameProcess rotation, plus a vertical
 * mirror where a front table's difference would be 180. Front tables use the number in the method
 * name minus the degree, and back tables the degree minus that number, each modulo 360. Both
 * zero-numbered tables leave their DEGREE_90 and DEGREE_270 cases to the HwOSD property. When the
 * property is not "-1" nothing is written, and the process keeps its earlier values. No method
 * reads fold or integration state, and a null degree throws NullPointerException from the switch.
 */
package com.huawei.dmsdp.camera.factory;

import com.huawei.dmsdp.camera.VirCameraStatListener;
import com.huawei.dmsdpdevice.camera.Degree;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.util.VirCamMirrorType;

/**
 * Holds no fields; each method sets values only through setRotateDegree and setMirrorType on the
 * process it is given.
 */
public class CptStrategyForLocFreeFactory {

    /**
     * DEGREE_0 sets 0 with no fold check, unlike CptStrategyForLocBackFactory; DEGREE_180 is the
     * 180 difference, written as 0 plus mirror.
     */
    public static void frontRemoteDevDegree0(Degree degree, VirCameraStatListener.FrameProcess process) {
        switch (degree) {
            case DEGREE_0:
                process.setRotateDegree(0);
                return;
            case DEGREE_90:
                // 0 minus 90 gives 270, written only when the property is "-1"; otherwise the
                // process is left as it was.
                if (VirCameraStatListener.getHwOSDPropertyValue().equals("-1")) {
                    process.setRotateDegree(270);
                }
                return;
            case DEGREE_180:
                process.setRotateDegree(0);
                process.setMirrorType(VirCamMirrorType.VERTICAL_MIRROR.getType());
                return;
            case DEGREE_270:
                // Same gate for 0 minus 270, stored as 90.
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
     * 90 minus the degree: DEGREE_180 gives -90, stored as 270, and DEGREE_270's 180 difference
     * becomes 0 plus mirror.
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
     * 180 minus the degree: DEGREE_0 is the 180 case with the mirror, and DEGREE_270 gives -90,
     * stored as 270.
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
     * 270 minus the degree: DEGREE_90 is the 180 case with the mirror, and DEGREE_180 gives 90.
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
     * Rotation follows the degree, and no 180 fallback exists for DEGREE_90, so both side cases
     * write nothing unless the property is "-1".
     */
    public static void backRemoteDevDegree0(Degree degree, VirCameraStatListener.FrameProcess process) {
        switch (degree) {
            case DEGREE_0:
                process.setRotateDegree(0);
                return;
            case DEGREE_90:
                if (VirCameraStatListener.getHwOSDPropertyValue().equals("-1")) {
                    process.setRotateDegree(90);
                }
                return;
            case DEGREE_180:
                process.setRotateDegree(180);
                return;
            case DEGREE_270:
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
     * Degree minus 90: DEGREE_0 gives -90, stored as 270, and DEGREE_270 gives 180 as a plain
     * rotation.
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
