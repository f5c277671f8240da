/*
 * Carries an array of sensor values through binder, optionally with the VirtualSensor they came
 * from. The values are set by the public constructor and the sensor by setSensor.
 */
package com.huawei.dmsdpsdk.sensor;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * New values of a virtual sensor, as ISensorDataListener.onSensorChanged carries them.
 */
public class SensorData implements Parcelable {
    public static final Creator<SensorData> CREATOR = new Creator<SensorData>() {
        @Override
        public SensorData createFromParcel(Parcel in) {
            return new SensorData(in);
        }

        @Override
        public SensorData[] newArray(int size) {
            return new SensorData[size];
        }
    };

    private float[] values;
    private VirtualSensor sensor;

    public SensorData(float[] values) {
        this.values = values;
    }

    protected SensorData(Parcel in) {
        // createFloatArray pairs with writeFloatArray, so a null array written on the other side
        // comes back as null.
        values = in.createFloatArray();
        // This int mirrors writeToParcel: 1 when a sensor follows, 0 when it was null, so a
        // missing sensor stays null here.
        if (in.readInt() != 0) {
            sensor = VirtualSensor.CREATOR.createFromParcel(in);
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeFloatArray(values);
        if (sensor != null) {
            dest.writeInt(1);
            // The sensor is written inline with no class name, which is why the reader calls
            // VirtualSensor.CREATOR directly.
            sensor.writeToParcel(dest, flags);
        } else {
            dest.writeInt(0);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public void setSensor(VirtualSensor sensor) {
        this.sensor = sensor;
    }
}
