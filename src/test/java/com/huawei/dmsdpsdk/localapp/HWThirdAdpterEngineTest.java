/*
 * Runs the local-app SDK engine against a real DMSDPLocalAppService under Robolectric. It checks,
 * through the calls a CaptureListener records, the permission answer, camera start and stop, and
 * the cut-off after release. connect prepares the package manager, the kit host and a local-app
 * discovery, binds the SDK's intent to the service's binder, and waits until the listener reports
 * the permission result. Tests then drive the camera through LocalAppController, the engine's
 * interface or the DMSDPService binder. tearDown releases the engine and resets the
 * LocalAppManager state after each test.
 */
package com.huawei.dmsdpsdk.localapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.ImageFormat;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.view.Surface;

import com.huawei.common.discover.DiscoverProtocolFilter;
import com.huawei.dmsdp.DMSDPLocalAppService;
import com.huawei.dmsdp.DMSDPService;
import com.huawei.dmsdp.discover.DiscoverManagerProxy;
import com.huawei.dmsdp.discover.LocalAppDiscover;
import com.huawei.dmsdp.localapp.LocalAppController;
import com.huawei.dmsdp.localapp.LocalAppManager;
import com.huawei.dmsdp.util.DmsdpUtils;
import com.huawei.dmsdpsdk.DMSDPDevice;
import com.huawei.dmsdpsdk.DMSDPDeviceService;
import com.huawei.dmsdpsdk.IDMSDPAdapter;
import com.huawei.dmsdpsdk.IDMSDPListener;
import com.huawei.hmskit.HmsTestHost;

import org.junit.After;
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
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * The local-app SDK binds the real DMSDPLocalAppService; the service registers the app with the
 * HMS kit, asks for DEVICE_VIA_APP_ACCESS and, once granted, takes the app's devices into
 * LocalAppManager and drives the app's camera through the CaptureListener until the SDK releases.
 */
@RunWith(RobolectricTestRunner.class)
public class HWThirdAdpterEngineTest {
    /**
     * The permission the service asks for; connect() declares either this or another permission as
     * the app's only requested one.
     */
    private static final String PERMISSION = "com.huawei.dv.permission.DEVICE_VIA_APP_ACCESS";

    /**
     * What the listener saw, in order, as "permission N", "start id" and "stop id"; the tests
     * compare whole lists.
     */
    private final List<String> calls = new ArrayList<>();

    @After
    public void tearDown() {
        HWThirdAdpterEngine.release();
        // LocalAppManager is a singleton that outlives each test, so the devices a test took and
        // the status it set are put back here.
        LocalAppManager.getInstance().callbackMap.clear();
        LocalAppManager.getInstance().deviceStatus = 1;
    }

    @Test
    public void grantedAppsDeviceIsServedUntilReleased() {
        connect(PERMISSION);
        assertEquals(List.of("permission 0"), calls);
        assertTrue(LocalAppManager.getInstance().callbackMap.containsKey("cam-device"));

        // openCamera returns 0, and "start camera1" is recorded by the Surface variant of
        // startCaptureVideo.
        assertEquals(0, LocalAppController.openCamera("cam-device", "camera1"));
        assertEquals(List.of("permission 0", "start camera1"), calls);

        HWThirdAdpterEngine.release();
        // After release the controller returns -1 and the listener records no stop.
        assertEquals(-1, LocalAppController.closeCamera("cam-device", "camera1"));
        assertEquals(List.of("permission 0", "start camera1"), calls);
    }

    @Test
    public void videoSizeChangeRestartsTheNamedCamera() {
        connect(PERMISSION);
        assertEquals(0, LocalAppController.openCamera("cam-device", "camera1"));

        // A parameter change of 100 for camera1 stops and restarts that camera, so the list grows
        // by a stop and then a start.
        HWThirdAdpterEngine.getInterface().get().onDevicesParamChange("camera1", "cam-device", 100);
        assertEquals(List.of("permission 0", "start camera1", "stop camera1", "start camera1"), calls);
    }

