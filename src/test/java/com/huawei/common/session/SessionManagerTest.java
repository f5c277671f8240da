/*
 * Checks that a channel-closed event posted through ChannelManager on the shared bus reaches the
 * SessionManager's message handler on the main looper. The handler is replaced by a subclass that
 * records each message's ChannelEvent before passing it on to the base handling.
 */
package com.huawei.common.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.Message;

import com.huawei.common.channel.ChannelEvent;
import com.huawei.common.channel.ChannelManager;
import com.huawei.common.domain.InnerDMSDPDevice;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SessionManagerTest {
    @Test
    public void channelEventPostedOnTheBusReachesTheSessionHandler() {
        List<ChannelEvent> handled = new ArrayList<>();
        SessionManager manager = new SessionManager();
        // The handler is swapped in on the public field before any event is posted. Bound to the
        // main looper, it runs only when that looper is idled.
        manager.msgHandler = new SessionMsgHandler(Looper.getMainLooper()) {
            // handleDeviceMessage is left empty; only the handleMessage path is checked here.
            @Override
            public void handleDeviceMessage(InnerDMSDPDevice device, byte[] data) {
            }

            @Override
            public void handleMessage(Message message) {
                handled.add((ChannelEvent) message.obj);
                // The base handling still runs after recording, so the test also covers it without
                // crashing.
                super.handleMessage(message);
            }
        };
        InnerDMSDPDevice device = new InnerDMSDPDevice("dev1", 2);
        ChannelManager.sendChannelClosedEvent(device, 3, 2);
        // The event sits queued until the main looper is idled; without this call handled stays
        // empty.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, handled.size());
        // The event carries the same device instance that was passed in, not an equal copy.
        assertSame(device, handled.get(0).device);
        assertEquals(ChannelEvent.CHANNEL_CLOSED, handled.get(0).event);
    }
}
