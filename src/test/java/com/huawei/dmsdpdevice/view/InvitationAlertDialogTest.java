/*
 * Exercises the consent prompt opened by a peer's camera or microphone request, and what that
 * prompt stores through CameraPermissionDAO. Every test first creates DMSDPService and repoints
 * the DAO at the application. request() builds the intent with the request type, the display name,
 * the peer and its single capability. Allowing records the grant on the peer's row, and a local
 * finish broadcast closes any open prompt. A peer whose camera is switched off gets no prompt at
 * all.
 */
package com.huawei.dmsdpdevice.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.huawei.common.domain.InnerDMSDPDevice;
import com.huawei.common.util.capability.DeviceCapability;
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

import java.util.EnumSet;

/**
 * The consent prompt for a peer's camera or microphone request.
 */
@RunWith(RobolectricTestRunner.class)
public class InvitationAlertDialogTest {
    @Before
    public void startTheSinkService() {
        // the prompt is opened by the device manager of the running sink service
        Robolectric.buildService(DMSDPService.class).create();
        DMSDPDialogPermissionActivityTest.pointTheDaoAtTheApplication();
    }

    /**
     * Type 1 is paired with CAMERA and type 2 with MIC in the tests below; the display name and
     * the device's name are the same string.
     */
    private static Intent request(String deviceId, int serviceType, DeviceCapability capability) {
        InnerDMSDPDevice device = new InnerDMSDPDevice(deviceId, 2);
        device.deviceName = "Peer " + deviceId;
        return new Intent(RuntimeEnvironment.getApplication(), InvitationAlertDialog.class)
            .putExtra("serviceType", serviceType)
            .putExtra("displayName", device.deviceName)
            .putExtra("device", device)
            .putExtra("deviceCapabilities", EnumSet.of(capability));
    }

    @Test
    public void allowRecordsTheCameraAndMicGrantsAndTheFinishBroadcastCloses() {
        Context context = RuntimeEnvironment.getApplication();
        InvitationAlertDialog activity =
            Robolectric.buildActivity(InvitationAlertDialog.class, request("peer-cam", 1, DeviceCapability.CAMERA))
                .setup().get();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The positive button gives consent, and the looper runs its posted work before the row is
        // read.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        CameraPermissionDevice row = CameraPermissionDAO.getInstance(context).queryDeviceInfoByByDeviceId("peer-cam");
        assertEquals(Integer.valueOf(1), row.getCameraStatus());
        assertEquals("Peer peer-cam", row.getDeviceName());

        // allowing a mic prompt records the mic grant, on the existing row and on a new one
        Robolectric.buildActivity(InvitationAlertDialog.class, request("peer-cam", 2, DeviceCapability.MIC)).setup();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Both mic prompts are answered before the looper runs once, so their writes are checked
        // together below.
        Robolectric.buildActivity(InvitationAlertDialog.class, request("peer-new", 2, DeviceCapability.MIC)).setup();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        CameraPermissionDAO dao = CameraPermissionDAO.getInstance(context);
        assertEquals(Integer.valueOf(1), dao.queryDeviceInfoByByDeviceId("peer-cam").getMicStatus());
        assertEquals(Integer.valueOf(1), dao.queryDeviceInfoByByDeviceId("peer-cam").getCameraStatus());
        assertEquals(Integer.valueOf(1), dao.queryDeviceInfoByByDeviceId("peer-new").getMicStatus());
        // The row created by a mic grant keeps camera status -1, while the existing row of
        // peer-cam keeps its earlier 1.
        assertEquals(Integer.valueOf(-1), dao.queryDeviceInfoByByDeviceId("peer-new").getCameraStatus());

        InvitationAlertDialog mic =
            Robolectric.buildActivity(InvitationAlertDialog.class, request("peer-mic", 2, DeviceCapability.MIC))
                .setup().get();
        // The finish broadcast goes through LocalBroadcastManager, so only receivers registered
        // with it in this process get it; the prompt still open closes.
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("res_alert_code_finish"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(mic.isFinishing());
    }

    @Test
    public void cameraSwitchedOffForTheDeviceIsRejectedWithoutAPrompt() {
        CameraPermissionDevice off = new CameraPermissionDevice();
        off.setDeviceId("peer-off");
        off.setDeviceName("Peer peer-off");
        off.setCameraStatus(0);
        off.setMicStatus(-1);
        off.setLastUseTime(1L);
        CameraPermissionDAO.getInstance(RuntimeEnvironment.getApplication()).insertPermissionDevice(off);
        // Clears the dialogs of earlier tests, so the null check below sees only what this
        // activity shows.
        ShadowAlertDialog.reset();

        InvitationAlertDialog activity =
            Robolectric.buildActivity(InvitationAlertDialog.class, request("peer-off", 1, DeviceCapability.CAMERA))
                .setup().get();
        // With camera status 0 stored for the peer, the activity finishes during setup without
        // showing a dialog.
        assertTrue(activity.isFinishing());
        assertNull(ShadowAlertDialog.getLatestDialog());
    }
}
