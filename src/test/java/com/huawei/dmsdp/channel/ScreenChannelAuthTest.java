package com.huawei.dmsdp.channel;

import static com.huawei.dmsdp.channel.ChannelTestSupport.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.huawei.common.crypto.SessionKeyStore;
import com.huawei.common.domain.InnerDMSDPDevice;
import com.huawei.common.util.CommonUtil;
import com.huawei.dmsdp.manage.DeviceManager;
import com.huawei.dmsdp.util.DmsdpUtils;
import com.huawei.dmsdpdevice.channel.ChannelManagerAgent;
import com.huawei.dmsdpdevice.control.LocalInfoCollector;
import com.huawei.dmsdpdevice.device.DeviceManager2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;

/**
 * The source's screen channel (type 10) against the sink's socket and auth channels over a local
 * socket: the auth mode is agreed first, then the trust auth leaves the same session key on both
 * sides.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenChannelAuthTest {
    @Test
    public void modeNegotiationThenTrustAuthSharesOneSessionKey() throws Exception {
        DmsdpUtils.setContext(RuntimeEnvironment.getApplication());
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        String host = CommonUtil.getSoftApIpAddress();
        if (host == null) {
            host = InetAddress.getLoopbackAddress().getHostAddress();
        }

        // sink: listens as its local device and takes the connecting phone as its remote device
        LocalInfoCollector collector = LocalInfoCollector.Holder.getInstance();
        InnerDMSDPDevice phone = new InnerDMSDPDevice("phone1", 2);
        collector.remoteDevice = phone;
        InnerDMSDPDevice sinkLocal = DeviceManager2.getLocalDevice();
        sinkLocal.priority = port;
        ChannelManagerAgent agent = ChannelManagerAgent.getInstance();
        assertEquals(0, agent.connectDevice(1, sinkLocal, null));
        assertEquals(0, agent.connectDevice(10, phone, null));
        waitUntilListening();

        // source: connects to the sink on the screen channel
        InnerDMSDPDevice sink = new InnerDMSDPDevice("sink1", 3);
        sink.localIp = host;
        sink.priority = port;
        assertEquals(0, ChannelManagerProxy.getInstance().connectDevice(10, sink, null));

        SessionKeyStore keys = SessionKeyStore.getInstance();
        // the main looper runs what the channels post to it meanwhile
        await(() -> keys.getSessionKey("sink1", 4) != null && keys.getSessionKey("phone1", 4) != null);
        assertNotNull(keys.getSessionKey("sink1", 4));
        assertArrayEquals(keys.getSessionKey("sink1", 4), keys.getSessionKey("phone1", 4));

        // the connected device is dropped again, so that later connects are not refused
        ChannelManagerProxy.getInstance().disconnectDevice(10, sink);
        agent.disconnectDevice(1, sinkLocal);
        await(() -> !DeviceManager.getInstance().connectedDevices.containsKey("sink1"));
    }

    @Test
    public void peerThatNeverAgreesOnAModeIsDisconnectedWithoutTrustAuth() throws Exception {
        DmsdpUtils.setContext(RuntimeEnvironment.getApplication());
        try (ServerSocket silentPeer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            InnerDMSDPDevice peer = new InnerDMSDPDevice("silent1", 3);
            peer.localIp = InetAddress.getLoopbackAddress().getHostAddress();
            peer.priority = silentPeer.getLocalPort();
            assertEquals(0, ChannelManagerProxy.getInstance().connectDevice(10, peer, null));
            try (Socket accepted = silentPeer.accept()) {
                accepted.setSoTimeout(6000);
                // the mode request arrives (its 3 s wait is set right after); then the source gives up and closes
                assertTrue(accepted.getInputStream().read(new byte[64]) > 0);
                Thread.sleep(500);
                ShadowSystemClock.advanceBy(Duration.ofSeconds(4));
                assertEquals(-1, accepted.getInputStream().read(new byte[64]));
            }
            assertNull(SessionKeyStore.getInstance().getSessionKey("silent1", 4));
        }
    }

    /**
     * The sink logs once its server socket is bound (a probe that binds the port itself could take
     * it from the sink).
     */
    private static void waitUntilListening() throws InterruptedException {
        for (int i = 0; i < 100 && ShadowLog.getLogs().stream().noneMatch(log -> log.msg.contains("run: server port")); i++) {
            Thread.sleep(20);
        }
    }
}
