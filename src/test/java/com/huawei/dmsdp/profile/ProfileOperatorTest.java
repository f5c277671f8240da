/*
 * Seeds the store with two profiles whose lastUseTime is 31 and 29 days before now, then calls
 * clearOldDevice. It then polls the store until one entry is left and expects only the 29-day-old
 * one. The purge completes asynchronously, so waitForIds re-reads the store rather than checking
 * once.
 */
package com.huawei.dmsdp.profile;

import static org.junit.Assert.assertEquals;

import com.huawei.dmsdp.util.DmsdpUtils;
import com.huawei.profile.a.b.a_2;
import com.huawei.profile.profile.DeviceProfile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProfileOperatorTest {
    /**
     * Milliseconds in a day: 24 × 60 × 60 × 1000.
     */
    private static final long DAY = 86400000L;

    /**
     * Created anew in setUp for each test on the application context.
     */
    private a_2 store;

    @Before
    public void setUp() {
        DmsdpUtils.setContext(RuntimeEnvironment.getApplication());
        store = new a_2(RuntimeEnvironment.getApplication());
    }

    /**
     * The udid is passed to the profile and also stored under the "udid" field next to
     * lastUseTime, the value the purge compares against the current time.
     */
    private void putProfile(String udid, long lastUseTime) {
        DeviceProfile profile = new DeviceProfile();
        profile.a(udid);
        profile.b("02E");
        profile.c("dmsdp");
        Map<String, Object> fields = new HashMap<>();
        fields.put("udid", udid);
        fields.put("lastUseTime", lastUseTime);
        profile.b(fields);
        store.a(profile);
    }

    private List<String> storedIds() throws InterruptedException {
        List<String> ids = new ArrayList<>();
        for (DeviceProfile profile : store.a("02E", Collections.singletonList("dmsdp"))) {
            ids.add(profile.d());
        }
        // Sorted so a comparison with an expected list doesn't depend on the order the store
        // returns.
        Collections.sort(ids);
        return ids;
    }

    private List<String> waitForIds(int size) throws InterruptedException {
        // Polls every 20 ms, up to 150 times (about three seconds), until the count matches, then
        // reads once more. After a timeout it still returns the current ids, so the assertion
        // shows them.
        for (int i = 0; i < 150 && storedIds().size() != size; i++) {
            Thread.sleep(20);
        }
        return storedIds();
    }

    @Test
    public void devicesUnusedForThirtyDaysArePurged() throws Exception {
        long now = System.currentTimeMillis();
        // 31 days falls past the 30-day limit and 29 days falls within it.
        putProfile("tv-old", now - 31 * DAY);
        putProfile("tv-recent", now - 29 * DAY);

        ProfileOperator.getInstance().clearOldDevice();

        assertEquals(Collections.singletonList("tv-recent"), waitForIds(1));
    }
}
