package com.huawei.hwkitassistant.compatibility;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.huawei.hmskit.HmsTestHost;
import com.huawei.hmskit.kitsupport.api.client.KitApiClientImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VersionTableLoaderTest {
    @Test
    public void loadsTheTableOnceFromTheHost() {
        HmsTestHost.install(20800000, true);
        KitApiClientImpl client = new KitApiClientImpl(RuntimeEnvironment.getApplication());
        client.connect(RuntimeEnvironment.getApplication());
        shadowOf(Looper.getMainLooper()).idle();

        VersionTableLoader loader = new VersionTableLoader("dmsdp", Looper.getMainLooper());
        // The callbacks override nothing, so the result is read straight from versionList, with no
        // looper idle after the loads.
        loader.load(client, new VersionLoader.Callback() {
        });
        loader.load(client, new VersionLoader.Callback() {
        });
        // One entry after two loads shows that the second load added no duplicate.
        assertEquals(1, loader.versionList.size());
        assertEquals("10101000", loader.versionList.get(0).sdkVer);
        // the version of the host app that serves the kit
        assertEquals("20800000", loader.versionList.get(0).serviceVer);
        assertEquals(0, loader.versionList.get(0).forcedFlag);
    }
}
