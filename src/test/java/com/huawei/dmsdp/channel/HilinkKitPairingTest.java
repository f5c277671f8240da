/*
 * Pairs a kit with a home camera through the source service's authenticated binder, with the
 * home-device framework service answering from the static HOMES, DEVICES and NEARBY tables the
 * tests fill. Each test finds the camera by HiLink discovery, connects it on channel 9 and follows
 * the outcome through channel events from the shared event bus, device changes on a registered
 * listener and any alert dialog on the main looper. setUp makes the caller the system uid and
 * registers for events; tearDown unregisters, releases the framework proxy, clears the proxy
 * manager's home and the tables, and resets the auth answer.
 */
package com.huawei.dmsdp.channel;

import static com.huawei.dmsdp.channel.ChannelTestSupport.await;
import static com.huawei.dmsdp.channel.ChannelTestSupport.shownAlertDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Process;
import android.view.View;

import com.alibaba.fastjson.JSONObject;
import com.google.common.eventbus.Subscribe;
import com.huawei.common.channel.ChannelEvent;
import com.huawei.common.util.CommonUtil;
import com.huawei.dmsdp.DMSDPService;
import com.huawei.dmsdp.host.DeviceHost;
import com.huawei.dmsdp.util.hilink.HiLinkProxyManager;
import com.huawei.dmsdpsdk.DMSDPDevice;
import com.huawei.dmsdpsdk.DMSDPDeviceService;
import com.huawei.dmsdpsdk.IBinderAuthcation;
import com.huawei.dmsdpsdk.IDMSDPAdapter;
import com.huawei.dmsdpsdk.IDMSDPListener;
import com.huawei.dmsdpsdk.IDiscoverListener;
import com.huawei.hilink.framework.aidl.AiLifeCoreService;
import com.huawei.hilink.framework.kit.inner.AiLifeProxyServiceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBinder;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A kit pairing with a home device through the source's binder: the source finds the camera of
 * the account's home over HiLink and connects it on channel 9, where the home-device framework
 * carries the key negotiation, the kit auth and the port negotiation to the device's plugin.
 */
@RunWith(RobolectricTestRunner.class)
public class HilinkKitPairingTest {
    /**
     * The same business id goes to every adapter call, so the stop, unregister and disconnect
     * calls match the start, register and connect calls made with it.
     */
    private static final int BUSINESS = 5;

    /**
     * The lists are copy-on-write so that await can read them while callbacks add to them.
     */
    private final List<ChannelEvent> channelEvents = new CopyOnWriteArrayList<>();

    private final List<DMSDPDevice> found = new CopyOnWriteArrayList<>();

    /**
     * Each entry holds device id, state and info map in that order; the checks read index 0, 1 and
     * 2.
     */
    private final List<Object[]> changes = new CopyOnWriteArrayList<>();

    /**
     * Only found devices are kept; losses are ignored.
     */
    private final IDiscoverListener discoverListener = new IDiscoverListener.Stub() {
        @Override
        public void onDeviceFound(DMSDPDevice device) {
            found.add(device);
        }

        @Override
        public void onDeviceLost(DMSDPDevice device) {
        }
    };

    /**
     * Only device changes are recorded; service changes are ignored.
     */
    private final IDMSDPListener listener = new IDMSDPListener.Stub() {
        @Override
        public void onDeviceChange(DMSDPDevice device, int state, Map<String, Object> info) {
            changes.add(new Object[] {device.getDeviceId(), state, info});
        }

        @Override
        public void onDeviceServiceChange(DMSDPDeviceService service, int state, Map<String, Object> info) {
        }
    };

    /**
     * Events arrive only while this test object is registered on the shared bus, from setUp until
     * tearDown.
     */
    @Subscribe
    public void onChannelEvent(ChannelEvent event) {
        channelEvents.add(event);
    }

    @Before
    public void setUp() {
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
            .setNameForUid(Process.SYSTEM_UID, "android.uid.system:1000");
        new DeviceHost(RuntimeEnvironment.getApplication()).aiLifeCore();
        // Clearing the latest dialog lets shownAlertDialog and assertNull see only dialogs raised
        // in this test.
        ShadowAlertDialog.reset();
        CommonUtil.getSharedInstance().register(this);
    }

