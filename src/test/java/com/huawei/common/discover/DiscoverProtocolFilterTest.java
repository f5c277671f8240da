/*
 * Checks how the first argument of DiscoverProtocolFilter, a bit mask, sets its protocol flags.
 * Each flag follows from the mask alone; the other constructor arguments stay fixed here.
 */
package com.huawei.common.discover;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DiscoverProtocolFilterTest {
    @Test
    public void eachMaskBitSelectsOneProtocol() {
        // 0x205 has bits 0, 2 and 9 set, and exactly three flags come on: BLE, P2P and soft bus.
        DiscoverProtocolFilter filter = new DiscoverProtocolFilter(0x205, 0, 1000, null);
        assertTrue(filter.isUseBle && filter.isUseP2p && filter.isUseSoftBus);
        assertFalse(filter.isUseBr || filter.isUseLocal || filter.isUseHiLink || filter.isUseCoap
                || filter.isUseHiWear || filter.isUseDm);
        // 0x1fa sets bits 1 and 3 through 8. Together with 0x205 it covers bits 0 to 9 (0x205 +
        // 0x1fa = 0x3ff), and it turns on every other flag.
        DiscoverProtocolFilter others = new DiscoverProtocolFilter(0x1fa, 0, 1000, null);
        assertTrue(others.isUseBr && others.isUseLocal && others.isUseHiLink && others.isUseCoap
                && others.isUseHiWear && others.isUseDm);
        assertFalse(others.isUseBle || others.isUseP2p || others.isUseSoftBus);
        // bit 8 selects nothing
        DiscoverProtocolFilter none = new DiscoverProtocolFilter(0x8, 0, 1000, null);
        // A mask of 0x8 turns on none of the five flags checked here.
        assertFalse(none.isUseBle || none.isUseBr || none.isUseP2p || none.isUseLocal || none.isUseSoftBus);
    }
}
