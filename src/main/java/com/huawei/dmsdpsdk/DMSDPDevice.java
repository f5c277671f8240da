/*
 * Holds a device's id and type, which are fixed at construction and have no setters, plus names,
 * addresses, a port, session key bytes and an integer-keyed property map. Every field other than
 * deviceId and deviceType stays null or 0 until a setter or the Parcel constructor fills it. The
 * stubs of IDMSDPAdapter rebuild instances through CREATOR after a 1 marker. A field added here
 * has to go into writeToParcel and into the Parcel constructor at the same position.
 */
package com.huawei.dmsdpsdk;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

/**
 * A device as the SDK hands it to apps. It travels through the binder calls of IDMSDPAdapter and
 * its listeners, so the parcel writes and reads the fields in one fixed order.
 */
public class DMSDPDevice implements Parcelable {
    /**
     * The binder stubs call this after reading a non-zero marker, and readTypedList calls it for
     * each list item; newArray only allocates an array of nulls.
     */
    public static final Creator<DMSDPDevice> CREATOR = new Creator<DMSDPDevice>() {
        @Override
        public DMSDPDevice createFromParcel(Parcel in) {
            return new DMSDPDevice(in);
        }

        @Override
        public DMSDPDevice[] newArray(int size) {
            return new DMSDPDevice[size];
        }
    };

    private String deviceId;
    private int deviceType;
    private String deviceName;
    private String bluetoothMac;
    private String btName;
    private String localIp;
    private String remoteIp;
    private int port;
    private byte[] sessionKey;
    /**
     * Created with the object so the Parcel constructor has a map to read into; values must be
     * types Parcel.writeValue can write, otherwise writeToParcel throws a RuntimeException.
     */
    private Map<Integer, Object> properties = new HashMap<>();

    public DMSDPDevice(String deviceId, int deviceType) {
        this.deviceId = deviceId;
        this.deviceType = deviceType;
    }

    /**
     * Reads in writeToParcel's order. A null sessionKey is written as length -1 and comes back
     * null from createByteArray. If two string reads were swapped, for example bluetoothMac and
     * btName, each field would silently take the other's value.
     */
    protected DMSDPDevice(Parcel in) {
        deviceId = in.readString();
        deviceType = in.readInt();
        deviceName = in.readString();
        bluetoothMac = in.readString();
        btName = in.readString();
        localIp = in.readString();
        remoteIp = in.readString();
        port = in.readInt();
        sessionKey = in.createByteArray();
        // readMap adds into the map that already exists and loads any Parcelable values with this
        // class's loader.
        in.readMap(properties, DMSDPDevice.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(deviceId);
        dest.writeInt(deviceType);
        dest.writeString(deviceName);
        dest.writeString(bluetoothMac);
        dest.writeString(btName);
        dest.writeString(localIp);
        dest.writeString(remoteIp);
        dest.writeInt(port);
        dest.writeByteArray(sessionKey);
        dest.writeMap(properties);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public int getDeviceType() {
        return deviceType;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getBluetoothMac() {
        return bluetoothMac;
    }

    public void setBluetoothMac(String bluetoothMac) {
        this.bluetoothMac = bluetoothMac;
    }

    public String getBtName() {
        return btName;
    }

    public void setBtName(String btName) {
        this.btName = btName;
    }

    public String getLocalIp() {
        return localIp;
    }

    public void setLocalIp(String localIp) {
        this.localIp = localIp;
    }

    public String getRemoteIp() {
        return remoteIp;
    }

    public void setRemoteIp(String remoteIp) {
        this.remoteIp = remoteIp;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public byte[] getSessionKey() {
        return sessionKey;
    }

    public void setSessionKey(byte[] sessionKey) {
        this.sessionKey = sessionKey;
    }

    /**
     * Returns the field itself, so a caller's changes alter what the next writeToParcel sends.
     */
    public Map<Integer, Object> getProperties() {
        return properties;
    }

    public Object getProperties(int key) {
        return properties.get(key);
    }

    /**
     * A key that is already present has its value replaced.
     */
    public void addProperties(int key, Object value) {
        properties.put(key, value);
    }

    /**
     * Keeps entries whose keys are not in extras and overwrites the ones that match; a null extras
     * throws NullPointerException from putAll.
     */
    public void addProperties(Map<Integer, Object> extras) {
        properties.putAll(extras);
    }
}
