package com.huawei.dmsdpdevice.camera.libdmsdpcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.camera2.CameraCharacteristics;
import android.os.Looper;
import android.os.SystemClock;

import com.huawei.common.domain.ServiceInfo;
import com.huawei.dmsdpdevice.camera.CameraModuleManager;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.androidcamera.AndroidCamera2Handler;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.util.abilities.CameraParam;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.util.enumeration.CameraFrameType;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.util.enumeration.SinkCameraState;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.util.enumeration.SinkUsingScene;
import com.huawei.dmsdpsdk.camera.CameraCustomDefine;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowCaptureSession.class)
public class CameraServingTest {
    private final CameraTestSupport.StatusRecorder status = new CameraTestSupport.StatusRecorder();

    @Before
    public void setUp() {
        CameraTestSupport.addCamera("0", CameraCharacteristics.LENS_FACING_BACK);
        CameraHandler.init(CameraTestSupport.context());
        CameraHandler.init(new CameraCustomDefine());
        CameraHandler.registerCameraStatusHandler(status);
    }

    @After
    public void tearDown() {
        CameraHandler.setNeedAppHandleConflict(false);
        CameraHandler.setSinkUsingScene(SinkUsingScene.OTHER_SCENE);
    }

    private static CameraParam param(String id) {
        CameraParam param = new CameraParam();
        param.setId(id);
        param.setWidth(640);
        param.setHeight(480);
        param.setDataType(1);
        param.setDataFormat(CameraFrameType.NV21.getType());
        return param;
    }

    private static void await(BooleanSupplier condition) {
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

    @Test
    public void openWaitsForTheAppsConfirmationAndACloseWaitsBehindTheOpen() {
        AndroidCamera2Handler handler = AndroidCamera2Handler.getInstance();
        CameraHandler.setNeedAppHandleConflict(true);

        assertEquals(-1, handler.openCamera(param("9")));
        assertEquals(0, handler.openCamera(param("0")));
        assertEquals(Arrays.asList("0:REQUEST"), status.reports);

        // the close is queued behind the open that the app has not confirmed yet
        assertEquals(0, handler.closeCamera("0"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("0:REQUEST"), status.reports);

        // the framework starts the camera service: the camera opens, then the queued close runs
        CameraModuleManager.SingletonHolder.getInstance()
            .startModuleService(new ServiceInfo("peer", "Phone", "Camera_0", 1), 0);
        await(() -> status.reports.size() == 2);
        assertEquals(Arrays.asList("0:REQUEST", "0:AVAILABLE"), status.reports);
        assertTrue(!handler.isCameraUsingBySource());
    }

    @Test
    public void inTheControllerSceneTheCloseWaitsTwoSecondsAndAnOpenMeanwhileKeepsTheCamera() {
        AndroidCamera2Handler handler = AndroidCamera2Handler.getInstance();
        CameraHandler.setSinkUsingScene(SinkUsingScene.DISTRIBUTE_CAMERA_CONTROLLER);

        assertEquals(0, handler.openCamera(param("0")));
        // opened, and its task off the queue
        await(() -> handler.getCamera2Manager() != null
            && handler.getCamera2Manager().getCurrentState() == SinkCameraState.OPENED);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(Arrays.asList("0:UNAVAILABLE"), status.reports);

        handler.closeCamera("0");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertEquals(Arrays.asList("0:UNAVAILABLE"), status.reports);

        // reopened within the delay: a lens switch on the living camera, nothing reported
        assertEquals(0, handler.openCamera(param("0")));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(Arrays.asList("0:UNAVAILABLE"), status.reports);

        handler.closeCamera("0");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        await(() -> status.reports.size() == 2);
        assertEquals(Arrays.asList("0:UNAVAILABLE", "0:AVAILABLE"), status.reports);
    }
}
