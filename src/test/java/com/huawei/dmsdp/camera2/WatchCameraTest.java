package com.huawei.dmsdp.camera2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.view.Surface;

import com.huawei.common.domain.InnerDMSDPDevice;
import com.huawei.common.domain.ServiceInfo;
import com.huawei.common.service.HwCameraListener;
import com.huawei.common.service.IWatchConnectedService;
import com.huawei.dmsdp.capability.CapabilityFactory;
import com.huawei.dmsdp.remote.RemoteDeviceHolder;
import com.huawei.dmsdp.util.DmsdpUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/**
 * The watch as a remote camera, started through the remote-control capability.
 */
@RunWith(RobolectricTestRunner.class)
public class WatchCameraTest {
    private final List<HwCameraListener> listeners = new ArrayList<>();

    private final IWatchConnectedService.Stub watch = new IWatchConnectedService.Stub() {
        @Override
        public void startCamera(int i) {
        }

        @Override
        public int setPreviewSurface(Surface surface) {
            return 0;
        }

        @Override
        public void stopCamera(int i) {
        }

        @Override
        public int registerCameraListener(HwCameraListener listener) {
            listeners.add(listener);
            return 0;
        }
    };

    @Test
    public void remoteControlStartBindsTheWatchServiceAndRegistersTheListener() {
        Application app = RuntimeEnvironment.getApplication();
        DmsdpUtils.setContext(app);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName("com.huawei.watchconnect",
                "com.huawei.watchconnect.service.WatchConnectService"), watch);
        RemoteDeviceHolder.getInstance().currentDevice = new InnerDMSDPDevice("watch1", 11);

        assertEquals(0, CapabilityFactory.getCapability(32768).start(new ServiceInfo("watch1", "watch", "s1", 32768),
                0, 0, null, null));
        ShadowLooper.idleMainLooper();
        assertEquals(1, listeners.size());
        assertNotNull(CameraPreviewWindow.getTextureView());

        assertEquals(0, CapabilityFactory.getCapability(32768).stop(null, 0, 0, null));
    }
}
