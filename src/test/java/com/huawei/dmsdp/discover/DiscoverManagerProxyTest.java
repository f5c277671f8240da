/*
 * Checks two effects of starting and stopping discovery through the proxy singleton. A stop by
 * protocol mask ends BLE publishing only when the mask includes bit 0x1, the bit the test starts
 * with. A start also drops nearby summaries stamped more than a day ago and keeps recent ones.
 * Both tests poll after starting because the start is handled on another thread.
 */
package com.huawei.dmsdp.discover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.huawei.common.discover.DiscoverProtocolFilter;
import com.huawei.common.util.DeviceIdConverter;
import com.huawei.dmsdp.util.DmsdpUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class DiscoverManagerProxyTest {
    /**
     * Each test runs with the Robolectric application as the DmsdpUtils context.
     */
    @Before
    public void setUp() {
        DmsdpUtils.setContext(RuntimeEnvironment.getApplication());
    }

    /**
     * Polls every 20 ms, up to 100 times (about two seconds). On a timeout it returns quietly, so
     * the assertion that follows reports the failure.
     */
    private static void waitUntil(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
        }
    }

    @Test
    public void bleDiscoveryStopsOnlyForItsOwnProtocolBit() throws Exception {
        DiscoverManagerProxy proxy = DiscoverManagerProxy.getInstance();
        BleDiscover ble = BleDiscover.getInstance();

        // The mask holds only 0x1, the same bit the final stop below uses.
        proxy.startDiscover(new DiscoverProtocolFilter(0x1, 0, 60000, null));
        waitUntil(ble::isAvailable);
        assertTrue(ble.isAvailable());

        // BR, P2P and the other protocols leave the BLE publishing running
        proxy.stopDiscoverByProtocol(0x2 | 0x4 | 0x10 | 0x80);
        assertTrue(ble.isAvailable());

        // The assertion follows at once with no wait, so the test requires the stop to take effect
        // before the call returns.
        proxy.stopDiscoverByProtocol(0x1);
        assertFalse(ble.isAvailable());
    }

    @Test
    public void bleDiscoveryDropsNearbySummariesOlderThanADay() throws Exception {
        DeviceIdConverter converter = DeviceIdConverter.InstanceHolder.getInstance();
        long now = System.currentTimeMillis();
        // One summary is ten minutes old and the other two days old (2 × 86,400,000 ms), one on
        // each side of the one-day cutoff.
        converter.nearbySummaries.put("recent", new HashMap<>(Map.of("summary-recent", now - 10 * 60 * 1000L)));
        converter.nearbySummaries.put("old", new HashMap<>(Map.of("summary-old", now - 2 * 86400000L)));

        DiscoverManagerProxy.getInstance().startDiscover(new DiscoverProtocolFilter(0x1, 0, 60000, null));
        // the start is handled on the discovery thread, and BLE may already be running
        waitUntil(() -> converter.getNearbySummary("old") == null);
        assertNull(converter.getNearbySummary("old"));
        assertEquals("summary-recent", converter.getNearbySummary("recent"));
        // Stops bit 0x1 so BLE is not left running in the shared singleton for later tests.
        DiscoverManagerProxy.getInstance().stopDiscoverByProtocol(0x1);
    }
}
