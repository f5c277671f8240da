/*
 * Follows PC input from the session layer up to the SDK. Messages from device pc-mk enter through
 * SessionManagerAgent, and the test counts what reaches a type-22 data listener registered through
 * the bound input service. Delivery starts only once the module service of type 16384 is started.
 * Mouse messages also need a share status of 1 sent on data type 28, and stopping the module cuts
 * delivery again. A second test checks how VirtualMouseKeyboardMsgProcessor turns single JSON
 * messages into keyboard or mouse event bodies, or into an empty Optional.
 */
package com.huawei.feature.input;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;


import com.huawei.common.domain.ServiceInfo;
import com.huawei.dmsdpdevice.ControllerCache;
import com.huawei.dmsdpdevice.session.SessionManagerAgent;
import com.huawei.dmsdpsdk.DMSDPAdapterInput;
import com.huawei.dmsdpsdk.DMSDPDevice;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowLooper;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * PC mouse and keyboard input on the virtual device, started by the input module service.
 */
@RunWith(RobolectricTestRunner.class)
public class VirtualMouseKeyboardManagerTest {
    /**
     * Payloads the type-22 listener received; loopers are idled after each message, so the size
     * can be read straight after sending.
     */
    private final List<byte[]> received = new ArrayList<>();

    /**
     * Idles every looper Robolectric knows, so work the managers posted has run before the caller
     * asserts.
     */
    private static void idleLoopers() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            shadowOf(looper).idle();
        }
    }

    /**
     * Feeds one UTF-8 JSON message as data from pc-mk, then runs the work it posted.
     */
    private static void fromPc(String message) {
        SessionManagerAgent.getInstance().receiveDeviceData(10, "pc-mk", 0, message.getBytes(StandardCharsets.UTF_8));
        idleLoopers();
    }

    @After
    public void tearDown() {
        DMSDPAdapterInput.releaseInstanceInput();
    }

    @Test
    public void pcInputIsInjectedOnceTheModuleStarted() {
        Application app = RuntimeEnvironment.getApplication();
        // Reuses the service test's setup: the same accepted package for the calling uid, then the
        // binding and the adapter.
        shadowOf(app.getPackageManager()).setNameForUid(DMSDPInputServiceTest.APP_UID, "com.huawei.associateassistant");
        ShadowBinder.setCallingUid(DMSDPInputServiceTest.APP_UID);
        DMSDPInputServiceTest.bindInputService(app);
        DMSDPAdapterInput adapter = DMSDPInputServiceTest.getAdapter(app);
        DMSDPDevice pc = new DMSDPDevice("pc-mk", 5);
        assertEquals(0, adapter.registerDataListener(pc, 22, (device, dataType, data) -> received.add(data)));

        // Share status 0 first, so mouse messages are not taken until status 1 is sent further
        // down.
        VirtualMouseKeyboardManager.getInstance().sendVirtualMouseKeyboardData(28, bytes("{\"status\":0}"));
        String key = "{\"type\":0,\"keyCode\":30,\"data\":1}";
        fromPc(key);
        assertEquals("nothing before the module starts", 0, received.size());

        ServiceInfo service = new ServiceInfo("pc-mk", "pc", "MouseKeyboard", 16384);
        // A fresh ControllerCache looks up the module controller for type 16384; the start returns
        // 0 and posts its work, hence the idle right after.
        assertEquals(0, new ControllerCache().getController(16384).startModuleService(service, 1));
        idleLoopers();
        fromPc(key);
        assertEquals(1, received.size());
        // The PC's payload is handed on byte for byte, not re-encoded.
        assertArrayEquals(key.getBytes(StandardCharsets.UTF_8), received.get(0));

        // mouse input needs the share status 1 (data type 28) first; keyboard input does not
        String move = "{\"type\":3,\"positionX\":5,\"positionY\":-2}";
        fromPc(move);
        assertEquals(1, received.size());
        assertEquals(0, VirtualMouseKeyboardManager.getInstance()
                .sendVirtualMouseKeyboardData(28, "{\"status\":1}".getBytes(StandardCharsets.UTF_8)));
        fromPc(move);
        fromPc("{\"type\":1,\"data\":-1}");
        fromPc("{\"type\":2,\"keyCode\":272,\"data\":1}");
        fromPc("{\"type\":9}");
        // Four messages go in after the status change and the count rises from 1 to 4, so three of
        // them reach the listener.
        assertEquals(4, received.size());

        new ControllerCache().getController(16384).stopModuleService(service, 1);
        idleLoopers();
        fromPc(key);
        // After the stop, the same key message that arrived earlier no longer reaches the
        // listener.
        assertEquals(4, received.size());
    }

    @Test
    public void pcMessagesAreParsedByType() {
        // Type 0 parses to a keyboard body, with the data value as its action.
        assertEquals("KeyboardEventBody{keyCode=30, action=0}", VirtualMouseKeyboardMsgProcessor
                .parseMouseKeyboardEvent(bytes("{\"type\":0,\"keyCode\":30,\"data\":0}")).get().toString());
        // Type 2 with keyCode 273 and data 0 gives a mouse body with action 15 and no movement.
        assertEquals("MouseEventBody{action=15, keyCode=273, deltaX=0, deltaY=0, wheel=0}",
                VirtualMouseKeyboardMsgProcessor.parseMouseKeyboardEvent(
                        bytes("{\"type\":2,\"keyCode\":273,\"data\":0}")).get().toString());
        // Type 1 with data 2 gives action 8, with the data value in wheel.
        assertEquals("MouseEventBody{action=8, keyCode=0, deltaX=0, deltaY=0, wheel=2}",
                VirtualMouseKeyboardMsgProcessor.parseMouseKeyboardEvent(bytes("{\"type\":1,\"data\":2}"))
                        .get().toString());
        // A message with no type, a non-numeric position and a null buffer all yield an empty
        // Optional rather than an exception.
        assertEquals(false, VirtualMouseKeyboardMsgProcessor.parseMouseKeyboardEvent(bytes("{\"data\":2}"))
                .isPresent());
        assertEquals(false, VirtualMouseKeyboardMsgProcessor.parseMouseKeyboardEvent(
                bytes("{\"type\":3,\"positionX\":\"left\",\"positionY\":1}")).isPresent());
        assertNull(VirtualMouseKeyboardMsgProcessor.parseMouseKeyboardEvent(null).orElse(null));
    }

    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }
}