    @Test
    public void appWithoutThePermissionIsToldAndNotTaken() {
        connect("android.permission.CAMERA");
        // With only CAMERA requested, the listener gets 802 and the device is not added to the
        // callback map.
        assertEquals(List.of("permission 802"), calls);
        assertFalse(LocalAppManager.getInstance().callbackMap.containsKey("cam-device"));
    }

    @Test
    public void theAppsCameraCapturesWhileTheVirtualCameraOfItsDeviceIsOpen() throws Exception {
        connect(PERMISSION);
        Application app = RuntimeEnvironment.getApplication();
        // The binder calls to DMSDPService below come from the system uid, whose package name is
        // set to match it.
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        shadowOf(app.getPackageManager()).setNameForUid(Process.SYSTEM_UID, "android.uid.system:1000");
        // Binding to this action is declared to fail, so the service cannot reach that client in
        // this test.
        shadowOf(app).declareActionUnbindable("com.huawei.android.airsharing.client.IAidlHwPlayerManager");
        IDMSDPAdapter adapter = IDMSDPAdapter.Stub.asInterface(
                Robolectric.buildService(DMSDPService.class).create().get().onBind(new Intent()));
        // Copy-on-write because service callbacks can arrive off the test thread while await polls
        // the list.
        List<String> services = new CopyOnWriteArrayList<>();
        IDMSDPListener listener = new IDMSDPListener.Stub() {
            @Override
            public void onDeviceChange(DMSDPDevice device, int state, Map<String, Object> info) {
            }

            @Override
            public void onDeviceServiceChange(DMSDPDeviceService service, int state, Map<String, Object> info) {
                services.add(service.getServiceId() + " " + state);
            }
        };
        // The same 4 is passed to every adapter call below, including the unregister in the
        // finally block.
        adapter.registerDMSDPListener(4, listener);
        DMSDPDevice device = new DMSDPDevice("cam-device", 5);
        DMSDPDeviceService camera = new DMSDPDeviceService("cam-device", "Camera", "camera1", 1);
        Map<String, Object> config = new HashMap<>();
        config.put("virtual_camera_stream_width", 640);
        config.put("virtual_camera_stream_height", 480);
        try {
            assertEquals(0, adapter.connectDevice(4, 8, device, new HashMap<>()));
            // Each await holds until the listener reports camera1 in the state the next step
            // needs: 201 after connect and 204 after the service starts.
            await(() -> services.contains("camera1 201"));
            assertEquals(0, adapter.startDeviceService(4, camera, 0, new HashMap<>()));
            await(() -> services.contains("camera1 204"));
            // Starting the device service alone does not reach the app's camera.
            assertEquals(List.of("permission 0"), calls);

            assertEquals(0, adapter.openVirtualCameraStream("app", "cam-device", "camera1", config, null));
            // Opening the virtual stream of the app's device starts capture through the Surface
            // variant, and closing it stops capture; each shows as one more entry.
            await(() -> calls.size() == 2);
            assertEquals(0, adapter.closeVirtualCameraStream("app", "cam-device", "camera1"));
            await(() -> calls.size() == 3);
            assertEquals(List.of("permission 0", "start camera1", "stop camera1"), calls);
        } finally {
            // Teardown runs in reverse order of setup even when an assertion fails, so the service
            // is not left with the device connected.
            adapter.stopDeviceService(4, camera, 0);
            adapter.disconnectDevice(4, 8, device);
            adapter.unRegisterDMSDPListener(4, listener);
        }
    }

