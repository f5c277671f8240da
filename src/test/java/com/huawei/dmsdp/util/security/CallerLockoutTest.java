/*
 * Calls PermissionManager.checkBasePermission with a package that is denied and reads the message
 * of each SecurityException. After three denials in a row, the fourth call fails with the lock
 * message. Once the clock passes a minute, the ordinary denial message returns. A granted call
 * recorded on CallRateLimiter resets the count.
 */
package com.huawei.dmsdp.util.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.huawei.dmsdp.util.DmsdpUtils;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class CallerLockoutTest {
    private static final String UNKNOWN_APP = "com.example.unknown";

    @Before
    public void setUp() {
        DmsdpUtils.setContext(RuntimeEnvironment.getApplication());
        // a granted call clears what earlier tests left for this uid
        CallRateLimiter.getInstance().recordCallResult(false);
    }

    /**
     * Returns the SecurityException's message. A call that doesn't throw fails the test, and the
     * return after fail is never reached.
     */
    private static String denial(String appName) {
        try {
            PermissionManager.checkBasePermission(appName);
        } catch (SecurityException e) {
            return e.getMessage();
        }
        fail("the call was let through");
        return null;
    }

    @Test
    public void threeDeniedCallsLockTheCallerForAMinute() {
        assertEquals("NO PERMISSION ACCESS DMSDP", denial(UNKNOWN_APP));
        assertEquals("NO PERMISSION ACCESS DMSDP", denial(UNKNOWN_APP));
        assertEquals("NO PERMISSION ACCESS DMSDP", denial(UNKNOWN_APP));

        assertEquals("PERMISSION IS LOCKED", denial(UNKNOWN_APP));

        // Advancing the Robolectric clock 61 seconds puts the caller just past the one-minute
        // lock.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(61));
        assertEquals("NO PERMISSION ACCESS DMSDP", denial(UNKNOWN_APP));
    }

    @Test
    public void aGrantedCallStartsTheCountAgain() {
        assertEquals("NO PERMISSION ACCESS DMSDP", denial(UNKNOWN_APP));
        assertEquals("NO PERMISSION ACCESS DMSDP", denial(UNKNOWN_APP));
        // This is the granted result that setUp also relies on. The two earlier denials are
        // forgotten, so three more are needed to lock the caller.
        CallRateLimiter.getInstance().recordCallResult(false);

        assertEquals("NO PERMISSION ACCESS DMSDP", denial(UNKNOWN_APP));
        assertEquals("NO PERMISSION ACCESS DMSDP", denial(UNKNOWN_APP));
        assertEquals("NO PERMISSION ACCESS DMSDP", denial(UNKNOWN_APP));
        assertEquals("PERMISSION IS LOCKED", denial(UNKNOWN_APP));
    }
}
