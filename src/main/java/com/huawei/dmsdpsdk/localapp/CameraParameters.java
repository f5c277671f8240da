/*
 * Parcelable carrying a camera id and a string-to-string property map across a Binder boundary.
 * Fields are written and read in the same order: id first, then the map.
 */
package com.huawei.dmsdpsdk.localapp;

import android.graphics.ImageFormat;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

public class CameraParameters implements Parcelable {

    public static final Parcelable.Creator<CameraParameters> CREATOR = new Parcelable.Creator<CameraParameters>() {
        @Override
        public CameraParameters createFromParcel(Parcel parcel) {
            return new CameraParameters(parcel);
        }

        @Override
        public CameraParameters[] newArray(int size) {
            return new CameraParameters[size];
        }
    };

    private static final int CUR_DECODE_FORMAT_TYPE_YUV420_888 = ImageFormat.YUV_420_888;

    private String cameraId;

    private Map<String, String> properties;

    public CameraParameters() {
        // Starts with an initial capacity of 1; cameraId stays null until read from a parcel.
        properties = new HashMap<>(1);
    }

    public CameraParameters(Parcel in) {
        this.cameraId = in.readString();
        // readHashMap returns a raw map; it is stored as Map<String, String> without checking the
        // element types.
        this.properties = in.readHashMap(HashMap.class.getClassLoader());
    }

    public Map<String, String> getProperties() {
        // Returns the live map, so edits by the caller change this object.
        return properties;
    }

    public void setProperties(Map<String, String> properties) {
        this.properties = properties;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(cameraId);
        parcel.writeMap(properties);
    }
}
