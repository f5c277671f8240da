// Stand-in for the watch kit SDK's DvLiteDevice parcel: a watch found or tracked by the kit. Its
// layout (id, type, ability bytes, name) is the one the kit's listener proxies read back.
package com.huawei.phdkit;

import android.os.Parcel;
import android.os.Parcelable;

public class DvLiteDevice implements Parcelable {
    public static final Parcelable.Creator<DvLiteDevice> CREATOR = new Parcelable.Creator<DvLiteDevice>() {
        @Override
        public DvLiteDevice createFromParcel(Parcel source) {
            DvLiteDevice device = new DvLiteDevice();
            device.deviceId = source.readString();
            device.deviceType = source.readInt();
            int length = source.readInt();
            if (length > 0 && length < DeviceData.PARCEL_MAX_LENGTH) {
                byte[] bytes = new byte[length];
                source.readByteArray(bytes);
                device.data = bytes;
            }
            device.deviceName = source.readString();
            return device;
        }

        @Override
        public DvLiteDevice[] newArray(int size) {
            return new DvLiteDevice[size];
        }
    };

    public String deviceId;
    public int deviceType;
    /** Ability bytes. */
    public byte[] data;
    public String deviceName;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(deviceId);
        dest.writeInt(deviceType);
        dest.writeInt(data == null ? 0 : data.length);
        if (data != null && data.length > 0 && data.length < DeviceData.PARCEL_MAX_LENGTH) {
            dest.writeByteArray(data);
        }
        dest.writeString(deviceName);
    }
}
