package com.huawei.phdkit;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

/**
 * DeviceData
 */
public class DeviceData implements Parcelable {
    /**
     * Constant for max length value of parcel
     */
    public static final int PARCEL_MAX_LENGTH = 2048;
    /**
     * name field of device
     */
    public String name;
    /**
     * mode value of device
     */
    int mode;
    /**
     * status value of device
     */
    int status;
    /**
     * data
     */
    public byte[] data;
    /**
     * version field of device
     */
    public int version;

    /**
     * Desc: setData function
     *
     * @param data the byte array
     */
    public final void setData(byte[] data) {
        // A null argument leaves the current array in place. Otherwise a copy is stored, so later
        // edits to the caller's array don't reach this object.
        if (data != null) {
            this.data = Arrays.copyOf(data, data.length);
        }
    }

    /**
     * Parcelable creator of DeviceData
     */
    public static final Parcelable.Creator<DeviceData> CREATOR = new Parcelable.Creator<DeviceData>() {
        /**
         * Desc: createFromParcel function
         *
         * @param source the Parcel object
         *
         * @return DeviceData object
         */
        public final DeviceData createFromParcel(Parcel source) {
            DeviceData deviceInfo = new DeviceData();
            deviceInfo.name = source.readString();
            deviceInfo.status = source.readInt();
            deviceInfo.mode = source.readInt();
            // Only lengths from 1 to 2047 are read. For example, a length of 0 or 2048 leaves data
            // null.
            int length = source.readInt();
            byte[] data = null;
            if (length > 0 && length < PARCEL_MAX_LENGTH) {
                data = new byte[length];
                source.readByteArray(data);
            }
            deviceInfo.setData(data);
            deviceInfo.version = source.readInt();
            return deviceInfo;
        }

        /**
         * Desc: newArray function
         *
         * @param size integer value
         *
         * @return DeviceData array, or null if the size is out of range
         */
        public final DeviceData[] newArray(int size) {
            // Sizes are limited to 0 to 65535. For example, 70000 or -1 returns null.
            if (size > 65535 || size < 0) {
                return null;
            }
            return new DeviceData[size];
        }
    };

    /**
     * describeContents
     *
     * @return 0
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * writeToParcel
     *
     * @param dest Parcel object
     * @param flags flag value
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The field order is name, status, mode, length, bytes, version. The creator and the
        // proxies read in exactly this order.
        dest.writeString(this.name);
        dest.writeInt(this.status);
        dest.writeInt(this.mode);
        // Null data is written as length 0, which the creator turns back into null. An empty array
        // is also read back as null. The bytes follow only for the lengths the creator reads.
        if (this.data == null) {
            dest.writeInt(0);
        } else {
            dest.writeInt(this.data.length);
        }
        if (this.data != null && this.data.length > 0 && this.data.length < PARCEL_MAX_LENGTH) {
            dest.writeByteArray(this.data);
        }
        dest.writeInt(this.version);
    }
}
