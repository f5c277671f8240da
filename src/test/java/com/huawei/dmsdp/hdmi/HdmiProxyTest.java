/*
 * Drives the HdmiProxy singleton's start and stop for a service put into ProfileManager,
 * collecting each callback outcome in call order. A start whose map lacks HDMI_SOURCE_INDEX
 * returns -2 and reports failure. With index 1 the start returns 0 and reports ready, and the stop
 * reports ready too.
 */
package com.huawei.dmsdp.hdmi;

import static org.junit.Assert.assertEquals;

import com.huawei.common.domain.ServiceInfo;
import com.huawei.dmsdp.capability.CapabilityCallback;
import com.huawei.dmsdp.events.ProfileManager;
import com.huawei.dmsdp.util.DmsdpUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HdmiProxyTest {
    /**
     * Outcomes are appended in call order, so each position in the list maps to one call.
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

    @Test
    public void hdmiVideoStartsOnTheGivenSourceAndStops() {
        DmsdpUtils.setContext(RuntimeEnvironment.getApplication());
        ServiceInfo video = new ServiceInfo("box1", "Box", "hdmi-video", 131072);
        ProfileManager.getInstance().putDeviceService(video);
        Map<String, Object> noIndex = new HashMap<>();
        Map<String, Object> withIndex = new HashMap<>();
        withIndex.put("HDMI_SOURCE_INDEX", 1);

        assertEquals(-2, HdmiProxy.getInstance().start(video, 0, 0, noIndex, callback));
        assertEquals(0, HdmiProxy.getInstance().start(video, 0, 0, withIndex, callback));
        assertEquals(0, HdmiProxy.getInstance().stop(video, 0, 0, callback));

        // The size is checked right after the calls with no waiting. Three entries therefore means
        // each call fired its callback exactly once before returning.
        assertEquals(3, results.size());
        assertEquals("failure", results.get(0));
        assertEquals("ready", results.get(1));
        assertEquals("ready", results.get(2));
    }
}
