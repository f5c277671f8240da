/*
 * Drives keepChannelActive through the AIDL binder that DMSDPService returns, and watches the
 * Hiwear channel's per-device heartbeat count. A watch is put in the profile device map,
 * registered with the proxy under the channel and marked connected. The count is then checked
 * after the first heartbeat, after a shorter second request, and after the watch leaves the
 * connected map.
 */
package com.huawei.dmsdp.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Process;

import com.huawei.common.domain.InnerDMSDPDevice;
import com.huawei.dmsdp.DMSDPService;
import com.huawei.dmsdp.events.ProfileManager;
import com.huawei.dmsdpsdk.IDMSDPAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;

/**
 * keepChannelActive through the service's binder: heartbeats to a connected watch.
 */
@RunWith(RobolectricTestRunner.class)
public class KeepAliveTest {
    @Test
    public void watchHeartbeatsKeepTheLongerCountAndStopWhenTheWatchLeaves() throws Exception {
        // The calling uid and the package name for that uid are set before the service is bound,
        // so the binder calls come from the system uid.
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setNameForUid(Process.SYSTEM_UID, "android.uid.system:1000");
        IDMSDPAdapter adapter = IDMSDPAdapter.Stub.asInterface(
                Robolectric.buildService(DMSDPService.class).create().get().onBind(new Intent()));
        InnerDMSDPDevice watch = new InnerDMSDPDevice("w1", 11);
        ProfileManager.getInstance().devices.put("w1", watch);
        ChannelManagerProxy proxy = ChannelManagerProxy.getInstance();
        HiwearChannel channel = HiwearChannel.getInstance(proxy);
        proxy.registerChannel(watch, channel);
        channel.connectedDevices.put("w1", watch);

        assertEquals(0, adapter.keepChannelActive("w1", 30));
        // Polls for up to 40 × 50 ms (2 s) until the first heartbeat lowers the count from 30.
        for (int i = 0; i < 40 && channel.keepAliveCounts.get("w1") == 30; i++) {
            Thread.sleep(50);
        }
        // one heartbeat went out; a shorter request does not cut the remaining count
        assertEquals(29, (int) channel.keepAliveCounts.get("w1"));
        assertEquals(0, adapter.keepChannelActive("w1", 10));
        // At least 28 leaves room for one more heartbeat between the two calls, yet proves the
        // count was not cut to 10.
        assertTrue(channel.keepAliveCounts.get("w1") >= 28);

        // Only the connected map changes here, with no disconnect call; the test then waits up to
        // 60 × 50 ms (3 s) for the timer to be cleared.
        channel.connectedDevices.remove("w1");
        for (int i = 0; i < 60 && channel.keepAliveTimer != null; i++) {
            Thread.sleep(50);
        }
        assertTrue(channel.keepAliveCounts.isEmpty());
    }
}
