package com.huawei.dmsdpdevice.camera.libdmsdpcamera;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.RuntimeEnvironment;

import com.huawei.dmsdp.host.DeviceHost;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.interfaces.IUpdateCameraHandler;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.util.abilities.CameraInfoItem;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.util.abilities.CameraParam;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.util.enumeration.CameraFrameType;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.util.enumeration.CameraType;
import com.huawei.dmsdpsdk.DMSDPServiceStatus;
import com.huawei.dmsdpsdk.camera.CameraCustomDefine;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The device the camera library runs on in the tests: the app context, the device's cameras
 * (DeviceHost), and the sink service's status callback recording what the library reports.
 */
public final class CameraTestSupport {
    private CameraTestSupport() {
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** The device's cameras (its back camera "0") served by the library, whose status reports go to the recorder. */
    public static void startBackCamera(StatusRecorder status) {
        new DeviceHost((Application) context()).cameras();
        CameraHandler.init(context());
        CameraHandler.init(new CameraCustomDefine());
        CameraHandler.registerCameraStatusHandler(status);
    }

    /** A 640x480 NV21 request for the camera. */
    public static CameraParam param(String id) {
        CameraParam param = new CameraParam();
        param.setId(id);
        param.setWidth(640);
        param.setHeight(480);
        param.setDataType(1);
        param.setDataFormat(CameraFrameType.NV21.getType());
        return param;
    }

    /** Runs the main looper until the condition holds, for 5 s at most. */
    public static void await(BooleanSupplier condition) {
        long end = SystemClock.uptimeMillis() + 5000;
        while (!condition.getAsBoolean() && SystemClock.uptimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        assertTrue(condition.getAsBoolean());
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
