/*
 * Describes the local device: its id, name and type, an integer-keyed property map, a map from
 * remote device id to session key bytes, and an optional Surface. The constructor needs only
 * deviceId; setters, setSessionKey or the Parcel constructor fill the rest. writeToParcel and the
 * Parcel constructor must keep one order, including the count-prefixed id/key pairs and the 1/0
 * marker in front of the surface.
 */
package com.huawei.dmsdpsdk;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.Surface;

import java.util.HashMap;
import java.util.Map;

/**
 * The local device's description that an app hands to the sink service (setDeviceInfo): id, name,
 * type, properties, the session keys of remote devices and the projection surface.
 */
public class DeviceInfo implements Parcelable {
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

    private String deviceId;
    private String deviceName;
    private int deviceType;
    private Map<Integer, Object> properties = new HashMap<>();
    /**
     * Keyed by remote device id; calling setSessionKey with an id that is already present replaces
     * its bytes.
     */
    private Map<String, byte[]> sessionKeyMap = new HashMap<>();
    private Surface surface;

    public DeviceInfo(String deviceId) {
        this.deviceId = deviceId;
    }

    protected DeviceInfo(Parcel in) {
        deviceId = in.readString();
        deviceName = in.readString();
        deviceType = in.readInt();
        in.readMap(properties, DeviceInfo.class.getClassLoader());
        // The count written first says how many id/bytes pairs follow. For a count of 2 the loop
        // reads string, bytes, string, bytes. If an id repeats, the later bytes win.
        int size = in.readInt();
        for (int i = 0; i < size; i++) {
            sessionKeyMap.put(in.readString(), in.createByteArray());
        }
        // A 0 marker means no surface was written, so surface stays null; any other value means
        // Surface data follows immediately.
        if (in.readInt() != 0) {
            surface = Surface.CREATOR.createFromParcel(in);
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(deviceId);
        dest.writeString(deviceName);
        dest.writeInt(deviceType);
        dest.writeMap(properties);
        // Written as a count plus pairs instead of writeMap. HashMap iteration order can vary, but
        // each id is written next to its own bytes, so the reader rebuilds the same mapping.
        dest.writeInt(sessionKeyMap.size());
        for (Map.Entry<String, byte[]> entry : sessionKeyMap.entrySet()) {
            dest.writeString(entry.getKey());
            dest.writeByteArray(entry.getValue());
        }
        // Without this marker the reader could not tell a missing surface from the bytes of
        // whatever follows.
        if (surface != null) {
            dest.writeInt(1);
            surface.writeToParcel(dest, flags);
        } else {
            dest.writeInt(0);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public int getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(int deviceType) {
        this.deviceType = deviceType;
    }

    public Map<Integer, Object> getProperties() {
        return properties;
    }

    /**
     * Looks up a single key; it returns null both for an absent key and for a key mapped to null.
     */
    public Object getProperty(int key) {
        return properties.get(key);
    }

    public Map<String, byte[]> getSessionKeyMap() {
        return sessionKeyMap;
    }

    public void setSessionKey(String remoteDeviceId, byte[] sessionKey) {
        sessionKeyMap.put(remoteDeviceId, sessionKey);
    }

    public Surface getSurface() {
        return surface;
    }
}
