/*
 * Binds DMSDPInputService under Robolectric and drives it through the SDK's DMSDPAdapterInput. It
 * checks the return codes of start, pause, resume, stop and data calls, the device states that
 * reach a registered listener, and the caller check. setUp maps a test uid to an accepted package
 * name and makes it the calling uid before binding, so calls pass unless a test renames that uid.
 * The static helpers and APP_UID are shared with VirtualMouseKeyboardManagerTest, and tearDown
 * releases the SDK's input adapter after each test.
 */
package com.huawei.feature.input;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;


import com.huawei.dmsdpsdk.DMSDPAdapter;
import com.huawei.dmsdpsdk.DMSDPAdapterCallback;
import com.huawei.dmsdpsdk.DMSDPAdapterInput;
import com.huawei.dmsdpsdk.DMSDPDevice;
import com.huawei.dmsdpsdk.DMSDPDeviceService;
import com.huawei.dmsdpsdk.DMSDPListener;
import com.huawei.dmsdpsdk.IDMSDPAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The input service as the SDK's DMSDPAdapterInput binds and calls it.
 */
@RunWith(RobolectricTestRunner.class)
public class DMSDPInputServiceTest {
    /**
     * Package-private so VirtualMouseKeyboardManagerTest can give this same uid the same package
     * name.
     */
    static final int APP_UID = 10123;

    /**
     * Package name the service's caller check accepts; callerOffTheAllowListIsRefused shows that
     * any other name gets a SecurityException.
     */
    private static final String CALLER = "com.huawei.associateassistant";

    private IBinder binder;

    private DMSDPAdapterInput adapter;

