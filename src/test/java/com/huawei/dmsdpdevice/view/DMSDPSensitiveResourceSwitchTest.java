package com.huawei.dmsdpdevice.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PermissionGroupInfo;
import android.provider.Settings;
import android.widget.ListView;
import android.widget.TextView;

import com.huawei.dmsdp.R;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.androidcamera.provider.CameraPermissionDAO;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.androidcamera.provider.CameraPermissionDevice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DMSDPSensitiveResourceSwitchTest {
    @Before
    public void setUp() {
        for (String group : new String[] {"android.permission-group.CAMERA", "android.permission-group.MICROPHONE"}) {
            PermissionGroupInfo info = new PermissionGroupInfo();
            info.name = group;
            info.icon = android.R.drawable.ic_menu_camera;
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addPermissionGroupInfo(info);
        }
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
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(activity.getString(R.string.text_microphone), ((PermissionItem) list.getAdapter().getItem(1)).name);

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
            device.setCameraStatus("open".equals(id) ? 1 : 0);
            device.setMicStatus(-1);
            device.setLastUseTime(1L);
            CameraPermissionDAO.getInstance(context).insertPermissionDevice(device);
        }
        DMSDPSensitiveResourceSwitch activity =
            Robolectric.buildActivity(DMSDPSensitiveResourceSwitch.class).setup().get();
        ListView list = activity.findViewById(R.id.list_view);
        assertEquals(1, ((PermissionItem) list.getAdapter().getItem(0)).deviceCount);
        CameraPermissionDAO.getInstance(context).queryAllDevicePermissionDevice()
            .forEach(CameraPermissionDAO.getInstance(context)::deletePermissionDevice);
    }

    @Test
    public void settingsAppOfAnotherPackageMayOpenThePage() {
        Intent open = new Intent().setClassName("com.huawei.dmsdp", DMSDPSensitiveResourceSwitch.class.getName());
        ActivityInfo page = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(open, 0).activityInfo;
        assertTrue(page.exported);
        // only a caller that may write the secure settings, as the system settings do
        assertEquals("android.permission.WRITE_SECURE_SETTINGS", page.permission);
    }
}
