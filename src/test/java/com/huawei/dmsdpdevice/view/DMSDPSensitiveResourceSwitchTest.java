/*
 * Tests the resource overview page that lists camera and microphone, each with a count of devices
 * that hold the grant, and its hand-off to the per-device screen. setUp calls permissionGroups on
 * a DeviceHost for the application and repoints the DAO at the application. The counting tests
 * insert rows through the DAO, build a fresh page through deviceCount to read a row's count, and
 * then delete every stored row. A final test reads the page's manifest entry through the package
 * manager to check which callers may open it.
 */
package com.huawei.dmsdpdevice.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.provider.Settings;
import android.widget.ListView;
import android.widget.TextView;

import com.huawei.dmsdp.R;
import com.huawei.dmsdp.host.DeviceHost;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.androidcamera.provider.CameraPermissionDAO;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.androidcamera.provider.CameraPermissionDevice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DMSDPSensitiveResourceSwitchTest {
    @Before
    public void setUp() {
        new DeviceHost(RuntimeEnvironment.getApplication()).permissionGroups();
        DMSDPDialogPermissionActivityTest.pointTheDaoAtTheApplication();
    }

    @Test
    public void listsCameraAndMicAndOpensTheDevicePermissionScreen() {
        DMSDPSensitiveResourceSwitch activity =
            Robolectric.buildActivity(DMSDPSensitiveResourceSwitch.class).setup().get();

        // a missing device manager setting is stored as 0 and shown as "only my devices"
        assertEquals(0, Settings.Secure.getInt(activity.getContentResolver(), "deviceManagerSwitch", -1));
        assertEquals(activity.getString(R.string.text_only_mine),
            ((TextView) activity.findViewById(R.id.status)).getText().toString());

        ListView list = activity.findViewById(R.id.list_view);
        // Two rows: index 0 is the camera and index 1 the microphone, the same order that
        // deviceCount relies on.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(activity.getString(R.string.text_microphone), ((PermissionItem) list.getAdapter().getItem(1)).name);

        // Clicking the microphone row starts the per-device screen with toolBarName 1, the case
        // that DMSDPDialogPermissionActivityTest exercises.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.huawei.dmsdpdevice.view.DMSDPDialogPermissionActivity", started.getComponent().getClassName());
        assertEquals(1, started.getIntExtra("toolBarName", -1));
    }

    @Test
    public void cameraCountsOnlyTheDevicesWhoseCameraIsOpen() {
        Context context = RuntimeEnvironment.getApplication();
        for (String id : new String[] {"open", "closed-1", "closed-2"}) {
            CameraPermissionDevice device = new CameraPermissionDevice();
            device.setDeviceId(id);
            // Only "open" gets camera status 1 and the two others get 0, so the expected count is
            // 1.
            device.setCameraStatus("open".equals(id) ? 1 : 0);
            device.setMicStatus(-1);
            device.setLastUseTime(1L);
            CameraPermissionDAO.getInstance(context).insertPermissionDevice(device);
        }
        assertEquals(1, deviceCount(0));
        // Deletes every stored row, including these three.
        clearDevices(context);
    }

    @Test
    public void micCountsOnlyTheDevicesWhoseMicIsOn() {
        Context context = RuntimeEnvironment.getApplication();
        CameraPermissionDAO dao = CameraPermissionDAO.getInstance(context);
        for (String id : new String[] {"mic-1", "mic-2", "mic-3"}) {
            CameraPermissionDevice device = new CameraPermissionDevice();
            device.setDeviceId(id);
            device.setCameraStatus(-1);
            device.setMicStatus(1);
            device.setLastUseTime(1L);
            dao.insertPermissionDevice(device);
        }
        // switched off on the per-device page: status 0, stored with update type 1 (mic)
        List<CameraPermissionDevice> devices = dao.queryAllDevicePermissionDevice();
        devices.get(0).setMicStatus(0);
        dao.updatePermissionDevice(devices.get(0), 1);
        // Worked example: three rows with mic 1, one of them set to 0, leave 2 counted; setting
        // all three to 0 leaves none.
        assertEquals(2, deviceCount(1));
        for (CameraPermissionDevice device : devices) {
            device.setMicStatus(0);
            dao.updatePermissionDevice(device, 1);
        }
        assertEquals(0, deviceCount(1));
        clearDevices(context);
    }

    /** The count that the page's row shows (0 camera, 1 microphone). */
    private static int deviceCount(int row) {
        // Each call builds a new page, so the count reflects the rows stored at that moment and
        // not those seen by an earlier page.
        DMSDPSensitiveResourceSwitch activity =
            Robolectric.buildActivity(DMSDPSensitiveResourceSwitch.class).setup().get();
        ListView list = activity.findViewById(R.id.list_view);
        return ((PermissionItem) list.getAdapter().getItem(row)).deviceCount;
    }

    private static void clearDevices(Context context) {
        // Queries the full list once, then deletes each row through the DAO.
        CameraPermissionDAO.getInstance(context).queryAllDevicePermissionDevice()
            .forEach(CameraPermissionDAO.getInstance(context)::deletePermissionDevice);
    }

    @Test
    public void settingsAppOfAnotherPackageMayOpenThePage() {
        Intent open = new Intent().setClassName("com.huawei.dmsdp", DMSDPSensitiveResourceSwitch.class.getName());
        // Resolves the explicit intent to its manifest entry; exported must be true for another
        // package to start the page.
        ActivityInfo page = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(open, 0).activityInfo;
        assertTrue(page.exported);
        // only a caller that may write the secure settings, as the system settings do
        assertEquals("android.permission.WRITE_SECURE_SETTINGS", page.permission);
    }
}
