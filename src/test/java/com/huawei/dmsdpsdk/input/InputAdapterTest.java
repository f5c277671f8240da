package com.huawei.dmsdpsdk.input;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.huawei.dmsdpsdk.DMSDPDevice;
import com.huawei.feature.input.DMSDPInputController;
import com.huawei.feature.input.DMSDPInputService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;

/**
 * The input SDK binds the real input service: its calls start and pause the device's input session
 * there; once released it no longer reaches the service.
 */
@RunWith(RobolectricTestRunner.class)
public class InputAdapterTest {
    private static final int APP_UID = 10123;

    private InputAdapter adapter;

    @After
    public void tearDown() {
        InputAdapter.releaseInstanceInput();
    }

    @Test
    public void callsDriveTheInputSessionUntilReleased() {
        Application app = RuntimeEnvironment.getApplication();
        // an app on the input service's allow list
        shadowOf(app.getPackageManager()).setNameForUid(APP_UID, "com.huawei.associateassistant");
        ShadowBinder.setCallingUid(APP_UID);
        Intent intent = new Intent();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName("com.huawei.dmsdp", DMSDPInputService.class.getName()),
                Robolectric.buildService(DMSDPInputService.class, intent).create().get().onBind(intent));
        InputAdapter.createInstanceInput(app, new InputAdapter.InputAdapterCallback() {
            @Override
            public void onAdapterGet(InputAdapter inputAdapter) {
                adapter = inputAdapter;
            }

            @Override
            public void onBinderDied() {
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(adapter);

        DMSDPInputController controller = DMSDPInputController.getInstance();
        DMSDPDevice pc = new DMSDPDevice("pc-sdk", 5);
        assertEquals(0, adapter.startInputService(pc));
        assertTrue(controller.getConnectingDeviceMap().containsKey("pc-sdk"));
        // the SDK's pause leaves the session paused at the service: a pause there is refused, a
        // resume taken
        assertEquals(0, adapter.pauseInputService(pc));
        assertEquals(-1, controller.pauseInputService("pc-sdk", 3));
        assertEquals(0, controller.resumeInputService("pc-sdk", 3));

        InputAdapter.releaseInstanceInput();
        assertEquals(-2, adapter.stopInputService(pc));
        // the stop never reached the service: the session still runs and can be paused
        assertEquals(0, controller.pauseInputService("pc-sdk", 3));
    }
}
