package com.huawei.lbs.geofence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ServiceConnection;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.huawei.lbs.HwLBSService;
import com.huawei.lbs.LbsCallback;
import com.huawei.lbs.LbsServiceManager;
import com.huawei.lbs.LbsTestSupport;
import com.huawei.lbs.db.GeofenceDao;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class DynamicGeofenceManagerTest {
    /**
     * Action of the results PendingIntent; only broadcasts that carry it count as reports to the
     * caller.
     */
    private static final String RESULT_ACTION = "test.GEOFENCE_RESULT";

    private final Application app = RuntimeEnvironment.getApplication();
    private HwLBSService lbs;
    private DynamicGeofenceManager manager;
    private PendingIntent results;

    @Before
    public void setUp() throws ReflectiveOperationException {
        lbs = LbsTestSupport.startStandIn(app);
        // The service's broadcasts carry the permission it holds (here the stand-in shares the app's grants).
        shadowOf(app).grantPermissions("com.huawei.lbs.permission.LBS_SERVICE_GEOFENCE_ACTION");
        // Geofences run only inside the HMS app.
        Context hms = new ContextWrapper(app) {
            @Override
            public String getPackageName() {
                return "com.huawei.hwid";
            }
        };
        new LbsServiceManager(hms, new LbsCallback() {
            @Override
            public void onStart() {
            }

            @Override
            public void onStop() {
            }
        }).connectService();
        manager = DynamicGeofenceManager.getInstance(hms, "com.huawei.hwid");
        // Settling after the connect leaves the manager bound to the service before any test adds
        // fences.
        LbsTestSupport.settle(manager);
        // FLAG_MUTABLE lets the sender fill in the type and result extras when it fires the
        // intent; an immutable intent would ignore them.
        results = PendingIntent.getBroadcast(app, 0, new Intent(RESULT_ACTION), PendingIntent.FLAG_MUTABLE);
    }

    /**
     * Builds a client fence with zero accuracy, responsiveness, type, mode and extra. The 30 s
     * loitering delay is the time the dwell test waits out.
     */
    private static HmsGeofenceRequest fence(String id, double latitude, double longitude, double radius) {
        HmsGeofenceRequest request = new HmsGeofenceRequest(new Point(latitude, longitude), radius, 0, 0, 0, 0, 0);
        request.id = id;
        request.originalMonitorTransitions = 7;
        request.loiteringDelayMs = 30000;
        return request;
    }

    private List<Intent> delivered() {
        List<Intent> intents = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (RESULT_ACTION.equals(intent.getAction())) {
                intents.add(intent);
            }
        }
        return intents;
    }

    @Test
    public void closeFencesAreMergedRegisteredStoredAndReported() {
        // B is about 30 m from A, C about 1.1 km away.
        int[] ids = manager.addGeofences(Arrays.asList(fence("A", 30.0, 120.0, 100), fence("B", 30.0003, 120.0, 120),
                fence("C", 30.01, 120.0, 100)), results);
        // Registration runs on the geofence handler and may post back to the main looper, so both
        // loopers are settled before checking.
        LbsTestSupport.settle(manager);

        assertEquals(2, lbs.geofences.size());
        HmsGeofenceRequest merged = lbs.geofences.get(1);
        // The merged fence takes the mean of A and B: latitude (30.0 + 30.0003) / 2 = 30.00015 and
        // radius (100 + 120) / 2 = 110.
        assertEquals(30.00015, merged.point.latitude, 1e-9);
        assertEquals(110, merged.radius, 1e-9);
        assertEquals(1, merged.approximateFlag);
        assertEquals(30.01, lbs.geofences.get(2).point.latitude, 1e-9);

        Intent added = delivered().get(0);
        assertEquals(0, added.getIntExtra("type", -1));
        ArrayList<GeofenceResult> reported = added.getParcelableArrayListExtra("result");
        // There is one result per client fence, three in all, even though only two service fences
        // exist.
        assertEquals(3, reported.size());
        for (GeofenceResult result : reported) {
            assertEquals(0, result.errorCode);
        }

        // The store gives the fences back with their coordinates and service fence ids.
        Map<String, HmsGeofenceRequest> stored = new HashMap<>();
        for (HmsGeofenceRequest request : new GeofenceDao().queryAll()) {
            stored.put(request.id, request);
        }
        assertEquals(3, stored.size());
        assertEquals(30.0003, stored.get("B").point.latitude, 1e-9);
        assertEquals(120.0, stored.get("B").point.longitude, 1e-9);
        assertEquals(ids[1], stored.get("B").retryCount);
        // A and B share service fence 1, and C is registered alone as 2.
        assertEquals(1, stored.get("A").lbsFenceId);
        assertEquals(1, stored.get("B").lbsFenceId);
        assertEquals(2, stored.get("C").lbsFenceId);
    }

    private void addThirtyTwoFences() {
        List<HmsGeofenceRequest> requests = new ArrayList<>();
        for (int i = 1; i <= 32; i++) {
            // F1 to F32 lie 0.01 degrees apart going north, about 1.1 km each, so their distance
            // from (30.0, 120.0) follows their index.
            requests.add(fence("F" + i, 30.0 + i * 0.01, 120.0, 100));
        }
        manager.addGeofences(requests, results);
    }

    @Test
    public void overThirtyFencesOnlyTheNearestThirtyAndAManageFenceAreRegistered() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        addThirtyTwoFences();
        LbsTestSupport.settle(manager);
        // Past thirty fences, the add alone registers nothing with the service.
        assertEquals(0, lbs.geofences.size());

        // The first fix starts the selection round.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(30.0);
        here.setLongitude(120.0);
        shadowOf(locationManager).simulateLocation(here);
        LbsTestSupport.settle(manager);

        // The thirty nearest fences take ids 1 to 30 in distance order, and the manage fence takes
        // id 31.
        assertEquals(31, lbs.geofences.size());
        for (int i = 0; i < 30; i++) {
            assertEquals(30.0 + (i + 1) * 0.01, lbs.geofences.get(i + 1).point.latitude, 1e-9);
        }
        HmsGeofenceRequest manage = lbs.geofences.get(31);
        assertEquals(30.0, manage.point.latitude, 1e-9);
        // Midway between the borders of the 30th (about 33.2 km) and 31st (about 34.3 km) fences.
        assertTrue(manage.radius > 33500 && manage.radius < 34000);
        ArrayList<GeofenceResult> reported = delivered().get(0).getParcelableArrayListExtra("result");
        // All 32 client fences are reported, including the two left unregistered.
        assertEquals(32, reported.size());
    }

    @Test
    public void overThirtyFencesWithoutLocationAccessAreReportedFailed() {
        addThirtyTwoFences();
        LbsTestSupport.settle(manager);

        ArrayList<GeofenceResult> reported = delivered().get(0).getParcelableArrayListExtra("result");
        assertEquals(32, reported.size());
        // No location permission is granted in this test; the first result carries -161 and
        // nothing reaches the service.
        assertEquals(-161, reported.get(0).errorCode);
        assertEquals(0, lbs.geofences.size());
    }

    /**
     * Sends the broadcast the service would emit for service fence 1, the only fence the dwell
     * test registers, with the given transition and a location at longitude 120.0.
     */
    private void transition(int transition, double latitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(120.0);
        Intent intent = new Intent("ACTION_GEO_FENCE_RESULT");
        intent.putExtra("type", 2);
        intent.putExtra("geofenceId", 1);
        intent.putExtra("transition", transition);
        intent.putExtra("timestamp", System.currentTimeMillis());
        intent.putExtra("location", location);
        app.sendBroadcast(intent);
        LbsTestSupport.settle(manager);
    }

    @Test
    public void dwellIsReportedAfterTheDelayUnlessTheFenceIsLeftFirst() {
        manager.addGeofences(Arrays.asList(fence("A", 30.0, 120.0, 100)), results);
        LbsTestSupport.settle(manager);
        Looper looper = manager.handler.getLooper();

        transition(1, 30.0);
        // Ten seconds inside is less than the 30 s loitering delay, so no dwell is reported yet.
        shadowOf(looper).idleFor(Duration.ofSeconds(10));
        transition(2, 30.01);
        // Leaving before the delay ends drops the pending dwell, so these 30 s report nothing.
        shadowOf(looper).idleFor(Duration.ofSeconds(30));
        transition(1, 30.0);
        // Staying inside for the full 30 s this time adds the dwell report 4 after enter, exit and
        // enter.
        shadowOf(looper).idleFor(Duration.ofSeconds(30));

        List<Integer> reported = new ArrayList<>();
        for (Intent intent : delivered()) {
            if (intent.getIntExtra("type", -1) == 2) {
                reported.add(intent.getIntExtra("transition", -1));
            }
        }
        assertEquals(Arrays.asList(1, 2, 1, 4), reported);
    }

    @Test
    public void aReconnectedServiceClearsTheStoredFences() {
        manager.addGeofences(Arrays.asList(fence("A", 30.0, 120.0, 100)), results);
        LbsTestSupport.settle(manager);
        assertEquals(1, new GeofenceDao().queryAll().size());

        HwLBSService restarted = Robolectric.setupService(HwLBSService.class);
        ServiceConnection connection = shadowOf(app).getBoundServiceConnections().get(0);
        // The new binder arrives without a prior disconnect, and the store is checked with no
        // settle, so the clear has happened by the time onServiceConnected returns.
        connection.onServiceConnected(LbsTestSupport.LBS_SERVICE, restarted.onBind(null));
        assertEquals(0, new GeofenceDao().queryAll().size());
    }

    /**
     * Requires the latest report to be type 1 for exactly one fence, and returns that fence's id.
     */
    private int lastRemovedId() {
        List<Intent> intents = delivered();
        Intent last = intents.get(intents.size() - 1);
        assertEquals(1, last.getIntExtra("type", -1));
        ArrayList<GeofenceResult> reported = last.getParcelableArrayListExtra("result");
        assertEquals(1, reported.size());
        return reported.get(0).fenceId;
    }

    @Test
    public void aMergedFenceStaysRegisteredUntilItsLastClientRemovesIt() {
        int[] ids = manager.addGeofences(Arrays.asList(fence("A", 30.0, 120.0, 100), fence("B", 30.0003, 120.0, 120),
                fence("C", 30.01, 120.0, 100)), results);
        LbsTestSupport.settle(manager);

        manager.removeGeofences(new int[] {ids[0]});
        LbsTestSupport.settle(manager);
        assertEquals(ids[0], lastRemovedId());
        // A's removal is reported, yet both service fences stay because B still uses the merged
        // one.
        assertEquals(2, lbs.geofences.size());

        manager.removeGeofences(new int[] {ids[1]});
        LbsTestSupport.settle(manager);
        assertEquals(ids[1], lastRemovedId());
        assertEquals(1, lbs.geofences.size());
        // Once B is gone too, the merged fence is removed and only C is left; valueAt reads the
        // sole entry whatever its key.
        assertEquals(30.01, lbs.geofences.valueAt(0).point.latitude, 1e-9);
    }
}
