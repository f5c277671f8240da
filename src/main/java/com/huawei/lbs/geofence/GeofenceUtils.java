package com.huawei.lbs.geofence;

import android.location.Location;
import android.util.Log;
import android.util.SparseArray;

import com.huawei.lbs.LbsServiceManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public final class GeofenceUtils {
    private static LbsServiceManager lbsManager;

    // Approximate distance in meters, using the length in km of one degree of latitude and longitude at the mean latitude.
    private static double approximateDistance(double d, double d2, double d3, double d4) {
        // d5 is the mean latitude in radians; d7 and d8 are km per degree of latitude and of
        // longitude there. At the equator they are 110.567 and 111.321, so 0.001 degree of
        // latitude is about 110.6 m.
        double d5 = (d + d3) / 2.0d * 3.14159265359d / 180.0d;
        double d6 = d2 - d4;
        double d7 = 111.13209d - Math.cos(2.0d * d5) * 0.56605d + Math.cos(4.0d * d5) * 0.0012d;
        double d8 = Math.cos(d5) * 111.41513d - Math.cos(3.0d * d5) * 0.09455d + Math.cos(d5 * 5.0d) * 0.00012d;
        double d9 = d7 * (d - d3);
        return Math.sqrt(d9 * d9 + d8 * d6 * d8 * d6) * 1000.0d;
    }

    /**
     * Returns the lbsFenceId of each live entry that matches the new request; sparseArray2
     * resolves original ids for approximate matching. Null entries are logged and skipped.
     */
    public static List<Integer> findApproximateFenceIds(HmsGeofenceRequest hmsGeofenceRequest, SparseArray<HmsGeofenceRequest>
            sparseArray, SparseArray<HmsGeofenceRequest> sparseArray2) {
        Log.d("DynamicGeofenceUtil", "getApproximateGeofence");
        boolean z = hmsGeofenceRequest.isApproximate;
        int size = sparseArray.size();
        List<Integer> arrayList = new ArrayList<>();
        HmsGeofenceRequest valueAt;
        int matchOneToMany;
        for (int i = 0; i < size; i++) {
            valueAt = sparseArray.valueAt(i);
            if (valueAt == null) {
                Log.e("DynamicGeofenceUtil", "getApproximateGeofence-->lbsRequest is null.index=" + i);
            } else {
                Object obj;
                long time = new Date().getTime();
                // An entry is skipped once the current time passes its expireTime, unless that is
                // -1, and also when its expired flag is set.
                if (valueAt.expireTime == -1 || time <= valueAt.expireTime) {
                    obj = null;
                } else {
                    obj = 1;
                }
                if (obj != null || valueAt.expired) {
                    continue;
                }
                boolean z2 = valueAt.isApproximate;
                // Both approximate: many-to-many; exactly one approximate: one-to-many; neither:
                // direct comparison.
                if (z && z2) {
                    matchOneToMany = matchManyToMany(hmsGeofenceRequest, valueAt, sparseArray2);
                } else if (z || z2) {
                    matchOneToMany = matchOneToMany(hmsGeofenceRequest, valueAt, sparseArray2);
                } else if (isCloseEnough(hmsGeofenceRequest, valueAt)) {
                    matchOneToMany = valueAt.lbsFenceId;
                } else {
                    matchOneToMany = -1;
                }
                // Only positive ids are kept, so both a -1 mismatch and a default lbsFenceId of 0
                // are left out.
                if (matchOneToMany > 0) {
                    Log.d("DynamicGeofenceUtil", "approximateLbsFenceId: " + matchOneToMany);
                    arrayList.add(Integer.valueOf(matchOneToMany));
                }
            }
        }
        return arrayList;
    }

    /**
     * Center and radius are plain averages over entries with a point. Example: latitudes 30.0 and
     * 30.002 with radii 100 and 120 give 30.001 and 110.
     */
    public static HmsGeofenceRequest generateApproximateRequest(List<HmsGeofenceRequest> list) {
        Log.d("DynamicGeofenceUtil", "generateApproximateGeofenceRequest");
        double d = 0.0d;
        double d2 = 0.0d;
        long j = -1;
        double d3 = 0.0d;
        int i = 0;
        for (HmsGeofenceRequest hmsGeofenceRequest : list) {
            if (hmsGeofenceRequest == null) {
                Log.e("DynamicGeofenceUtil", "generateApproximateGeofenceRequest-->request is null.");
            } else if (hmsGeofenceRequest.point == null) {
                Log.e("DynamicGeofenceUtil", "generateApproximateGeofenceRequest-->request.mPoint is null.");
            } else {
                Point point = hmsGeofenceRequest.point;
                i++;
                d += point.latitude;
                d2 += point.longitude;
                d3 += hmsGeofenceRequest.radius;
                // A timestamp of -1 resets the running maximum, so only entries after the last
                // such one count; if the last entry has -1, the result is -1.
                if (hmsGeofenceRequest.timestamp != -1) {
                    if (hmsGeofenceRequest.timestamp > j) {
                        j = hmsGeofenceRequest.timestamp;
                    }
                } else {
                    j = -1;
                }
            }
        }
        // With no usable entry the count is 0 and every average is NaN.
        Point point2 = new Point(d / ((double) i), d2 / ((double) i));
        HmsGeofenceRequest hmsGeofenceRequest2 = new HmsGeofenceRequest(point2, d3 / ((double) i), j);
        hmsGeofenceRequest2.approximateFlag = 1;
        return hmsGeofenceRequest2;
    }

    public static boolean isCloseEnough(HmsGeofenceRequest hmsGeofenceRequest, HmsGeofenceRequest
            hmsGeofenceRequest2) {
        boolean isIntersected;
        // The radius gap and the center distance are truncated to whole meters, and each must be
        // at most 50. Radii 100 and 160 differ by 60, so the distance is not computed.
        int abs = (int) Math.abs(hmsGeofenceRequest.radius - hmsGeofenceRequest2.radius);
        if (abs > 50) {
            isIntersected = false;
        } else {
            int distance = (int) approximateDistance(hmsGeofenceRequest.point.latitude, hmsGeofenceRequest.point
                            .longitude, hmsGeofenceRequest2.point.latitude, hmsGeofenceRequest2.point.longitude);
            Log.d("DynamicGeofenceUtil", "distance:" + distance + " diffValueOfRadii:" + abs);
            isIntersected = distance <= 50;
        }
        return isIntersected;
    }

    /**
     * Every original of the new request must be close to every original of the existing one, and
     * an unresolved id fails. Two empty lists match.
     */
    private static int matchManyToMany(HmsGeofenceRequest hmsGeofenceRequest, HmsGeofenceRequest
            hmsGeofenceRequest2, SparseArray<HmsGeofenceRequest> sparseArray) {
        List<Integer> list = hmsGeofenceRequest.originalIds;
        List<Integer> list2 = hmsGeofenceRequest2.originalIds;
        if (list == null || list2 == null) {
            Log.e("DynamicGeofenceUtil", "getApproximateN2N-->originalIdList or lbsOriginalIdList is null");
            return -1;
        }
        for (Integer num : list) {
            HmsGeofenceRequest hmsGeofenceRequest3;
            hmsGeofenceRequest3 = sparseArray.get(num.intValue());
            if (hmsGeofenceRequest3 == null) {
                Log.e("DynamicGeofenceUtil", "getApproximateN2N-->newRequestA is null");
                return -1;
            }
            Iterator<Integer> it = list2.iterator();
            while (it.hasNext()) {
                Integer num2 = it.next();
                HmsGeofenceRequest hmsGeofenceRequest4 = sparseArray.get(num2.intValue());
                if (hmsGeofenceRequest4 == null) {
                    Log.e("DynamicGeofenceUtil", "getApproximateN2N-->lbsRequestB is null");
                    return -1;
                }
                if (!isCloseEnough(hmsGeofenceRequest3, hmsGeofenceRequest4)) {
                    return -1;
                }
            }
        }
        return hmsGeofenceRequest2.lbsFenceId;
    }

    /**
     * Each original of whichever side is approximate must be close to the plain side; an empty
     * list matches.
     */
    private static int matchOneToMany(HmsGeofenceRequest hmsGeofenceRequest, HmsGeofenceRequest
            hmsGeofenceRequest2, SparseArray<HmsGeofenceRequest> sparseArray) {
        if (hmsGeofenceRequest.isApproximate) {
            List<Integer> list = hmsGeofenceRequest.originalIds;
            if (list == null) {
                Log.e("DynamicGeofenceUtil", "getApproximateA2N-->newRequest.originalIdList is null.");
                return -1;
            }
            Iterator<Integer> it = list.iterator();
            while (it.hasNext()) {
                Integer num = it.next();
                HmsGeofenceRequest hmsGeofenceRequest3 = sparseArray.get(num.intValue());
                if (hmsGeofenceRequest3 == null) {
                    Log.e("DynamicGeofenceUtil", "getApproximateA2N-->newRequestA is null.hmsAllRequests.1newId=" + num);
                    return -1;
                }
                if (!isCloseEnough(hmsGeofenceRequest3, hmsGeofenceRequest2)) {
                    return -1;
                }
            }
        } else {
            List<Integer> list = hmsGeofenceRequest2.originalIds;
            if (list == null) {
                Log.e("DynamicGeofenceUtil", "getApproximateA2N-->lbsRequest.originalIdList is null.");
                return -1;
            }
            for (Integer num2 : list) {
                HmsGeofenceRequest hmsGeofenceRequest4 = sparseArray.get(num2.intValue());
                if (hmsGeofenceRequest4 == null) {
                    Log.e("DynamicGeofenceUtil", "getApproximateA2N-->newRequestA is null.hmsAllRequests.2newId=" + num2);
                    return -1;
                } else if (!isCloseEnough(hmsGeofenceRequest4, hmsGeofenceRequest)) {
                    return -1;
                }
            }
        }
        return hmsGeofenceRequest2.lbsFenceId;
    }

    public static double distanceBetween(Point point, Point point2) {
        float[] fArr = new float[1];
        // Location.distanceBetween writes meters into results[0]; one slot is enough since
        // bearings are not read.
        Location.distanceBetween(point.latitude, point.longitude, point2.latitude, point2.longitude, fArr);
        return (double) fArr[0];
    }

    public static boolean isIntersected(HmsGeofenceRequest hmsGeofenceRequest, HmsGeofenceRequest hmsGeofenceRequest2) {
        Log.d("DynamicGeofenceUtil", "checkNewGeofenceIntersected");
        boolean z = false;
        int distanceBetween = (int) distanceBetween(hmsGeofenceRequest.point, hmsGeofenceRequest2.point);
        int i = (int) hmsGeofenceRequest.radius;
        int i2 = (int) hmsGeofenceRequest2.radius;
        Log.d("DynamicGeofenceUtil", "distance=" + distanceBetween + ", managerRadius=" + i + ", newRadius=" + i2);
        // True when the circles overlap, except when the first lies inside a larger second. Radii
        // 100 and 300 at distance 150: 150 + 100 < 300, so false.
        boolean z2 = distanceBetween <= i + i2;
        if (i2 <= i || distanceBetween + i >= i2) {
            z = z2;
        }
        Log.d("DynamicGeofenceUtil", "checkNewGeofenceIntersected isIntersected=" + z);
        return z;
    }
}
