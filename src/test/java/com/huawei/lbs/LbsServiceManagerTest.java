package com.huawei.lbs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ServiceConnection;

import com.huawei.lbs.geofence.DynamicGeofenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class LbsServiceManagerTest {
    /**
     * A GPS sentence that is passed through as is; the test only checks that it arrives unchanged.
     */
    private static final String NMEA = "$GPGGA,092750.000,5321.6802,N,00630.3372,W,1,8,1.03,61.7,M,55.2,M,,*76";

    private final Application app = RuntimeEnvironment.getApplication();
    private HwLBSService lbs;
    private int starts;
    private LbsServiceManager manager;

    @Before
    public void setUp() throws ReflectiveOperationException {
        lbs = LbsTestSupport.startStandIn(app);
        manager = new LbsServiceManager(app, new LbsCallback() {
            @Override
            public void onStart() {
                starts++;
            }

            @Override
            public void onStop() {
            }
        });
    }

    @Test
    public void remoteGpsLineReachesTheServiceOnceConnected() {
        assertFalse(manager.writeRemoteGpsData(NMEA));
        manager.connectService();
        // settle takes the geofence manager only for its handler looper; both loopers are idled
        // before the assertions.
        LbsTestSupport.settle(DynamicGeofenceManager.getInstance(app, null));
        assertEquals(1, starts);
        assertTrue(lbs.sdkCallbacks.containsKey(app.getPackageName()));
        assertTrue(manager.writeRemoteGpsData(NMEA));
        assertEquals(Collections.singletonList(NMEA), lbs.gpsData);
        assertTrue(manager.disconnectService());
        // After disconnectService the write fails again, as it did before the first connect.
        assertFalse(manager.writeRemoteGpsData(NMEA));
    }

    @Test
    public void batchStartsOnceAndAgainOnAReconnectedService() {
        assertFalse(manager.startBatch());
        manager.connectService();
        LbsTestSupport.settle(DynamicGeofenceManager.getInstance(app, null));
        assertTrue(manager.startBatch());
        // A second start while one is active still returns true, but the package appears only once
        // in the service's set.
        assertTrue(manager.startBatch());
        assertEquals(Collections.singleton(app.getPackageName()), lbs.batchPackages);
        assertTrue(lbs.batchCallbacks.containsKey(app.getPackageName()));

        // The service process restarts: the system hands the same connection a new binder.
        HwLBSService restarted = Robolectric.setupService(HwLBSService.class);
        ServiceConnection connection = shadowOf(app).getBoundServiceConnections().get(0);
        // Disconnect and then connect with the new binder, as the system does when the service
        // process restarts. The manager must register the batch and its callback again on the new
        // service.
        connection.onServiceDisconnected(LbsTestSupport.LBS_SERVICE);
        connection.onServiceConnected(LbsTestSupport.LBS_SERVICE, restarted.onBind(null));
        assertTrue(restarted.batchPackages.contains(app.getPackageName()));
        assertTrue(restarted.batchCallbacks.containsKey(app.getPackageName()));
    }
}
