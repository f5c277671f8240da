/*
 * Carries a service's owning device id and name, its own id and type, and two integer-keyed maps,
 * properties and status, which only grow through putAll. The constructor fixes the four identity
 * fields, and none of them has a setter. writeToParcel and the Parcel constructor walk the same
 * order, properties before status, so both maps land in the right place after a binder call such
 * as startDeviceService.
 */
package com.huawei.dmsdpsdk;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

/**
 * A service of a device as the SDK hands it to apps, with its properties and its status map. It
 * travels through binder calls, so the parcel writes and reads the fields in one fixed order.
 */
public class DMSDPDeviceService implements Parcelable {
    public static final Creator<DMSDPDeviceService> CREATOR = new Creator<DMSDPDeviceService>() {
        @Override
        public DMSDPDeviceService createFromParcel(Parcel in) {
            return new DMSDPDeviceService(in);
        }

        @Override
        public DMSDPDeviceService[] newArray(int size) {
            return new DMSDPDeviceService[size];
        }
    };

    private String deviceId;
    private String deviceName;
    private String serviceId;
    private int serviceType;
    /**
     * Both maps exist from construction so the two readMap calls in the Parcel constructor have a
     * target to fill.
     */
    private Map<Integer, Object> properties = new HashMap<>();
    private Map<Integer, Object> status = new HashMap<>();

    public DMSDPDeviceService(String deviceId, String deviceName, String serviceId, int serviceType) {
        this.deviceId = deviceId;
        this.deviceName = deviceName;
        this.serviceId = serviceId;
        this.serviceType = serviceType;
    }

    protected DMSDPDeviceService(Parcel in) {
        deviceId = in.readString();
        deviceName = in.readString();
        serviceId = in.readString();
        serviceType = in.readInt();
        in.readMap(properties, DMSDPDeviceService.class.getClassLoader());
        // status is read second because writeToParcel writes it second; swapping the order on one
        // side only would put the property entries into status.
        in.readMap(status, DMSDPDeviceService.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(deviceId);
        dest.writeString(deviceName);
        dest.writeString(serviceId);
        dest.writeInt(serviceType);
        dest.writeMap(properties);
        dest.writeMap(status);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getServiceId() {
        return serviceId;
    }

    public int getServiceType() {
        return serviceType;
    }

    /**
     * Returns the live map, so callers' edits change what is parcelled next; status can be added
     * to but has no getter.
     */
    public Map<Integer, Object> getProperties() {
        return properties;
    }

    public Object getProperties(int key) {
        return properties.get(key);
    }

    public void addProperties(Map<Integer, Object> extras) {
        properties.putAll(extras);
    }

    /**
     * An incoming key that matches an existing status key overwrites it; null extras throws
     * NullPointerException.
     */
    public void addStatus(Map<Integer, Object> extras) {
        status.putAll(extras);
    }
}
