/*
 * Checks the GeofenceUtils rules behind merging and matching: when two fences count as close
 * enough, and which registered fences findApproximateFenceIds returns for a new request. Expired
 * fences are skipped, and so are merged fences with an original that is too far away.
 */
package com.huawei.lbs.geofence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.SparseArray;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class GeofenceUtilsTest {
    /**
     * All fences share longitude 120.0, so distance follows latitude alone, at about 111 m per
     * 0.001 degree.
     */
    private static HmsGeofenceRequest fence(double latitude, double radius, int lbsFenceId) {
        HmsGeofenceRequest request = new HmsGeofenceRequest(new Point(latitude, 120.0), radius, 0, 0, 0, 0, 0);
        request.lbsFenceId = lbsFenceId;
        return request;
    }

    @Test
    public void fencesAreCloseOnlyWithin50MetresAndRadiiWithin50() {
        HmsGeofenceRequest a = fence(30.0, 100, 0);
        assertTrue(GeofenceUtils.isCloseEnough(a, fence(30.0004, 140, 0)));   // about 44 m
        assertFalse(GeofenceUtils.isCloseEnough(a, fence(30.0005, 100, 0)));  // about 55 m
        // Same centre, but the radii differ by 60, which is over the 50 limit.
        assertFalse(GeofenceUtils.isCloseEnough(a, fence(30.0, 160, 0)));
    }

    @Test
    public void expiredFencesAndMergedFencesWithAFarOriginalAreNotMatched() {
        SparseArray<HmsGeofenceRequest> clients = new SparseArray<>();
        clients.put(11, fence(30.0, 100, 0));
        clients.put(12, fence(30.0008, 100, 0));
        HmsGeofenceRequest merged = GeofenceUtils.generateApproximateRequest(Arrays.asList(clients.get(11), clients.get(12)));
        merged.isApproximate = true;
        merged.originalIds = Arrays.asList(11, 12);
        merged.lbsFenceId = 3;
        HmsGeofenceRequest live = fence(30.0, 100, 5);
        HmsGeofenceRequest aged = fence(30.0, 100, 6);
        // Expired one second ago, so fence 6 is not matched even where it overlaps fence 5.
        aged.expireTime = System.currentTimeMillis() - 1000;
        SparseArray<HmsGeofenceRequest> registered = new SparseArray<>();
        registered.put(3, merged);
        registered.put(5, live);
        registered.put(6, aged);

        // Near the merged centre and the first original, but about 90 m from the second.
        assertEquals(Collections.singletonList(5),
                GeofenceUtils.findApproximateFenceIds(fence(29.99999, 100, 0), registered, clients));
        // At 30.0004 the request is about 44 m from each original and from fence 5, so the merged
        // fence 3 is matched too.
        assertEquals(Arrays.asList(3, 5),
                GeofenceUtils.findApproximateFenceIds(fence(30.0004, 100, 0), registered, clients));
    }
}
