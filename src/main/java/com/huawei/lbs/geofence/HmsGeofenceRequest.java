/*
 * Extends GeofenceRequest with the bookkeeping that GeofenceUtils reads when merging nearby
 * fences: the lbsFenceId assigned to a fence, whether it stands for several requests
 * (isApproximate, originalIds), and expiry state. Parcel writing and reading must stay in step
 * field for field.
 */
package com.huawei.lbs.geofence;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class HmsGeofenceRequest extends GeofenceRequest {
    public static final Parcelable.Creator<HmsGeofenceRequest> CREATOR = new Parcelable.Creator<HmsGeofenceRequest>() {
        public final HmsGeofenceRequest createFromParcel(Parcel parcel) {
            Log.d("HmsGeofenceRequest", "+++++createFromParcel");
            // Rebuilds the point, radius, five ints and approximateFlag; lbsFenceId, originalIds,
            // expireTime and the other fields keep their defaults after unparceling.
            HmsGeofenceRequest request = new HmsGeofenceRequest((Point) parcel.readParcelable(Point.class.getClassLoader()),
                    parcel.readDouble(), parcel.readInt(), parcel.readInt(), parcel.readInt(), parcel.readInt(),
                    parcel.readInt());
            request.approximateFlag = parcel.readInt();
            return request;
        }

        public final HmsGeofenceRequest[] newArray(int size) {
            return new HmsGeofenceRequest[size];
        }
    };
    public int approximateFlag = 0;
    public int errorCount = 0;
    /**
     * -1 means no time limit; findApproximateFenceIds skips entries whose expireTime has passed.
     */
    public long expireTime = -1;
    int flags;
    int[] idArray;
    /**
     * Stays 0 until set; findApproximateFenceIds reports only ids above 0.
     */
    public int lbsFenceId = 0;
    public String label;
    public int retryCount = 0;
    String fenceTag = "NONE";
    public int targetType;
    public int updateInterval;
    boolean expired = false;
    boolean isApproximate = false;
    public String tag;
    int lastStatus = -1;
    /**
     * Keys into the hmsRequests array that the GeofenceUtils matchers look up; each listed request
     * is compared on its own.
     */
    List<Integer> originalIds = new ArrayList();
    String statusText = "NONE";

    public HmsGeofenceRequest() {
    }

    public HmsGeofenceRequest(Point point, double radius, int accuracy, int responsiveness, int type, int mode, int extra) {
        super(point, radius, accuracy, responsiveness, type, mode, extra, (byte) 0);
    }

    /**
     * generateApproximateRequest uses this for the averaged request. It sets the given timestamp,
     * approximateFlag 1 and state 0, and passes fixed values to the superclass for the other
     * settings.
     */
    public HmsGeofenceRequest(Point point, double radius, long timestamp) {
        super(point, radius, 100, 3, 0, 0, 0);
        this.timestamp = timestamp;
        this.approximateFlag = 1;
        this.state = 0;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel parcel, int flags) {
        Log.d("HmsGeofenceRequest", "+++++writeToParcel");
        // The order here must match the reads in CREATOR: point, radius, accuracy, responsiveness,
        // type, mode, extra, approximateFlag.
        parcel.writeParcelable(this.point, flags);
        parcel.writeDouble(this.radius);
        parcel.writeInt(this.accuracy);
        parcel.writeInt(this.responsiveness);
        parcel.writeInt(this.type);
        parcel.writeInt(this.mode);
        parcel.writeInt(this.extra);
        parcel.writeInt(this.approximateFlag);
    }
}
