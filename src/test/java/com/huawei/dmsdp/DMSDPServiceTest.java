package com.huawei.dmsdp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.Process;
import android.view.Surface;

import com.google.common.eventbus.Subscribe;
import com.huawei.common.channel.ChannelEvent;
import com.huawei.common.domain.InnerDMSDPDevice;
import com.huawei.common.domain.ServiceInfo;
import com.huawei.common.util.CommonUtil;
import com.huawei.dmsdp.controller.ReceiverManager;
import com.huawei.dmsdp.discover.SoftBusDiscoverProxy;
import com.huawei.dmsdp.display.DisplayProxy2;
import com.huawei.dmsdp.events.ProfileManager;
import com.huawei.dmsdp.host.DeviceHost;
import com.huawei.dmsdp.profile.ProfileOperator;
import com.huawei.dmsdp.util.AirSharingUtil;
import com.huawei.dmsdp.util.DmsdpUtils;
import com.huawei.dmsdpsdk.DMSDPDevice;
import com.huawei.dmsdpsdk.DMSDPDeviceService;
import com.huawei.dmsdpsdk.IBinderAuthcation;
import com.huawei.dmsdpsdk.IDMSDPAdapter;
import com.huawei.dmsdpsdk.IDMSDPAdapterAgent;
import com.huawei.dmsdpsdk.IDMSDPListener;
import com.huawei.dmsdpsdk.IDiscoverListener;
import com.huawei.hwddmp.databus.DdmpDataBusService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowServiceManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

/**
 * Source service jobs through the binder that DMSDPService hands out.
 */
@RunWith(RobolectricTestRunner.class)
public class DMSDPServiceTest {
    private final List<Object[]> events = new CopyOnWriteArrayList<>();

