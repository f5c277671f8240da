/*
 * Drives DMSDPService only through the interface returned by its onBind, with every binder call
 * made as a fixed uid that the package manager maps to an allow-listed name. setUp creates a new
 * service for each test and tearDown destroys it. The tests cover listener and trusted-device
 * calls, the keep-alive policy (read back from log lines), connects that reach DeviceManager2, the
 * surface handed to DisplayManager, microphone and car audio paths, service actions, audio focus,
 * the camera privacy switch and the caller check. Several tests change singletons such as
 * AudioFocusManager and CameraHandler, and restore them in finally blocks so later tests start
 * from the usual state.
 */
package com.huawei.dmsdpdevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.provider.Settings;
import android.view.Surface;

import com.huawei.common.domain.InnerDMSDPDevice;
import com.huawei.dmsdp.host.DeviceHost;
import com.huawei.dmsdpdevice.airsharing.UtilAgent;
import com.huawei.dmsdpdevice.audio.dao.VirtualStreamData;
import com.huawei.dmsdpdevice.audio.jni.JniTools;
import com.huawei.dmsdpdevice.audio.manage.AudioFocusManager;
import com.huawei.dmsdpdevice.audio.manage.DVAudioTrack;
import com.huawei.dmsdpdevice.audio.manage.DVAudioTrackManager;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.CameraHandler;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.util.enumeration.SinkUsingScene;
import com.huawei.dmsdpdevice.device.DeviceManager2;
import com.huawei.dmsdpdevice.devicedb.DeviceOperator;
import com.huawei.dmsdpdevice.display.DisplayManager;
import com.huawei.dmsdpsdk.CustomizedAudioAttributes;
import com.huawei.dmsdpsdk.DMSDPDevice;
import com.huawei.dmsdpsdk.DMSDPDeviceService;
import com.huawei.dmsdpsdk.DeviceInfo;
import com.huawei.dmsdpsdk.IDMSDPAdapterAgent;
import com.huawei.dmsdpsdk.IDMSDPCarAudioListener;
import com.huawei.dmsdpsdk.IDMSDPListener;
import com.huawei.profile.kv.b;
import com.huawei.profile.kv.d;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowLog;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The sink service bound by its action, called through its binder as a caller of the allow-list.
 */
@RunWith(RobolectricTestRunner.class)
public class SinkServiceTest {
    /**
     * The uid that setUp both names in the package manager and sets as the binder caller; the
     * refusal test renames this same uid to change who the caller appears to be.
     */
    private static final int APP_UID = 10124;

    /**
     * Kept so that tearDown can destroy the very service that setUp created.
     */
    private ServiceController<DMSDPService> controller;

    /**
     * Every test reaches the service only through this interface, never through the service object
     * itself.
     */
    private IDMSDPAdapterAgent agent;

