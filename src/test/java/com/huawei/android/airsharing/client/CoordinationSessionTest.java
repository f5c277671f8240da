/*
 * Runs a CoordinationSession against a CastSessionHost through a binder proxy under Robolectric,
 * so each call is marshalled through a Parcel as a remote call would be. The first test checks
 * three things: events from the host's listener reach the registered CastEventListener in order,
 * device and data calls change the host, and unregistering stops delivery. The second checks that
 * a binder failing after its first transaction turns each session call into -1 or false.
 */
package com.huawei.android.airsharing.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Binder;
import android.os.DeadObjectException;
import android.os.Parcel;
import android.os.RemoteException;

import com.huawei.android.airsharing.api.CastEventListener;
import com.huawei.android.airsharing.api.EProjectionMode;
import com.huawei.android.airsharing.api.ERequestedCapability;
import com.huawei.android.airsharing.api.Event;
import com.huawei.android.airsharing.api.ProjectionDevice;
import com.huawei.android.airsharing.host.CastSessionHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.EnumSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class CoordinationSessionTest {
    private final CastSessionHost host = new CastSessionHost(3, 42, 7236, EnumSet.noneOf(ERequestedCapability.class));
    /**
     * Listener callbacks add strings here and the tests poll with timeouts, so delivery on another
     * thread is still seen and order can be checked.
     */
    private final BlockingQueue<String> heard = new LinkedBlockingQueue<>();

    private final CastEventListener listener = new CastEventListener() {
        @Override
        public boolean onEvent(int eventId, String type) {
            // Returns add's result, which is true on this unbounded queue.
            return heard.add(eventId + ":" + type);
        }

        @Override
        public void onEventHandle(Event event) {
            heard.add("handle:" + event.getEventId());
        }

        @Override
        public void onProjectionDeviceUpdate(int eventId, ProjectionDevice device) {
            heard.add("device:" + eventId + ":" + device.a);
        }
    };

    /** The session talks to the host through the binder proxy, so every call crosses a parcel. */
    private CoordinationSession session(CastSessionHost sessionHost) throws RemoteException {
        return new CoordinationSession(new ICastSession.Stub.CastSessionProxy(sessionHost));
    }

    @Test
    public void castSessionRelaysEventsAndDrivesTheHost() throws Exception {
        CoordinationSession session = session(host);
        session.registerListener(listener);
        host.listener.onEvent(2010, "EVENT_TYPE_PLAYER_SUBSCRIBE_SUCCESS");
        // Event 0 is expected not to arrive, because the next poll after 2010 must be the device
        // update.
        host.listener.onEvent(0, "dropped");
        host.listener.onProjectionDeviceUpdate(3001, new ProjectionDevice("tv", "TVDevices", 2, 32, 2));
        assertEquals("2010:EVENT_TYPE_PLAYER_SUBSCRIBE_SUCCESS", heard.poll(5, TimeUnit.SECONDS));
        assertEquals("device:3001:tv", heard.poll(5, TimeUnit.SECONDS));

        ProjectionDevice device = new ProjectionDevice("pc", "PCDevices", 2, 32, 5);
        assertTrue(session.addDevice(device, EProjectionMode.MIRROR));
        assertEquals(1, host.devices.size());
        // the projection connected: its server is ready and it plays
        for (int event : new int[] {3100, 3103, 3104}) {
            // Each poll must start with the id and a colon, so the three events must come in this
            // order, each within five seconds.
            assertTrue(heard.poll(5, TimeUnit.SECONDS).startsWith(event + ":"));
        }
        assertTrue(session.inputJsonDataForCast("{\"cmd\":1}"));
        assertEquals("{\"cmd\":1}", host.commands.get(0));
        // The test expects 3 back for this three-byte payload.
        assertEquals(3, session.sendRemoteCtrlData(1, 2, new byte[] {1, 2, 3}));
        assertTrue(session.appendHiSightExInfo(new byte[] {9, 8}, 2, 100L));
        // 42 and 7236 are the values given to the host's constructor.
        assertEquals(42, session.getDisplayId());
        assertEquals(7236, session.getSessionServerPort());
        assertTrue(session.removeDevice(device));
        assertFalse(session.removeDevice(device));
        assertTrue(host.devices.isEmpty());

        // The host's listener is taken before unregistering, so the late event goes through the
        // same object the host held while the session was registered.
        IAidlHwListener agent = host.listener;
        session.unregisterListener();
        agent.onEvent(2011, "late");
        // A 200 ms wait with nothing heard is taken to mean no delivery.
        assertNull(heard.poll(200, TimeUnit.MILLISECONDS));
    }

    @Test
    public void remoteFailuresGiveFailureValues() throws Exception {
        // The session's index still comes back; every later call finds the host gone.
        Binder dying = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                // Only transaction code 1 reaches the host; every other code throws
                // DeadObjectException, which is a RemoteException.
                if (code == 1) {
                    return host.onTransact(code, data, reply, flags);
                }
                throw new DeadObjectException();
            }
        };
        CoordinationSession session = new CoordinationSession(new ICastSession.Stub.CastSessionProxy(dying));
        // Each call below must turn the remote failure into -1 for int results and false for
        // boolean ones, rather than throw.
        assertEquals(-1, session.getDisplayId());
        assertEquals(-1, session.getSessionServerPort());
        assertEquals(-1, session.sendRemoteCtrlData(1, 2, new byte[1]));
        assertFalse(session.inputJsonDataForCast("{}"));
        assertFalse(session.addDevice(new ProjectionDevice("pc", "PCDevices", 2, 32, 5), EProjectionMode.MIRROR));
        assertFalse(session.appendHiSightExInfo(new byte[1], 1, 0L));
    }
}