    @After
    public void tearDown() {
        CommonUtil.getSharedInstance().unregister(this);
        // the next bind of the home-device framework is another test's, and finds its home anew
        AiLifeProxyServiceManager.getInstance().release();
        HiLinkProxyManager proxyManager = HiLinkProxyManager.getInstance(RuntimeEnvironment.getApplication());
        proxyManager.initialized = false;
        proxyManager.homeId = null;
        // Answer 0, 0 is what a test that sets none relies on: the agreeing test expects the
        // channel to open with no dialog shown.
        AiLifeCoreService.setAuthAnswer(0, 0);
        AiLifeCoreService.HOMES.clear();
        AiLifeCoreService.DEVICES.clear();
        AiLifeCoreService.NEARBY.clear();
    }

    /**
     * With bindMode "modeAuthcation", onBind gives an authentication binder, and
     * getAuthcation("app") gives the adapter binder; each call builds a new service.
     */
    private static IDMSDPAdapter adapter() throws Exception {
        DMSDPService service = Robolectric.buildService(DMSDPService.class).create().get();
        Intent intent = new Intent().putExtra("bindMode", "modeAuthcation");
        return IDMSDPAdapter.Stub.asInterface(
            IBinderAuthcation.Stub.asInterface(service.onBind(intent)).getAuthcation("app"));
    }

    /** A camera of the account's home in local range, found by the source's HiLink discovery. */
    private DMSDPDevice findHomeCamera(IDMSDPAdapter adapter, String id) throws Exception {
        // An owner role in home "home1" and the camera listed under that same home id make the
        // camera one of the account's home devices.
        Map<String, Object> home = new HashMap<>();
        home.put("homeId", "home1");
        home.put("role", "owner");
        AiLifeCoreService.HOMES.add(home);
        Map<String, Object> camera = new HashMap<>();
        camera.put("devId", id);
        camera.put("devName", "Door camera");
        AiLifeCoreService.DEVICES.put("home1", Collections.singletonList(camera));
        // The inner data goes into the nearby entry as a JSON string, not as a nested object; its
        // kitAuth flag is set to true.
        JSONObject data = new JSONObject();
        data.put("version", 1);
        data.put("deviceType", 5);
        data.put("serviceAbilityMask", 1);
        data.put("serviceStateMask", 1);
        data.put("kitAuth", true);
        JSONObject nearby = new JSONObject();
        nearby.put("deviceId", id);
        nearby.put("deviceIp", "192.0.2.8");
        nearby.put("protocol", 32);
        nearby.put("data", data.toJSONString());
        AiLifeCoreService.NEARBY.add(nearby.toJSONString());

        // Discovery runs on the main looper, so await idles it until a device arrives; only one
        // nearby entry is listed, so the first device found is this camera.
        assertEquals(0, adapter.startDiscover(BUSINESS, 0x20, 1 << 4, 1, discoverListener));
        await(() -> !found.isEmpty());
        assertEquals(0, adapter.stopDiscover(BUSINESS, 0x20, discoverListener));
        return found.get(0);
    }

    /**
     * Matches channel 9 events for the given device id; events without a device are skipped.
     */
    private boolean channel(String id, int event) {
        return channelEvents.stream().anyMatch(e -> e.device != null && id.equals(e.device.deviceId)
            && e.param == 9 && e.event == event);
    }

    /** The listener hears the refused pairing end (103, error 1004), its channel closed unopened. */
    private void assertPairingRefused(String id) throws InterruptedException {
        // Only the first device change is checked: state 103 with error 1004 for a refused
        // pairing.
        await(() -> !changes.isEmpty());
        assertEquals(103, changes.get(0)[1]);
        assertEquals(1004, ((Map<?, ?>) changes.get(0)[2]).get("errorCode"));
        assertTrue(channel(id, ChannelEvent.CHANNEL_CLOSED));
        assertFalse(channel(id, ChannelEvent.CHANNEL_CONNECTED));
    }