    /**
     * The order matters: the key store comes before create() so the device database can open, and
     * the caller identity is set before any binder call, because the allow-list check reads the
     * calling uid's package name.
     */
    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        // the device database keeps its key in the device's key store, installed as the start does
        new DeviceHost(app).installKeyStore();
        // The name the allow-list sees for the calling uid; callerOutsideTheAllowListIsRefused
        // swaps it for another name.
        shadowOf(app.getPackageManager()).setNameForUid(APP_UID, "com.huawei.associateassistant");
        // From here on, every call through agent appears to come from APP_UID.
        ShadowBinder.setCallingUid(APP_UID);
        // Both the manifest lookup below and the service build use this intent, so the service is
        // built from exactly what a peer would bind with.
        Intent bind = new Intent("com.huawei.dmsdpdevice.DMSDP_DEVICE_SERVICE").setPackage("com.huawei.dmsdp");
        // the action that the peer binds with names this service in the manifest
        assertEquals(DMSDPService.class.getName(),
            app.getPackageManager().resolveService(bind, 0).serviceInfo.name);
        // create() runs the service's onCreate; onBind is then called by hand with the same intent
        // to get the binder.
        controller = Robolectric.buildService(DMSDPService.class, bind).create();
        IBinder binder = controller.get().onBind(bind);
        agent = IDMSDPAdapterAgent.Stub.asInterface(binder);
    }

    @After
    public void tearDown() {
        // Runs onDestroy so that the next test's setUp starts on a new service object.
        controller.destroy();
    }

    @Test
    public void listenersAndTrustedDevicesThroughTheBinder() throws Exception {
        // Right after create() the service already reports itself initialised, so no wait is
        // needed before the calls below.
        assertTrue(agent.hasInit());
        IDMSDPListener listener = new IDMSDPListener.Stub() {
            @Override
            public void onDeviceChange(DMSDPDevice device, int state, Map<String, Object> info) {
            }

            @Override
            public void onDeviceServiceChange(DMSDPDeviceService service, int state, Map<String, Object> info) {
            }
        };
        // Business id 4 is used for every listener call in this file; 0 means accepted.
        assertEquals(0, agent.registerDMSDPListener(4, listener));
        // the pin takeover needs a registered listener
        assertEquals(0, agent.takeoverDmsdpPinShow(listener));
        assertEquals(0, agent.unRegisterDMSDPListener(4, listener));
        // Once the listener is unregistered, the same takeover call is refused with -2.
        assertEquals(-2, agent.takeoverDmsdpPinShow(listener));

        // The attributes are null here because this test only registers and unregisters the
        // listener.
        IDMSDPCarAudioListener car = carAnswering(null);
        assertEquals(0, agent.registerDmsdpCarAudioListener(4, car));
        // Registering the same listener twice for the same business returns -6 rather than 0.
        assertEquals(-6, agent.registerDmsdpCarAudioListener(4, car));
        assertEquals(0, agent.unRegisterDmsdpCarAudioListener(4, car));
        // Unregistering a listener that is not registered returns -2, the same code the pin
        // takeover gives without a listener.
        assertEquals(-2, agent.unRegisterDmsdpCarAudioListener(4, car));

        // a paired device stored by the device database is listed, then deleted
        InnerDMSDPDevice peer = new InnerDMSDPDevice("peer-device-1", 2);
        peer.deviceName = "Peer";
        // The device goes straight into the DeviceOperator singleton, the store that
        // getTrustDeviceList reads.
        DeviceOperator.getInstance().addDevice(peer);
        List<DMSDPDevice> trusted = new ArrayList<>();
        // The list is an out parameter that the service fills; the return value only carries the
        // status.
        assertEquals(0, agent.getTrustDeviceList(4, trusted));
        assertEquals(1, trusted.size());
        assertEquals("Peer", trusted.get(0).getDeviceName());
        // Property 2033 of the listed device holds the id the InnerDMSDPDevice was built with.
        assertEquals("peer-device-1", trusted.get(0).getProperties().get(2033));
        // The delete uses the id read back from the listed device, not the literal, so it matches
        // whatever id form the list reports.
        assertEquals(0, agent.deleteTrustDevice(4, trusted.get(0).getDeviceId()));
        // Cleared so that the second count reflects only what the second call adds.
        trusted.clear();
        assertEquals(0, agent.getTrustDeviceList(4, trusted));
        assertEquals(0, trusted.size());
    }

    /** A car audio listener that answers each query with the given attributes. */
    private static IDMSDPCarAudioListener carAnswering(CustomizedAudioAttributes attributes) {
        return new IDMSDPCarAudioListener.Stub() {
            @Override
            public CustomizedAudioAttributes queryCustomizedAudioAttributes(int[] usage, int[] contentType,
                int version, Map<String, String> ids) {
                return attributes;
            }

            @Override
            public int queryCarAudioRecordingStatus() {
                // Every recording-status query gets the fixed answer 1, whatever the attributes.
                return 1;
            }
        };
    }

    /**
     * Scans the whole captured log and returns the text after the prefix in the last matching
     * message, or null if none matched. For example, "SessionManagerAgent:set dmsdp policy :
     * dormancy:0;ka_interval:2;" gives "dormancy:0;ka_interval:2;".
     */
    private static String lastPolicy() {
        String policy = null;
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // There is no break: later matches overwrite earlier ones, so the most recent policy
            // wins.
            if (item.msg.startsWith("SessionManagerAgent:set dmsdp policy : ")) {
                policy = item.msg.substring("SessionManagerAgent:set dmsdp policy : ".length());
            }
        }
        return policy;
    }

    /**
     * Sends {"screen_state":N} as data type 51 from source-1 on business 4, and requires the call
     * itself to return 0.
     */
    private void sourceScreen(int state) throws Exception {
        byte[] json = ("{\"screen_state\":" + state + "}").getBytes(StandardCharsets.UTF_8);
        assertEquals(0, agent.sendData(4, new DMSDPDevice("source-1", 1), 51, json));
    }

    /**
     * The broadcast is only dispatched once the main looper runs, so idling it makes the service's
     * receiver act before the caller checks the policy.
     */
    private static void sinkScreen(String action) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void keepAliveFollowsTheSourceLockAndTheSinkScreen() throws Exception {
        // Only these two exact strings are compared with lastPolicy(); they differ in both the
        // dormancy flag and the interval.
        String idle = "dormancy:1;ka_interval:30;";
        String working = "dormancy:0;ka_interval:2;";
        // State 16 alone already gives the idle policy.
        sourceScreen(16);
        assertEquals(idle, lastPolicy());
        // a locked source stays idle whatever the sink screen does
        sinkScreen(Intent.ACTION_SCREEN_ON);
        assertEquals(idle, lastPolicy());
        // State 32, with the sink screen on, switches to the working policy.
        sourceScreen(32);
        assertEquals(working, lastPolicy());
        // While the source stays in state 32, turning the sink screen off alone goes back to idle.
        sinkScreen(Intent.ACTION_SCREEN_OFF);
        assertEquals(idle, lastPolicy());
        sinkScreen(Intent.ACTION_SCREEN_ON);
        assertEquals(working, lastPolicy());
        // other source states leave the policy as it is
        assertEquals(0, agent.sendData(4, new DMSDPDevice("source-1", 1), 51,
            "{\"screen_state\":7}".getBytes(StandardCharsets.UTF_8)));
        // State 7 sends no new policy line, so the last one stays the working policy.
        assertEquals(working, lastPolicy());
    }

    @Test
    public void connectedSourceIsKeptByTheDeviceManager() throws Exception {
        DMSDPDevice source = new DMSDPDevice("source-2", 1);
        // channel type 2: the peer already holds the link, no socket is opened
        assertEquals(0, agent.connectDevice(4, 2, source, new HashMap<>()));
        // the opened channel reaches the device manager's handler thread through the event bus
        for (int i = 0; i < 50 && !DeviceManager2.getInstance().connectedDevices.containsKey("source-2"); i++) {
            Thread.sleep(100);
        }
        // The stored device carries the business id 4 passed to connectDevice.
        assertEquals(4, DeviceManager2.getInstance().connectedDevices.get("source-2").businessId);
        // The channel type 2 of the connect is kept per device id.
        assertEquals(Integer.valueOf(2), DeviceManager2.getInstance().connectTypes.get("source-2"));
        assertEquals(0, agent.disconnectDevice(4, 2, source));
    }

    @Test
    public void projectionSurfaceReachesTheDisplayManager() throws Exception {
        DeviceInfo info = surfaceInfo();
        // Business 8 accepts the surface from surfaceInfo() and returns 0; the DisplayManager
        // singleton then holds a valid surface.
        assertEquals(0, agent.setDeviceInfo(8, info));
        assertTrue(DisplayManager.getInstance().surface.isValid());
        // an unknown business is refused after the surface is kept
        assertEquals(-7, agent.setDeviceInfo(99, info));
    }

    @Test
    public void badCameraDefinitionLeavesTheDefaultCameras() throws Exception {
        DeviceInfo info = new DeviceInfo("sink-2");
        // Property 2019 carries the camera definition; here it holds text that is not JSON, yet
        // setDeviceInfo still returns 0.
        info.getProperties().put(2019, "not json");
        assertEquals(0, agent.setDeviceInfo(8, info));
        // The unparsable definition adds no camera entries to the custom define.
        assertTrue(CameraHandler.getCameraCustomDefine().getAndroidCamInfos().isEmpty());
    }

    @Test
    public void monoAndStereoMicRecord() {
        // the audio engine opens the mic and reads it through its callbacks
        JniTools engine = new JniTools();
        // Runs the same open, read and close cycle twice: "16" and "12" are the values of
        // AudioFormat.CHANNEL_IN_MONO and CHANNEL_IN_STEREO.
        for (String channel : new String[] {"16", "12"}) {
            Map<String, String> settings = new HashMap<>();
            settings.put("sampleRate", "16000");
            settings.put("channel", channel);
            settings.put("format", "1");
            // Session 7 on the MIC source, with the sample rate, channel and format passed as
            // strings.
            engine.openAudioRecord("mic", 7, MediaRecorder.AudioSource.MIC, settings);
            VirtualStreamData data = new VirtualStreamData();
            data.setData(new byte[640]);
            // The read must fill the whole 640-byte buffer for either channel setting; the channel
            // in the message tells which pass failed.
            assertEquals("channel " + channel, 640, engine.readStreamBuffer("mic", 7, data));
            // Closing session 7 lets the next pass open the same id again.
            engine.closeAudioRecord(7);
        }
    }

    @Test
    public void carTrackThatHasStoppedIsBuiltAgain() throws Exception {
        // the car plays the peer's sound on its music stream
        Parcel parcel = Parcel.obtain();
        // The three ints are read back by the CREATOR in the order it reads fields, so this order
        // decides which field gets GAIN and which gets STREAM_MUSIC.
        parcel.writeInt(0);
        parcel.writeInt(AudioManager.AUDIOFOCUS_GAIN);
        parcel.writeInt(AudioManager.STREAM_MUSIC);
        // Rewinds to the start; without it the CREATOR would read past the written data.
        parcel.setDataPosition(0);
        CustomizedAudioAttributes music = CustomizedAudioAttributes.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        IDMSDPCarAudioListener car = carAnswering(music);
        assertEquals(0, agent.registerDmsdpCarAudioListener(4, car));
        // Kept so the finally block can restore the focus manager, which is shared with other
        // tests.
        int businessId = AudioFocusManager.getInstance().getBusinessId();
        AudioFocusManager.getInstance().setBusinessId(1);
        try {
            Map<String, Integer> profile = new HashMap<>();
            profile.put("sampleRate", 48000);
            profile.put("channel", 12);
            profile.put("format", 2);
            DVAudioTrackManager tracks = DVAudioTrackManager.getInstance();
            // The profile (48000 Hz, channel 12, format 2) is stored under id 9, the same id both
            // createAudioTrack calls use.
            tracks.writeProfileData(9, profile);
            DVAudioTrack first = tracks.createAudioTrack("speaker", 9, AudioManager.STREAM_MUSIC, 1);
            // Stopping the first track is what makes the second createAudioTrack call build a new
            // track instead of returning the first.
            first.stop();
            DVAudioTrack second = tracks.createAudioTrack("speaker", 9, AudioManager.STREAM_MUSIC, 1);
            assertNotSame(first, second);
            // The rebuilt track is already playing when createAudioTrack returns.
            assertEquals(AudioTrack.PLAYSTATE_PLAYING, second.getPlayState());
        } finally {
            // Runs even when an assertion fails, so the business id and the car listener do not
            // carry into other tests.
            AudioFocusManager.getInstance().setBusinessId(businessId);
            agent.unRegisterDmsdpCarAudioListener(4, car);
        }
    }

    @Test
    public void groupPairingRequestReachesTheBusinessListener() throws Exception {
        List<Integer> events = new ArrayList<>();
        IDMSDPListener listener = new IDMSDPListener.Stub() {
            @Override
            public void onDeviceChange(DMSDPDevice device, int state, Map<String, Object> info) {
                // Only the state code is kept, so the check can compare the exact sequence of
                // codes.
                events.add(state);
            }

            @Override
            public void onDeviceServiceChange(DMSDPDeviceService service, int state, Map<String, Object> info) {
            }
        };
        assertEquals(0, agent.registerDMSDPListener(4, listener));
        DMSDPDevice source = new DMSDPDevice("source-4", 1);
        // a soft bus auth connect with no action starts the group auth and tells the app (125)
        assertEquals(0, agent.connectDevice(4, 17, source, new HashMap<>()));
        // The check runs right after connectDevice with no wait, so exactly one 125 has been
        // delivered by the time the call returns.
        assertEquals("[125]", events.toString());
        assertEquals(0, agent.disconnectDevice(4, 17, source));
        assertEquals(0, agent.unRegisterDMSDPListener(4, listener));
    }

    @Test
    public void serviceActionsRouteToTheModuleOfTheServiceType() throws Exception {
        // Service type 16384 is the type served by the sink's input module.
        DMSDPDeviceService input = new DMSDPDeviceService("source-3", "Source", "input1", 16384);
        Map<String, Object> none = new HashMap<>();
        // 204 start, 202 pause, 203 resume, 205 stop reach the sink's input module
        assertEquals(0, agent.updateDeviceService(4, input, 204, none));
        assertEquals(0, agent.updateDeviceService(4, input, 202, none));
        assertEquals(0, agent.updateDeviceService(4, input, 203, none));
        assertEquals(0, agent.updateDeviceService(4, input, 205, none));
        // other actions, and service types no module serves, are refused
        assertEquals(-1, agent.updateDeviceService(4, input, 206, none));
        // Service type 4096 with the accepted action 204 is also refused with -1.
        assertEquals(-1, agent.updateDeviceService(4, new DMSDPDeviceService("source-3", "Source", "x", 4096), 204, none));
    }

    @Test
    public void audioFocusTakenAndGivenBackForThePeer() throws Exception {
        DMSDPDevice peer = new DMSDPDevice("source-1", 1);
        byte[] one = {1};
        // 8888: focus is held (granted now or already held)
        assertEquals(8888, agent.sendData(4, peer, 61, one));
        // Data type 43 gives the focus back and returns AudioManager's AUDIOFOCUS_REQUEST_GRANTED.
        assertEquals(AudioManager.AUDIOFOCUS_REQUEST_GRANTED, agent.sendData(4, peer, 43, one));
        // given back, the next ask requests it again
        assertEquals(8888, agent.sendData(4, peer, 61, one));
        // with no payload nothing is asked
        assertEquals(-2, agent.sendData(4, peer, 61, new byte[0]));
    }

    @Test
    public void cameraPrivacySwitchTurnedOffDropsTheCameraService() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        List<Integer> events = new CopyOnWriteArrayList<>();
        CameraHandler.registerCameraEventListener(events::add);
        // the sink serves its camera to a distributed camera controller
        UtilAgent.addPackageForBusiness(1, "Camera_0");
        // With the controller scene set, the test can check that the switch-off resets it to
        // OTHER_SCENE.
        CameraHandler.setSinkUsingScene(SinkUsingScene.DISTRIBUTE_CAMERA_CONTROLLER);
        d profiles = (d) new b().a(app, app.getPackageName(), 0);
        try {
            // the user turns the camera off in the privacy settings, which share it through the profile
            Settings.Secure.putInt(app.getContentResolver(), "ohos_privacycontrol_camera_switch", 0);
            profiles.putCharacteristic("local", "privacyControl", "cameraSwitch", 0);
            // The switch-off reports camera event 230 to the registered listener.
            assertTrue(events.contains(230));
            assertEquals(SinkUsingScene.OTHER_SCENE, CameraHandler.getSinkUsingScene());
            // The camera package registered for business 1 above is removed.
            assertTrue(UtilAgent.getPackagesByBusinessId().get(1).isEmpty());
        } finally {
            // Puts the switch and its shared value back to 1 and removes the listener, so the
            // other tests keep the camera on.
            Settings.Secure.putInt(app.getContentResolver(), "ohos_privacycontrol_camera_switch", 1);
            profiles.putCharacteristic("local", "privacyControl", "cameraSwitch", 1);
            CameraHandler.registerCameraEventListener(null);
        }
    }

    @Test
    public void callerOutsideTheAllowListIsRefused() throws Exception {
        // The same uid now maps to a name outside the allow-list.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setNameForUid(APP_UID, "com.example.other");
        try {
            // The null listener does not matter here, because the call is refused before any
            // argument is looked at.
            agent.registerDMSDPListener(4, null);
            fail();
        } catch (SecurityException expected) {
            // refused before the call reaches the controller
        }
        // the shared uid of the sink passes
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setNameForUid(APP_UID, "android.uid.dmsdpdevice:5512");
        // The shared-uid name passes the check; the call then fails on the null listener with -2
        // instead of throwing.
        assertEquals(-2, agent.registerDMSDPListener(4, null));
    }

    /** A device info carrying a valid surface, as the sink's projection view hands it over. */
    public static DeviceInfo surfaceInfo() {
        // The Surface is backed by a SurfaceTexture so that it can be written into the parcel.
        Surface surface = new Surface(new SurfaceTexture(1));
        Parcel parcel = Parcel.obtain();
        // The fields are written in the order DeviceInfo.CREATOR reads them: id, name, type 2, an
        // empty property map, the ints 0 and 1, then the surface.
        parcel.writeString("sink-1");
        parcel.writeString("Sink");
        parcel.writeInt(2);
        parcel.writeMap(new HashMap<>());
        parcel.writeInt(0);
        parcel.writeInt(1);
        surface.writeToParcel(parcel, 0);
        // Rewinds so that the CREATOR reads from the first field.
        parcel.setDataPosition(0);
        DeviceInfo info = DeviceInfo.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        // Released only after the parcel has been read into the info.
        surface.release();
        return info;
    }
}
