/*
 * Tests the player client singleton against a sink host reached through a forwarding binder that
 * records each transaction code. bindSink must precede any call that needs the sink. It maps the
 * sink service intent to that binder, initialises the client, idles the main looper until the
 * status is 2, and clears the recorded codes. tearDown deinitialises the singleton so that each
 * test starts unbound.
 */
package com.huawei.hisightsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;

import com.huawei.hisight.PlayerSinkHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlayerClientTest {
    /**
     * The host is built offering only TRANSFER_MODE_SOFTBUS, the capability that the tests
     * request.
     */
    private final PlayerSinkHost host = new PlayerSinkHost(EnumSet.of(RequestedCapability.TRANSFER_MODE_SOFTBUS));
    private final List<Integer> codes = new ArrayList<>();
    private final PlayerClient client = PlayerClient.SingletonHolder.getInstance();

    /** The sink app's binder as another process sees it: every call arrives as a transaction. */
    private final Binder sinkBinder = new Binder() {
        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Codes are recorded before forwarding, so a call that never transacts leaves no
            // entry.
            codes.add(code);
            return host.onTransact(code, data, reply, flags);
        }
    };

    @After
    public void tearDown() {
        client.deinit();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void bindSink() {
        Application app = RuntimeEnvironment.getApplication();
        // Binds using this action and package are answered with sinkBinder.
        Intent intent = new Intent("com.huawei.hisight.service_sink").setPackage("com.huawei.hisight");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName("com.huawei.hisight", "com.huawei.hisight.PlayerSinkService"), sinkBinder);
        assertTrue(client.init(app));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, client.getStatus());
        codes.clear();
    }

    @Test
    public void playPauseStopReachTheSinkWithTheirCodes() {
        bindSink();
        ProjectionDevice device = new ProjectionDevice("phone", "11:22:33:44:55:66", 4);
        assertTrue(client.play(device));
        // The host keeps a state for each device address, and the three calls move it to PLAYING,
        // PAUSED, then STOPPED.
        assertEquals(Integer.valueOf(PlayerSinkHost.PLAYING), host.sessions.get(device.deviceAddress));
        assertTrue(client.pause(device));
        assertEquals(Integer.valueOf(PlayerSinkHost.PAUSED), host.sessions.get(device.deviceAddress));
        assertTrue(client.stop(device));
        assertEquals(Integer.valueOf(PlayerSinkHost.STOPPED), host.sessions.get(device.deviceAddress));
        // Play, pause and stop reach the sink as codes 3, 5 and 4.
        assertEquals(List.of(3, 5, 4), codes);

        assertTrue(client.writeAvSyncData(new long[] {1, 2}));
        // Requesting the offered capability yields result 1.
        assertEquals(1, client.requestCapability(RequestedCapability.TRANSFER_MODE_SOFTBUS).result);
        assertTrue(client.inputJsonDataForCast(7, "{}"));
        // The JSON is stored on the host under its key 7.
        assertEquals("{}", host.parameters.get(7));
    }

    @Test
    public void callsFailWithoutTheSinkOrWithBadArguments() {
        ProjectionDevice device = new ProjectionDevice("phone", "11:22:33:44:55:66", 4);
        // While unbound, play fails, the capability request yields 100 and the sync data reads as
        // null.
        assertFalse(client.play(device));
        assertEquals(100, client.requestCapability(RequestedCapability.TRANSFER_MODE_SOFTBUS).result);
        assertNull(client.readAvSyncData());

        bindSink();
        // A zero width or a negative third argument is refused before any transaction, so only the
        // valid call adds a code, 8.
        assertFalse(client.setSinkPlayerParameters(0, 720, 0, 0));
        assertFalse(client.setSinkPlayerParameters(1280, 720, -1, 0));
        assertTrue(client.setSinkPlayerParameters(1280, 720, 0, 0));
        assertEquals(List.of(8), codes);
    }

    @Test
    public void binderDeathTellsTheListenerAndTheNextBindRegistersItAgain() {
        bindSink();
        List<Integer> events = new ArrayList<>();
        IEventListener listener = new IEventListener.Stub() {
            @Override
            public boolean handleEvent(int eventId, String eventInfo) {
                return events.add(eventId);
            }
        };
        assertTrue(client.registerCallback(listener));
        // Invoking the death recipient directly drops the status to 0.
        client.deathRecipient.binderDied();
        assertEquals(0, client.getStatus());
        bindSink();
        // The listener sees 4001, 3200 and 4001 in this order, and the host ends up holding it
        // twice, once from each binding, so the client registers it again on rebind.
        assertEquals(List.of(4001, 3200, 4001), events);
        assertEquals(2, Collections.frequency(host.eventListeners, listener));
    }
}
