/*
 * Checks the rotation and mirroring that the front-camera strategies of the location-free factory
 * write into a frame process, for every pair of remote and local degree. Each strategy gets a
 * fresh process seeded with rotation -1 and no mirror, and the result is read back as the string
 * "rotation/mirror", so a rotation the strategy leaves alone shows as -1.
 */
package com.huawei.dmsdp.camera;

import static org.junit.Assert.assertEquals;

import com.huawei.dmsdp.camera.factory.CptStrategyForLocFreeFactory;
import com.huawei.dmsdpdevice.camera.Degree;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.util.VirCamMirrorType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemProperties;

import java.util.function.BiConsumer;

/**
 * Rotation and mirroring that the strategies give for each remote and local degree.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraStrategyTest {
    /**
     * The loops take index i as i * 90 degrees, so the constants of Degree must be declared in the
     * order 0, 90, 180, 270.
     */
    private static final Degree[] DEGREES = Degree.values();

    private static final int VERTICAL = VirCamMirrorType.VERTICAL_MIRROR.getType();

    /**
     * Entry i is the strategy for a remote device at i * 90 degrees; each method reference is cast
     * to the BiConsumer type because the generic array can only be built raw.
     */
    @SuppressWarnings("unchecked")
    private static final BiConsumer<Degree, VirCameraStatListener.FrameProcess>[] FREE_FRONT = new BiConsumer[] {
        (BiConsumer<Degree, VirCameraStatListener.FrameProcess>) CptStrategyForLocFreeFactory::frontRemoteDevDegree0,
        (BiConsumer<Degree, VirCameraStatListener.FrameProcess>) CptStrategyForLocFreeFactory::frontRemoteDevDegree90,
        (BiConsumer<Degree, VirCameraStatListener.FrameProcess>) CptStrategyForLocFreeFactory::frontRemoteDevDegree180,
        (BiConsumer<Degree, VirCameraStatListener.FrameProcess>) CptStrategyForLocFreeFactory::frontRemoteDevDegree270};

    /**
     * A new process per call keeps one strategy's writes out of the next answer.
     */
    private static String answer(BiConsumer<Degree, VirCameraStatListener.FrameProcess> strategy, Degree degree) {
        VirCameraStatListener.FrameProcess process = new VirCameraStatListener.FrameProcess(-1, 0, false);
        strategy.accept(degree, process);
        return process.getRotateDegree() + "/" + process.getMirrorType();
    }

    @Test
    public void freeFrontCameraTurnsByTheDegreeDifferenceAndMirrorsHalfTurns() {
        for (int remote = 0; remote < 4; remote++) {
            for (int local = 0; local < 4; local++) {
                // Adding 360 keeps the difference non-negative before the modulus: remote 0 and
                // local 1 give -90 + 360 = 270, and remote 3 and local 1 give 180 + 360 = 540, so
                // 180.
                int rotation = ((remote - local) * 90 + 360) % 360;
                // A half turn is expected as no rotation plus a vertical mirror; any other
                // difference is expected as that rotation with no mirror.
                String expected = rotation == 180 ? "0/" + VERTICAL : rotation + "/0";
                assertEquals("remote " + remote * 90 + " local " + local * 90, expected,
                        answer(FREE_FRONT[remote], DEGREES[local]));
            }
        }
    }

    @Test
    public void sideDegreesKeepTheEarlierRotationOutsideTheCommonMode() {
        // With this property set to "0", the side degrees leave the seeded -1 untouched, while the
        // half turn still mirrors.
        ShadowSystemProperties.override("sys.osd_for_camera", "0");
        assertEquals("-1/0", answer(FREE_FRONT[0], Degree.DEGREE_90));
        assertEquals("-1/0", answer(FREE_FRONT[0], Degree.DEGREE_270));
        assertEquals("0/" + VERTICAL, answer(FREE_FRONT[0], Degree.DEGREE_180));
    }
}
