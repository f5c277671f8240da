/*
 * Parcelable holder for a device's id, name and integer-keyed string properties, written to and
 * read from a Parcel in that order.
 */
package com.huawei.dmsdpsdk.localapp;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

/**
 * A device a local camera app reports through CaptureListener.getDeviceInfo: its id, name and
 * string properties (5001 "true" when it has a camera).
 */
public class DeviceInfo implements Parcelable {
    /**
     * Parcel readers such as createTypedArrayList call this to rebuild each DeviceInfo.
     */
    public static final Creator<DeviceInfo> CREATOR = new Creator<DeviceInfo>() {
        @Override
        public DeviceInfo createFromParcel(Parcel in) {
            return new DeviceInfo(in);
        }

        @Override
        public DeviceInfo[] newArray(int size) {
            return new DeviceInfo[size];
        }
    };

    private String deviceID;
    private String deviceName;
    /**
     * The empty initial map matters only for the Parcel constructor; the public constructor stores
     * the caller's map in its place.
     */
    private Map<Integer, String> properties = new HashMap<>();

    public DeviceInfo(String deviceID, String deviceName, Map<Integer, String> properties) {
        this.deviceID = deviceID;
        this.deviceName = deviceName;
        this.properties = properties;
    }

    /**
     * Reads fields in the order writeToParcel writes them. readMap fills the map from the field
     * initializer, so that initializer must stay.
     */
    protected DeviceInfo(Parcel in) {
        deviceID = in.readString();
        deviceName = in.readString();
        in.readMap(properties, DeviceInfo.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(deviceID);
        dest.writeString(deviceName);
        dest.writeMap(properties);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getDeviceID() {
        return deviceID;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public Map<Integer, String> getProperties() {
        return properties;
    }
}
