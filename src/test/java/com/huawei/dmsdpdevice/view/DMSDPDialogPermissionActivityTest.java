/*
 * Checks that the all-devices switch on the microphone permission screen writes both a secure
 * setting and the mic status of every stored device. The helpers insert device rows through
 * CameraPermissionDAO and read them back. setUp first repoints the DAO's remembered context at the
 * application, so the rows written here and read by the activity use the application rather than
 * an earlier test's activity. The same helper is reused by the other permission tests of this
 * package.
 */
package com.huawei.dmsdpdevice.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Switch;

import com.huawei.dmsdp.R;
import com.huawei.dmsdpdevice.DMSDPService;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.androidcamera.provider.CameraPermissionDAO;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.androidcamera.provider.CameraPermissionDevice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.lang.ref.WeakReference;

/**
 * The per-device permission screen of the microphone, opened as the settings page opens it.
 */
@RunWith(RobolectricTestRunner.class)
public class DMSDPDialogPermissionActivityTest {
    @Before
    public void setUp() {
        pointTheDaoAtTheApplication();
    }

    /** The permission tests of this package call this first. */
    static void pointTheDaoAtTheApplication() {
        // the DAO keeps the first context it was given, maybe an activity of an earlier test
        ReflectionHelpers.setStaticField(CameraPermissionDAO.class, "weakReferenceContext",
            new WeakReference<Context>(RuntimeEnvironment.getApplication()));
    }

    /**
     * Inserts a row with the camera granted (1) and mic status -1, so writes to the mic column can
     * be told apart from the untouched camera column.
     */
    private static void addDevice(Context context, String id) {
        CameraPermissionDevice device = new CameraPermissionDevice();
        device.setDeviceId(id);
        device.setDeviceName("Peer " + id);
        device.setCameraStatus(1);
        device.setMicStatus(-1);
        device.setLastUseTime(1L);
        CameraPermissionDAO.getInstance(context).insertPermissionDevice(device);
    }

    private static int micStatus(Context context, String id) {
        return CameraPermissionDAO.getInstance(context).queryDeviceInfoByByDeviceId(id).getMicStatus();
    }

    @Test
    public void allDevicesSwitchWritesTheMicStatusOfEachDevice() {
        Context context = RuntimeEnvironment.getApplication();
        Robolectric.buildService(DMSDPService.class).create();
        addDevice(context, "peer-a");
        addDevice(context, "peer-b");
        DMSDPDialogPermissionActivity activity = Robolectric.buildActivity(DMSDPDialogPermissionActivity.class,
            new Intent(context, DMSDPDialogPermissionActivity.class).putExtra("toolBarName", 1)).setup().get();
        Switch all = activity.findViewById(R.id.permission_all_view_switch);

        // The switch is marked pressed before it changes, as a touch would leave it, and it stays
        // pressed for the change to off below.
        all.setPressed(true);
        all.setChecked(true);
        // -1 is returned only for a missing setting, so reading 1 proves the screen wrote it.
        assertEquals(1, Settings.Secure.getInt(activity.getContentResolver(), "device_mic_permission_add_switch", -1));
        assertEquals(1, micStatus(context, "peer-a"));
        assertEquals(1, micStatus(context, "peer-b"));

        // turning it off asks first; the camera grants are left as they are
        all.setChecked(false);
        // Turning the switch off shows a confirmation dialog, and the change is applied only after
        // its positive button is clicked and the looper has run.
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, Settings.Secure.getInt(activity.getContentResolver(), "device_mic_permission_add_switch", -1));
        assertEquals(0, micStatus(context, "peer-a"));
        assertEquals(0, micStatus(context, "peer-b"));
        assertEquals(Integer.valueOf(1),
            CameraPermissionDAO.getInstance(context).queryDeviceInfoByByDeviceId("peer-a").getCameraStatus());
    }
}
