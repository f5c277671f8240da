/*
 * Parcels a latitude/longitude pair in degrees as two doubles; GeofenceUtils uses it for fence
 * centres.
 */
package com.huawei.lbs.geofence;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 经纬度点<br>
 */
public class Point implements Parcelable {
    public static final Creator<Point> CREATOR = new Creator<Point>() {
        public final Point createFromParcel(Parcel parcel) {
            // Latitude is read first, matching writeToParcel and the constructor's (latitude,
            // longitude) order. Swapping them would silently transpose the point.
            return new Point(parcel.readDouble(), parcel.readDouble());
        }

        public final Point[] newArray(int size) {
            return new Point[size];
        }
    };

    /**
     * 纬度<br>
     */
    public double latitude;

    /**
     * 经度<br>
     */
    public double longitude;

    public Point(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeDouble(this.latitude);
        parcel.writeDouble(this.longitude);
    }
}
