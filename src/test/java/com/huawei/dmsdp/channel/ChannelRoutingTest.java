package com.huawei.dmsdp.channel;

import static com.huawei.dmsdp.channel.ChannelTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Handler;
import android.os.Looper;

import com.google.common.eventbus.Subscribe;
import com.huawei.common.channel.Channel;
import com.huawei.common.channel.ChannelEvent;
import com.huawei.common.domain.InnerDMSDPDevice;
import com.huawei.common.util.CommonUtil;
import com.huawei.dmsdp.manage.DeviceManager;
import com.huawei.dmsdp.util.DmsdpUtils;
import com.huawei.dmsdpdevice.channel.ChannelManagerAgent;
import com.huawei.dmsdpdevice.device.DeviceManager2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Each channel type reaches the channel that reports that type; other types reach none. The soft
 * bus device channel (type 16) reaches the sink's channel in the same process.
 */
@RunWith(RobolectricTestRunner.class)
public class ChannelRoutingTest {
    private final List<ChannelEvent> events = new CopyOnWriteArrayList<>();

    @Subscribe
    public void onChannelEvent(ChannelEvent event) {
        events.add(event);
    }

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

    @Test
    public void softBusDeviceConnectIsAnsweredByTheSinksChannel() throws Exception {
        DmsdpUtils.setContext(RuntimeEnvironment.getApplication());
        DmsdpUtils.setHandler(new Handler(Looper.getMainLooper()));
        // the sink's channels, with its soft bus session servers
        ChannelManagerAgent.getInstance();
        InnerDMSDPDevice sink = new InnerDMSDPDevice("sinkhash", 3);
        sink.putProperty(2028, "sink-network-id");
        // the source's device manager, which takes the sink as connected on its own thread
        Map<String, InnerDMSDPDevice> connected = DeviceManager.getInstance().connectedDevices;
        CommonUtil.getSharedInstance().register(this);
        try {
            // params without "spe_service_status" (another channel's key) take SPE as available
            assertEquals(0, ChannelManagerProxy.getInstance().connectDevice(16, sink,
                Collections.singletonMap("capabilityOSD", 1)));
            // opened once the sink's channel answered the connect request
            await(() -> events.stream().anyMatch(event -> event.device == sink && event.param == 16
                && event.event == ChannelEvent.CHANNEL_CONNECTED));
            await(() -> DeviceManager2.getInstance().connectedDevices.containsKey("local"));
            await(() -> connected.containsKey("sinkhash"));
        } finally {
            CommonUtil.getSharedInstance().unregister(this);
            ChannelManagerProxy.getInstance().disconnectDevice(16, sink);
            // gone before the next test, whose connects a connected TV would refuse
            await(() -> !connected.containsKey("sinkhash"));
            // the sink lets its peer ("local" on this bus) go when the session service reports the
            // session lost, which the native stand-in does not do
            DeviceManager2.getInstance().connectedDevices.remove("local");
            DeviceManager2.getInstance().connectTypes.remove("local");
        }
    }
}
