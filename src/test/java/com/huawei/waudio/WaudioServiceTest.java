/*
 * Checks that a WaudioServiceHost, reached through a proxy that parcels every call, starts stereo,
 * reports running and records events. The service field wraps the host in a plain Binder, so each
 * call is marshalled and then unmarshalled by the host's onTransact. The test reads the host's
 * stereoListeners and events fields directly to see what arrived. The listener's callbacks do
 * nothing; only its identity is checked.
 */
package com.huawei.waudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Binder;
import android.os.Bundle;
import android.os.Parcel;
import android.os.RemoteException;

import com.huawei.waudio.host.WaudioServiceHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WaudioServiceTest {
    private final WaudioServiceHost host = new WaudioServiceHost(true);

    /** The stereo service as another process sees it: every call crosses a parcel. */
    private final IWaudioService service = IWaudioService.Stub.asInterface(new Binder() {
        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Forwarding the raw transaction keeps asInterface from finding a local interface, so
            // it builds a proxy.
            return host.onTransact(code, data, reply, flags);
        }
    });

    private final IStereoListener listener = new IStereoListener.Stub() {
        @Override
        public void onPause(String reason) {
        }

        @Override
        public void onResult(int result, String reason) {
        }

        @Override
        public void onResume(String reason) {
        }

        @Override
        public void onStart(String reason) {
        }

        @Override
        public void onStateChanged(boolean on, String reason) {
        }

        @Override
        public void onStop(String reason) {
        }
    };

    @Test
    public void stereoStartsAndEventsReachTheServiceInOrder() throws RemoteException {
        // Before startStereo the service reports not running, so the later true comes from the
        // start call.
        assertFalse(service.isRunning());
        Bundle config = new Bundle();
        config.putInt("channels", 2);
        assertTrue(service.startStereo("dev-1", config, listener));
        assertTrue(service.isRunning());
        // The listener crossed the parcel as a binder within one process, so the host gets back
        // the same stub object and assertSame holds.
        assertSame(listener, host.stereoListeners.get("dev-1"));

        // The two null arguments go through the parcel as well, and the first recorded event keeps
        // "wifi" at index 1 and null at index 2.
        assertTrue(service.sendEvent("payload", "wifi", null, null));
        assertEquals("wifi", host.events.get(0)[1]);
        assertEquals(null, host.events.get(0)[2]);
    }
}