    /** Runs the main looper until the condition holds, for 5 s at most. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Worked example: up to 100 rounds of a 50 ms sleep plus a looper idle, about 5 s; on
        // timeout it returns silently and leaves the next assertion to fail.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Installs the HMS host, lets this app request the permission, starts a local-app discovery
     * (which invites the apps) and binds the SDK to the service.
     */
    private void connect(String permission) {
        Application app = RuntimeEnvironment.getApplication();
        DmsdpUtils.setContext(app);
        // Installs the kit host that the service registers the app with.
        HmsTestHost.install(20800000, true);
        PackageInfo own = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        // The single requested permission decides the answer: DEVICE_VIA_APP_ACCESS gives
        // "permission 0" and android.permission.CAMERA gives "permission 802" in the tests above.
        own.requestedPermissions = new String[] {permission};
        Bundle metaData = new Bundle();
        // The app id is put in the application metadata under the engine's PARAM_APPID key.
        metaData.putString(HWThirdAdpterEngine.PARAM_APPID, "appid=42");
        own.applicationInfo.metaData = metaData;
        // Maps this process's uid to the app's package, so lookups by uid find the package info
        // changed above.
        shadowOf(app.getPackageManager()).setPackagesForUid(Process.myUid(), app.getPackageName());

        DiscoverManagerProxy.getInstance().startDiscover(new DiscoverProtocolFilter(0x10, 0, 60000, null));
        // A single 10 s deadline covers both waits in connect: the discovery wait and the
        // permission wait.
        long end = System.currentTimeMillis() + 10000;
        // Discovery starts asynchronously, so this loop spins until LocalAppDiscover holds a
        // filter or the deadline passes.
        while (LocalAppDiscover.getInstance().filter == null && System.currentTimeMillis() < end) {
            Thread.yield();
        }
        ComponentName component = new ComponentName("com.huawei.dmsdp", DMSDPLocalAppService.class.getName());
        Intent intent = new Intent().setComponent(component);
        // Keyed by the SDK's intent: the HMS host's kit service stays the default bind answer.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, component,
                Robolectric.buildService(DMSDPLocalAppService.class, intent).create().get().onBind(intent));

        HWThirdAdpterEngine.init(app, new Listener());
        // The registration waits up to 3 s for the kit service, whose bind result arrives on the
        // main looper afterwards; the app's grant then comes back through the kit's worker thread.
        do {
            shadowOf(Looper.getMainLooper()).idle();
        } while (calls.isEmpty() && System.currentTimeMillis() < end);
    }

    private final class Listener implements CaptureListener {
        @Override
        public List<DeviceInfo> getDeviceInfo() {
            // One device, cam-device, whose map holds 5001 -> "true"; both the list and the map
            // are mutable copies.
            return new ArrayList<>(Collections.singletonList(
                    new DeviceInfo("cam-device", "Camera", new HashMap<>(Collections.singletonMap(5001, "true")))));
        }

        @Override
        public HashMap<String, CameraInfo> getCameraInfo(String cameraId) {
            // camera1 advertises the same "15,30" frame rates and "640,480" size that
            // getCameraParameters reports.
            return new HashMap<>(Collections.singletonMap("camera1", new CameraInfo("camera1", 0, "15,30", "640,480")));
        }

        @Override
        public void checkPermissionOnCallback(int permission) {
            calls.add("permission " + permission);
        }

        @Override
        public int startCaptureVideo(String cameraId) {
            // The one-argument variant records nothing and returns -1, so every "start" entry
            // comes from the Surface variant below.
            return -1;
        }

        @Override
        public int stopCaptureVideo(String cameraId) {
            calls.add("stop " + cameraId);
            return 0;
        }

        @Override
        public int notifyUnbindMSDPService() {
            return 0;
        }

        @Override
        public int setCameraParameters(CameraParameters cameraParameters) {
            return 0;
        }

        @Override
        public CameraParameters getCameraParameters(String cameraId) {
            CameraParameters parameters = new CameraParameters();
            // Properties are strings, so the pixel and image format constants are stored as their
            // decimal values.
            parameters.getProperties().put("cur_decodeformat", String.valueOf(PixelFormat.RGBA_8888));
            parameters.getProperties().put("cur_resolution", "640,480");
            parameters.getProperties().put("cur_imageformat", String.valueOf(ImageFormat.NV21));
            parameters.getProperties().put("cur_framerates", "15,30");
            return parameters;
        }

        @Override
        public int startCaptureVideo(String cameraId, Surface surface) {
            calls.add("start " + cameraId);
            return 0;
        }
    }
}