    private final List<ChannelEvent> channelEvents = new CopyOnWriteArrayList<>();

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
        callAs(Process.SYSTEM_UID, "android.uid.system:1000");
    }

    private static void callAs(int uid, String name) {
        ShadowBinder.setCallingUid(uid);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setNameForUid(uid, name);
    }

    private static IBinder bind(String mode) {
        DMSDPService service = Robolectric.buildService(DMSDPService.class).create().get();
        Intent intent = new Intent();
        if (mode != null) {
            intent.putExtra("bindMode", mode);
        }
        return service.onBind(intent);
    }

    private static IDMSDPAdapter adapter() throws Exception {
        return IDMSDPAdapter.Stub.asInterface(
                IBinderAuthcation.Stub.asInterface(bind("modeAuthcation")).getAuthcation("app"));
    }

    /** The adapter with the listener registered for the business; the cast app stays unbound. */
    private IDMSDPAdapter listeningAdapter(int businessId) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable(
                "com.huawei.android.airsharing.client.IAidlHwPlayerManager");
        IDMSDPAdapter adapter = adapter();
        adapter.registerDMSDPListener(businessId, listener);
        return adapter;
    }

    @Test
    public void gateChecksTheCallerBeforeHandingOutTheAdapter() throws Exception {
        IDMSDPAdapter adapter = adapter();
        assertTrue(adapter.hasInit());
        assertTrue(IDMSDPAdapter.Stub.asInterface(bind(null)).hasInit());

        callAs(10123, "com.example.unknown");
        assertNull(IBinderAuthcation.Stub.asInterface(bind("modeAuthcation")).getAuthcation("app"));
    }

    @Test
    public void listenerGetsDeviceEventsUntilUnregistered() throws Exception {
        IDMSDPAdapter adapter = adapter();
        assertEquals(0, adapter.registerDMSDPListener(5, listener));
        InnerDMSDPDevice device = new InnerDMSDPDevice("dev1", 3);
        assertEquals(0, ReceiverManager.dispatchDeviceChange(5, device, 101, null));
        assertEquals(1, events.size());
        assertEquals(101, events.get(0)[1]);

        assertEquals(0, adapter.unRegisterDMSDPListener(5, listener));
        assertEquals(-4, ReceiverManager.dispatchDeviceChange(5, device, 102, null));
    }

    @Test
    public void discoveryOfABusinessStartsOnceAndStops() throws Exception {
        IDMSDPAdapter adapter = adapter();
        IDiscoverListener first = discoverListener();
        assertEquals(0, adapter.startDiscover(6, 1, 0, 0, first));
        assertEquals(-5, adapter.startDiscover(6, 1, 0, 0, discoverListener()));
        assertEquals(-2, adapter.startDiscover(6, 1, 0, 0, null));
        assertEquals(0, adapter.stopDiscover(6, 1, first));
    }

    @Test
    public void softBusDiscoveryStartsOnceTheDataBusIsRegistered() throws Exception {
        Field cached = DmsdpUtils.class.getDeclaredField("dataBusAvailable");
        cached.setAccessible(true);
        cached.set(null, null);
        new DeviceHost(RuntimeEnvironment.getApplication()).registerDataBus();
        try {
            IDMSDPAdapter adapter = adapter();
            IDiscoverListener listener = discoverListener();
            SoftBusDiscoverProxy softBus = SoftBusDiscoverProxy.getInstance();
            assertEquals(0, adapter.startDiscover(7, 0x200, 0, 0, listener));
            // the soft bus confirms the subscription once the discovery round has started
            await(() -> logged("SoftBusDiscoverProxy:onDiscoverySuccess"));
            assertTrue(softBus.isAvailable());
            assertTrue(logged("SoftBusDiscoverProxy:onDiscoverySuccess"));
            assertEquals(0, adapter.stopDiscover(7, 0x200, listener));
            assertFalse(softBus.isAvailable());
        } finally {
            Field services = ShadowServiceManager.class.getDeclaredField("binderServices");
            services.setAccessible(true);
            ((Map<?, ?>) services.get(null)).remove(DdmpDataBusService.NAME);
            cached.set(null, null);
        }
    }

    @Test
    public void dataTrustedDevicesCapabilityAndKeepAlive() throws Exception {
        IDMSDPAdapter adapter = adapter();
        assertEquals(-2, adapter.sendData(1, null, 1, new byte[] {1}));
        List<DMSDPDevice> devices = new ArrayList<>();
        assertEquals(0, adapter.queryAuthDevice(1, devices));
        assertEquals(0, adapter.delAuthDevice(1));
        assertEquals("[{\"capability\":\"Camera\",\"subCapability\":[\"preview\"]}]",
                adapter.getEngineCapability());
        assertEquals(-2, adapter.keepChannelActive(null, 30));
        assertEquals(-2, adapter.keepChannelActive("unknown", 30));
    }

    @Test
    public void storedTrustedDevicesAreListedAndRemoved() throws Exception {
        IDMSDPAdapter adapter = adapter();
        InnerDMSDPDevice pad = new InnerDMSDPDevice("trusted1", 3);
        pad.deviceName = "pad";
        ProfileOperator.getInstance().putDevice(pad);
        ProfileOperator.getInstance().putDevice(new InnerDMSDPDevice("trusted2", 6));
        List<DMSDPDevice> devices = new ArrayList<>();
        for (int i = 0; i < 40 && devices.size() < 2; i++) {
            Thread.sleep(50);
            devices.clear();
            assertEquals(0, adapter.queryAuthDevice(1, devices));
        }
        devices.sort((first, second) -> first.getDeviceId().compareTo(second.getDeviceId()));
        assertEquals("trusted1", devices.get(0).getDeviceId());
        assertEquals("pad", devices.get(0).getDeviceName());
        assertEquals(6, devices.get(1).getDeviceType());

        assertEquals(0, adapter.delAuthDevice(1));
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
        ProfileManager.getInstance().devices.put("car1", car);
        DMSDPDeviceService mic = new DMSDPDeviceService("car1", "car", "mic1", 256);
        DMSDPDeviceService speaker = new DMSDPDeviceService("car1", "car", "spk1", 512);
        ProfileManager.getInstance().putDeviceService(new ServiceInfo("car1", "car", "mic1", 256));
        ProfileManager.getInstance().putDeviceService(new ServiceInfo("car1", "car", "spk1", 512));

        // the modem is ready once both directions run, and invalid again when they stop
        assertEquals(0, adapter.startDeviceService(5, mic, 0, new HashMap<>()));
        assertEquals(0, adapter.startDeviceService(5, speaker, 0, new HashMap<>()));
        assertEquals(0, adapter.stopDeviceService(5, mic, 0));
        assertEquals(0, adapter.stopDeviceService(5, speaker, 0));
        awaitEvents(6);
        assertEquals(List.of(221, 220), events.stream().filter(event -> "modem".equals(event[0]))
                .map(event -> event[1]).collect(Collectors.toList()));
        adapter.unRegisterDMSDPListener(5, listener);
        ProfileManager.getInstance().deleteDevice(car);
    }

    @Test
    public void cameraRemoteCtrlStoreAnswersEachRequest() throws Exception {
        Messenger service = new Messenger(Robolectric.buildService(DMSDPCameraRemoteCtrlService.class)
                .create().get().onBind(new Intent()));
        List<Message> replies = new ArrayList<>();
        Messenger replyTo = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                replies.add(Message.obtain(msg));
            }
        });
        ContentValues values = new ContentValues();
        values.put("udid", "u1");
        values.put("status", 1);
        send(service, replyTo, 65541, values);
        values.put("status", 2);
        send(service, replyTo, 65541, values);
        send(service, replyTo, 65541, new ContentValues());
        Bundle query = new Bundle();
        query.putStringArray("projection", new String[] {"udid", "status"});
        Message msg = Message.obtain(null, 65538);
        msg.setData(query);
        msg.replyTo = replyTo;
        service.send(msg);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(4, replies.size());
        assertEquals("success", replies.get(1).getData().getString("dmsdp_result"));
        assertEquals(65536, replies.get(2).what);
        assertEquals("[{udid:u1, status:2}]", replies.get(3).getData().getString("dmsdp_result"));
    }

    /** Runs the main looper until the listener has heard of that many events, for 5 s at most. */
    private void awaitEvents(int count) throws InterruptedException {
        await(() -> events.size() >= count);
    }

    /** Runs the main looper until the condition holds, for 5 s at most. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** A connected device of the business, whose one service the profile lists. */
    private static DMSDPDeviceService connectedService(InnerDMSDPDevice device, int businessId, String name,
            String serviceId, int serviceType) {
        device.businessId = businessId;
        com.huawei.dmsdp.events.ProfileManager.getInstance().devices.put(device.deviceId, device);
        com.huawei.dmsdp.manage.DeviceManager.getInstance().connectedDevices.put(device.deviceId, device);
        com.huawei.dmsdp.events.ProfileManager.getInstance().putDeviceService(
                new com.huawei.common.domain.ServiceInfo(device.deviceId, name, serviceId, serviceType));
        return new DMSDPDeviceService(device.deviceId, name, serviceId, serviceType);
    }

    private static void send(Messenger service, Messenger replyTo, int what, ContentValues values)
            throws Exception {
        Message msg = Message.obtain(null, what);
        Bundle data = new Bundle();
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
        assertEquals(-2, adapter.connectDevice(5, 18, null, null));
        assertEquals(0, adapter.connectDevice(5, 18, device, java.util.Collections.singletonMap("capabilityOSD", "[]")));
        assertEquals(0, adapter.disconnectDevice(5, 18, device));
        awaitEvents(1);
        assertEquals("osd1", events.get(0)[0]);
        assertEquals(102, events.get(0)[1]);
        adapter.unRegisterDMSDPListener(5, listener);
    }

    /**
     * Starts and stops the service of a connected device of business 9 through the binder; the
     * listener hears 204 for the start and 205 for the stop.
     */
    private void startAndStopOnAConnectedDevice(String deviceId, String serviceId, int serviceType) throws Exception {
        IDMSDPAdapter adapter = listeningAdapter(9);
        DMSDPDeviceService service = connectedService(new InnerDMSDPDevice(deviceId, 6), 9, "box", serviceId,
                serviceType);

        assertEquals(0, adapter.startDeviceService(9, service, 0, new java.util.HashMap<>()));
        awaitEvents(1);
        assertEquals(0, adapter.stopDeviceService(9, service, 0));
        awaitEvents(2);
        assertEquals(204, events.get(0)[1]);
        assertEquals(205, events.get(1)[1]);
        adapter.unRegisterDMSDPListener(9, listener);
        com.huawei.dmsdp.manage.DeviceManager.getInstance().connectedDevices.remove(deviceId);
    }

    @Test
    public void speakerServiceStartsAndStopsThroughTheController() throws Exception {
        startAndStopOnAConnectedDevice("spk1", "s1", 4);
    }

    @Test
    public void virtualGpsStartsOnceItsDataSessionOpensAndStopsOnceItCloses() throws Exception {
        // the media engine reports the GPS data session open, then closed
        startAndStopOnAConnectedDevice("car1", "gps1", 16);
    }

    @Subscribe
    public void onChannelEvent(ChannelEvent event) {
        channelEvents.add(event);
    }

    @Test
    public void projectionConnectsAndAnswersItsPort() throws Exception {
        // the cast app serves its player manager
        new DeviceHost(RuntimeEnvironment.getApplication()).castApp();
        AirSharingUtil airSharing = AirSharingUtil.getInstance();
        airSharing.deInitAirSharing();
        airSharing.initAirSharing();
        await(() -> airSharing.initialized);
        IDMSDPAdapter adapter = adapter();
        InnerDMSDPDevice tv = new InnerDMSDPDevice("tv1", 4);
        DMSDPDeviceService display = connectedService(tv, 3, "tv", "d1", 8);
        // the channel to the TV is the one the display connects
        DisplayProxy2.getInstance().connectingDevice = tv;
        CommonUtil.getSharedInstance().register(this);
        try {
            assertEquals(0, adapter.startDeviceService(3, display, 0, new java.util.HashMap<>()));
            // connected (7), then playing (10); the port of the cast app's server goes to the TV
            await(() -> logged("P2pUtil:handleAirSharingEvent, event = 3104"));
            assertTrue(projected(ChannelEvent.PROJECT_CONNECT_EVENT));
            assertTrue(projected(10));
            assertTrue(logged("PROXY_DisplayManager:get hisight port complete"));
            assertEquals(0, adapter.stopDeviceService(3, display, 0));
        } finally {
            CommonUtil.getSharedInstance().unregister(this);
            DisplayProxy2.getInstance().connectingDevice = null;
            airSharing.deInitAirSharing();
            com.huawei.dmsdp.manage.DeviceManager.getInstance().connectedDevices.remove("tv1");
        }
    }

    private static boolean logged(String start) {
        return ShadowLog.getLogs().stream().anyMatch(item -> item.msg.startsWith(start));
    }

    private boolean projected(int event) {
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
        assertEquals(-1, adapter.sendData(1, device, 68, data));
        assertEquals(0, adapter.sendData(1, device, 8, data));
        assertEquals(0, adapter.sendData(5, device, 39, data));
        assertEquals(0, adapter.sendData(5, device, 46, new byte[0]));
    }

    @Test
    public void connectToTheSinkInThisProcessReportsTheDeviceThenEachServiceItPublished() throws Exception {
        Intent bind = new Intent("com.huawei.dmsdpdevice.DMSDP_DEVICE_SERVICE").setPackage("com.huawei.dmsdp");
        ServiceController<com.huawei.dmsdpdevice.DMSDPService> sinkService =
                Robolectric.buildService(com.huawei.dmsdpdevice.DMSDPService.class, bind).create();
        IDMSDPAdapterAgent sink = IDMSDPAdapterAgent.Stub.asInterface(sinkService.get().onBind(bind));
        // both devices run in this process, so each knows the other by this device's id
        String udid = DmsdpUtils.getDeviceUdid();
        DMSDPDevice phone = new DMSDPDevice(udid, 1);
        DMSDPDevice pad = new DMSDPDevice(udid, 2);
        assertEquals(0, sink.connectDevice(4, 18, phone, new HashMap<>()));
        IDMSDPAdapter adapter = adapter();
        adapter.registerDMSDPListener(4, listener);
        assertEquals(0, adapter.connectDevice(4, 18, pad, Collections.singletonMap("capabilityOSD", "[]")));
        awaitEvents(1);
        assertEquals(101, events.get(0)[1]);

        // the sink collects the services it publishes before it sends the first
        assertEquals(0, adapter.requestDeviceService(4, pad, 4194303));
        awaitEvents(2);
        Set<String> published = new TreeSet<>();
        com.huawei.dmsdpdevice.control.ProfileManager.ProfileManagerHolder.getInstance().getServiceList().forEach(s -> published.add(s.serviceId));
        awaitEvents(1 + published.size());
        Set<String> reported = new TreeSet<>();
        for (Object[] event : events.subList(1, events.size())) {
            assertEquals(201, event[1]);
            reported.add((String) event[0]);
        }
        assertEquals(published, reported);

        assertEquals(0, adapter.disconnectDevice(4, 18, pad));
        awaitEvents(2 + published.size());
        assertEquals(102, events.get(events.size() - 1)[1]);
        adapter.unRegisterDMSDPListener(4, listener);
        assertEquals(0, sink.disconnectDevice(4, 18, phone));
        sinkService.destroy();
    }

    /**
     * The sink service of this process paired with the source over channel 18, as above; the
     * source lists the sink's services that a test starts through the source's binder.
     */
    private final class PairedSink implements AutoCloseable {
        private final Intent bind = new Intent("com.huawei.dmsdpdevice.DMSDP_DEVICE_SERVICE").setPackage("com.huawei.dmsdp");

        private final ServiceController<com.huawei.dmsdpdevice.DMSDPService> service =
                Robolectric.buildService(com.huawei.dmsdpdevice.DMSDPService.class, bind).create();

        private final DMSDPDevice phone = new DMSDPDevice(DmsdpUtils.getDeviceUdid(), 1);

        private final DMSDPDevice pad = new DMSDPDevice(DmsdpUtils.getDeviceUdid(), 2);

        private final List<ServiceInfo> listed = new ArrayList<>();

        final IDMSDPAdapterAgent sink = IDMSDPAdapterAgent.Stub.asInterface(service.get().onBind(bind));

        final IDMSDPAdapter adapter;

        PairedSink() throws Exception {
            assertEquals(0, sink.connectDevice(4, 18, phone, new HashMap<>()));
            adapter = listeningAdapter(4);
            assertEquals(0, adapter.connectDevice(4, 18, pad, Collections.singletonMap("capabilityOSD", "[]")));
            awaitEvents(1);
            assertEquals(101, events.get(0)[1]);
        }

        DMSDPDeviceService service(String serviceId, int serviceType) {
            ServiceInfo info = new ServiceInfo(pad.getDeviceId(), "pad", serviceId, serviceType);
            ProfileManager.getInstance().putDeviceService(info);
            listed.add(info);
            return new DMSDPDeviceService(pad.getDeviceId(), "pad", serviceId, serviceType);
        }

        @Override
        public void close() throws Exception {
            try {
                // stopping the last service already disconnected the device
                adapter.disconnectDevice(4, 18, pad);
                adapter.unRegisterDMSDPListener(4, listener);
            } finally {
                listed.forEach(ProfileManager.getInstance()::deleteDeviceService);
                sink.disconnectDevice(4, 18, phone);
                service.destroy();
            }
        }
    }

    /** 20 ms of 48 kHz 16-bit stereo, as the intercom threads carry it, that no silence matches. */
    private static byte[] sound() {
        byte[] sound = new byte[3840];
        for (int i = 0; i < sound.length; i++) {
            sound[i] = (byte) (i * 7 + 1);
        }
        return sound;
    }

    /** Each AudioRecord that reads hears the sound and is listed. */
    private static void hear(byte[] sound, List<AudioRecord> recording) {
        ShadowAudioRecord.setSourceProvider(record -> {
            recording.add(record);
            return new ShadowAudioRecord.AudioRecordSource() {
                @Override
                public int readInByteArray(byte[] data, int offset, int size, boolean isBlocking) {
                    System.arraycopy(sound, 0, data, offset, Math.min(size, sound.length));
                    return size;
                }
            };
        });
    }

    /** Each AudioTrack that plays the sound is listed. */
    private static ShadowAudioTrack.OnAudioDataWrittenListener play(byte[] sound, List<AudioTrack> playing) {
        ShadowAudioTrack.OnAudioDataWrittenListener played = (track, data, format) -> {
            if (Arrays.equals(sound, data)) {
                playing.add(track);
            }
        };
        ShadowAudioTrack.addAudioDataListener(played);
        return played;
    }

    @Test
    public void intercomSpeakerOpensTheSinksTrackWhichPlaysWhatTheSourceRecords() throws Exception {
        byte[] sound = sound();
        hear(sound, new CopyOnWriteArrayList<>());
        List<AudioTrack> playing = new CopyOnWriteArrayList<>();
        ShadowAudioTrack.OnAudioDataWrittenListener played = play(sound, playing);
        try (PairedSink paired = new PairedSink()) {
            DMSDPDeviceService speaker = paired.service("intercomSpeaker", 1048576);
            assertEquals(0, paired.adapter.startDeviceService(4, speaker, 0, new HashMap<>()));
            // the source has no track of its own in this direction: the one playing is the sink's
            await(() -> !playing.isEmpty());
            assertFalse(playing.isEmpty());
            AudioTrack track = playing.get(0);
            assertEquals(AudioTrack.PLAYSTATE_PLAYING, track.getPlayState());
            assertEquals(0, paired.adapter.stopDeviceService(4, speaker, 0));
            await(() -> track.getPlayState() == AudioTrack.PLAYSTATE_STOPPED);
            assertEquals(AudioTrack.PLAYSTATE_STOPPED, track.getPlayState());
        } finally {
            ShadowAudioTrack.removeAudioDataListener(played);
            ShadowAudioRecord.clearSource();
        }
    }

    @Test
    public void intercomMicOpensTheSinksRecordWhoseReadsTheSourcePlays() throws Exception {
        byte[] sound = sound();
        // the source records nothing in this direction: the record that reads is the sink's
        List<AudioRecord> recording = new CopyOnWriteArrayList<>();
        hear(sound, recording);
        List<AudioTrack> playing = new CopyOnWriteArrayList<>();
        ShadowAudioTrack.OnAudioDataWrittenListener played = play(sound, playing);
        try (PairedSink paired = new PairedSink()) {
            DMSDPDeviceService mic = paired.service("intercomMic", 524288);
            assertEquals(0, paired.adapter.startDeviceService(4, mic, 0, new HashMap<>()));
            await(() -> !playing.isEmpty());
            assertFalse(playing.isEmpty());
            AudioRecord record = recording.get(0);
            assertEquals(AudioRecord.RECORDSTATE_RECORDING, record.getRecordingState());
            assertEquals(0, paired.adapter.stopDeviceService(4, mic, 0));
            await(() -> record.getRecordingState() == AudioRecord.RECORDSTATE_STOPPED);
            assertEquals(AudioRecord.RECORDSTATE_STOPPED, record.getRecordingState());
        } finally {
            ShadowAudioTrack.removeAudioDataListener(played);
            ShadowAudioRecord.clearSource();
        }
    }

    /** Whether a video decoder of the sink decodes (its threads run). */
    private static boolean decoding() {
        return Thread.getAllStackTraces().keySet().stream().anyMatch(thread -> thread.getName().startsWith("Decode"));
    }

    @Test
    public void hdmiVideoStartOpensTheSinksDecoderAndStopClosesIt() throws Exception {
        Surface surface = new Surface(new SurfaceTexture(0));
        try (PairedSink paired = new PairedSink()) {
            // the sink's app hands its surface before any stream: no decoder takes it
            assertEquals(-1, paired.sink.setVideoSurface(0, surface));
            DMSDPDeviceService video = paired.service("hdmiVideo", 131072);
            assertEquals(0, paired.adapter.startDeviceService(4, video, 0,
                    Collections.singletonMap("HDMI_SOURCE_INDEX", 1)));
            // the opened decoder takes it and decodes onto it
            int taken = -1;
            for (int i = 0; i < 100 && taken != 0; i++) {
                Thread.sleep(50);
                taken = paired.sink.setVideoSurface(0, surface);
            }
            assertEquals(0, taken);
            assertTrue(decoding());
            assertEquals(0, paired.adapter.stopDeviceService(4, video, 0));
            await(() -> !decoding());
            assertFalse(decoding());
        }
    }
}
