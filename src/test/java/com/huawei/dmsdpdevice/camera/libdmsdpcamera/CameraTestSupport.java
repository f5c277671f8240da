package com.huawei.dmsdpdevice.camera.libdmsdpcamera;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;

import org.robolectric.RuntimeEnvironment;

import com.huawei.dmsdpdevice.camera.libdmsdpcamera.interfaces.IUpdateCameraHandler;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.util.abilities.CameraInfoItem;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.util.enumeration.CameraType;
import com.huawei.dmsdpsdk.DMSDPServiceStatus;

import org.robolectric.shadows.ShadowCameraCharacteristics;

import java.util.ArrayList;
import java.util.List;

/**
 * The device the camera library runs on in the tests: the app context, cameras in the shadow camera
 * service, and the sink service's status callback recording what the library reports.
 */
public final class CameraTestSupport {
    private CameraTestSupport() {
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    public static void addCamera(String id, int lensFacing) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, lensFacing);
        shadowOf(characteristics).set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES,
            new int[] {CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE});
        shadowOf(context().getSystemService(CameraManager.class)).addCamera(id, characteristics);
    }

    /** Status reports as "id:STATUS", in order. */
    public static final class StatusRecorder implements IUpdateCameraHandler {
        public final List<String> reports = new ArrayList<>();

        @Override
        public int updateCameraStatus(String cameraId, DMSDPServiceStatus status, CameraType type) {
            reports.add(cameraId + ":" + status.name());
            return 0;
        }

        @Override
        public int updateCameraInfo(String cameraId, CameraInfoItem info, CameraType type) {
            return 0;
        }

        @Override
        public int updateCameraFeature(int id, byte[] textData) {
            reports.add("feature " + id + ":" + new String(textData, java.nio.charset.StandardCharsets.UTF_8));
            return 0;
        }
    }
}
