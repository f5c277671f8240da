/*
 * Parcels a fence id together with an error code. Both fields are package-private, so only code in
 * this package reads them directly.
 */
package com.huawei.lbs.geofence;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Geofence结果<br>
 *
 */
public class GeofenceResult implements Parcelable {
    public static final Creator<GeofenceResult> CREATOR = new Creator<GeofenceResult>() {
        public final GeofenceResult createFromParcel(Parcel parcel) {
            // fenceId is read first and errorCode second, mirroring writeToParcel. Swapping either
            // side would silently exchange the two values.
            return new GeofenceResult(parcel.readInt(), parcel.readInt());
        }

        public final GeofenceResult[] newArray(int size) {
            return new GeofenceResult[size];
        }
    };
    int fenceId;
    int errorCode;

    public GeofenceResult(int fenceId, int errorCode) {
        this.fenceId = fenceId;
        this.errorCode = errorCode;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(this.fenceId);
        parcel.writeInt(this.errorCode);
    }
}
