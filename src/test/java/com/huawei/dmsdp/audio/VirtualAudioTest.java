/*
 * Tests virtual audio through the DeviceCapability proxies that CapabilityFactory returns for the
 * service types the tests call speaker (4), mic (2) and intercom (1048576). Each test first puts
 * its services into ProfileManager, then starts and stops them. It checks return codes, the order
 * of ready and failure callbacks collected in results, the speaker broadcast, the music stream
 * volume, and VirtualAudioProxy2's focus, session and recorder fields. ProfileManager,
 * DeviceManager and VirtualAudioProxy2 are singletons that are not reset between tests, so each
 * test uses its own device and service ids.
 */
package com.huawei.dmsdp.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.AudioManager;
import android.media.AudioRecord;

import com.huawei.common.domain.InnerDMSDPDevice;
import com.huawei.common.domain.ServiceInfo;
import com.huawei.dmsdp.capability.CapabilityCallback;
import com.huawei.dmsdp.capability.CapabilityFactory;
import com.huawei.dmsdp.capability.DeviceCapability;
import com.huawei.dmsdp.events.ProfileManager;
import com.huawei.dmsdp.manage.DeviceManager;
import com.huawei.dmsdp.util.DmsdpUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Virtual audio through the proxy that the capability factory hands out.
 */
