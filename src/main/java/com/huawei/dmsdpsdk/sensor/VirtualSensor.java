/*
 * Describes one remote sensor by device id, sensor id and sensor type. It is filled through
 * setters or from a Parcel, and parcelled as exactly those three values in that order.
 */
package com.huawei.dmsdpsdk.sensor;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A sensor of a remote device. The service parses it from the service's JSON description (so it
 * keeps a no-argument constructor and setters) and hands it to apps through getSensorList.
 */
public class VirtualSensor implements Parcelable {
    public static final Creator<VirtualSensor> CREATOR = new Creator<VirtualSensor>() {
        @Override
        public VirtualSensor createFromParcel(Parcel in) {
            return new VirtualSensor(in);
        }

        @Override
        public VirtualSensor[] newArray(int size) {
            return new VirtualSensor[size];
        }
    };

    private String deviceId;
    private int sensorId;
    private int sensorType;

    /**
     * Leaves deviceId null and both ints at 0 until the setters run.
     */
    public VirtualSensor() {
    }

    /**
     * Reads in the order writeToParcel writes. SensorData embeds these values in its own parcel,
     * so changing this layout breaks SensorData as well.
     */
    protected VirtualSensor(Parcel in) {
        deviceId = in.readString();
        sensorId = in.readInt();
        sensorType = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // deviceId may be null, which Parcel writes and reads back as null.
        dest.writeString(deviceId);
        dest.writeInt(sensorId);
        dest.writeInt(sensorType);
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

    public int getSensorId() {
        return sensorId;
    }

    public void setSensorId(int sensorId) {
        this.sensorId = sensorId;
    }

    public int getSensorType() {
        return sensorType;
    }

    public void setSensorType(int sensorType) {
        this.sensorType = sensorType;
    }
}
