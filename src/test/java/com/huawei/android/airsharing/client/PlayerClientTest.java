/*
 * Drives the shared PlayerClient singleton against a cast service host stood up in the Robolectric
 * application. The client's init binds the host and subscribes the listener. The listener's
 * onEvent callbacks are turned into "id:type" strings in a blocking queue, which the test polls
 * with a timeout. The first test runs the bound client through sessions, scan, connect, capability
 * and ports, then deInit. The second test checks what each call returns when no host was set up at
 * all.
 */
package com.huawei.android.airsharing.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.huawei.android.airsharing.api.ERequestedCapability;
import com.huawei.android.airsharing.api.Event;
import com.huawei.android.airsharing.api.ICastEventListener;
import com.huawei.android.airsharing.api.ProjectionDevice;
import com.huawei.android.airsharing.host.PlayerManagerHost;
import com.huawei.dmsdp.host.DeviceHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PlayerClientTest {
    /**
     * One instance serves every test in this class and in other classes of the run, so its bound
     * state outlives a test unless reset() clears it.
     */
    private final PlayerClient client = PlayerClient.getInstance();
    /**
     * The callback may arrive on a thread other than the test thread, so a blocking queue lets
     * poll wait for it instead of racing it.
     */
    private final BlockingQueue<String> heard = new LinkedBlockingQueue<>();

    private final ICastEventListener listener = new ICastEventListener() {
        @Override
        public boolean onEvent(int eventId, String type) {
            // Recorded as "eventId:type". For example, event 2010 with type
            // EVENT_TYPE_PLAYER_SUBSCRIBE_SUCCESS becomes the string asserted below. add on an
            // unbounded LinkedBlockingQueue always returns true, so the callback reports the event
            // as handled.
            return heard.add(eventId + ":" + type);
        }

        @Override
        public void onEventHandle(Event event) {
        }

        @Override
        public void onProjectionDeviceUpdate(int eventId, ProjectionDevice device) {
        }

        @Override
        public void onMirrorUpdate(int eventId, String deviceId, String windowName, int status, boolean extend) {
        }

        @Override
        public void onDisplayUpdate(int eventId, String deviceId, String windowName, int status) {
        }
    };

    // the client is shared: a channel of an earlier test may have started it
    @Before
    @After
    public void reset() {
        // Runs before and after each test. The first test also calls deInit itself, so two calls
        // in a row must be harmless.
        client.deInit();
    }

    @Test
    public void clientBindsTheCastServiceAndHandsOutItsSession() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The cast app installed and served as the start serves it.
        PlayerManagerHost host = new DeviceHost(app).castApp();
        // init returns true here because the host above already answers the bind. Created before
        // init, the host is also kept for the scanning and listeners checks below.
        assertTrue(client.init(app, listener));
        // Idling the main looper delivers the queued service connection, after which the
        // subscription event is sent.
        shadowOf(Looper.getMainLooper()).idle();
        // poll gives null after 5 s without an event, which fails the equality instead of hanging
        // the test.
        assertEquals("2010:EVENT_TYPE_PLAYER_SUBSCRIBE_SUCCESS", heard.poll(5, TimeUnit.SECONDS));

        // each window takes its own session, with its own display
        CastSession session = client.getCastSession();
        assertTrue(session instanceof CoordinationSession);
        // Each getCastSession call makes a new session with the next display the host hands out:
        // 42 for the first, 43 for the second.
        assertEquals(42, ((CoordinationSession) session).getDisplayId());
        assertEquals(43, ((CoordinationSession) client.getCastSession()).getDisplayId());

        assertTrue(client.startScan());
        // The host records the scan request, so this proves startScan went through the binding and
        // was not only answered locally.
        assertTrue(host.scanning);
        assertTrue(client.connectDevice(new ProjectionDevice("tv", "TVDevices", 2, 32, 2)));
        assertTrue(client.isConnected());
        assertTrue(client.disconnectDevice());
        assertFalse(client.isConnected());
        assertEquals(1, client.queryCapability(ERequestedCapability.TRANSFER_MODE_SOFTBUS).a);
        // Both ports are the values the host serves: 7000 and 7100. In the unbound test the
        // HiSight port falls back to -1.
        assertEquals(7000, client.getMsdpServerPort());
        assertEquals(7100, client.getHiSightServerPort());

        client.deInit();
        // deInit unsubscribes the listener from the host, leaving its listener list empty.
        assertTrue(host.listeners.isEmpty());
    }

    @Test
    public void callsFailWhileTheServiceIsNotBound() {
        // No host was set up in this test, so the bind cannot succeed and init reports false even
        // before the listener matters. Every query after it falls back to null, false or -1.
        assertFalse(client.init(RuntimeEnvironment.getApplication(), null));
        assertNull(client.getCastSession());
        assertFalse(client.isConnected());
        assertEquals(-1, client.getHiSightServerPort());
        assertNull(client.queryCapability(ERequestedCapability.TRANSFER_MODE_SOFTBUS));
    }
}
