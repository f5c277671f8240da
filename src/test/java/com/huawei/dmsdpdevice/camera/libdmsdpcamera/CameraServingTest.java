/*
 * Checks the order of open and close on AndroidCamera2Handler through the status reports it sends.
 * With app conflict handling on, an open only reports REQUEST and waits for the camera module
 * service to start; a close made in the meantime waits behind the open. In the controller scene, a
 * close is held for two seconds, and an open within that time keeps the camera without any new
 * report. setUp serves the back camera, and tearDown resets the two static CameraHandler flags
 * these tests change.
 */
package com.huawei.dmsdpdevice.camera.libdmsdpcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.huawei.dmsdpdevice.camera.libdmsdpcamera.CameraTestSupport.await;
import static com.huawei.dmsdpdevice.camera.libdmsdpcamera.CameraTestSupport.param;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.huawei.common.domain.ServiceInfo;
import com.huawei.dmsdpdevice.camera.CameraModuleManager;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.androidcamera.AndroidCamera2Handler;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.util.enumeration.SinkCameraState;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.util.enumeration.SinkUsingScene;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CameraServingTest {
    /**
     * Receives the status reports of the camera served in setUp.
     */
    private final CameraTestSupport.StatusRecorder status = new CameraTestSupport.StatusRecorder();

    @Before
    public void setUp() {
        CameraTestSupport.startBackCamera(status);
    }

    @After
    public void tearDown() {
        // CameraHandler keeps these settings in static state, so they are reset after each test.
        CameraHandler.setNeedAppHandleConflict(false);
        CameraHandler.setSinkUsingScene(SinkUsingScene.OTHER_SCENE);
    }

    @Test
    public void openWaitsForTheAppsConfirmationAndACloseWaitsBehindTheOpen() {
        AndroidCamera2Handler handler = AndroidCamera2Handler.getInstance();
        CameraHandler.setNeedAppHandleConflict(true);

        // Id "9" is not one of the device's cameras, so the open returns -1 and reports nothing.
        assertEquals(-1, handler.openCamera(param("9")));
        assertEquals(0, handler.openCamera(param("0")));
        // With conflict handling on, the open only reports REQUEST; the camera stays shut.
        assertEquals(Arrays.asList("0:REQUEST"), status.reports);

        // the close is queued behind the open that the app has not confirmed yet
        assertEquals(0, handler.closeCamera("0"));
        // Running the looper shows that the close has not run on its own.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("0:REQUEST"), status.reports);

        // the framework starts the camera service: the camera opens, then the queued close runs
        CameraModuleManager.SingletonHolder.getInstance()
            .startModuleService(new ServiceInfo("peer", "Phone", "Camera_0", 1), 0);
        // The open and then the close run on other threads, so the test waits until the second
        // report arrives.
        await(() -> status.reports.size() == 2);
        assertEquals(Arrays.asList("0:REQUEST", "0:AVAILABLE"), status.reports);
        // After the queued close, the source no longer holds the camera.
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
        // 100 ms lets the open task leave the queue; it has reported UNAVAILABLE.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(Arrays.asList("0:UNAVAILABLE"), status.reports);

        handler.closeCamera("0");
        // 1900 ms after the close is still below the 2000 ms delay, so nothing has been reported.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertEquals(Arrays.asList("0:UNAVAILABLE"), status.reports);

        // reopened within the delay: a lens switch on the living camera, nothing reported
        assertEquals(0, handler.openCamera(param("0")));
        // By now 2400 ms have passed since the first close, yet there is no AVAILABLE report: the
        // reopen cancelled the held close.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(Arrays.asList("0:UNAVAILABLE"), status.reports);

        handler.closeCamera("0");
        // 2100 ms is past the 2000 ms delay, so this close runs and reports AVAILABLE.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        await(() -> status.reports.size() == 2);
        assertEquals(Arrays.asList("0:UNAVAILABLE", "0:AVAILABLE"), status.reports);
    }
}
