/*
 * Checks that VirtualMouseKeyboardManager reports external keyboard state as exactly one byte to a
 * data listener registered through ReceiverManager for data type 11.
 */
package com.huawei.feature.input;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;


import com.huawei.common.util.CommonUtil;
import com.huawei.dmsdpdevice.controller.ReceiverManager;
import com.huawei.dmsdpsdk.DMSDPDevice;
import com.huawei.dmsdpsdk.IDataListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/**
 * External keyboard presence, reported as one state byte on data type 11.
 */
@RunWith(RobolectricTestRunner.class)
public class DMSDPInputManagerTest {
    @Test
    public void keyboardStateIsOneByteOnDataType11() {
        // Sets the application context that the managers read, before any of them runs.
        CommonUtil.setContext(RuntimeEnvironment.getApplication());
        List<byte[]> states = new ArrayList<>();
        ReceiverManager.getInstance().registerDataListener(3, null, 11, new IDataListener.Stub() {
            @Override
            public void onDataReceive(DMSDPDevice device, int dataType, byte[] data) {
                states.add(data);
            }
        });

        VirtualMouseKeyboardManager.getInstance().sendInputDeviceMessage();
        // Sending posts its work to loopers, so every looper is idled before the listener's list
        // is checked.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            shadowOf(looper).idle();
        }

        // no keyboard is attached here
        assertEquals(1, states.size());
        // With no keyboard attached, the single state byte is 0.
        assertArrayEquals(new byte[] {0}, states.get(0));
    }
}