    /**
     * Creates the service through Robolectric's lifecycle and registers its onBind binder for that
     * component name, so the SDK's bindService call receives this binder.
     */
    static IBinder bindInputService(Application app) {
        DMSDPInputService service = Robolectric.buildService(DMSDPInputService.class).create().get();
        IBinder binder = service.onBind(new Intent());
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName("com.huawei.dmsdp", DMSDPInputService.class.getName()), binder);
        return binder;
    }

    static DMSDPAdapterInput getAdapter(Application app) {
        // One-element array so the anonymous callback can hand the adapter out of its body.
        DMSDPAdapter[] got = new DMSDPAdapter[1];
        DMSDPAdapterInput.createInstanceInput(app, new DMSDPAdapterCallback() {
            @Override
            public void onAdapterGet(DMSDPAdapter dmsdpAdapter) {
                got[0] = dmsdpAdapter;
            }

            @Override
            public void onBinderDied() {
            }
        });
        // The service connection is delivered on the main looper; until it is idled, onAdapterGet
        // has not run and got[0] stays null.
        shadowOf(Looper.getMainLooper()).idle();
        // The callback is typed with the base adapter class, so the result is cast to the input
        // subclass.
        return (DMSDPAdapterInput) got[0];
    }

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setNameForUid(APP_UID, CALLER);
        // Binder.getCallingUid now returns APP_UID, which the service resolves through the package
        // manager to CALLER.
        ShadowBinder.setCallingUid(APP_UID);
        binder = bindInputService(app);
        adapter = getAdapter(app);
        assertNotNull(adapter);
    }

    @After
    public void tearDown() {
        DMSDPAdapterInput.releaseInstanceInput();
    }

    @Test
    public void sdkCallsReachTheInputController() throws Exception {
        Map<String, Integer> changes = new ConcurrentHashMap<>();
        assertEquals(0, adapter.registerDMSDPListener(new DMSDPListener() {
            @Override
            public void onDeviceChange(DMSDPDevice device, int state, Map<String, Object> info) {
                changes.put(device.getDeviceId(), state);
            }

            @Override
            public void onDeviceServiceChange(DMSDPDeviceService service, int state, Map<String, Object> info) {
            }
        }));
        DMSDPDevice pc = new DMSDPDevice("pc-service", 5);

        assertEquals(0, adapter.startInputService(pc));
        // Starting the input service is what enters the device into the controller's connecting
        // map; stopInputService takes it out again.
        assertTrue(DMSDPInputController.getInstance().getConnectingDeviceMap().containsKey("pc-service"));
        assertEquals(0, adapter.sendInputControl(pc, 30, new byte[] {1}));
        assertEquals(0, adapter.pauseInputService(pc));
        assertEquals(0, adapter.resumeInputService(pc));
        assertEquals(0, adapter.stopInputService(pc));
        // the device's session is gone: its data is refused
        assertEquals(-1, adapter.sendInputControl(pc, 30, new byte[] {1}));

        // the library reports the started session open (state 3), and that reaches the app's listener
        DMSDPDevice pc2 = new DMSDPDevice("pc-state", 5);
        assertEquals(0, adapter.startInputService(pc2));
        // Device changes arrive on another thread, so this polls up to 100 times at 50 ms, 5 s at
        // most.
        for (int i = 0; i < 100 && !changes.containsKey("pc-state"); i++) {
            Thread.sleep(50);
        }
        // The app's listener receives 503 for the session the library reports open.
        assertEquals(Integer.valueOf(503), changes.get("pc-state"));

        // Calls the AIDL interface on the bound binder directly, skipping the SDK wrapper, to
        // reach methods the wrapper does not cover; the values asserted are -7, "-7" and true.
        IDMSDPAdapter raw = IDMSDPAdapter.Stub.asInterface(binder);
        assertEquals(-7, raw.startScan(3, 10));
        assertEquals("-7", raw.getEngineCapability());
        assertTrue(raw.hasInit());
    }

    @Test
    public void stopReportsTheClosedSessionAndTheDeviceLeaves() throws Exception {
        List<Integer> states = new CopyOnWriteArrayList<>();
        assertEquals(0, adapter.registerDMSDPListener(new DMSDPListener() {
            @Override
            public void onDeviceChange(DMSDPDevice device, int state, Map<String, Object> info) {
                if ("pc-stop".equals(device.getDeviceId())) {
                    states.add(state);
                }
            }

            @Override
            public void onDeviceServiceChange(DMSDPDeviceService service, int state, Map<String, Object> info) {
            }
        }));
        DMSDPDevice pc = new DMSDPDevice("pc-stop", 5);
        assertEquals(0, adapter.startInputService(pc));
        assertEquals(0, adapter.stopInputService(pc));
        // the library reports the stopped session closed (state 5) after it reported it open
        for (int i = 0; i < 100 && states.size() < 2; i++) {
            Thread.sleep(50);
        }
        // The open report comes before the closed one, and no other state for this device arrives
        // in between.
        assertEquals(List.of(503, 505), states);
        assertFalse(DMSDPInputController.getInstance().getConnectingDeviceMap().containsKey("pc-stop"));
    }

    @Test
    public void pauseIsEvent202AndResumeIsEvent203() throws Exception {
        DMSDPDevice pc = new DMSDPDevice("pc-pause", 5);
        assertEquals(0, adapter.startInputService(pc));
        // resume needs a paused session, pause a running one
        assertEquals(-1, adapter.resumeInputService(pc));
        assertEquals(0, adapter.pauseInputService(pc));
        assertEquals(-1, adapter.pauseInputService(pc));
        assertEquals(0, adapter.resumeInputService(pc));

        IDMSDPAdapter raw = IDMSDPAdapter.Stub.asInterface(binder);
        // Events go straight to the service for the same device id with service type 16384; 202
        // and 203 are accepted, 204 gives -2.
        DMSDPDeviceService service = new DMSDPDeviceService("pc-pause", "pc", "16384", 16384);
        assertEquals(0, raw.updateDeviceService(3, service, 202, new HashMap<>()));
        assertEquals(0, raw.updateDeviceService(3, service, 203, new HashMap<>()));
        assertEquals(-2, raw.updateDeviceService(3, service, 204, new HashMap<>()));
    }

    @Test
    public void mouseDataGoesToTheVirtualMouseAndOtherDataToTheSession() {
        DMSDPDevice pc = new DMSDPDevice("pc-route", 5);
        byte[] share = "{\"status\":1}".getBytes(StandardCharsets.UTF_8);
        // 23, 24, 25 and 28 are parsed by the virtual mouse, with or without a session
        assertEquals(0, adapter.sendInputControl(pc, 28, share));
        assertEquals(-2, adapter.sendInputControl(pc, 28, "status".getBytes(StandardCharsets.UTF_8)));
        assertEquals(-2, adapter.sendInputControl(pc, 23, "{\"positionX\":3}".getBytes(StandardCharsets.UTF_8)));
        assertEquals(0, adapter.sendInputControl(pc, 24, "{\"keyCode\":272}".getBytes(StandardCharsets.UTF_8)));
        // other types need the device's input session
        assertEquals(-1, adapter.sendInputControl(pc, 26, share));
        assertEquals(0, adapter.startInputService(pc));
        assertEquals(0, adapter.sendInputControl(pc, 26, share));
        // Inside a session an empty payload is still refused, with -2 rather than the -1 returned
        // when no session exists.
        assertEquals(-2, adapter.sendInputControl(pc, 26, new byte[0]));
    }

    @Test(expected = SecurityException.class)
    public void callerOffTheAllowListIsRefused() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Binder.getCallingUid still returns APP_UID from setUp, so renaming that uid's package is
        // enough to fail the caller check on the next call.
        shadowOf(app.getPackageManager()).setNameForUid(Binder.getCallingUid(), "com.example.other");
        IDMSDPAdapter.Stub.asInterface(binder).connectDevice(3, 16384, new DMSDPDevice("pc-x", 5), new HashMap<>());
    }
}
