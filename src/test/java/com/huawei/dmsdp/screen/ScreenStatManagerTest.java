/*
 * Follows screen-state bytes from SessionManagerProxy.receiveDeviceData to a data listener
 * registered through ReceiverManager for data type 15. The device is known to ProfileManager with
 * businessId 3 and has an outer id paired to it. ScreenStatManager is initialised before the data
 * arrives. The test polls until the listener receives the data, then checks that the bytes are
 * unchanged and that the sender appears under its outer id.
 */
package com.huawei.dmsdp.screen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.huawei.common.domain.InnerDMSDPDevice;
import com.huawei.common.util.DeviceIdConverter;
import com.huawei.dmsdp.controller.ReceiverManager;
import com.huawei.dmsdp.events.ProfileManager;
import com.huawei.dmsdp.session.SessionManagerProxy;
import com.huawei.dmsdp.util.DmsdpUtils;
import com.huawei.dmsdpsdk.DMSDPDevice;
import com.huawei.dmsdpsdk.IDataListener;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScreenStatManagerTest {
    @Test
    public void screenStateFromTheDeviceReachesTheDataListener() throws Exception {
        DmsdpUtils.setContext(RuntimeEnvironment.getApplication());
        InnerDMSDPDevice tv = new InnerDMSDPDevice("tv1", 3);
        tv.businessId = 3;
        ProfileManager.getInstance().devices.put(tv.deviceId, tv);
        // a third-party app sees the device under its outer id
        DeviceIdConverter.InstanceHolder.getInstance().putIdPair(tv.deviceId, "outer-tv1");
        // Copy-on-write lists, because the listener may be called on another thread while the test
        // polls them.
        List<String> senders = new CopyOnWriteArrayList<>();
        List<byte[]> received = new CopyOnWriteArrayList<>();
        IDataListener listener = new IDataListener.Stub() {
            @Override
            public void onDataReceive(DMSDPDevice device, int dataType, byte[] data) {
                senders.add(device.getDeviceId());
                received.add(data);
            }
        };
        // Registered for businessId 3 and type 15, which match the device's businessId and the
        // type of the data sent below.
        ReceiverManager.getInstance().registerDataListener(3, tv, 15, listener, "com.example.app");
        ScreenStatManager.InstanceHolder.getInstance().init();
        byte[] state = "{\"screenOn\":true}".getBytes(StandardCharsets.UTF_8);

        SessionManagerProxy.getInstance().receiveDeviceData(9, tv.deviceId, 15, state);

        // Waits up to 100 × 20 ms, about two seconds, for the delivery.
        for (int i = 0; i < 100 && received.isEmpty(); i++) {
            Thread.sleep(20);
        }
        assertEquals(1, received.size());
        assertArrayEquals(state, received.get(0));
        assertEquals("outer-tv1", senders.get(0));
    }
}
