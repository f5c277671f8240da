package com.huawei.dmsdp.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.huawei.common.channel.Channel;
import com.huawei.dmsdp.util.DmsdpUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Each channel type reaches the channel that reports that type; other types reach none.
 */
@RunWith(RobolectricTestRunner.class)
public class ChannelRoutingTest {
    @Test
    public void everyRoutedChannelReportsItsOwnType() {
        DmsdpUtils.setContext(RuntimeEnvironment.getApplication());
        ChannelManagerProxy proxy = ChannelManagerProxy.getInstance();
        for (int type : new int[] {1, 2, 3, 4, 5, 7, 8, 9, 10, 11, 13, 14, 15, 16, 17, 18}) {
            Channel channel = proxy.getChannelByType(type);
            assertEquals("type " + type, type, channel.getType());
        }
        for (int type : new int[] {0, 6, 12, 19}) {
            assertNull(proxy.getChannelByType(type));
        }
    }
}
