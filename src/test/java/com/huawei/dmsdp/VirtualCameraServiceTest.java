/*
 * Exercises the virtual camera calls of the source service through the IDMSDPAdapter binder as a
 * system-uid caller. It covers the camera list's permission check, argument checks on opening and
 * closing streams, delivery of a filled buffer to the app's callback, and dropping a device's
 * camera config after a disconnect. setUp binds a freshly created DMSDPService for each test,
 * while VirCameraManager is a singleton reached directly, so its state carries across tests.
 */
package com.huawei.dmsdp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Process;
import android.os.SharedMemory;

import com.huawei.common.channel.ChannelEvent;
import com.huawei.common.domain.InnerDMSDPDevice;
import com.huawei.dmsdp.camera.VirCameraManager;
import com.huawei.dmsdp.camera.util.DevSvrId;
import com.huawei.dmsdp.session.jni.SessionCallback;
import com.huawei.dmsdp.session.jni.parameter.VirCameraDataResult;
import com.huawei.dmsdpsdk.DMSDPConfig;
import com.huawei.dmsdpsdk.DMSDPDeviceService;
import com.huawei.dmsdpsdk.ICameraDataCallback;
import com.huawei.dmsdpsdk.IDMSDPAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Virtual camera jobs through the source service's binder.
 */
@RunWith(RobolectricTestRunner.class)
public class VirtualCameraServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private IDMSDPAdapter adapter;

    @Before
    public void setUp() {
        // Makes binder calls look as if they come from the system uid, and gives that uid a
        // package name so name lookups for the caller succeed.
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        shadowOf(app.getPackageManager()).setNameForUid(Process.SYSTEM_UID, "android.uid.system:1000");
        // Creates the service, calls onBind, and wraps the returned binder with asInterface, so
        // the tests call the same interface an app would.
        adapter = IDMSDPAdapter.Stub.asInterface(
                Robolectric.buildService(DMSDPService.class).create().get().onBind(new Intent()));
    }

    @Test
    public void cameraListNeedsTheCameraPermission() throws Exception {
        List<String> ids = new ArrayList<>();
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        // With CAMERA denied, the list call throws SecurityException instead of returning an error
        // code.
        assertThrows(SecurityException.class, () -> adapter.getVirtualCameraList(1, ids));

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // Once the permission is granted, the call returns 0 and adds no ids to the list.
        assertEquals(0, adapter.getVirtualCameraList(1, ids));
        assertTrue(ids.isEmpty());
    }

    @Test
    public void streamsRefuseMissingIdsParametersAndUnknownStreams() throws Exception {
        // -2 covers an empty device id, an empty parameter map and a null stream id; a well-formed
        // close of s1, which was never opened, gets -1 instead.
        assertEquals(-2, adapter.openVirtualCameraStream("app", "", "s1",
                Collections.singletonMap("width", 640), null));
        assertEquals(-2, adapter.openVirtualCameraStream("app", "d1", "s1", Collections.emptyMap(), null));
        assertEquals(-2, adapter.closeVirtualCameraStream("app", "d1", null));
        assertEquals(-1, adapter.closeVirtualCameraStream("app", "d1", "s1"));
    }

    @Test
    public void framesReachTheAppAfterABadOpen() throws Exception {
        List<Object> indices = new ArrayList<>();
        // Records the "index" parameter of each buffer that the service passes to the app's
        // callback.
        ICameraDataCallback callback = new ICameraDataCallback.Stub() {
            @Override
            public void onVirCameraBufferDone(SharedMemory buffer, Map<String, Object> params) {
                indices.add(params.get("index"));
            }
        };
        Map<String, Object> config = new HashMap<>();
        config.put("virtual_camera_stream_width", -1);
        config.put("virtual_camera_stream_height", 480);
        // A width of -1 is refused with -2; after the width is set to 640, the same open returns
        // 0, so the rejected open leaves nothing behind that blocks a retry.
        assertEquals(-2, adapter.openVirtualCameraStream("app", "d1", "s1", config, callback));
        config.put("virtual_camera_stream_width", 640);
        assertEquals(0, adapter.openVirtualCameraStream("app", "d1", "s1", config, callback));

        // the engine reports a filled buffer of the stream
        new SessionCallback().virImageBufferDone(new VirCameraDataResult("app", "d1", "s1", 7));
        // The app sees a single buffer whose index is 0 as a Long, even though the engine result
        // carried 7.
        assertEquals(List.of(0L), indices);
        // Closing the opened stream returns 0, unlike the -1 for an unknown stream.
        assertEquals(0, adapter.closeVirtualCameraStream("app", "d1", "s1"));
    }

    @Test
    public void cameraConfigIsDroppedWhenTheDeviceDisconnects() throws Exception {
        VirCameraManager manager = VirCameraManager.getInstance();
        Map<String, Object> config = new HashMap<>();
        config.put("VIRCAM_TYPE", "REGISTER_CAMERA");
        config.put("VIRCAM_PHONE_SCREEN_ORI", "LANDSCAPE");
        // Registers a REGISTER_CAMERA config for device d1, service s1, with the phone screen in
        // landscape; the call returns 0.
        assertEquals(0, manager.updateVirCamCfg(0, new DMSDPDeviceService("d1", "pad", "s1", 1), 207, config));
        // The orientation is keyed by device id, service id and camera type, the same three values
        // the config was registered with.
        DevSvrId id = new DevSvrId("d1", "s1", DMSDPConfig.VirCameraType.REGISTER_CAMERA);
        assertEquals(DMSDPConfig.DeviceOri.LANDSCAPE, manager.getPhoneDefOri(id));

        // the listener's handler thread starts when the service's init task has run
        for (int i = 0; i < 100 && manager.getPhoneDefOri(id) != DMSDPConfig.DeviceOri.AUTOROTATION; i++) {
            // The event for d1 is sent again on every round, so one that arrives before the
            // listener runs does not end the test; there are at most 100 rounds of 50 ms.
            ChannelEvent.send(new InnerDMSDPDevice("d1", 3), 4, 0, null, 2);
            Thread.sleep(50);
        }
        // AUTOROTATION is what getPhoneDefOri reports for this id once its landscape config is
        // gone.
        assertEquals(DMSDPConfig.DeviceOri.AUTOROTATION, manager.getPhoneDefOri(id));
    }
}
