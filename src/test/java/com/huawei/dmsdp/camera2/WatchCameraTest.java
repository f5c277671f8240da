package com.huawei.dmsdp.camera2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;

import com.huawei.common.domain.InnerDMSDPDevice;
import com.huawei.common.domain.ServiceInfo;
import com.huawei.dmsdp.capability.CapabilityFactory;
import com.huawei.dmsdp.host.DeviceHost;
import com.huawei.dmsdp.remote.RemoteDeviceHolder;
import com.huawei.dmsdp.util.DmsdpUtils;
import com.huawei.watchconnect.service.WatchConnectService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The watch as a remote camera, started through the remote-control capability.
 */
@RunWith(RobolectricTestRunner.class)
public class WatchCameraTest {
    @Test
    public void remoteControlStartBindsTheWatchServiceAndRegistersTheListener() {
        Application app = RuntimeEnvironment.getApplication();
        DmsdpUtils.setContext(app);
        WatchConnectService watch = new DeviceHost(app).watchConnect();
        RemoteDeviceHolder.getInstance().currentDevice = new InnerDMSDPDevice("watch1", 11);

        assertEquals(0, CapabilityFactory.getCapability(32768).start(new ServiceInfo("watch1", "watch", "s1", 32768),
                0, 0, null, null));
        ShadowLooper.idleMainLooper();
        assertEquals(1, watch.listeners.size());
        assertNotNull(CameraPreviewWindow.getTextureView());

        assertEquals(0, CapabilityFactory.getCapability(32768).stop(null, 0, 0, null));
    }
}
