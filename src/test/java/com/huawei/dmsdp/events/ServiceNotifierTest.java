/*
 * Sends two kinds of report through the ServiceNotifier singleton and reads them back from
 * Robolectric's captured log under the tag HiView, where each event message starts with "event "
 * and its id. One report carries a caller's package, app id and API name. The other carries a
 * service's type with its enable type and result.
 */
package com.huawei.dmsdp.events;

import static org.junit.Assert.assertTrue;

import android.os.SystemClock;

import com.huawei.dmsdp.util.security.hms.CallerInfo;
import com.huawei.dmsdp.util.security.hms.ServiceRegistration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ServiceNotifierTest {
    /**
     * Scans the captured log every 20 ms, up to 100 times, for the first message starting with
     * "event " plus the id. On a timeout it returns an empty string, so the contains assertions
     * fail and print that empty event as their message.
     */
    private static String waitForHiViewEvent(String eventId) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("HiView")) {
                if (item.msg.startsWith("event " + eventId)) {
                    return item.msg;
                }
            }
            Thread.sleep(20);
        }
        return "";
    }

    @Test
    public void anApiCallIsReportedWithTheCallerRegistration() throws Exception {
        ServiceRegistration registration = new ServiceRegistration("com.example.caller", "10086", "1.0.0",
                "com.huawei.dmsdp.devicevirtualization");
        CallerInfo caller = new CallerInfo(registration, RuntimeEnvironment.getApplication());

        ServiceNotifier.getInstance().reportForData(caller, "startDiscover", System.currentTimeMillis(),
                SystemClock.elapsedRealtime(), 0);

        String event = waitForHiViewEvent("992570000");
        assertTrue(event, event.contains("\"package\":\"com.example.caller\""));
        assertTrue(event, event.contains("\"appid\":\"10086\""));
        assertTrue(event, event.contains("\"apiName\":\"startDiscover\""));
    }

    @Test
    public void aServiceStartIsReportedWithItsResult() throws Exception {
        com.huawei.common.domain.ServiceInfo service =
                new com.huawei.common.domain.ServiceInfo("dev1", "TV", "svc1", 8);

        ServiceNotifier.getInstance().reportServiceControlResult(service, 0, -1);

        String event = waitForHiViewEvent("992570001");
        // The type 8 from the ServiceInfo, then the arguments 0 and -1, appear in that order
        // inside the braced record.
        assertTrue(event, event.contains("{serviceType:8,enableType:0,enableResult:-1;}"));
    }
}
