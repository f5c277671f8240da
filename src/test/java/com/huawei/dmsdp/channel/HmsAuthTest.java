package com.huawei.dmsdp.channel;

import static com.huawei.dmsdp.channel.ChannelTestSupport.await;
import static com.huawei.dmsdp.channel.ChannelTestSupport.shownAlertDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.eventbus.Subscribe;
import com.huawei.common.channel.Channel;
import com.huawei.common.channel.ChannelEvent;
import com.huawei.common.domain.InnerDMSDPDevice;
import com.huawei.common.util.CommonUtil;
import com.huawei.dmsdp.auth.HmsAuthManager2;
import com.huawei.dmsdp.util.DmsdpUtils;
import com.huawei.dmsdpdevice.channel.ChannelManagerAgent;
import com.huawei.kitframework.AuthService;
import com.huawei.kitframework.auth.client.AuthClient;
import com.huawei.profile.a.b.a_2;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * HMS auth on the listening side of the screen channel: once the trust auth has passed, the
 * source asks the peer for its kit status (type 6), the peer answers (type 4), the policy dialog
 * decides, and the source sends the result (type 5) and opens or drops the channel.
 */
@RunWith(RobolectricTestRunner.class)
public class HmsAuthTest {
    private final List<ChannelEvent> events = new CopyOnWriteArrayList<>();

    private final BlockingQueue<JSONObject> sent = new LinkedBlockingQueue<>();

    private final ChannelManagerProxy proxy = ChannelManagerProxy.getInstance();

    /**
     * The peer's end of the socket: what the source writes on module 5 is read here.
     */
    private final Channel peerLink = new Channel() {
        @Override
        public int connect(InnerDMSDPDevice device) {
            return 0;
        }

        @Override
        public int disconnect(InnerDMSDPDevice device) {
            return 0;
        }

        @Override
        public int write(InnerDMSDPDevice device, int module, byte[] data) {
            assertEquals(5, module);
            sent.add(JSON.parseObject(new String(data, StandardCharsets.UTF_8)));
            return 0;
        }

        @Override
        public int getType() {
            return 10;
        }

        @Override
        public String getHostIp() {
            return null;
        }

        @Override
        public int updateParams(InnerDMSDPDevice device, Map params) {
            return -7;
        }
    };

    @Subscribe
    public void onChannelEvent(ChannelEvent event) {
        events.add(event);
    }

    @Before
    public void setUp() {
        DmsdpUtils.setContext(RuntimeEnvironment.getApplication());
        DmsdpUtils.setHandler(new Handler(Looper.getMainLooper()));
        CommonUtil.getSharedInstance().register(this);
    }

    @After
    public void tearDown() {
        CommonUtil.getSharedInstance().unregister(this);
    }

    /**
     * The screen channel has accepted the peer and its trust auth has succeeded.
     */
    private InnerDMSDPDevice trustedPeer(String id) throws InterruptedException {
        InnerDMSDPDevice peer = new InnerDMSDPDevice(id, 10);
        peer.deviceName = "Screen " + id;
        ScreenChannel screen = ScreenChannel.getInstance(proxy);
        screen.serverSide = true;
        proxy.registerChannel(peer, peerLink);
        HmsAuthManager2.SingletonHolder.getInstance().authDevice = peer;
        new AuthStateAdapter(new AuthChannelHost.ChannelAuthListener(screen)).onAuthSuccess(peer);
        assertEquals(6, next().getIntValue("type"));
        return peer;
    }

    private void answer(InnerDMSDPDevice peer, int auth, int policy) {
        String reply = "{\"type\":4,\"auth\":" + auth + ",\"policy\":" + policy + "}";
        proxy.notifyDataReceived(peer, 5, reply.getBytes(StandardCharsets.UTF_8));
    }

    private JSONObject next() throws InterruptedException {
        await(() -> !sent.isEmpty());
        return sent.poll();
    }

    private boolean hasEvent(InnerDMSDPDevice peer, int event) {
        return events.stream().anyMatch(e -> e.device == peer && e.event == event && e.param == 10);
    }

