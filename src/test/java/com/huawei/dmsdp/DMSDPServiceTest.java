/*
 * Drives the source-side DMSDPService end to end through the binders it hands out, mostly the
 * IDMSDPAdapter got through the authentication binder, with the calling uid set to the system uid
 * before each test. Device and service state changes reach the test's IDMSDPListener, which
 * appends id and state pairs to events. Channel events on the shared bus reach onChannelEvent once
 * a test registers this instance. Work runs on binder threads, background threads and the main
 * looper, so tests wait with await, which sleeps and idles the main looper until a condition holds
 * or 5 s pass, and then assert. Many tests also start the sink DMSDPService in this same process,
 * so each side knows the other by this device's udid. Singletons they touch are restored in
 * finally blocks so no later test finds their devices, listeners or sessions.
 */
package com.huawei.dmsdp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.Process;
import android.os.SharedMemory;
import android.system.ErrnoException;
import android.view.Surface;

import com.google.common.eventbus.Subscribe;
import com.huawei.android.media.AudioFocusInfoEx;
import com.huawei.android.media.AudioManagerEx;
import com.huawei.common.channel.ChannelEvent;
import com.huawei.common.domain.InnerDMSDPDevice;
import com.huawei.common.domain.ServiceInfo;
import com.huawei.common.util.CommonUtil;
import com.huawei.dmsdp.controller.ReceiverManager;
import com.huawei.dmsdp.discover.SoftBusDiscoverProxy;
import com.huawei.dmsdp.display.DisplayProxy2;
import com.huawei.dmsdp.events.ProfileManager;
import com.huawei.dmsdp.host.DeviceHost;
import com.huawei.dmsdp.host.ShadowCameraImage;
import com.huawei.dmsdp.profile.ProfileOperator;
import com.huawei.dmsdp.session.SessionManagerProxy;
import com.huawei.dmsdp.util.AirSharingUtil;
import com.huawei.dmsdp.util.DmsdpUtils;
import com.huawei.dmsdp.util.waudio.WaudioManagerProxy;
import com.huawei.dmsdpsdk.DMSDPDevice;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.CameraHandler;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.androidcamera.AndroidCamera2Handler;
import com.huawei.dmsdpsdk.DMSDPDeviceService;
import com.huawei.dmsdpsdk.ICameraDataCallback;
import com.huawei.dmsdpsdk.IBinderAuthcation;
import com.huawei.dmsdpsdk.IDMSDPAdapter;
import com.huawei.dmsdpsdk.IDMSDPAdapterAgent;
import com.huawei.dmsdpsdk.IDMSDPListener;
import com.huawei.dmsdpsdk.IDataListener;
import com.huawei.dmsdpsdk.IDiscoverListener;
import com.huawei.hwddmp.client.DiscoverManager;
import com.huawei.hwddmp.databus.DdmpDataBusService;
import com.huawei.hwddmp.discover.Capability;
import com.huawei.hwddmp.discover.ConnectAddr;
import com.huawei.hwddmp.discover.ConnectType;
import com.huawei.hwddmp.discover.DeviceInfo;
import com.huawei.hwddmp.discover.DeviceType;
import com.huawei.hwdevicemanager.DeviceManager;
import com.huawei.phdkit.DvLiteDevice;
import com.huawei.phdkit.PhdKit;
import com.huawei.profile.kv.b;
import com.huawei.profile.kv.d;
import com.huawei.systemserver.dmaccessservice.common.DeviceBasicInfo;
import com.huawei.waudio.host.WaudioServiceHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowServiceManager;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

/**
 * Source service jobs through the binder that DMSDPService hands out.
 */
@RunWith(RobolectricTestRunner.class)
public class DMSDPServiceTest {
    /**
     * Copy-on-write because callbacks add from other threads while the test thread streams over
     * the list.
     */
    private final List<Object[]> events = new CopyOnWriteArrayList<>();

    /**
     * Filled by onChannelEvent, only while a test has registered this instance on the shared bus.
     */
    private final List<ChannelEvent> channelEvents = new CopyOnWriteArrayList<>();

    /**
     * One listener for device and service changes. Both kinds go into events as id and state, so
     * tests filter by device id or service id.
     */
    private final IDMSDPListener listener = new IDMSDPListener.Stub() {
        @Override
        public void onDeviceChange(DMSDPDevice device, int state, Map<String, Object> info) {
            events.add(new Object[] {device.getDeviceId(), state});
        }

        @Override
        public void onDeviceServiceChange(DMSDPDeviceService service, int state, Map<String, Object> info) {
            events.add(new Object[] {service.getServiceId(), state});
        }
    };

    /**
     * Each call makes a new binder object, so two listeners for the same business are distinct to
     * the service.
     */
    private static IDiscoverListener discoverListener() {
        return new IDiscoverListener.Stub() {
            @Override
            public void onDeviceFound(DMSDPDevice device) {
            }

            @Override
            public void onDeviceLost(DMSDPDevice device) {
            }
        };
    }

    @Before
    public void setUp() {
        // Every test starts as uid 1000 with the system shared-user name, which the authentication
        // gate accepts. The gate test switches to an unknown caller later.
        callAs(Process.SYSTEM_UID, "android.uid.system:1000");
    }

    private static void callAs(int uid, String name) {
        // The uid the service reads as its binder caller, together with the package name the
        // package manager gives for it.
        ShadowBinder.setCallingUid(uid);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setNameForUid(uid, name);
    }

    private static IBinder bind(String mode) {
        // A fresh service instance is created for each bind, while the singletons behind it stay
        // shared.
        DMSDPService service = Robolectric.buildService(DMSDPService.class).create().get();
        Intent intent = new Intent();
        // A null mode leaves the extra out, so onBind takes its default path.
        if (mode != null) {
            intent.putExtra("bindMode", mode);
        }
        return service.onBind(intent);
    }

    private static IDMSDPAdapter adapter() throws Exception {
        // Two steps: the authentication binder checks the caller, then hands out the adapter
        // binder for the app name.
        return IDMSDPAdapter.Stub.asInterface(
                IBinderAuthcation.Stub.asInterface(bind("modeAuthcation")).getAuthcation("app"));
    }

