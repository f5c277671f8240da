package com.huawei.dmsdp.channel;

import static com.huawei.dmsdp.channel.ChannelTestSupport.await;
import static com.huawei.dmsdp.channel.ChannelTestSupport.shownAlertDialog;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.eventbus.Subscribe;
import com.huawei.common.channel.ChannelEvent;
import com.huawei.common.crypto.AesCtrCipher;
import com.huawei.common.crypto.SessionKeyStore;
import com.huawei.common.domain.InnerDMSDPDevice;
import com.huawei.common.util.CommonUtil;
import com.huawei.dmsdp.auth.KitAuthManager;
import com.huawei.dmsdp.auth.KitAuthMsg;
import com.huawei.dmsdp.util.DmsdpUtils;
import com.huawei.dmsdp.util.hilink.HilinkUtil;
import com.huawei.profile.a.b.a_2;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Kit auth of a HiLink device after key negotiation: the request and the peer's answer are sealed
 * with the negotiated session key, the consent dialog decides when the peer is not certified, and
 * the final answer (agree or refuse) goes back to the channel.
 */
@RunWith(RobolectricTestRunner.class)
public class KitAuthTest {
    private static final int BUSINESS = 1;

    private final byte[] sessionKey = new byte[32];

    private final List<ChannelEvent> events = new CopyOnWriteArrayList<>();

    /**
     * What the manager hands to the channel to send.
     */
    private final BlockingQueue<KitAuthMsg> toChannel = new LinkedBlockingQueue<>();

    private final KitAuthManager.AuthResponseCallback channel = (device, msg) -> toChannel.add(msg);

    @Subscribe
    public void onChannelEvent(ChannelEvent event) {
        events.add(event);
    }

    @Before
    public void setUp() {
        DmsdpUtils.setContext(RuntimeEnvironment.getApplication());
        DmsdpUtils.setHandler(new Handler(Looper.getMainLooper()));
        CommonUtil.getSharedInstance().register(this);
        Arrays.fill(sessionKey, (byte) 0x5a);
        ShadowAlertDialog.reset();
    }

    @After
    public void tearDown() {
        CommonUtil.getSharedInstance().unregister(this);
    }

    private KitAuthMsg next() throws InterruptedException {
        await(() -> !toChannel.isEmpty());
        return toChannel.poll();
    }

    /**
     * Key negotiation has stored the session key; the HiLink channel starts the kit auth and sends
     * the manager's request as its kit auth command. Gives the command's transId.
     */
    private String startKitAuth(InnerDMSDPDevice camera) throws InterruptedException {
        SessionKeyStore.getInstance().saveSessionKey(camera.deviceId, BUSINESS, sessionKey);
        KitAuthManager.InstanceHolder.getInstance().start(camera, channel);
        KitAuthMsg request = next();
        assertEquals(1, request.msgType);
        String transId = HilinkUtil.generateTransId();
        JSONObject command = JSON.parseObject(
            HilinkUtil.buildKitAuthRequest(transId, camera.deviceId, BUSINESS, request));
        // the peer opens the request with the first 16 bytes of the same key
        byte[] sealed = CommonUtil.hexToBytes(command.getString("kitAuthRequest"));
        assertArrayEquals(new byte[4], AesCtrCipher.decrypt(sealed, Arrays.copyOf(sessionKey, 16)));
        return transId;
    }

    /**
     * The peer's reply to the kit auth command reaches the channel's callback.
     */
    private void peerAnswers(InnerDMSDPDevice camera, String transId, byte[] kitAuthResponse) {
        JSONObject data = new JSONObject();
        data.put("transId", transId);
        data.put("version", 2);
        data.put("kitAuthResponse", CommonUtil.bytesToHex(kitAuthResponse));
        JSONObject reply = new JSONObject();
        reply.put("errcode", 0);
        reply.put("plugin", "dmsdp");
        reply.put("cmdType", 4);
        reply.put("data", data);
        HilinkChannel.getInstance(ChannelManagerProxy.getInstance()).new KitAuthCallback(transId, camera)
            .onResult(0, "", reply.toJSONString());
    }

    private byte[] sealedStatus(int authResult, int policy) {
        byte[] plain = SessionKeyStore.concat2(CommonUtil.intToBytes(authResult), CommonUtil.intToBytes(policy));
        return AesCtrCipher.encrypt(plain, Arrays.copyOf(sessionKey, 16));
    }

    private static InnerDMSDPDevice camera(String id) {
        InnerDMSDPDevice camera = new InnerDMSDPDevice(id, 5);
        camera.deviceName = "Camera " + id;
        camera.businessId = BUSINESS;
        camera.putProperty(5033, true);
        return camera;
    }

    @Test
    public void agreeingToAnUncertifiedPeerAnswersAgreeAndIsRemembered() throws InterruptedException {
        InnerDMSDPDevice camera = camera("kit-agree");
        assertTrue(KitAuthMsg.isAuthEnabled(camera));
        peerAnswers(camera, startKitAuth(camera), sealedStatus(-1, 1));
        shownAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        KitAuthMsg answer = next();
        assertEquals(2, answer.msgType);
        assertEquals(0, answer.resultCode);

        // The consent is kept in the device profile: the next kit auth of this device agrees
        // without asking again.
        await(() -> new a_2(RuntimeEnvironment.getApplication()).a("008", Collections.singletonList("dmsdp"))
            .stream().anyMatch(p -> camera.deviceId.equals(p.d()) && "true".equals(p.c().get("hmsAuth"))));
        ShadowAlertDialog.reset();
        InnerDMSDPDevice again = camera(camera.deviceId);
        peerAnswers(again, startKitAuth(again), sealedStatus(-1, 1));
        assertEquals(0, next().resultCode);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void closingTheRefusalNoticeAnswersRefuse() throws InterruptedException {
        InnerDMSDPDevice camera = camera("kit-refuse");
        peerAnswers(camera, startKitAuth(camera), sealedStatus(-1, 2));
        shownAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        KitAuthMsg answer = next();
        assertEquals(2, answer.msgType);
        assertEquals(1, answer.resultCode);
    }

    @Test
    public void anAnswerThatCannotBeOpenedFailsTheChannel() throws InterruptedException {
        InnerDMSDPDevice camera = camera("kit-garbled");
        peerAnswers(camera, startKitAuth(camera), Arrays.copyOf(sealedStatus(-1, 1), 20));
        await(() -> events.stream().anyMatch(e -> e.device == camera && e.event == ChannelEvent.CHANNEL_FAIL
            && e.param == 9 && Integer.valueOf(1005).equals(e.data)));
        // without a session key no request can be built, which the channel reports as well
        assertEquals("", HilinkUtil.buildKitAuthRequest("t", "no-key", BUSINESS, new KitAuthMsg()));
        assertTrue(toChannel.isEmpty());
    }
}
