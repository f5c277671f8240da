/*
 * Checks that a device put into the profile store through ProfileOperator is removed again when
 * the profile service reports change code 2 for its id. One helper counts the stored records of
 * the device's type under the "dmsdp" key, and another tells when a subscription for the device id
 * exists. The test waits for that subscription before sending the notice, and it compares counts
 * against a baseline taken first.
 */
package com.huawei.dmsdp;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.huawei.common.domain.InnerDMSDPDevice;
import com.huawei.dmsdp.profile.ProfileOperator;
import com.huawei.dmsdp.util.DmsdpUtils;
import com.huawei.profile.a.b.a_2;
import com.huawei.profile.subscription.deviceinfo.DeviceSubscribeInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

/**
 * The profile listener drops a device that the profile service reports removed.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileListenerTest {
    /**
     * Counts the records a_2 returns for the device's type code and the single key "dmsdp"; only
     * the count is used, not the ids.
     */
    private static int stored(Application app, InnerDMSDPDevice device) {
        return new a_2(app).a(ProfileOperator.getDeviceTypeCode(device), Collections.singletonList("dmsdp")).size();
    }

    /**
     * True once any registered subscription is a DeviceSubscribeInfo for the given device id;
     * other subscription kinds are skipped.
     */
    private static boolean subscribed(Application app, String deviceId) {
        return new a_2(app).getSubscriptions().keySet().stream().anyMatch(info ->
            info instanceof DeviceSubscribeInfo && deviceId.equals(((DeviceSubscribeInfo) info).getDeviceId()));
    }

    @Test
    public void removedDeviceLeavesTheProfileStore() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        DmsdpUtils.setContext(app);
        InnerDMSDPDevice device = new InnerDMSDPDevice("p1", 3);
        device.deviceName = "pad";
        // devices of the same type that other tests stored stay
        int others = stored(app, device);
        ProfileOperator.getInstance().putDevice(device);
        // the device is stored, then its changes are subscribed to
        for (int i = 0; i < 60 && !subscribed(app, "p1"); i++) {
            Thread.sleep(50);
        }
        assertEquals(others + 1, stored(app, device));

        // Code 2 is the removal notice here, and its handling is asynchronous, hence the polling
        // that follows.
        a_2.notifyDeviceChange("p1", 2);
        // Waits while the count still includes p1, again at most about 3 s.
        for (int i = 0; i < 60 && stored(app, device) == others + 1; i++) {
            Thread.sleep(50);
        }
        assertEquals(others, stored(app, device));
    }
}
