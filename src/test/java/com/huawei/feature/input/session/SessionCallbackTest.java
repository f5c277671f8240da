/*
 * Calls SessionCallback the way the native input library would, after a real connectDevice through
 * DMSDPInputController has opened a session for pc-session. Device states reach the registered
 * IDMSDPListener. Received device data reaches the type-22 IDataListener only while the session's
 * virtual device is open, and a service state of 5 for the device closes it. Loopers are idled
 * after each callback, since the controller posts its work to them.
 */
package com.huawei.feature.input.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.HandlerThread;
import android.os.Looper;
import android.os.RemoteException;

import com.huawei.common.util.CommonUtil;
import com.huawei.dmsdpsdk.DMSDPDevice;
import com.huawei.dmsdpsdk.DMSDPDeviceService;
import com.huawei.dmsdpsdk.IDMSDPListener;
import com.huawei.dmsdpsdk.IDataListener;
import com.huawei.feature.input.DMSDPInputController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The soft-bus input session's callback, called as the msdpinput library calls it.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionCallbackTest {
    private static void idleLoopers() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            // not the engine's callback thread: DMSDPInputManager prepares a looper on the thread that
            // first builds it, and that thread never loops it
            if (looper == Looper.getMainLooper() || looper.getThread() instanceof HandlerThread) {
                shadowOf(looper).idle();
            }
        }
    }

    @Test
    public void sessionStateStartsTheVirtualMouseAndDataIsSent() throws Exception {
        // set by DMSDPInputService.onCreate in the app
        CommonUtil.setContext(RuntimeEnvironment.getApplication());
        List<Integer> states = new CopyOnWriteArrayList<>();
        DMSDPInputController controller = DMSDPInputController.getInstance();
        controller.registerDMSDPListener(3, new IDMSDPListener.Stub() {
            @Override
            public void onDeviceChange(DMSDPDevice device, int state, Map<String, Object> info) {
                states.add(state);
            }

            @Override
            public void onDeviceServiceChange(DMSDPDeviceService service, int state, Map<String, Object> info)
                    throws RemoteException {
            }
        });
        List<byte[]> data = new ArrayList<>();
        // Data the callback passes on for type 22 is collected here in arrival order.
        controller.registerDataListener(3, null, 22, new IDataListener.Stub() {
            @Override
            public void onDataReceive(DMSDPDevice device, int dataType, byte[] bytes) {
                data.add(bytes);
            }
        });
        // Returns 0 at once; the open report comes later from the library's thread, hence the poll
        // of up to 5 s below.
        assertEquals(0, controller.connectDevice(3, 16384, new DMSDPDevice("pc-session", 5), new HashMap<>()));
        // the library reports the started session open (state 3)
        for (int i = 0; i < 100 && states.isEmpty(); i++) {
            Thread.sleep(50);
        }
        // Runs the work the open report posted, so the virtual device is open before any data is
        // fed in.
        idleLoopers();

        SessionCallback callback = new SessionCallback();
        byte[] key = "{\"type\":0,\"keyCode\":30,\"data\":1}".getBytes(StandardCharsets.UTF_8);
        // Arrives while the device is open, so it reaches the data listener.
        callback.receiveDeviceData(0, "pc-session", 0, key);
        idleLoopers();
        // State 5 reports the session closed: the listener gets 505 and the data sent next is
        // dropped.
        callback.notifyServiceState("pc-session", 5);
        idleLoopers();
        callback.receiveDeviceData(0, "pc-session", 0, key);
        idleLoopers();
        // A state for a device with no session is not passed on, so the list still holds exactly
        // two entries.
        callback.notifyServiceState("pc-unknown", 3);
        assertEquals(List.of(503, 505), states);
        // taken while the virtual device was open, dropped once it was closed
        assertEquals(1, data.size());

        // sendData returns true for the key message and false for an empty buffer, even after the
        // device's session was closed above.
        assertTrue(callback.sendData("pc-session", key, key.length));
        assertFalse(callback.sendData("pc-session", new byte[0], 0));
    }
}
