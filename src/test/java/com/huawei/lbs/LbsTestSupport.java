package com.huawei.lbs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import com.huawei.dmsdp.host.DeviceHost;
import com.huawei.lbs.db.ContextHolder;
import com.huawei.lbs.db.GeofenceDbHelper;
import com.huawei.lbs.geofence.DynamicGeofenceManager;

import java.lang.reflect.Field;

/**
 * Test helper: clears the process-wide singletons the lbs package keeps (they outlive one test in
 * Robolectric's shared class loader) and serves the location service as the start does.
 */
public final class LbsTestSupport {
    public static final ComponentName LBS_SERVICE = new ComponentName("com.huawei.lbs", "com.huawei.lbs.HwLBSService");

    private LbsTestSupport() {
    }

    public static HwLBSService startStandIn(Application app) throws ReflectiveOperationException {
        set(DynamicGeofenceManager.class, "instance", null);
        set(DynamicGeofenceManager.class, "lastLocation", null);
        set(DynamicGeofenceManager.class, "lastGpsLocation", null);
        set(DynamicGeofenceManager.class, "lastLocationTime", 0L);
        set(DynamicGeofenceManager.class, "locationManager2", null);
        set(GeofenceDbHelper.class, "instance", null);
        set(ContextHolder.class, "instance", null);
        return new DeviceHost(app).location();
    }

    /**
     * Runs the main looper and the geofence handler until both are idle; each may post to the
     * other.
     */
    public static void settle(DynamicGeofenceManager manager) {
        for (int i = 0; i < 4; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            shadowOf(manager.handler.getLooper()).idle();
        }
    }

    private static void set(Class<?> type, String name, Object value) throws ReflectiveOperationException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
