/*
 * Drives the sink-side camera permission prompts under Robolectric and checks the event codes they
 * raise through CameraHandler. setUp initialises CameraHandler for the application, records every
 * event code in order in events, and sets the remote device to "dev-1" named "Tablet". Each test
 * then opens CameraPermissionDialog or the lock-screen notification, answers it or lets it lapse,
 * and runs the main looper. It then compares the recorded codes, the activity's finishing state
 * and, where relevant, the stored device row.
 */
package com.huawei.dmsdpdevice.camera.libdmsdpcamera.androidcamera.view.sink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.huawei.dmsdpdevice.camera.libdmsdpcamera.CameraHandler;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.androidcamera.provider.CameraPermissionDAO;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.androidcamera.provider.CameraPermissionDevice;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.androidcamera.view.LockScreenNotification;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CameraPermissionTest {
    /**
     * Event codes in arrival order; the tests compare it with whole lists, so an extra or
     * reordered event fails them.
     */
    private final List<Integer> events = new ArrayList<>();

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        CameraHandler.init(app);
        CameraHandler.registerCameraEventListener(events::add);
        // The same id as the row inserted in the first test, so allowing there acts on that row.
        CameraHandler.setPermissionRemoteDeviceId("dev-1");
        CameraHandler.setRemoteDeviceName("Tablet");
    }

    /**
     * setup() takes the activity through create, start and resume; in the countdown test a
     * leftTime of 3_000 lapses within 3.1 s of main-looper time.
     */
    private ActivityController<CameraPermissionDialog> showDialog(long leftTime) {
        Intent intent = new Intent(app, CameraPermissionDialog.class)
            .putExtra("deviceName", "Tablet")
            .putExtra("leftTime", leftTime);
        return Robolectric.buildActivity(CameraPermissionDialog.class, intent).setup();
    }

    @Test
    public void allowingRaisesTheEventAndRenamesTheDeviceStoredByTheProvider() {
        CameraPermissionDevice stored = new CameraPermissionDevice();
        stored.setDeviceId("dev-1");
        stored.setDeviceName("Old name");
        stored.setCameraStatus(1);
        stored.setMicStatus(-1);
        stored.setLastUseTime(1L);
        CameraPermissionDAO dao = CameraPermissionDAO.getInstance(app);
        // A row with an old name is stored first, so the last assertion can only pass if allowing
        // rewrites the name.
        dao.insertPermissionDevice(stored);
        assertEquals("Old name", dao.queryDeviceInfoByByDeviceId("dev-1").getDeviceName());

        ActivityController<CameraPermissionDialog> controller = showDialog(60_000L);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the click posted on the main looper before the events are checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList(132, 134), events);
        assertTrue(controller.get().isFinishing());
        assertEquals("Tablet", dao.queryDeviceInfoByByDeviceId("dev-1").getDeviceName());
    }

    @Test
    public void anUnansweredRequestCountsDownOnTheRejectButtonAndTimesOut() {
        ActivityController<CameraPermissionDialog> controller = showDialog(3_000L);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Worked example: with 3_000 given and 1_100 ms elapsed, the reject label shows one whole
        // second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1_100));
        assertEquals("Reject (1 s)", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());

        // 2_000 ms more carry past the 3 s mark, so the prompt times out and raises 132 then 135
        // rather than 134.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2_000));
        assertEquals(Arrays.asList(132, 135), events);
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void theLockScreenNotificationAsksAndAReplyFromItIsRaised() {
        LockScreenNotification.getInstance().showNotification(app);
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        List<Notification> posted = shadowOf(notifications).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals(2, posted.get(0).actions.length);

        // The cancel action is sent directly, and setPackage limits delivery to this app's own
        // receivers.
        app.sendBroadcast(new Intent("com.huawei.dmsdp.action.NOTIFICATION_CANCEL").setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(137, 133), events);
        // Answering from the notification also removes it from the notification manager.
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }
}