@RunWith(RobolectricTestRunner.class)
public class VirtualAudioTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * JUnit makes a new test instance for each test, so this list starts empty in each; the
     * callback appends one entry per onReady or onFailure call.
     */
    private final List<String> results = new ArrayList<>();

    private final CapabilityCallback callback = new CapabilityCallback() {
        @Override
        public void onReady() {
            results.add("ready");
        }

        @Override
        public void onFailure() {
            results.add("failure");
        }
    };

    @Before
    public void setUp() {
        DmsdpUtils.setContext(app);
    }

    /**
     * Returns the status extra of the most recent broadcast and fails if its action is not the
     * speaker broadcast; it throws if nothing has been broadcast yet.
     */
    private String lastBroadcastStatus() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent last = sent.get(sent.size() - 1);
        assertEquals("com.huawei.dmsdp.speakerbroadcast", last.getAction());
        return last.getStringExtra("status");
    }

    @Test
    public void speakerAndMicStartAndStopApartAndTheSpeakerTakesTheRemoteVolume() throws Exception {
        ServiceInfo speaker = new ServiceInfo("d1", "pad", "s1", 4);
        // the peer keeps absolute volume: its music volume is 7
        speaker.putProperty(2102, "{\"currentVolume\":{\"absoluteVolume\":true,\"volumeTypeValues\":{\"3\":7}}}");
        ServiceInfo mic = new ServiceInfo("d1", "pad", "m1", 2);
        ProfileManager.getInstance().putDeviceService(speaker);
        ProfileManager.getInstance().putDeviceService(mic);
        InnerDMSDPDevice pad = new InnerDMSDPDevice("d1", 6);
        // The device goes both into ProfileManager's devices and into DeviceManager's connected
        // devices; the finally block removes only the connected entry.
        ProfileManager.getInstance().devices.put("d1", pad);
        DeviceManager.getInstance().connectedDevices.put("d1", pad);
        AudioManager audio = app.getSystemService(AudioManager.class);
        DeviceCapability proxy = CapabilityFactory.getCapability(4);
        try {
            assertEquals(0, proxy.start(speaker, 0, 0, new HashMap<>(), callback));
            assertEquals("[ready]", results.toString());
            assertEquals("start", lastBroadcastStatus());
            // Polls up to 100 times at 20 ms, about 2 s, for the music stream volume to reach the
            // peer's 7, because start can return before the volume is set.
            for (int i = 0; i < 100 && audio.getStreamVolume(AudioManager.STREAM_MUSIC) != 7; i++) {
                Thread.sleep(20);
            }
            assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

            DeviceCapability micProxy = CapabilityFactory.getCapability(2);
            // The mic starts and stops through its own type-2 proxy, and only then is the speaker
            // stopped; the stop broadcast is checked after that.
            assertEquals(0, micProxy.start(mic, 0, 0, new HashMap<>(), callback));
            assertEquals(0, micProxy.stop(mic, 0, 0, callback));
            assertEquals(0, proxy.stop(speaker, 0, 0, callback));
            assertEquals("stop", lastBroadcastStatus());
        } finally {
            // connectedDevices is shared, so d1 is removed even when an assertion fails, which
            // keeps it out of later tests.
            DeviceManager.getInstance().connectedDevices.remove("d1");
        }
    }

    @Test
    public void focusIsKeptWhileEitherDirectionRuns() {
        ServiceInfo speaker = new ServiceInfo("d3", "pad", "s4", 4);
        ServiceInfo mic = new ServiceInfo("d3", "pad", "s5", 2);
        ProfileManager.getInstance().putDeviceService(speaker);
        ProfileManager.getInstance().putDeviceService(mic);
        ProfileManager.getInstance().devices.put("d3", new InnerDMSDPDevice("d3", 6));
        DeviceCapability proxy = CapabilityFactory.getCapability(4);
        VirtualAudioProxy2 audio = VirtualAudioProxy2.getInstance();

        assertEquals(0, proxy.start(speaker, 0, 0, new HashMap<>(), callback));
        // Here the mic service is started through the type-4 proxy, so that proxy also accepts a
        // service of type 2.
        assertEquals(0, proxy.start(mic, 0, 0, new HashMap<>(), callback));
        assertEquals(0, proxy.stop(speaker, 0, 0, callback));
        // the mic still runs, so the focus stays with it
        assertEquals(0, audio.speakerFocus);
        assertEquals(1, audio.micFocus);
        proxy.stop(mic, 0, 0, callback);
        // micFocus drops from 1 to 0 once the last running direction stops.
        assertEquals(0, audio.micFocus);
    }

    @Test
    public void startFailsWithoutAKnownService() {
        // s9 was never put into ProfileManager, so start returns -1 and the callback gets
        // onFailure instead of onReady.
        assertEquals(-1, CapabilityFactory.getCapability(4).start(new ServiceInfo("d2", "pad", "s9", 4), 0, 0,
                new HashMap<>(), callback));
        assertEquals("[failure]", results.toString());
    }

    @Test
    public void intercomSpeakerRecordsForOneSessionAtATime() throws Exception {
        ServiceInfo intercom = new ServiceInfo("i1", "glasses", "s2", 1048576);
        ProfileManager.getInstance().putDeviceService(intercom);
        DeviceCapability proxy = CapabilityFactory.getCapability(1048576);
        VirtualAudioProxy2 audio = VirtualAudioProxy2.getInstance();

        assertEquals(0, proxy.start(intercom, 0, 0, new HashMap<>(), callback));
        // The session is keyed as device id and service id joined by an underscore, here i1_s2.
        assertEquals("[i1_s2]", audio.speakerSessions.keySet().toString());
        // A successful start also leaves an AudioRecord in the recording state.
        assertEquals(AudioRecord.RECORDSTATE_RECORDING, audio.audioRecord.getRecordingState());

        // starting the running service again fails and leaves its session running
        assertEquals(-1, proxy.start(intercom, 0, 0, new HashMap<>(), callback));
        assertEquals("[i1_s2]", audio.speakerSessions.keySet().toString());
        assertEquals(AudioRecord.RECORDSTATE_RECORDING, audio.audioRecord.getRecordingState());

        // the speaker direction carries one session at a time
        ServiceInfo other = new ServiceInfo("i2", "glasses", "s3", 1048576);
        ProfileManager.getInstance().putDeviceService(other);
        assertEquals(-1, proxy.start(other, 0, 0, new HashMap<>(), callback));
        // One ready, then two failures: one from the repeated start of i1 and one from the start
        // for i2.
        assertEquals("[ready, failure, failure]", results.toString());

        assertEquals(0, proxy.stop(intercom, 0, 0, callback));
        assertTrue(audio.speakerSessions.isEmpty());
        // Stopping empties the session map and sets the recorder field back to null.
        assertNull(audio.audioRecord);
    }
}
