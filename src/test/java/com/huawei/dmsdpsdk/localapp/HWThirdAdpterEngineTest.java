package com.huawei.dmsdpsdk.localapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;
import android.view.Surface;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * The local-app SDK binds DMSDPLocalAppService's component, registers its device callback with
 * the package name and the manifest's HMS app id, and answers the service's calls through the
 * app's CaptureListener; after release the callback answers nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class HWThirdAdpterEngineTest {
    private final List<String> registration = new ArrayList<>();

    private final List<String> statusChanges = new ArrayList<>();

    private IDeviceCallback callback;

    /** The service's side of IDMSDPLocalAdapter, reached through a proxy over a relay binder. */
    private final IDMSDPLocalAdapter.Stub service = new IDMSDPLocalAdapter.Stub() {
        @Override
        public int addDeviceCallback(String packageName, String appId, String version, IDeviceCallback cb) {
            registration.add(packageName);
            registration.add(appId);
            registration.add(version);
            callback = IDeviceCallback.Stub.asInterface(new Relay(cb.asBinder()));
            return 0;
        }

        @Override
        public int removeDeviceCallback() {
            return 0;
        }

        @Override
        public void onDeviceStatusChange(String deviceId, int status) {
            statusChanges.add(deviceId + ":" + status);
        }

        @Override
        public void onDevicesParamChange(String deviceId, String paramId, int paramValue) {
        }
    };

    private final List<String> captures = new ArrayList<>();

    @After
    public void tearDown() {
        HWThirdAdpterEngine.release();
    }

    @Test
    public void registersCallbackAndRelaysCallsUntilReleased() throws RemoteException {
        Application app = RuntimeEnvironment.getApplication();
        Bundle metaData = new Bundle();
        metaData.putString(HWThirdAdpterEngine.PARAM_APPID, "appid-42");
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData = metaData;
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName("com.huawei.dmsdp", "com.huawei.dmsdp.DMSDPLocalAppService"), new Relay(service));

        HWThirdAdpterEngine.init(app, new Listener());
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of(app.getPackageName(), "appid-42", "1.0.0"), registration);
        List<DeviceInfo> devices = callback.getDeviceInfo();
        assertEquals("cam-device", devices.get(0).getDeviceID());
        assertEquals("true", devices.get(0).getProperties().get(5001));
        assertEquals(0, callback.startCaptureVideo(null, "camera1"));
        assertEquals(List.of("start camera1"), captures);

        HWThirdAdpterEngine.getInterface().get().onDeviceStatusChange("cam-device", 200);
        assertEquals(List.of("cam-device:200"), statusChanges);

        HWThirdAdpterEngine.release();
        assertTrue(callback.getDeviceInfo().isEmpty());
        assertEquals(-1, callback.stopCaptureVideo("camera1"));
        assertTrue(!HWThirdAdpterEngine.getInterface().isPresent());
    }

    /** A binder of its own that hands each transaction on, so the caller holds a real proxy. */
    private static final class Relay extends Binder {
        private final IBinder target;

        Relay(IBinder target) {
            this.target = target;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            return target.transact(code, data, reply, flags);
        }
    }

    private final class Listener implements CaptureListener {
        @Override
        public List<DeviceInfo> getDeviceInfo() {
            return new ArrayList<>(Collections.singletonList(
                    new DeviceInfo("cam-device", "Camera", new HashMap<>(Collections.singletonMap(5001, "true")))));
        }

        @Override
        public HashMap<String, CameraInfo> getCameraInfo(String cameraId) {
            return new HashMap<>();
        }

        @Override
        public void checkPermissionOnCallback(int permission) {
        }

        @Override
        public int startCaptureVideo(String cameraId) {
            return -1;
        }

        @Override
        public int stopCaptureVideo(String cameraId) {
            captures.add("stop " + cameraId);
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
            return null;
        }

        @Override
        public int startCaptureVideo(String cameraId, Surface surface) {
            captures.add("start " + cameraId);
            return 0;
        }
    }
}
