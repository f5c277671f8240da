/*
 * Pairs a device service's id, name and type with an int modem status, and parcels the five fields
 * in one order. The stub of getModemStatus writes a list of these after its result, and the proxy
 * rebuilds each one with CREATOR into the caller's list.
 */
package com.huawei.dmsdpsdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A virtual device service with its modem status, as getModemStatus fills it into the caller's
 * list.
 */
public class DMSDPVirtualDevice implements Parcelable {
    public static final Creator<DMSDPVirtualDevice> CREATOR = new Creator<DMSDPVirtualDevice>() {
        @Override
        public DMSDPVirtualDevice createFromParcel(Parcel in) {
            return new DMSDPVirtualDevice(in);
        }

        @Override
        public DMSDPVirtualDevice[] newArray(int size) {
            return new DMSDPVirtualDevice[size];
        }
    };

    private String deviceId;
    private String deviceName;
    private String serviceId;
    private int serviceType;
    /**
     * Stays 0 after the public constructor until setModemStatus runs; the Parcel constructor
     * restores whatever value was written.
     */
    private int modemStatus;

    public DMSDPVirtualDevice(String deviceId, String deviceName, String serviceId, int serviceType) {
        this.deviceId = deviceId;
        this.deviceName = deviceName;
        this.serviceId = serviceId;
        this.serviceType = serviceType;
    }

    protected DMSDPVirtualDevice(Parcel in) {
        deviceId = in.readString();
        deviceName = in.readString();
        serviceId = in.readString();
        serviceType = in.readInt();
        // Read last because writeToParcel writes it last; a field inserted elsewhere must keep the
        // two orders equal.
        modemStatus = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(deviceId);
        dest.writeString(deviceName);
        dest.writeString(serviceId);
        dest.writeInt(serviceType);
        dest.writeInt(modemStatus);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public void setModemStatus(int modemStatus) {
        this.modemStatus = modemStatus;
    }
}
