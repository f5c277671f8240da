/*
 * Feeds framed command packets into DeviceManager.onDataReceived and checks where each one goes.
 * Command 105 with an int payload sets the channel proxy's disconnectState. Command 108 posts a
 * ChannelEvent with event 17 for the sending device on the shared bus. The test object subscribes
 * to that bus to collect events. The peer is put into ProfileManager before each test and removed
 * afterwards, because a command from an unknown id is expected to be dropped.
 */
package com.huawei.dmsdp.manage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.google.common.eventbus.Subscribe;
import com.huawei.common.channel.ChannelEvent;
import com.huawei.common.channel.PacketUtil;
import com.huawei.common.domain.InnerDMSDPDevice;
import com.huawei.common.util.CommonUtil;
import com.huawei.dmsdp.channel.ChannelManagerProxy;
import com.huawei.dmsdp.events.ProfileManager;
import com.huawei.dmsdp.util.DmsdpUtils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceManagerTest {
    /**
     * A CopyOnWriteArrayList lets events be added from whichever thread posts them while the test
     * reads the list.
     */
    private final List<ChannelEvent> events = new CopyOnWriteArrayList<>();

    private final InnerDMSDPDevice device = new InnerDMSDPDevice("peer1", 4);

    /**
     * Called for each ChannelEvent posted to the shared bus once setUp has registered this object.
     */
    @Subscribe
    public void onChannelEvent(ChannelEvent event) {
        events.add(event);
    }

    @Before
    public void setUp() {
        DmsdpUtils.setContext(RuntimeEnvironment.getApplication());
        ProfileManager.getInstance().devices.put(device.deviceId, device);
        CommonUtil.getSharedInstance().register(this);
    }

    @After
    public void tearDown() {
        // Unregisters first, so this instance stops collecting before the device leaves
        // ProfileManager.
        CommonUtil.getSharedInstance().unregister(this);
        ProfileManager.getInstance().devices.remove(device.deviceId);
    }

    /**
     * Builds the header for cmd with PacketUtil and appends the whole payload after it. An empty
     * payload yields a header-only packet.
     */
    private static byte[] packet(int cmd, byte[] payload) {
        return PacketUtil.appendBytes(PacketUtil.buildPacket(cmd), payload, payload.length);
    }

    @Test
    public void inboundCommandsAreRoutedByTheirHeader() {
        DeviceManager manager = DeviceManager.getInstance();

        // The payload is the int 3 as bytes; the assertion expects that same value in
        // disconnectState.
        manager.onDataReceived(device.deviceId, 1, packet(105, CommonUtil.intToBytes(3)));
        assertEquals(3, ChannelManagerProxy.getInstance().disconnectState);

        manager.onDataReceived(device.deviceId, 1, packet(108, new byte[0]));
        // Exactly one event here also shows that the 105 command posted nothing to the bus.
        assertEquals(1, events.size());
        assertEquals(17, events.get(0).event);
        assertSame(device, events.get(0).device);
    }

    @Test
    public void shortOrUnknownCommandsAreDropped() {
        DeviceManager manager = DeviceManager.getInstance();

        // a status report too short to hold an action and a service
        manager.onDataReceived(device.deviceId, 1, packet(107, new byte[6]));
        // a command from a device that is not known
        manager.onDataReceived("stranger", 1, packet(108, new byte[0]));

        // Neither the six-byte status report nor the stranger's command reached the bus.
        assertTrue(events.isEmpty());
    }
}
