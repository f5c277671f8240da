/*
 * Checks which event codes CameraHandler reports to its listener, and which status reports reach
 * its status handler. The first test drives privacy toggles, fold states and screen-off and
 * screen-on messages, and compares the full list of codes in order. The second test plugs a camera
 * in through NativeCameraHandler, sees it in queryCameraAbility, unplugs it, and then forwards a
 * camera feature. setUp initialises CameraHandler and registers both recorders before each test.
 */
package com.huawei.dmsdpdevice.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.huawei.android.fsm.HwFoldScreenManagerEx;
import com.huawei.android.hardware.SensorPrivacyManagerEx;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.CameraHandler;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.CameraTestSupport;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.nativecamera.NativeCameraHandler;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.util.abilities.CameraInfoItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CameraEventsTest {
    /**
     * Codes are appended in delivery order, so the test can compare the whole sequence at once.
     */
    private final List<Integer> events = new ArrayList<>();

    /**
     * Collects "id:STATUS" and "feature" lines from the status handler.
     */
    private final CameraTestSupport.StatusRecorder status = new CameraTestSupport.StatusRecorder();

    @Before
    public void setUp() {
        CameraHandler.init(CameraTestSupport.context());
        CameraHandler.registerCameraEventListener(events::add);
        CameraHandler.registerCameraStatusHandler(status);
    }

    @Test
    public void privacyToggleFoldAndScreenLockReachTheHostApp() {
        CameraPrivacyMonitor monitor = CameraPrivacyMonitor.getInstance(CameraTestSupport.context());
        DeviceFoldHelper.registerFoldableStateListener();
        // the user switches the camera's and the microphone's privacy, and folds the phone
        SensorPrivacyManagerEx.setSensorPrivacy(2, true);
        shadowOf(Looper.getMainLooper()).idle();
        // The privacy state of sensor 2 set above can be read back through the monitor's manager
        // once the main looper has run.
        assertTrue(monitor.mSensorPrivacyManager.isSensorPrivacyEnabled(2, -2));
        SensorPrivacyManagerEx.setSensorPrivacy(1, true);
        SensorPrivacyManagerEx.setSensorPrivacy(1, false);
        SensorPrivacyManagerEx.setSensorPrivacy(2, false);
        shadowOf(Looper.getMainLooper()).idle();
        HwFoldScreenManagerEx.setFoldableState(1);
        HwFoldScreenManagerEx.setFoldableState(2);
        HwFoldScreenManagerEx.setFoldableState(0);

        // the lock is told only while the capsule (or a preview) shows, and the unlock once after it
        CameraHandler.handleScreenOffMsg();
        CameraHandler.sendCapsuleBroadcast(1, true, false);
        CameraHandler.handleScreenOffMsg();
        CameraHandler.handleScreenOnMsg();
        CameraHandler.handleScreenOnMsg();
        CameraHandler.sendCapsuleBroadcast(0, true, false);

        // The last two codes come from the lock sequence: the first screen-off is dropped before
        // the capsule shows, the second gives 140, the first screen-on gives 139 and the second
        // adds nothing.
        assertEquals(Arrays.asList(238, 239, 243, 244, 140, 139), events);
    }

    @Test
    public void aPluggedNativeCameraJoinsTheInventoryUntilUnplugged() {
        NativeCameraHandler nativeCameras = NativeCameraHandler.getInstance();
        // Status 999 is refused with -1, and it adds no status report.
        assertEquals(-1, nativeCameras.updateCameraStatus("usb-1", 999));
        assertEquals(0, nativeCameras.updateCameraInfo("usb-1", "{\"id\":\"usb-1\"}"));
        // Status 201, after the info call, adds the camera to the inventory under the "Camera_"
        // prefix.
        assertEquals(0, nativeCameras.updateCameraStatus("usb-1", 201));
        assertTrue(ids(CameraHandler.queryCameraAbility()).contains("Camera_usb-1"));

        // Status 208 removes it again.
        assertEquals(0, nativeCameras.updateCameraStatus("usb-1", 208));
        assertFalse(ids(CameraHandler.queryCameraAbility()).contains("Camera_usb-1"));
        // Only the two accepted statuses were reported, and in order.
        assertEquals(Arrays.asList("usb-1:PLUGIN", "usb-1:UNPLUG"), status.reports);

        CameraHandler.updateCameraFeature(3, "hdr".getBytes(StandardCharsets.UTF_8));
        // The feature goes to the status handler as the third report, with its bytes decoded as
        // UTF-8.
        assertEquals("feature 3:hdr", status.reports.get(2));
    }

    /**
     * Reduces the inventory to its ids, so membership checks need only a string.
     */
    private static List<String> ids(List<CameraInfoItem> cameras) {
        List<String> ids = new ArrayList<>();
        for (CameraInfoItem camera : cameras) {
            ids.add(camera.getId());
        }
        return ids;
    }
}