    /** The adapter with the listener registered for the business; the cast app stays unbound. */
    private IDMSDPAdapter listeningAdapter(int businessId) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable(
                "com.huawei.android.airsharing.client.IAidlHwPlayerManager");
        IDMSDPAdapter adapter = adapter();
        // Registered before the adapter is returned, so the first event of the caller's next step
        // is heard.
        adapter.registerDMSDPListener(businessId, listener);
        return adapter;
    }

    @Test
    public void gateChecksTheCallerBeforeHandingOutTheAdapter() throws Exception {
        IDMSDPAdapter adapter = adapter();
        // The authenticated path and a plain bind without mode both give an initialized adapter.
        assertTrue(adapter.hasInit());
        assertTrue(IDMSDPAdapter.Stub.asInterface(bind(null)).hasInit());

        callAs(10123, "com.example.unknown");
        // With uid 10123 and an unknown package name, getAuthcation gives null, so no adapter is
        // handed out.
        assertNull(IBinderAuthcation.Stub.asInterface(bind("modeAuthcation")).getAuthcation("app"));
    }

    @Test
    public void listenerGetsDeviceEventsUntilUnregistered() throws Exception {
        IDMSDPAdapter adapter = adapter();
        assertEquals(0, adapter.registerDMSDPListener(5, listener));
        InnerDMSDPDevice device = new InnerDMSDPDevice("dev1", 3);
        // 0 means a listener of business 5 took the change; state 101 is recorded as the first
        // event.
        assertEquals(0, ReceiverManager.dispatchDeviceChange(5, device, 101, null));
        assertEquals(1, events.size());
        assertEquals(101, events.get(0)[1]);

        assertEquals(0, adapter.unRegisterDMSDPListener(5, listener));
        // After unregistering, the same dispatch finds no listener and returns -4.
        assertEquals(-4, ReceiverManager.dispatchDeviceChange(5, device, 102, null));
    }

    @Test
    public void discoveryOfABusinessStartsOnceAndStops() throws Exception {
        IDMSDPAdapter adapter = adapter();
        IDiscoverListener first = discoverListener();
        assertEquals(0, adapter.startDiscover(6, 1, 0, 0, first));
        // A second start for business 6 is refused with -5 while the first runs, even with a new
        // listener.
        assertEquals(-5, adapter.startDiscover(6, 1, 0, 0, discoverListener()));
        // A null listener is refused with -2.
        assertEquals(-2, adapter.startDiscover(6, 1, 0, 0, null));

        // a second business cancelled while business 6 discovers can start again
        IDiscoverListener second = discoverListener();
        assertEquals(0, adapter.startDiscover(7, 1, 0, 0, second));
        assertEquals(0, adapter.stopDiscover(7, 1, second));
        // Stop works per business. Business 7 starts again after its stop while business 6 still
        // discovers.
        assertEquals(0, adapter.startDiscover(7, 1, 0, 0, second));
        assertEquals(0, adapter.stopDiscover(7, 1, second));
        assertEquals(0, adapter.stopDiscover(6, 1, first));
    }

    /** A discover listener that keeps the devices found. */
    private static IDiscoverListener collecting(List<DMSDPDevice> found) {
        // Callbacks come on binder threads, so callers pass a copy-on-write list.
        return new IDiscoverListener.Stub() {
            @Override
            public void onDeviceFound(DMSDPDevice device) {
                found.add(device);
            }

            @Override
            public void onDeviceLost(DMSDPDevice device) {
            }
        };
    }

    @Test
    public void softBusDiscoveryStartsOnceTheDataBusIsRegisteredAndFindsATvOnTheNetwork() throws Exception {
        // DmsdpUtils caches in a static field whether the data bus is there. Setting it to null
        // makes the next check ask again, now after the bus is registered. The finally block
        // resets it for later tests.
        Field cached = DmsdpUtils.class.getDeclaredField("dataBusAvailable");
        cached.setAccessible(true);
        cached.set(null, null);
        // Registers the data bus service so soft-bus discovery can find it.
        new DeviceHost(RuntimeEnvironment.getApplication()).registerDataBus();
        // a TV on the LAN whose broadcast announces its display, camera and mic
        DeviceInfo tv = new DeviceInfo("tv-udid", "Living room", DeviceType.SMART_TV);
        // The TV is reachable over the LAN, the connect type discovery reads.
        tv.addConnectAddr(new ConnectAddr(ConnectType.LAN, "192.0.2.20", 0));
        tv.getCustDataMap().put(Capability.DVKIT, new byte[] {0x0B});
        // Puts the TV on the network under its network id. The finally block takes it off again.
        DiscoverManager.setOnNetwork("tv-network-id", tv, true);
        try {
            IDMSDPAdapter adapter = adapter();
            List<DMSDPDevice> found = new CopyOnWriteArrayList<>();
            IDiscoverListener listener = collecting(found);
            SoftBusDiscoverProxy softBus = SoftBusDiscoverProxy.getInstance();
            // Mask 0x200 starts soft-bus discovery for business 7.
            assertEquals(0, adapter.startDiscover(7, 0x200, 0, 0, listener));
            // the soft bus confirms the subscription once the discovery round has started
            await(() -> logged("SoftBusDiscoverProxy:onDiscoverySuccess") && !found.isEmpty());
            assertTrue(softBus.isAvailable());
            assertTrue(logged("SoftBusDiscoverProxy:onDiscoverySuccess"));
            assertEquals("tv-udid", found.get(0).getDeviceId());
            // A SMART_TV node is reported with device type 3.
            assertEquals(3, found.get(0).getDeviceType());
            assertEquals(0, adapter.stopDiscover(7, 0x200, listener));
            // Stopping the only discovery leaves the soft-bus proxy unavailable again.
            assertFalse(softBus.isAvailable());
        } finally {
            DiscoverManager.setOnNetwork("tv-network-id", tv, false);
            // ShadowServiceManager keeps its services in a private static map, and removing the
            // data bus there by reflection undoes registerDataBus for later tests.
            Field services = ShadowServiceManager.class.getDeclaredField("binderServices");
            services.setAccessible(true);
            ((Map<?, ?>) services.get(null)).remove(DdmpDataBusService.NAME);
            cached.set(null, null);
        }
    }

    @Test
    public void watchInRangeIsFoundByTheWatchKit() throws Exception {
        DvLiteDevice watch = new DvLiteDevice();
        watch.deviceId = "watch-1";
        watch.deviceType = 9;
        watch.deviceName = "Watch";
        // The second watch is not in range yet when discovery starts.
        DvLiteDevice later = new DvLiteDevice();
        later.deviceId = "watch-2";
        later.deviceType = 9;
        PhdKit.setInRange(watch, true);
        try {
            IDMSDPAdapter adapter = adapter();
            List<DMSDPDevice> found = new CopyOnWriteArrayList<>();
            IDiscoverListener listener = collecting(found);
            // Mask 0x80 starts the watch discovery for business 8.
            assertEquals(0, adapter.startDiscover(8, 0x80, 0, 0, listener));
            await(() -> !found.isEmpty());
            assertEquals("watch-1", found.get(0).getDeviceId());
            assertEquals(9, found.get(0).getDeviceType());
            // a watch that comes in range while the discovery runs is found too
            PhdKit.setInRange(later, true);
            // A watch that enters range during the round is reported as a second find, in arrival
            // order.
            await(() -> found.size() == 2);
            assertEquals("watch-2", found.get(1).getDeviceId());
            assertEquals(0, adapter.stopDiscover(8, 0x80, listener));
        } finally {
            PhdKit.setInRange(watch, false);
            PhdKit.setInRange(later, false);
            // ProfileManager keeps found devices in its map, so both watches are removed by id.
            ProfileManager.getInstance().devices.remove("watch-1");
            ProfileManager.getInstance().devices.remove("watch-2");
        }
    }

    @Test
    public void trustedPhoneOnTheSoftBusIsFoundByTheDeviceManagerAndConnectsOverTheSoftBusChannel() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // a phone on the soft bus that the device manager trusts; its profile lists the sink services
        DeviceInfo node = new DeviceInfo("phone-udid", "Peer", DeviceType.SMART_PHONE);
        node.addConnectAddr(new ConnectAddr(ConnectType.LAN, "192.0.2.30", 0));
        DeviceBasicInfo trusted = new DeviceBasicInfo("phone-network-id", "Peer", DeviceBasicInfo.DeviceType.PHONE);
        ((d) new b().a(app, app.getPackageName(), 0)).putCharacteristic("phone-udid", "dvDmsdpService",
            "supportSinkService", 0x2000000F);
        DiscoverManager.setOnNetwork("phone-network-id", node, true);
        // The device manager lists the phone under its network id, matching the node put on the
        // network above.
        DeviceManager.setOnline(trusted, true);
        // the other side: the sink in this process, with its soft-bus session servers
        Intent bind = new Intent("com.huawei.dmsdpdevice.DMSDP_DEVICE_SERVICE").setPackage("com.huawei.dmsdp");
        // The sink is only created here. It serves its soft-bus sessions, and the finally block
        // destroys it.
        ServiceController<com.huawei.dmsdpdevice.DMSDPService> sinkService =
                Robolectric.buildService(com.huawei.dmsdpdevice.DMSDPService.class, bind).create();
        // Listens on business 2 with the cast app left unbound.
        IDMSDPAdapter adapter = listeningAdapter(2);
        List<DMSDPDevice> found = new CopyOnWriteArrayList<>();
        IDiscoverListener discover = collecting(found);
        // Registering this instance lets onChannelEvent collect the channel events; the finally
        // block unregisters it.
        CommonUtil.getSharedInstance().register(this);
        try {
            // Mask 0x100 starts discovery through the device manager for business 2.
            assertEquals(0, adapter.startDiscover(2, 0x100, 0, 0, discover));
            await(() -> !found.isEmpty());
            DMSDPDevice phone = found.get(0);
            assertEquals("phone-udid", phone.getDeviceId());
            assertEquals(0, adapter.stopDiscover(2, 0x100, discover));

            // Connects over channel 16, which the channel event's param later reports.
            assertEquals(0, adapter.connectDevice(2, 16, phone,
                    Collections.singletonMap("spe_service_status", "spe_service_start")));
            // opened once the sink's channel answered over the soft-bus session
            BooleanSupplier opened = () -> channelEvents.stream().anyMatch(e -> e.device != null
                && "phone-udid".equals(e.device.deviceId) && e.param == 16 && e.event == ChannelEvent.CHANNEL_CONNECTED);
            await(opened);
            assertTrue(opened.getAsBoolean());
            // the source takes the phone as connected on its own thread: disconnected only after that,
            // and gone before the next test, which the sink would otherwise find busy with it
            Map<String, InnerDMSDPDevice> connected = com.huawei.dmsdp.manage.DeviceManager.getInstance().connectedDevices;
            // The source's own DeviceManager, not the imported hwdevicemanager one, holds the
            // connected phone under its udid.
            await(() -> connected.containsKey("phone-udid"));
            assertEquals(0, adapter.disconnectDevice(2, 16, phone));
            await(() -> !connected.containsKey("phone-udid"));
            assertFalse(connected.containsKey("phone-udid"));
        } finally {
            CommonUtil.getSharedInstance().unregister(this);
            adapter.unRegisterDMSDPListener(2, listener);
            DeviceManager.setOnline(trusted, false);
            DiscoverManager.setOnNetwork("phone-network-id", node, false);
            ProfileManager.getInstance().devices.remove("phone-udid");
            sinkService.destroy();
            // the sink keeps the connect type of its peer ("local" on this bus), as in ChannelRoutingTest
            com.huawei.dmsdpdevice.device.DeviceManager2.getInstance().connectTypes.remove("local");
        }
    }

    @Test
    public void dataTrustedDevicesCapabilityAndKeepAlive() throws Exception {
        IDMSDPAdapter adapter = adapter();
        // A null device is refused with -2 before anything is sent.
        assertEquals(-2, adapter.sendData(1, null, 1, new byte[] {1}));
        List<DMSDPDevice> devices = new ArrayList<>();
        assertEquals(0, adapter.queryAuthDevice(1, devices));
        assertEquals(0, adapter.delAuthDevice(1));
        // The capability text is compared as an exact JSON string, so key order and spacing
        // matter.
        assertEquals("[{\"capability\":\"Camera\",\"subCapability\":[\"preview\"]}]",
                adapter.getEngineCapability());
        assertEquals(-2, adapter.keepChannelActive(null, 30));
        // Null and unknown device ids are both refused with -2.
        assertEquals(-2, adapter.keepChannelActive("unknown", 30));
    }

    @Test
    public void storedTrustedDevicesAreListedAndRemoved() throws Exception {
        IDMSDPAdapter adapter = adapter();
        InnerDMSDPDevice pad = new InnerDMSDPDevice("trusted1", 3);
        pad.deviceName = "pad";
        // Stored devices do not show in the query at once, so the loop polls every 50 ms for up to
        // 2 s until both are listed.
        ProfileOperator.getInstance().putDevice(pad);
        ProfileOperator.getInstance().putDevice(new InnerDMSDPDevice("trusted2", 6));
        List<DMSDPDevice> devices = new ArrayList<>();
        for (int i = 0; i < 40 && devices.size() < 2; i++) {
            Thread.sleep(50);
            // The query appends to the list, so it is cleared before each try.
            devices.clear();
            assertEquals(0, adapter.queryAuthDevice(1, devices));
        }
        // The query gives no set order, so the devices are sorted by id before they are checked.
        devices.sort((first, second) -> first.getDeviceId().compareTo(second.getDeviceId()));
        assertEquals("trusted1", devices.get(0).getDeviceId());
        assertEquals("pad", devices.get(0).getDeviceName());
        assertEquals(6, devices.get(1).getDeviceType());

        assertEquals(0, adapter.delAuthDevice(1));
        // Deletion is polled the same way until the list is empty.
        for (int i = 0; i < 40 && !devices.isEmpty(); i++) {
            Thread.sleep(50);
            devices.clear();
            adapter.queryAuthDevice(1, devices);
        }
        assertTrue(devices.isEmpty());
    }

    @Test
    public void modemStatusReachesTheListener() throws Exception {
        IDMSDPAdapter adapter = listeningAdapter(5);
        InnerDMSDPDevice car = new InnerDMSDPDevice("car1", 3);
        // The car is put straight into ProfileManager with its services, so it can start them
        // without a connect step.
        ProfileManager.getInstance().devices.put("car1", car);
        DMSDPDeviceService mic = new DMSDPDeviceService("car1", "car", "mic1", 256);
        DMSDPDeviceService speaker = new DMSDPDeviceService("car1", "car", "spk1", 512);
        ProfileManager.getInstance().putDeviceService(new ServiceInfo("car1", "car", "mic1", 256));
        ProfileManager.getInstance().putDeviceService(new ServiceInfo("car1", "car", "spk1", 512));

        // the modem is ready once both directions run, and invalid again when they stop
        assertEquals(0, adapter.startDeviceService(5, mic, 0, new HashMap<>()));
        // Events from both starts and both stops, plus the modem's two, make six in all.
        assertEquals(0, adapter.startDeviceService(5, speaker, 0, new HashMap<>()));
        assertEquals(0, adapter.stopDeviceService(5, mic, 0));
        assertEquals(0, adapter.stopDeviceService(5, speaker, 0));
        awaitEvents(6);
        // Of the six, only the two with id "modem" are checked: 221 after both directions started,
        // then 220 after they stopped.
        assertEquals(List.of(221, 220), events.stream().filter(event -> "modem".equals(event[0]))
                .map(event -> event[1]).collect(Collectors.toList()));
        adapter.unRegisterDMSDPListener(5, listener);
        // Removes the car so later tests do not find it.
        ProfileManager.getInstance().deleteDevice(car);
    }

    @Test
    public void cameraRemoteCtrlStoreAnswersEachRequest() throws Exception {
        // A Messenger around the camera remote-control service's binder; every request names
        // replyTo for its answer.
        Messenger service = new Messenger(Robolectric.buildService(DMSDPCameraRemoteCtrlService.class)
                .create().get().onBind(new Intent()));
        List<Message> replies = new ArrayList<>();
        // Answers are posted to the main looper. Message.obtain copies each one, since the looper
        // recycles a message after handleMessage returns.
        Messenger replyTo = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                replies.add(Message.obtain(msg));
            }
        });
        ContentValues values = new ContentValues();
        values.put("udid", "u1");
        values.put("status", 1);
        // Request 65541 stores the values. The second store with status 2 replaces the row of udid
        // "u1", so later queries see one row.
        send(service, replyTo, 65541, values);
        values.put("status", 2);
        send(service, replyTo, 65541, values);
        // Empty values are answered with what 65536 instead of the success string.
        send(service, replyTo, 65541, new ContentValues());
        Bundle query = new Bundle();
        query.putStringArray("projection", new String[] {"udid", "status"});
        // Request 65538 queries the rows, here limited to the named columns.
        Message msg = Message.obtain(null, 65538);
        msg.setData(query);
        msg.replyTo = replyTo;
        service.send(msg);
        // A query without a projection reads every column.
        Message all = Message.obtain(null, 65538);
        all.replyTo = replyTo;
        service.send(all);
        // Idling delivers all five answers, one for each request.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(5, replies.size());
        // Reply 1, to the second store, reports "success".
        assertEquals("success", replies.get(1).getData().getString("dmsdp_result"));
        assertEquals(65536, replies.get(2).what);
        // Reply 3 holds the one row with only the projected columns; reply 4 adds last_use_time,
        // which is null since nothing set it.
        assertEquals("[{udid:u1, status:2}]", replies.get(3).getData().getString("dmsdp_result"));
        assertEquals("[{udid:u1, status:2, last_use_time:null}]", replies.get(4).getData().getString("dmsdp_result"));
    }

    /** Runs the main looper until the listener has heard of that many events, for 5 s at most. */
    private void awaitEvents(int count) throws InterruptedException {
        await(() -> events.size() >= count);
    }

    /** Runs the main looper until the condition holds, for 5 s at most. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Never fails by itself: after 100 rounds of 50 ms it just returns, and the assertion
        // after it reports the failure.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            // Sleeping lets background and binder threads move on; idling then runs what they
            // posted to the main looper.
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** A connected device of the business, whose one service the profile lists. */
    private static DMSDPDeviceService connectedService(InnerDMSDPDevice device, int businessId, String name,
            String serviceId, int serviceType) {
        // The business id set here is the one the start call must name.
        device.businessId = businessId;
        com.huawei.dmsdp.events.ProfileManager.getInstance().devices.put(device.deviceId, device);
        // Listed as connected in the source's DeviceManager, so starting its service needs no
        // connect step. Callers remove it from there afterwards.
        com.huawei.dmsdp.manage.DeviceManager.getInstance().connectedDevices.put(device.deviceId, device);
        com.huawei.dmsdp.events.ProfileManager.getInstance().putDeviceService(
                new com.huawei.common.domain.ServiceInfo(device.deviceId, name, serviceId, serviceType));
        // The same ids as the listed ServiceInfo, so the adapter call matches the profile entry.
        return new DMSDPDeviceService(device.deviceId, name, serviceId, serviceType);
    }

    private static void send(Messenger service, Messenger replyTo, int what, ContentValues values)
            throws Exception {
        Message msg = Message.obtain(null, what);
        Bundle data = new Bundle();
        // The values go in under the "values" key; replyTo lets the service answer this request.
        data.putParcelable("values", values);
        msg.setData(data);
        msg.replyTo = replyTo;
        service.send(msg);
    }

    @Test
    public void osdChannelConnectsAndItsDisconnectReachesTheListener() throws Exception {
        IDMSDPAdapter adapter = adapter();
        adapter.registerDMSDPListener(5, listener);
        DMSDPDevice device = new DMSDPDevice("osd1", 3);
        // The %s takes the device id, so each device publishes one camera service "cam".
        String osd = "[{\"deviceId\":\"%s\",\"deviceName\":\"tv\",\"serviceId\":\"cam\",\"serviceType\":1,"
                + "\"properties\":{}}]";
        // A null device is refused with -2.
        assertEquals(-2, adapter.connectDevice(5, 18, null, null));
        // Channel 18 with a capabilityOSD map connects the device from its OSD service list.
        assertEquals(0, adapter.connectDevice(5, 18, device, Collections.singletonMap("capabilityOSD", String.format(osd, "osd1"))));
        assertEquals(0, adapter.disconnectDevice(5, 18, device));
        awaitEvents(1);
        assertEquals("osd1", events.get(0)[0]);
        // The first event heard is the disconnect, state 102, for osd1.
        assertEquals(102, events.get(0)[1]);
        // The next OSD device publishes only its own services.
        DMSDPDevice next = new DMSDPDevice("osd2", 3);
        assertEquals(0, adapter.connectDevice(5, 18, next, Collections.singletonMap("capabilityOSD", String.format(osd, "osd2"))));
        // Services are keyed "deviceId#serviceId". Connecting osd2 leaves only its own service,
        // and osd1's is gone.
        assertNotNull(ProfileManager.getInstance().getServices().get("osd2#cam"));
        assertNull(ProfileManager.getInstance().getServices().get("osd1#cam"));
        assertEquals(0, adapter.disconnectDevice(5, 18, next));
        // Waits for the second event, osd2's disconnect.
        awaitEvents(2);
        adapter.unRegisterDMSDPListener(5, listener);
    }

    /**
     * Starts and stops the service of a connected device of business 9 through the binder; the
     * listener hears 204 for the start and 205 for the stop.
     */
    private void startAndStopOnAConnectedDevice(String deviceId, String serviceId, int serviceType) throws Exception {
        // Business 9 with the listener registered and the cast app unbound.
        IDMSDPAdapter adapter = listeningAdapter(9);
        DMSDPDeviceService service = connectedService(new InnerDMSDPDevice(deviceId, 6), 9, "box", serviceId,
                serviceType);

        assertEquals(0, adapter.startDeviceService(9, service, 0, new java.util.HashMap<>()));
        awaitEvents(1);
        assertEquals(0, adapter.stopDeviceService(9, service, 0));
        awaitEvents(2);
        // Index 0 is the start (204) and index 1 the stop (205); awaitEvents before each ensures
        // that order.
        assertEquals(204, events.get(0)[1]);
        assertEquals(205, events.get(1)[1]);
        adapter.unRegisterDMSDPListener(9, listener);
        // Only the connected entry is removed; the ProfileManager entries stay.
        com.huawei.dmsdp.manage.DeviceManager.getInstance().connectedDevices.remove(deviceId);
    }

    @Test
    public void speakerServiceStartsAndStopsThroughTheController() throws Exception {
        startAndStopOnAConnectedDevice("spk1", "s1", 4);
    }

    @Test
    public void videoCallDeviceDisconnectsOnceItsLastServiceStops() throws Exception {
        IDMSDPAdapter adapter = listeningAdapter(4);
        // d1 connects over channel 18 with an empty OSD list.
        assertEquals(0, adapter.connectDevice(4, 18, new DMSDPDevice("d1", 3),
                Collections.singletonMap("capabilityOSD", "[]")));
        // Two devices in business 4, each with one listed service: a speaker on d1 and a GPS on
        // d10.
        DMSDPDeviceService speaker = connectedService(new InnerDMSDPDevice("d1", 6), 4, "box", "s1", 4);
        DMSDPDeviceService gps = connectedService(new InnerDMSDPDevice("d10", 6), 4, "car", "gps1", 16);
        assertEquals(0, adapter.startDeviceService(4, speaker, 0, new HashMap<>()));
        assertEquals(0, adapter.startDeviceService(4, gps, 0, new HashMap<>()));
        // One event per started service.
        awaitEvents(2);

        // the GPS still running on d10 does not keep d1 connected
        assertEquals(0, adapter.stopDeviceService(4, speaker, 0));
        // Two more events: the speaker's stop and d1's disconnect.
        awaitEvents(4);
        // Found by content rather than by index, matching d1 with state 102.
        assertTrue(events.stream().anyMatch(e -> "d1".equals(e[0]) && Integer.valueOf(102).equals(e[1])));
        adapter.unRegisterDMSDPListener(4, listener);
        com.huawei.dmsdp.manage.DeviceManager.getInstance().connectedDevices.remove("d1");
        com.huawei.dmsdp.manage.DeviceManager.getInstance().connectedDevices.remove("d10");
    }

    @Test
    public void virtualGpsStartsOnceItsDataSessionOpensAndStopsOnceItCloses() throws Exception {
        // the media engine reports the GPS data session open, then closed
        startAndStopOnAConnectedDevice("car1", "gps1", 16);
    }

    /**
     * Guava's EventBus calls this for each ChannelEvent once CommonUtil's shared bus has
     * registered this instance.
     */
    @Subscribe
    public void onChannelEvent(ChannelEvent event) {
        channelEvents.add(event);
    }

    @Test
    public void projectionConnectsAnswersItsPortAndEndsOnStop() throws Exception {
        // the cast app serves its player manager
        new DeviceHost(RuntimeEnvironment.getApplication()).castApp();
        // the service, once created, gives the player client its context
        IDMSDPAdapter adapter = adapter();
        AirSharingUtil airSharing = AirSharingUtil.getInstance();
        // Deinit before init, so a player client left by an earlier test is dropped and the client
        // binds the cast app just set up.
        airSharing.deInitAirSharing();
        airSharing.initAirSharing();
        // Initialization finishes asynchronously, so the flag is polled.
        await(() -> airSharing.initialized);
        adapter.registerDMSDPListener(3, listener);
        InnerDMSDPDevice tv = new InnerDMSDPDevice("tv1", 4);
        // The TV is connected in business 3 with a display service of type 8.
        DMSDPDeviceService display = connectedService(tv, 3, "tv", "d1", 8);
        // the channel to the TV is the one the display connects
        DisplayProxy2.getInstance().connectingDevice = tv;
        CommonUtil.getSharedInstance().register(this);
        try {
            assertEquals(0, adapter.startDeviceService(3, display, 0, new java.util.HashMap<>()));
            // connected (7), then playing (10); the port of the cast app's server goes to the TV
            await(() -> logged("P2pUtil:handleAirSharingEvent, event = 3104"));
            // Both the connect event and event 10 arrive for tv1 on the shared bus.
            assertTrue(projected(ChannelEvent.PROJECT_CONNECT_EVENT));
            assertTrue(projected(10));
            // The log shows the cast app's port was fetched for the TV.
            assertTrue(logged("PROXY_DisplayManager:get hisight port complete"));
            assertEquals(0, adapter.stopDeviceService(3, display, 0));
            // stopping (235), the cast app drops the projection and the display ends (205)
            await(() -> events.stream().anyMatch(event -> "d1".equals(event[0]) && (int) event[1] == 205));
            // Both 235 and 205 must be heard for d1.
            assertTrue(events.stream().anyMatch(event -> "d1".equals(event[0]) && (int) event[1] == 235));
            assertTrue(events.stream().anyMatch(event -> "d1".equals(event[0]) && (int) event[1] == 205));
            // Stopping clears the proxy's projection device.
            assertNull(DisplayProxy2.getInstance().projectionDevice);
        } finally {
            adapter.unRegisterDMSDPListener(3, listener);
            CommonUtil.getSharedInstance().unregister(this);
            DisplayProxy2.getInstance().connectingDevice = null;
            // AirSharingUtil is a singleton, so the next test starts without its client.
            airSharing.deInitAirSharing();
            com.huawei.dmsdp.manage.DeviceManager.getInstance().connectedDevices.remove("tv1");
        }
    }

    @Test
    public void appHearsStereoStartAndItsLoss() throws Exception {
        // The returned host is kept to end the stereo later in the test.
        WaudioServiceHost stereo = new DeviceHost(RuntimeEnvironment.getApplication()).stereo();
        IDMSDPAdapter adapter = adapter();
        adapter.registerDMSDPListener(4, listener);
        DMSDPDevice speakers = new DMSDPDevice("stereo1", 15);
        speakers.addProperties(2018, "{\"stereoMode\":\"2\"}");
        List<String> status = new CopyOnWriteArrayList<>();
        // Data of type 19 from the speakers is collected as UTF-8 text.
        adapter.registerDataListener(4, speakers, 19, new IDataListener.Stub() {
            @Override
            public void onDataReceive(DMSDPDevice device, int dataType, byte[] data) {
                status.add(new String(data, StandardCharsets.UTF_8));
            }
        });
        try {
            // the stereo service starts the stereo and tells of its networking and frames; the
            // call comes on a binder thread, and waits for the stereo service's bind on the main looper
            FutureTask<Integer> connect = new FutureTask<>(() -> adapter.connectDevice(4, 13, speakers, new HashMap<>()));
            // The connect call waits on a main-looper bind. It runs on its own thread so await
            // here can keep idling the main looper until it is done; get then returns at once.
            new Thread(connect).start();
            await(connect::isDone);
            assertEquals(Integer.valueOf(0), connect.get());
            await(() -> !status.isEmpty());
            // The first status names a frame length of 20.
            assertTrue(status.get(0).contains("\"durationPerFrame\":20"));
            // the device connects with its speaker (101, 201)
            awaitEvents(2);
            // the speakers leave: the stereo is lost and the device disconnects
            stereo.loseStereo("{\"code\":0}");
            // Losing the stereo adds the device's disconnect as a third event.
            awaitEvents(3);
            // For stereo1 the order is connect (101), speaker (201), disconnect (102).
            assertEquals(List.of(101, 201, 102), events.stream().filter(event -> "stereo1".equals(event[0]))
                    .map(event -> event[1]).collect(Collectors.toList()));
        } finally {
            adapter.unRegisterDataListener(4, speakers, 19);
            adapter.unRegisterDMSDPListener(4, listener);
            // The stereo proxy is a singleton; disconnecting it stops the next test from finding
            // this connection.
            WaudioManagerProxy.InstanceHolder.getInstance().disconnect();
        }
    }

    private static boolean logged(String start) {
        // Matches any captured log message starting with the text.
        return ShadowLog.getLogs().stream().anyMatch(item -> item.msg.startsWith(start));
    }

    private boolean projected(int event) {
        // Channel events of the TV "tv1" with the given code.
        return channelEvents.stream().anyMatch(e -> e.device != null && "tv1".equals(e.device.deviceId)
                && e.event == event);
    }

    @Test
    public void sendDataGoesToTheDisplayOnlyForDisplayBusinessesAndTypes() throws Exception {
        IDMSDPAdapter adapter = adapter();
        DMSDPDevice device = new DMSDPDevice("d9", 3);
        byte[] data = "x".getBytes();
        // the display side refuses while its player client is not ready; the session side takes it
        assertEquals(-1, adapter.sendData(2, device, 8, data));
        // On business 1, type 68 is refused and type 8 is taken, so the choice depends on the type
        // as well as the business.
        assertEquals(-1, adapter.sendData(1, device, 68, data));
        assertEquals(0, adapter.sendData(1, device, 8, data));
        assertEquals(0, adapter.sendData(5, device, 39, data));
        // Empty data of type 46 is taken too.
        assertEquals(0, adapter.sendData(5, device, 46, new byte[0]));
        // data that holds no policy is handed on as it is, and the audio system ignores what it can't read
        assertEquals(0, adapter.sendData(5, device, 46, "no policy".getBytes(StandardCharsets.UTF_8)));
        // type 46 with a multi-audio policy reaches the device's audio parameters
        byte[] policy = "1|{\"extendInfo\":{\"MultiAudioBusCap\":\"true\",\"MultiAudioBusPolicy\":\"3:4:8\"}}"
                .getBytes(StandardCharsets.UTF_8);
        assertEquals(0, adapter.sendData(5, device, 46, policy));
        AudioManager audio = RuntimeEnvironment.getApplication().getSystemService(AudioManager.class);
        // The policy value "3:4:8" ends up as the audio manager's SPLIT_MIXER_MODE parameter.
        assertEquals("3:4:8", ((ShadowAudioManager) Shadow.extract(audio)).getParameter("SPLIT_MIXER_MODE"));
    }

    /**
     * Binds the sink service of this process and connects it to the phone, then the adapter to the
     * pad; both devices run in this process, so each knows the other by this device's id. The
     * listener, registered for the business, hears the pad connect.
     */
    private IDMSDPAdapterAgent connectInThisProcess(ServiceController<com.huawei.dmsdpdevice.DMSDPService> sinkService,
            IDMSDPAdapter adapter, DMSDPDevice pad, DMSDPDevice phone, int businessId) throws Exception {
        Intent bind = new Intent("com.huawei.dmsdpdevice.DMSDP_DEVICE_SERVICE").setPackage("com.huawei.dmsdp");
        // The sink's agent binder, bound with the sink action.
        IDMSDPAdapterAgent sink = IDMSDPAdapterAgent.Stub.asInterface(sinkService.get().onBind(bind));
        // The sink connects to the phone first, so the source's later connect finds a peer.
        assertEquals(0, sink.connectDevice(businessId, 18, phone, new HashMap<>()));
        adapter.registerDMSDPListener(businessId, listener);
        // events must be empty on entry, since the connect has to be its first event.
        assertEquals(0, adapter.connectDevice(businessId, 18, pad, Collections.singletonMap("capabilityOSD", "[]")));
        awaitEvents(1);
        assertEquals(101, events.get(0)[1]);
        return sink;
    }

    private static ServiceController<com.huawei.dmsdpdevice.DMSDPService> sinkService() {
        // Built and created but not bound; callers bind through onBind.
        Intent bind = new Intent("com.huawei.dmsdpdevice.DMSDP_DEVICE_SERVICE").setPackage("com.huawei.dmsdp");
        return Robolectric.buildService(com.huawei.dmsdpdevice.DMSDPService.class, bind).create();
    }

    @Test
    public void connectToTheSinkInThisProcessReportsTheDeviceThenEachServiceItPublished() throws Exception {
        // With the microphone host the sink also publishes its microphone services.
        new DeviceHost(RuntimeEnvironment.getApplication()).microphone();
        ServiceController<com.huawei.dmsdpdevice.DMSDPService> sinkService = sinkService();
        DMSDPDevice phone = new DMSDPDevice(DmsdpUtils.getDeviceUdid(), 1);
        // Phone and pad share this device's udid and differ only in type, 1 and 2.
        DMSDPDevice pad = new DMSDPDevice(DmsdpUtils.getDeviceUdid(), 2);
        IDMSDPAdapter adapter = adapter();
        IDMSDPAdapterAgent sink = connectInThisProcess(sinkService, adapter, pad, phone, 4);

        // the sink collects the services it publishes before it sends the first
        assertEquals(0, adapter.requestDeviceService(4, pad, 4194303));
        // Two events show the first service was reported, by which time the sink has collected its
        // whole list.
        awaitEvents(2);
        Set<String> published = new TreeSet<>();
        com.huawei.dmsdpdevice.control.ProfileManager.ProfileManagerHolder.getInstance().getServiceList().forEach(s -> published.add(s.serviceId));
        // the device's microphone is published beside its speakers
        assertTrue(published.containsAll(Arrays.asList("speaker1", "modemSpeaker", "mic1", "modemMic")));
        // One connect event plus one per published service.
        awaitEvents(1 + published.size());
        Set<String> reported = new TreeSet<>();
        // Every event after the connect is 201 for a published service, and the ids must match the
        // published set exactly.
        for (Object[] event : events.subList(1, events.size())) {
            assertEquals(201, event[1]);
            reported.add((String) event[0]);
        }
        assertEquals(published, reported);

        assertEquals(0, adapter.disconnectDevice(4, 18, pad));
        // One more event, the pad's disconnect, 102.
        awaitEvents(2 + published.size());
        assertEquals(102, events.get(events.size() - 1)[1]);
        adapter.unRegisterDMSDPListener(4, listener);
        // The sink's side is disconnected and its service destroyed, so later tests pair anew.
        assertEquals(0, sink.disconnectDevice(4, 18, phone));
        sinkService.destroy();
    }

    @Test
    public void anAppsStreamOnTheSinksCameraGetsTheFramesTheCameraWritesUntilClosed() throws Exception {
        // The cameras host gives the sink cameras that write frames.
        new DeviceHost(RuntimeEnvironment.getApplication()).cameras();
        String udid = DmsdpUtils.getDeviceUdid();
        List<byte[]> frames = new CopyOnWriteArrayList<>();
        ICameraDataCallback callback = new ICameraDataCallback.Stub() {
            @Override
            public void onVirCameraBufferDone(SharedMemory memory, Map<String, Object> params) {
                try {
                    // The memory is mapped read-only and unmapped again after the three bytes are
                    // read.
                    ByteBuffer buffer = memory.mapReadOnly();
                    // the first bytes of the Y, U and V planes, which lie one after another
                    frames.add(new byte[] {buffer.get(0), buffer.get(640 * 480), buffer.get(640 * 480 * 5 / 4)});
                    SharedMemory.unmap(buffer);
                } catch (ErrnoException e) {
                    // The callback cannot throw a checked exception, so a mapping failure is
                    // rethrown unchecked.
                    throw new IllegalStateException(e);
                }
            }
        };
        Map<String, Object> config = new HashMap<>();
        // The stream size sets the plane offsets read above. The Y plane is 640 × 480 = 307200
        // bytes, so U starts there. U takes a quarter of that, 76800 bytes, so V starts at 307200
        // × 5/4 = 384000.
        config.put("virtual_camera_stream_width", 640);
        config.put("virtual_camera_stream_height", 480);
        AndroidCamera2Handler camera = AndroidCamera2Handler.getInstance();
        List<Object[]> sinkEvents = new CopyOnWriteArrayList<>();
        IDMSDPListener sinkListener = new IDMSDPListener.Stub() {
            @Override
            public void onDeviceChange(DMSDPDevice device, int state, Map<String, Object> info) {
            }

            @Override
            public void onDeviceServiceChange(DMSDPDeviceService service, int state, Map<String, Object> info) {
                sinkEvents.add(new Object[] {service.getServiceId(), state});
            }
        };
        // try-with-resources closes the pairing after the inner finally has closed the streams.
        try (PairedSink paired = new PairedSink()) {
            IDMSDPAdapter adapter = paired.adapter;
            IDMSDPAdapterAgent sink = paired.sink;
            assertEquals(0, adapter.requestDeviceService(4, paired.pad, 4194303));
            // Waits until the source has heard of Camera_0, so it can be opened.
            await(() -> events.stream().anyMatch(event -> "Camera_0".equals(event[0])));
            // Registered only now, so the sink listener hears just the stream changes below.
            assertEquals(0, sink.registerDMSDPListener(4, sinkListener));
            try {
                assertEquals(0, adapter.openVirtualCameraStream("app", udid, "Camera_0", config, callback));
                // the sink's camera opens and its sensor delivers frames while the preview repeats
                await(() -> frames.size() > 1);
                // The first frame carries the values the shadow camera image writes into each
                // plane.
                assertArrayEquals(ShadowCameraImage.PLANE_VALUES, frames.get(0));
                // while it serves Camera_0, an open of a camera the sink doesn't have, and of its other
                // camera, is refused: the source hears that camera stopped (203), and closing that stream
                // leaves the first app's frames
                BooleanSupplier stopped = () -> events.stream().anyMatch(event -> "Camera_9".equals(event[0])
                        && (int) event[1] == 203);
                BooleanSupplier otherStopped = () -> events.stream().anyMatch(event -> "Camera_1".equals(event[0])
                        && (int) event[1] == 203);
                // Both opens return 0; their refusal comes later as state 203.
                assertEquals(0, adapter.openVirtualCameraStream("app2", udid, "Camera_9", config, callback));
                assertEquals(0, adapter.openVirtualCameraStream("app3", udid, "Camera_1", config, callback));
                await(() -> stopped.getAsBoolean() && otherStopped.getAsBoolean());
                assertTrue(stopped.getAsBoolean() && otherStopped.getAsBoolean());
                assertEquals(0, adapter.closeVirtualCameraStream("app2", udid, "Camera_9"));
                assertEquals(0, adapter.closeVirtualCameraStream("app3", udid, "Camera_1"));
                // A snapshot, so the check below needs at least three new frames after the refused
                // streams closed.
                int seen = frames.size();
                await(() -> frames.size() > seen + 2);
                assertTrue(frames.size() > seen + 2);

                assertEquals(0, adapter.closeVirtualCameraStream("app", udid, "Camera_0"));
                // The camera manager is released once the last stream closes.
                await(() -> camera.getCamera2Manager() == null);
                assertFalse(camera.isCameraUsingBySource());

                // alone, it fails to open: the source hears it stopped, and no stream is kept on it, so
                // Camera_0 opens again
                events.clear();
                // events was just cleared, so stopped sees only this new refusal.
                assertEquals(0, adapter.openVirtualCameraStream("app2", udid, "Camera_9", config, callback));
                await(stopped);
                assertTrue(stopped.getAsBoolean());
                // Cleared so new frames prove Camera_0 reopened.
                frames.clear();
                assertEquals(0, adapter.openVirtualCameraStream("app", udid, "Camera_0", config, callback));
                await(() -> !frames.isEmpty());
                assertFalse(frames.isEmpty());
                // the sink's own camera closed (205), but it heard nothing of those that never started,
                // and publishes only its cameras
                assertTrue(sinkEvents.stream().anyMatch(event -> "Camera_0".equals(event[0]) && (int) event[1] == 205));
                // No 205 reached the sink for any service other than Camera_0.
                assertFalse(sinkEvents.stream().anyMatch(event -> !"Camera_0".equals(event[0])
                        && (int) event[1] == 205));
                // The sink lists only Camera_0 and Camera_1, never Camera_9.
                assertEquals(Arrays.asList("Camera_0", "Camera_1"), com.huawei.dmsdpdevice.control.ProfileManager
                        .ProfileManagerHolder.getInstance().getServiceList().stream().map(service -> service.serviceId)
                        .filter(id -> id.startsWith("Camera_")).sorted().collect(Collectors.toList()));
            } finally {
                // Closed without checking the result, in case a step above failed before the
                // stream closed.
                adapter.closeVirtualCameraStream("app2", udid, "Camera_9");
                adapter.closeVirtualCameraStream("app", udid, "Camera_0");
                // Waits for the camera to close so the next test can open it.
                await(() -> camera.getCamera2Manager() == null);
                sink.unRegisterDMSDPListener(4, sinkListener);
            }
        }
    }

    @Test
    public void theSourcesTakePictureCommandGetsAJpegOfThePictureSizeFromTheSinksCamera() throws Exception {
        new DeviceHost(RuntimeEnvironment.getApplication()).cameras();
        String udid = DmsdpUtils.getDeviceUdid();
        AtomicInteger frames = new AtomicInteger();
        List<BufferedImage> pictures = new CopyOnWriteArrayList<>();
        ICameraDataCallback callback = new ICameraDataCallback.Stub() {
            @Override
            public void onVirCameraBufferDone(SharedMemory memory, Map<String, Object> params) {
                try {
                    ByteBuffer buffer = memory.mapReadOnly();
                    frames.incrementAndGet();
                    // the camera's data goes to the stream as it was written: a JPEG begins FF D8
                    if (buffer.get(0) == (byte) 0xFF && buffer.get(1) == (byte) 0xD8) {
                        // The whole shared memory region is copied. ImageIO gives null when the
                        // bytes are not a full image, and that case is skipped.
                        byte[] bytes = new byte[buffer.capacity()];
                        buffer.get(bytes);
                        BufferedImage picture = ImageIO.read(new ByteArrayInputStream(bytes));
                        if (picture != null) {
                            pictures.add(picture);
                        }
                    }
                    // Unmapped after reading whether or not a picture was found.
                    SharedMemory.unmap(buffer);
                } catch (ErrnoException e) {
                    // An ErrnoException is rethrown unchecked, since the callback cannot throw a
                    // checked one.
                    throw new IllegalStateException(e);
                } catch (IOException overwritten) {
                    // the next frame came while the picture was read
                }
            }
        };
        Map<String, Object> config = new HashMap<>();
        config.put("virtual_camera_stream_width", 640);
        // The pictures must come out at this stream size, 640 × 480.
        config.put("virtual_camera_stream_height", 480);
        // the distributed hardware framework binds the sink: its camera serves pictures too
        Intent distributed = new Intent("com.huawei.dmsdpdevice.DMSDP_DEVICE_SERVICE")
                .putExtra("packageName", "ohos.distributedhardware");
        try (PairedSink paired = new PairedSink()) {
            // The pair is already created; this is a second bind of the sink, named for the
            // distributed hardware package.
            paired.service.get().onBind(distributed);
            assertEquals(0, paired.adapter.requestDeviceService(4, paired.pad, 4194303));
            await(() -> events.stream().anyMatch(event -> "Camera_0".equals(event[0])));
            try {
                assertEquals(0, paired.adapter.openVirtualCameraStream("app", udid, "Camera_0", config, callback));
                // The stream runs before any picture is asked for.
                await(() -> frames.get() > 0);
                // the source's virtual camera asks the sink's camera (module 6) to take a picture (9);
                // the picture goes to the stream as written, where the sensor's next frame can
                // overwrite it before the app reads it: up to three are taken
                byte[] command = "{\"jpeg_orientation\":\"0\",\"jpeg_quality\":\"90\",\"jpeg_mirror\":\"0\",\"lens_facing\":\"1\"}"
                        .getBytes(StandardCharsets.UTF_8);
                // Up to three shots, stopping at the first picture that decodes.
                for (int shot = 0; shot < 3 && pictures.isEmpty(); shot++) {
                    assertEquals(0, SessionManagerProxy.getInstance().sendDeviceData(6, udid, 9, command));
                    await(() -> !pictures.isEmpty());
                }
                assertFalse(pictures.isEmpty());
                // The picture has the stream's 640 × 480 size.
                assertEquals(640, pictures.get(0).getWidth());
                assertEquals(480, pictures.get(0).getHeight());
            } finally {
                paired.adapter.closeVirtualCameraStream("app", udid, "Camera_0");
                await(() -> AndroidCamera2Handler.getInstance().getCamera2Manager() == null);
                // The distributed bind ends before the pair closes.
                paired.service.get().onUnbind(distributed);
                // The static flag is turned off so later tests start without distributed camera
                // support.
                CameraHandler.setSupportDistributeCamera(false);
            }
        }
    }

    @Test
    public void audioFocusTakenOnThisDeviceReachesThePeersAudio() throws Exception {
        ServiceController<com.huawei.dmsdpdevice.DMSDPService> sinkService = sinkService();
        DMSDPDevice pad = new DMSDPDevice(DmsdpUtils.getDeviceUdid(), 2);
        DMSDPDevice phone = new DMSDPDevice(DmsdpUtils.getDeviceUdid(), 1);
        // Business 4 with the listener registered before the connect.
        IDMSDPAdapter adapter = listeningAdapter(4);
        IDMSDPAdapterAgent sink = connectInThisProcess(sinkService, adapter, pad, phone, 4);
        // Media usage with a full gain of focus.
        AudioFocusInfoEx player = new AudioFocusInfoEx("player",
                new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).build(), AudioManager.AUDIOFOCUS_GAIN);
        // the pad's speaker plays this device's audio
        assertEquals(0, adapter.requestDeviceService(4, pad, 4));
        // The connect and the first service event; the id in that second event is the speaker's.
        awaitEvents(2);
        DMSDPDeviceService speaker = new DMSDPDeviceService(pad.getDeviceId(), "", (String) events.get(1)[0], 4);
        // Starting the speaker opens the audio path the focus change later reaches.
        assertEquals(0, adapter.startDeviceService(4, speaker, 0, new HashMap<>()));
        try {
            // an app of this device takes the audio focus: the pad's audio hears it (focus gain 1)
            AudioManagerEx.setAudioFocus(player, true);
            // The log message ends in ",type=1" once the peer's audio module starts for the gain.
            await(() -> ShadowLog.getLogs().stream().anyMatch(item -> item.msg.startsWith(
                    "A_VirAudioProxy:startAudioModule: deviceId=") && item.msg.endsWith(",type=1")));
            assertTrue(ShadowLog.getLogs().stream().anyMatch(item -> item.msg.startsWith(
                    "A_VirAudioProxy:startAudioModule: deviceId=") && item.msg.endsWith(",type=1")));
        } finally {
            // Cleanup runs in the reverse order of setup: focus, service, source device, listener,
            // sink device, sink service.
            AudioManagerEx.setAudioFocus(player, false);
            adapter.stopDeviceService(4, speaker, 0);
            adapter.disconnectDevice(4, 18, pad);
            adapter.unRegisterDMSDPListener(4, listener);
            sink.disconnectDevice(4, 18, phone);
            sinkService.destroy();
        }
    }

    @Test
    public void sinkHearsItsPlayerConnectPlayAndEndAProjection() throws Exception {
        new DeviceHost(RuntimeEnvironment.getApplication()).castApp();
        // Both the cast app and the sink's player run in this process.
        new DeviceHost(RuntimeEnvironment.getApplication()).sinkPlayer();
        // both sides hold the session key of their link
        DMSDPDevice pad = new DMSDPDevice(DmsdpUtils.getDeviceUdid(), 2);
        DMSDPDevice phone = new DMSDPDevice(DmsdpUtils.getDeviceUdid(), 1);
        // Each side is given its own 16-byte session key.
        pad.setSessionKey(new byte[16]);
        phone.setSessionKey(new byte[16]);
        IDMSDPAdapter adapter = adapter();
        AirSharingUtil airSharing = AirSharingUtil.getInstance();
        airSharing.deInitAirSharing();
        // Deinit first, so the client binds the cast app set up here.
        airSharing.initAirSharing();
        await(() -> airSharing.initialized);
        ServiceController<com.huawei.dmsdpdevice.DMSDPService> sinkService = sinkService();
        // Business 3, with the source's listener registered by the pairing.
        IDMSDPAdapterAgent sink = connectInThisProcess(sinkService, adapter, pad, phone, 3);
        List<Integer> heard = new CopyOnWriteArrayList<>();
        // A separate listener on the sink's side records each service state it hears.
        sink.registerDMSDPListener(3, new IDMSDPListener.Stub() {
            @Override
            public void onDeviceChange(DMSDPDevice device, int state, Map<String, Object> info) {
            }

            @Override
            public void onDeviceServiceChange(DMSDPDeviceService service, int state, Map<String, Object> info) {
                heard.add(state);
            }
        });
        // Mask 8 asks for the pad's display; its service id comes from the second event.
        assertEquals(0, adapter.requestDeviceService(3, pad, 8));
        awaitEvents(2);
        DMSDPDeviceService display = new DMSDPDeviceService(pad.getDeviceId(), "", (String) events.get(1)[0], 8);
        try {
            // the phone projects: its port reaches the sink, whose player connects (204)
            FutureTask<Integer> project = new FutureTask<>(() -> adapter.startDeviceService(3, display, 0, new HashMap<>()));
            // The start call waits until the sink's player connects, so it runs on its own thread
            // while await keeps idling the main looper.
            new Thread(project).start();
            await(() -> heard.contains(204));
            // The start returns 0 once the sink has heard 204.
            assertEquals(Integer.valueOf(0), project.get());
            // the sink shows it on its surface and plays (209), then stops it (205)
            assertEquals(0, sink.setDeviceInfo(3, com.huawei.dmsdpdevice.SinkServiceTest.surfaceInfo()));
            // Reporting 204 while the surface is set makes the sink play, and 209 is heard.
            assertEquals(0, sink.updateDeviceService(3, display, 204, new HashMap<>()));
            await(() -> heard.contains(209));
            assertEquals(0, sink.updateDeviceService(3, display, 205, new HashMap<>()));
            await(() -> heard.contains(205));
            // Each state may come more than once, so only the order of the distinct states is
            // compared.
            assertEquals(List.of(204, 209, 205), heard.stream().distinct().collect(Collectors.toList()));
        } finally {
            adapter.stopDeviceService(3, display, 0);
            adapter.disconnectDevice(3, 18, pad);
            adapter.unRegisterDMSDPListener(3, listener);
            sink.disconnectDevice(3, 18, phone);
            sinkService.destroy();
            // AirSharingUtil is shared, so it is deinitialized for the next test.
            airSharing.deInitAirSharing();
        }
    }

    /**
     * The sink service of this process paired with the source over channel 18, as above; the
     * source lists the sink's services that a test starts through the source's binder.
     */
    private final class PairedSink implements AutoCloseable {
        /**
         * Field initializers run before the constructor body, so the sink service exists before
         * connectInThisProcess uses it.
         */
        private final ServiceController<com.huawei.dmsdpdevice.DMSDPService> service = sinkService();

        private final DMSDPDevice phone = new DMSDPDevice(DmsdpUtils.getDeviceUdid(), 1);

        private final DMSDPDevice pad = new DMSDPDevice(DmsdpUtils.getDeviceUdid(), 2);

        /**
         * Services registered through service(), deleted again in close.
         */
        private final List<ServiceInfo> listed = new ArrayList<>();

        /**
         * The source adapter on business 4, with the test's listener registered.
         */
        final IDMSDPAdapter adapter;

        /**
         * The sink's agent binder, used to reach the sink's side directly.
         */
        final IDMSDPAdapterAgent sink;

        PairedSink() throws Exception {
            adapter = adapter();
            // Connects the sink to the phone, then the adapter to the pad, on business 4.
            sink = connectInThisProcess(service, adapter, pad, phone, 4);
        }

        DMSDPDeviceService service(String serviceId, int serviceType) {
            ServiceInfo info = new ServiceInfo(pad.getDeviceId(), "pad", serviceId, serviceType);
            // Listing the service in the source's ProfileManager lets startDeviceService find it
            // on the pad.
            ProfileManager.getInstance().putDeviceService(info);
            listed.add(info);
            return new DMSDPDeviceService(pad.getDeviceId(), "pad", serviceId, serviceType);
        }

        @Override
        public void close() throws Exception {
            try {
                // stopping the last service already disconnected the device
                adapter.disconnectDevice(4, 18, pad);
                // Unregistered so the next test's listener starts from no registration.
                adapter.unRegisterDMSDPListener(4, listener);
            } finally {
                // Runs even if the disconnect above throws, so the listed services and the sink
                // never outlive the test.
                listed.forEach(ProfileManager.getInstance()::deleteDeviceService);
                sink.disconnectDevice(4, 18, phone);
                service.destroy();
            }
        }
    }

    /** 20 ms of 48 kHz 16-bit stereo, as the intercom threads carry it, that no silence matches. */
    private static byte[] sound() {
        // 20 ms at 48000 frames per second is 960 frames; with 2 channels of 2 bytes each that is
        // 960 × 4 = 3840 bytes.
        byte[] sound = new byte[3840];
        for (int i = 0; i < sound.length; i++) {
            // Each byte takes the low 8 bits of i × 7 + 1, which starts at 1 and is not constant.
            sound[i] = (byte) (i * 7 + 1);
        }
        return sound;
    }

    /** Each AudioRecord that reads hears the sound and is listed. */
    private static void hear(byte[] sound, List<AudioRecord> recording) {
        // Each AudioRecord created from now on gets this source and is added to the list when its
        // source is made.
        ShadowAudioRecord.setSourceProvider(record -> {
            recording.add(record);
            return new ShadowAudioRecord.AudioRecordSource() {
                @Override
                public int readInByteArray(byte[] data, int offset, int size, boolean isBlocking) {
                    // Copies at most the sound's 3840 bytes. A larger request still reports its
                    // full size, with the tail of the buffer left untouched.
                    System.arraycopy(sound, 0, data, offset, Math.min(size, sound.length));
                    return size;
                }
            };
        });
    }

    /** Each AudioTrack that plays the sound is listed. */
    private static ShadowAudioTrack.OnAudioDataWrittenListener play(byte[] sound, List<AudioTrack> playing) {
        ShadowAudioTrack.OnAudioDataWrittenListener played = (track, data, format) -> {
            // A track counts only when one write equals the sound exactly, so writes of another
            // length or content are ignored.
            if (Arrays.equals(sound, data)) {
                playing.add(track);
            }
        };
        ShadowAudioTrack.addAudioDataListener(played);
        // Returned so the caller can remove the listener after the test.
        return played;
    }

    @Test
    public void intercomSpeakerOpensTheSinksTrackWhichPlaysWhatTheSourceRecords() throws Exception {
        byte[] sound = sound();
        // The record list is not checked here; the test watches only which track plays the sound.
        hear(sound, new CopyOnWriteArrayList<>());
        List<AudioTrack> playing = new CopyOnWriteArrayList<>();
        ShadowAudioTrack.OnAudioDataWrittenListener played = play(sound, playing);
        try (PairedSink paired = new PairedSink()) {
            // The intercom speaker, service type 1048576, on the paired pad.
            DMSDPDeviceService speaker = paired.service("intercomSpeaker", 1048576);
            assertEquals(0, paired.adapter.startDeviceService(4, speaker, 0, new HashMap<>()));
            // the source has no track of its own in this direction: the one playing is the sink's
            await(() -> !playing.isEmpty());
            assertFalse(playing.isEmpty());
            // The first track that wrote the sound.
            AudioTrack track = playing.get(0);
            assertEquals(AudioTrack.PLAYSTATE_PLAYING, track.getPlayState());
            assertEquals(0, paired.adapter.stopDeviceService(4, speaker, 0));
            // Stopping the service stops that track; its state is polled.
            await(() -> track.getPlayState() == AudioTrack.PLAYSTATE_STOPPED);
            assertEquals(AudioTrack.PLAYSTATE_STOPPED, track.getPlayState());
        } finally {
            ShadowAudioTrack.removeAudioDataListener(played);
            // Both hooks are static in the shadows, so they are cleared for later tests.
            ShadowAudioRecord.clearSource();
        }
    }

    @Test
    public void intercomMicOpensTheSinksRecordWhoseReadsTheSourcePlays() throws Exception {
        byte[] sound = sound();
        // the source records nothing in this direction: the record that reads is the sink's
        List<AudioRecord> recording = new CopyOnWriteArrayList<>();
        // Records created from here on read the sound, so the track that plays it proves the
        // record's data went through.
        hear(sound, recording);
        List<AudioTrack> playing = new CopyOnWriteArrayList<>();
        ShadowAudioTrack.OnAudioDataWrittenListener played = play(sound, playing);
        try (PairedSink paired = new PairedSink()) {
            // The intercom microphone, service type 524288.
            DMSDPDeviceService mic = paired.service("intercomMic", 524288);
            assertEquals(0, paired.adapter.startDeviceService(4, mic, 0, new HashMap<>()));
            await(() -> !playing.isEmpty());
            assertFalse(playing.isEmpty());
            // The first record created is taken as the one that reads.
            AudioRecord record = recording.get(0);
            assertEquals(AudioRecord.RECORDSTATE_RECORDING, record.getRecordingState());
            assertEquals(0, paired.adapter.stopDeviceService(4, mic, 0));
            // Stopping the service stops that record's recording.
            await(() -> record.getRecordingState() == AudioRecord.RECORDSTATE_STOPPED);
            assertEquals(AudioRecord.RECORDSTATE_STOPPED, record.getRecordingState());
        } finally {
            ShadowAudioTrack.removeAudioDataListener(played);
            ShadowAudioRecord.clearSource();
        }
    }

    /** Whether a video decoder of the sink decodes (its threads run). */
    private static boolean decoding() {
        // The decoder's threads are found by their names starting with "Decode".
        return Thread.getAllStackTraces().keySet().stream().anyMatch(thread -> thread.getName().startsWith("Decode"));
    }

    @Test
    public void hdmiVideoStartOpensTheSinksDecoderAndStopClosesIt() throws Exception {
        // A surface on a texture with name 0, for the sink to draw onto.
        Surface surface = new Surface(new SurfaceTexture(0));
        try (PairedSink paired = new PairedSink()) {
            // the sink's app hands its surface before any stream: no decoder takes it
            assertEquals(-1, paired.sink.setVideoSurface(0, surface));
            // HDMI video, service type 131072, on the paired pad.
            DMSDPDeviceService video = paired.service("hdmiVideo", 131072);
            // Started with the HDMI source index 1.
            assertEquals(0, paired.adapter.startDeviceService(4, video, 0,
                    Collections.singletonMap("HDMI_SOURCE_INDEX", 1)));
            // the opened decoder takes it and decodes onto it
            int taken = -1;
            // Polls for up to 5 s until setVideoSurface returns 0, which happens once the opened
            // decoder takes the surface.
            for (int i = 0; i < 100 && taken != 0; i++) {
                Thread.sleep(50);
                taken = paired.sink.setVideoSurface(0, surface);
            }
            assertEquals(0, taken);
            assertTrue(decoding());
            assertEquals(0, paired.adapter.stopDeviceService(4, video, 0));
            // Stopping the service ends the decoder threads; the check polls until none is left.
            await(() -> !decoding());
            assertFalse(decoding());
        }
    }
}