    @Test
    public void kitPairingThatTheHomeDevicesUserAgreesToConnects() throws Exception {
        IDMSDPAdapter adapter = adapter();
        DMSDPDevice camera = findHomeCamera(adapter, "home-cam-agree");
        // 0 only means the connect was accepted; the result arrives later as a channel event.
        assertEquals(0, adapter.connectDevice(BUSINESS, 9, camera, new HashMap<>()));
        // keys negotiated, the home device's user agreed, a port negotiated: the channel is open
        await(() -> channel("home-cam-agree", ChannelEvent.CHANNEL_CONNECTED));
        // With the default answer no dialog is raised on the way to the open channel.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(0, adapter.disconnectDevice(BUSINESS, 9, camera));
        await(() -> channel("home-cam-agree", ChannelEvent.CHANNEL_CLOSED));
    }

    @Test
    public void kitPairingThatTheHomeDevicesUserRefusesEnds() throws Exception {
        // The second value picks the dialog: 2 gives a notice whose negative button drops the
        // pairing, while 1 in the next test asks the phone's user with a visible positive button.
        AiLifeCoreService.setAuthAnswer(-1, 2);
        IDMSDPAdapter adapter = adapter();
        adapter.registerDMSDPListener(BUSINESS, listener);
        DMSDPDevice camera = findHomeCamera(adapter, "home-cam-refuse");
        assertEquals(0, adapter.connectDevice(BUSINESS, 9, camera, new HashMap<>()));
        // the notice that the device cannot be connected, closed: the pairing is dropped
        shownAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertPairingRefused("home-cam-refuse");
        adapter.unRegisterDMSDPListener(BUSINESS, listener);
    }

    @Test
    public void kitPairingThatThePhonesUserDecidesEndsOnRefuseAndConnectsOnAgree() throws Exception {
        AiLifeCoreService.setAuthAnswer(-1, 1);
        IDMSDPAdapter adapter = adapter();
        adapter.registerDMSDPListener(BUSINESS, listener);
        DMSDPDevice camera = findHomeCamera(adapter, "home-cam-decide");
        // the phone's user is asked to agree or refuse; refused, the pairing is dropped
        assertEquals(0, adapter.connectDevice(BUSINESS, 9, camera, new HashMap<>()));
        AlertDialog asked = shownAlertDialog();
        // The visible positive button is what sets this question apart from the notice.
        assertEquals(View.VISIBLE, asked.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
        asked.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertPairingRefused("home-cam-decide");

        // asked again, agreed: the pairing goes on to the port and the channel opens
        channelEvents.clear();
        // The events were cleared first, so the CLOSED event of the refused try cannot satisfy the
        // awaits of this second try.
        assertEquals(0, adapter.connectDevice(BUSINESS, 9, camera, new HashMap<>()));
        AlertDialog askedAgain = shownAlertDialog();
        askedAgain.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> channel("home-cam-decide", ChannelEvent.CHANNEL_CONNECTED));
        assertEquals(0, adapter.disconnectDevice(BUSINESS, 9, camera));
        await(() -> channel("home-cam-decide", ChannelEvent.CHANNEL_CLOSED));
        adapter.unRegisterDMSDPListener(BUSINESS, listener);
    }

    @Test
    public void kitPairingWithADeviceNeitherInAHomeNorInRangeFails() throws Exception {
        IDMSDPAdapter adapter = adapter();
        adapter.registerDMSDPListener(BUSINESS, listener);
        // the discovery binds the home-device framework; the device connected is another one
        findHomeCamera(adapter, "home-cam-known");
        // "stranger-cam" is neither in the home's device list nor in the nearby entries.
        assertEquals(0, adapter.connectDevice(BUSINESS, 9, new DMSDPDevice("stranger-cam", 5), new HashMap<>()));
        // the device's plugin does not reach it: the key negotiation fails
        await(() -> !changes.isEmpty());
        assertEquals("stranger-cam", changes.get(0)[0]);
        assertEquals(103, changes.get(0)[1]);
        // Error 1000 marks the failed key negotiation, as against 1004 for a pairing the user
        // refused.
        assertEquals(1000, ((Map<?, ?>) changes.get(0)[2]).get("errorCode"));
        assertFalse(channel("stranger-cam", ChannelEvent.CHANNEL_CONNECTED));
        adapter.unRegisterDMSDPListener(BUSINESS, listener);
    }
}