    @Test
    public void agreeingToThePolicyOpensTheChannelAndIsRemembered() throws InterruptedException {
        InnerDMSDPDevice peer = trustedPeer("screen-agree");
        answer(peer, -1, 1);
        shownAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        JSONObject result = next();
        assertEquals(5, result.getIntValue("type"));
        assertEquals(0, result.getIntValue("result"));
        await(() -> hasEvent(peer, ChannelEvent.CHANNEL_CONNECTED));

        // The agreed status and policy are kept in the device profile: the same answer later
        // opens the channel without asking again.
        await(() -> new a_2(RuntimeEnvironment.getApplication()).a("00A", Collections.singletonList("dmsdp"))
            .stream().anyMatch(p -> peer.deviceId.equals(p.d()) && "1".equals(p.c().get("hmsAuthPolicy"))));
        ShadowAlertDialog.reset();
        InnerDMSDPDevice again = trustedPeer(peer.deviceId);
        answer(again, -1, 1);
        assertEquals(0, next().getIntValue("result"));
        await(() -> hasEvent(again, ChannelEvent.CHANNEL_CONNECTED));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void refusingThePolicySendsTheRefusalAndDropsTheDevice() throws InterruptedException {
        InnerDMSDPDevice peer = trustedPeer("screen-refuse");
        answer(peer, -2, 4);
        shownAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        assertEquals(1, next().getIntValue("result"));
        await(() -> hasEvent(peer, ChannelEvent.CHANNEL_CLOSED));
        assertTrue(!hasEvent(peer, ChannelEvent.CHANNEL_CONNECTED));
    }

    @Test
    public void aPeerThatNeverAnswersIsDropped() throws InterruptedException {
        InnerDMSDPDevice peer = trustedPeer("screen-silent");
        // The clock moves a second at a time until the timer set after the request has run out.
        await(() -> {
            ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
            return hasEvent(peer, ChannelEvent.CHANNEL_CLOSED);
        });
        assertNull(sent.poll());
    }

    @Test
    public void theSinkAnswersWithTheKitStatusOfItsKitFramework() throws Exception {
        ComponentName kit = new ComponentName("com.huawei.kitframework", "com.huawei.kitframework.AuthService");
        shadowOf(RuntimeEnvironment.getApplication())
            .setComponentNameAndServiceForBindService(kit, Robolectric.setupService(AuthService.class).onBind(null));
        // the sink's HMS auth binds the kit framework once per process, when it starts: if an earlier
        // test started it, that test's framework is gone, so the framework restarts and the sink binds this one
        kitConnection().onServiceDisconnected(kit);
        // the sink's auth channel takes the source, both ends sharing the peer link; the sink binds its kit framework
        InnerDMSDPDevice source = new InnerDMSDPDevice("hms-source", 10);
        ChannelManagerAgent sink = ChannelManagerAgent.getInstance();
        sink.registerChannel(source, peerLink);
        assertEquals(0, sink.connectDevice(10, source, new HashMap<>()));
        shadowOf(Looper.getMainLooper()).idle();
        InnerDMSDPDevice peer = trustedPeer("screen-sink");

        sink.notifyDataReceived(source, 5, "{\"type\":6}".getBytes(StandardCharsets.UTF_8));
        JSONObject answer = next();
        assertEquals(4, answer.getIntValue("type"));
        proxy.notifyDataReceived(peer, 5, answer.toJSONString().getBytes(StandardCharsets.UTF_8));
        assertEquals(0, next().getIntValue("result"));
        await(() -> hasEvent(peer, ChannelEvent.CHANNEL_CONNECTED));
        sink.disconnectDevice(10, source);
        sink.unregisterChannel(source, peerLink);
        // the kit framework goes away again, so that its next client binds it anew
        kitConnection().onServiceDisconnected(kit);
    }

    /** The kit framework client's one connection, which the process's clients share. */
    private static ServiceConnection kitConnection() throws ReflectiveOperationException {
        Field connection = AuthClient.class.getDeclaredField("connection");
        connection.setAccessible(true);
        return (ServiceConnection) connection.get(null);
    }
}
