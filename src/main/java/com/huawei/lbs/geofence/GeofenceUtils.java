/*
 * Static helpers that decide whether geofence requests are near enough to share one fence, build
 * an averaged request from a group, and test whether two circular fences intersect.
 * findApproximateFenceIds walks the live entries of lbsRequests and skips expired ones. Depending
 * on which side is approximate, it dispatches to matchManyToMany, matchOneToMany or a direct
 * isCloseEnough check. The matchers look up each request's originalIds in hmsRequests and compare
 * pairs with isCloseEnough. isCloseEnough measures with the local approximateDistance, while
 * isIntersected uses Location.distanceBetween.
 */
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
    private static double approximateDistance(double lat1, double lon1, double lat2, double lon2) {
        // meanLatRad is the mean latitude in radians; kmPerDegLat and kmPerDegLon are km per
        // degree of latitude and of longitude there. At the equator they are 110.567 and 111.321,
        // so 0.001 degree of latitude is about 110.6 m.
        double meanLatRad = (lat1 + lat2) / 2.0d * 3.14159265359d / 180.0d;
        double lonDiff = lon1 - lon2;
        double kmPerDegLat = 111.13209d - Math.cos(2.0d * meanLatRad) * 0.56605d + Math.cos(4.0d * meanLatRad) * 0.0012d;
        double kmPerDegLon = Math.cos(meanLatRad) * 111.41513d - Math.cos(3.0d * meanLatRad) * 0.09455d + Math.cos(meanLatRad * 5.0d) * 0.00012d;
        double latDiffKm = kmPerDegLat * (lat1 - lat2);
        // Treats the small area as flat: each degree difference is scaled to km, the two legs are
        // combined by Pythagoras, and km are converted to metres.
        return Math.sqrt(latDiffKm * latDiffKm + kmPerDegLon * lonDiff * kmPerDegLon * lonDiff) * 1000.0d;
    }

    /**
     * Returns the lbsFenceId of each live entry that matches the new request; hmsRequests
     * resolves original ids for approximate matching. Null entries are logged and skipped.
     */
    public static List<Integer> findApproximateFenceIds(HmsGeofenceRequest newRequest, SparseArray<HmsGeofenceRequest>
            lbsRequests, SparseArray<HmsGeofenceRequest> hmsRequests) {
        Log.d("DynamicGeofenceUtil", "getApproximateGeofence");
        boolean isNewApproximate = newRequest.isApproximate;
        int size = lbsRequests.size();
        List<Integer> approximateIds = new ArrayList<>();
        HmsGeofenceRequest lbsRequest;
        int matchedFenceId;
        for (int i = 0; i < size; i++) {
            lbsRequest = lbsRequests.valueAt(i);
            if (lbsRequest == null) {
                Log.e("DynamicGeofenceUtil", "getApproximateGeofence-->lbsRequest is null.index=" + i);
            } else {
                Object expiredByTime;
                // The clock is read once per entry. An expireTime of -1 means no time limit;
                // otherwise an entry whose expireTime is before now is skipped, as is any entry
                // already flagged expired.
                long time = new Date().getTime();
                if (lbsRequest.expireTime == -1 || time <= lbsRequest.expireTime) {
                    expiredByTime = null;
                } else {
                    expiredByTime = 1;
                }
                if (expiredByTime != null || lbsRequest.expired) {
                    continue;
                }
                boolean isLbsApproximate = lbsRequest.isApproximate;
                // When both sides are approximate, every original of one must be close to every
                // original of the other. When exactly one is approximate, its originals are
                // compared with the other single request. When neither is, the two requests are
                // compared directly.
                if (isNewApproximate && isLbsApproximate) {
                    matchedFenceId = matchManyToMany(newRequest, lbsRequest, hmsRequests);
                } else if (isNewApproximate || isLbsApproximate) {
                    matchedFenceId = matchOneToMany(newRequest, lbsRequest, hmsRequests);
                } else if (isCloseEnough(newRequest, lbsRequest)) {
                    matchedFenceId = lbsRequest.lbsFenceId;
                } else {
                    matchedFenceId = -1;
                }
                // Matchers return -1 on no match, and an lbsFenceId of 0 (the field's default)
                // also fails this test. So only positive ids are collected, at most one per entry.
                if (matchedFenceId > 0) {
                    Log.d("DynamicGeofenceUtil", "approximateLbsFenceId: " + matchedFenceId);
                    approximateIds.add(Integer.valueOf(matchedFenceId));
                }
            }
        }
        return approximateIds;
    }

    /**
     * Averages latitude, longitude and radius over the non-null requests that have a point. An
     * empty list, or one holding only unusable entries, divides by a count of 0 and yields NaN
     * values.
     */
    public static HmsGeofenceRequest generateApproximateRequest(List<HmsGeofenceRequest> requests) {
        Log.d("DynamicGeofenceUtil", "generateApproximateGeofenceRequest");
        double latSum = 0.0d;
        double lonSum = 0.0d;
        long maxTimestamp = -1;
        double radiusSum = 0.0d;
        int count = 0;
        for (HmsGeofenceRequest request : requests) {
            if (request == null) {
                Log.e("DynamicGeofenceUtil", "generateApproximateGeofenceRequest-->request is null.");
            } else if (request.point == null) {
                Log.e("DynamicGeofenceUtil", "generateApproximateGeofenceRequest-->request.mPoint is null.");
            } else {
                Point point = request.point;
                count++;
                latSum += point.latitude;
                lonSum += point.longitude;
                radiusSum += request.radius;
                // Keeps the largest timestamp, but a -1 resets it to -1, and later entries can
                // raise it again: timestamps 5, -1, 3 give 5, then -1, then 3.
                if (request.timestamp != -1) {
                    if (request.timestamp > maxTimestamp) {
                        maxTimestamp = request.timestamp;
                    }
                } else {
                    maxTimestamp = -1;
                }
            }
        }
        Point center = new Point(latSum / ((double) count), lonSum / ((double) count));
        HmsGeofenceRequest approximateRequest = new HmsGeofenceRequest(center, radiusSum / ((double) count), maxTimestamp);
        approximateRequest.approximateFlag = 1;
        return approximateRequest;
    }

    public static boolean isCloseEnough(HmsGeofenceRequest requestA, HmsGeofenceRequest
            requestB) {
        boolean isIntersected;
        // Both the radius gap and the distance are truncated to int before being compared with 50,
        // so a radius gap of 50.9 passes. The distance is computed only when the radii are within
        // that gap. Example: radii 100 and 140 give a gap of 40; a separation of 48.7 m then
        // becomes 48 and counts as close.
        int radiusDiff = (int) Math.abs(requestA.radius - requestB.radius);
        if (radiusDiff > 50) {
            isIntersected = false;
        } else {
            int distance = (int) approximateDistance(requestA.point.latitude, requestA.point
                            .longitude, requestB.point.latitude, requestB.point.longitude);
            Log.d("DynamicGeofenceUtil", "distance:" + distance + " diffValueOfRadii:" + radiusDiff);
            isIntersected = distance <= 50;
        }
        return isIntersected;
    }

    /**
     * Requires every original behind newRequest to be close to every original behind lbsRequest.
     * Any id missing from hmsRequests, or any pair that is too far apart, gives -1. If either list
     * is empty, the loops do nothing and lbsRequest's id is returned.
     */
    private static int matchManyToMany(HmsGeofenceRequest newRequest, HmsGeofenceRequest
            lbsRequest, SparseArray<HmsGeofenceRequest> hmsRequests) {
        List<Integer> originalIdList = newRequest.originalIds;
        List<Integer> lbsOriginalIdList = lbsRequest.originalIds;
        if (originalIdList == null || lbsOriginalIdList == null) {
            Log.e("DynamicGeofenceUtil", "getApproximateN2N-->originalIdList or lbsOriginalIdList is null");
            return -1;
        }
        for (Integer newOriginalId : originalIdList) {
            HmsGeofenceRequest newOriginal;
            newOriginal = hmsRequests.get(newOriginalId.intValue());
            if (newOriginal == null) {
                Log.e("DynamicGeofenceUtil", "getApproximateN2N-->newRequestA is null");
                return -1;
            }
            Iterator<Integer> it = lbsOriginalIdList.iterator();
            while (it.hasNext()) {
                Integer lbsOriginalId = it.next();
                HmsGeofenceRequest lbsOriginal = hmsRequests.get(lbsOriginalId.intValue());
                if (lbsOriginal == null) {
                    Log.e("DynamicGeofenceUtil", "getApproximateN2N-->lbsRequestB is null");
                    return -1;
                }
                if (!isCloseEnough(newOriginal, lbsOriginal)) {
                    return -1;
                }
            }
        }
        return lbsRequest.lbsFenceId;
    }

    private static int matchOneToMany(HmsGeofenceRequest newRequest, HmsGeofenceRequest
            lbsRequest, SparseArray<HmsGeofenceRequest> hmsRequests) {
        // findApproximateFenceIds calls this only when exactly one side is approximate, so this
        // flag alone tells which side's originals to expand. The other side is compared as a
        // single request, and an empty original list matches trivially.
        if (newRequest.isApproximate) {
            List<Integer> originalIdList = newRequest.originalIds;
            if (originalIdList == null) {
                Log.e("DynamicGeofenceUtil", "getApproximateA2N-->newRequest.originalIdList is null.");
                return -1;
            }
            Iterator<Integer> it = originalIdList.iterator();
            while (it.hasNext()) {
                Integer newOriginalId = it.next();
                HmsGeofenceRequest newOriginal = hmsRequests.get(newOriginalId.intValue());
                if (newOriginal == null) {
                    Log.e("DynamicGeofenceUtil", "getApproximateA2N-->newRequestA is null.hmsAllRequests.1newId=" + newOriginalId);
                    return -1;
                }
                if (!isCloseEnough(newOriginal, lbsRequest)) {
                    return -1;
                }
            }
        } else {
            List<Integer> originalIdList = lbsRequest.originalIds;
            if (originalIdList == null) {
                Log.e("DynamicGeofenceUtil", "getApproximateA2N-->lbsRequest.originalIdList is null.");
                return -1;
            }
            for (Integer lbsOriginalId : originalIdList) {
                HmsGeofenceRequest lbsOriginal = hmsRequests.get(lbsOriginalId.intValue());
                if (lbsOriginal == null) {
                    Log.e("DynamicGeofenceUtil", "getApproximateA2N-->newRequestA is null.hmsAllRequests.2newId=" + lbsOriginalId);
                    return -1;
                } else if (!isCloseEnough(lbsOriginal, newRequest)) {
                    return -1;
                }
            }
        }
        return lbsRequest.lbsFenceId;
    }

    /**
     * Location.distanceBetween writes the distance in metres into results[0], and the float is
     * widened to double.
     */
    public static double distanceBetween(Point from, Point to) {
        float[] results = new float[1];
        Location.distanceBetween(from.latitude, from.longitude, to.latitude, to.longitude, results);
        return (double) results[0];
    }

    public static boolean isIntersected(HmsGeofenceRequest manageRequest, HmsGeofenceRequest newRequest) {
        Log.d("DynamicGeofenceUtil", "checkNewGeofenceIntersected");
        boolean isIntersected = false;
        // The distance and both radii are truncated to int before the comparisons below.
        int distance = (int) distanceBetween(manageRequest.point, newRequest.point);
        int managerRadius = (int) manageRequest.radius;
        int newRadius = (int) newRequest.radius;
        Log.d("DynamicGeofenceUtil", "distance=" + distance + ", managerRadius=" + managerRadius + ", newRadius=" + newRadius);
        // The overlap test requires the centres to be no farther apart than the sum of the radii.
        // When the new fence is larger, it must also not wholly contain the managed one. For
        // managed radius 100 and new radius 300, a distance of 50 gives 50+100 < 300, so false. A
        // distance of 250 gives 350 ≥ 300 and 250 ≤ 400, so true.
        boolean isOverlapping = distance <= managerRadius + newRadius;
        if (newRadius <= managerRadius || distance + managerRadius >= newRadius) {
            isIntersected = isOverlapping;
        }
        Log.d("DynamicGeofenceUtil", "checkNewGeofenceIntersected isIntersected=" + isIntersected);
        return isIntersected;
    }
}
