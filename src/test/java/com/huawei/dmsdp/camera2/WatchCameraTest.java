/*
 * Starts the watch as a remote camera through the source service's binder, feeds it the preview
 * texture and the watch's preview-size callback, and checks the encoder's width and that a second
 * texture callback keeps the same encoder. The steps share state in singletons (profile manager,
 * remote device holder, camera app manager, remote control manager), so the test ends by stopping
 * the service and resetting the encoder flag, the requested size and the registered device.
 */
package com.huawei.dmsdp.camera2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.media.MediaFormat;
import android.os.Process;

import com.huawei.common.domain.InnerDMSDPDevice;
import com.huawei.common.domain.ServiceInfo;
import com.huawei.dmsdp.DMSDPService;
import com.huawei.dmsdp.events.ProfileManager;
import com.huawei.dmsdp.host.DeviceHost;
import com.huawei.dmsdp.remote.RemoteDeviceHolder;
import com.huawei.dmsdpsdk.DMSDPDeviceService;
import com.huawei.dmsdpsdk.IDMSDPAdapter;
import com.huawei.watchconnect.service.WatchConnectService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;

/**
 * The watch as a remote camera, started and stopped through the source service's binder.
 */
@RunWith(RobolectricTestRunner.class)
public class WatchCameraTest {
    @Test
    public void watchCameraEncodesAtTheRequestedSizeAndStopsThroughTheBinder() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        WatchConnectService watch = new DeviceHost(app).watchConnect();
        // Binds to this action now fail at once instead of connecting.
        shadowOf(app).declareActionUnbindable("com.huawei.android.airsharing.client.IAidlHwPlayerManager");
        // The binder call comes in as the system uid, which the package manager maps to the system
        // shared name, so the service sees a system caller.
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        shadowOf(app.getPackageManager()).setNameForUid(Process.SYSTEM_UID, "android.uid.system:1000");
        // A plain intent with no bind mode extra gets the adapter binder straight from onBind.
        IDMSDPAdapter adapter = IDMSDPAdapter.Stub.asInterface(
                Robolectric.buildService(DMSDPService.class).create().get().onBind(new Intent()));
        // Type 11 is the same device type passed to startDeviceService and stopDeviceService
        // below.
        InnerDMSDPDevice device = new InnerDMSDPDevice("watch1", 11);
        device.deviceName = "watch";
        ProfileManager.getInstance().devices.put("watch1", device);
        // The registered service info and the DMSDPDeviceService below share the device id,
        // service id "s1" and type 32768, so the start finds this service.
        ProfileManager.getInstance().putDeviceService(new ServiceInfo("watch1", "watch", "s1", 32768));
        RemoteDeviceHolder.getInstance().currentDevice = device;
        DMSDPDeviceService camera = new DMSDPDeviceService("watch1", "watch", "s1", 32768);

        // The start only returns 0 here; its work is posted to the main looper, and the watch has
        // its single listener only after the looper is idled.
        assertEquals(0, adapter.startDeviceService(11, camera, 0, new HashMap<>()));
        ShadowLooper.idleMainLooper();
        assertEquals(1, watch.listeners.size());
        // the preview's texture comes up: the encoder starts and RapidCapture is bound for the watch
        CameraPreviewWindow.getTextureView().getSurfaceTextureListener()
                .onSurfaceTextureAvailable(new SurfaceTexture(0), 640, 480);
        // The started RapidCapture intent carries the watch's device id in its "udid" extra.
        assertEquals("watch1", shadowOf(app).getAllStartedServices().stream()
                .filter(intent -> "com.huawei.RapidCapture".equals(intent.getAction())).findFirst().get()
                .getStringExtra("udid"));
        // The size the watch reports, not the texture's 640 by 480, sets the encoder's width.
        watch.listeners.get(0).onPreviewSize(1280, 720, 30);
        // The encoder is private to the manager, so it is read by reflection.
        VideoEncoder encoder = ReflectionHelpers.getField(HwCameraAppManager.getInstance(), "mVideoEncoder");
        assertEquals(1280, encoder.mEncoderFormat.getInteger(MediaFormat.KEY_WIDTH));
        // the texture comes up again: the running encoder is kept, no second one is started
        CameraPreviewWindow.getTextureView().getSurfaceTextureListener()
                .onSurfaceTextureAvailable(new SurfaceTexture(0), 640, 480);
        assertSame(encoder, ReflectionHelpers.getField(HwCameraAppManager.getInstance(), "mVideoEncoder"));

        assertEquals(0, adapter.stopDeviceService(11, camera, 0));
        // the watch closes its camera; the encoder's threads end and the requested size is dropped
        watch.listeners.get(0).onCameraStopped();
        // These resets stop the encoder's threads and clear the requested size held by the
        // singletons, so later tests start without them.
        encoder.mIsRunning = false;
        RemoteCtrlManager.getInstance().mRequestPreviewWidth = -1;
        RemoteCtrlManager.getInstance().mRequestPreviewHeight = -1;
        ProfileManager.getInstance().deleteDevice(device);
    }
}
