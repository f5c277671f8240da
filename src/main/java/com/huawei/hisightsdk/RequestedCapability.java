/*
 * Capability enum sent across a Parcel by constant name, so both sides need matching names rather
 * than matching ordinals.
 */
package com.huawei.hisightsdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Requested Capability.
 */
public enum RequestedCapability implements Parcelable {
    TRANSFER_MODE_SOFTBUS;
    /**
     * Creator for RequestedCapability.
     */
    public static final Parcelable.Creator<RequestedCapability> CREATOR =
            new Parcelable.Creator<RequestedCapability>() {
                @Override
                public RequestedCapability createFromParcel(Parcel in) {
                    // valueOf throws IllegalArgumentException for a name this enum lacks and
                    // NullPointerException for a null string.
                    return RequestedCapability.valueOf(in.readString());
                }

                @Override
                public RequestedCapability[] newArray(int size) {
                    return new RequestedCapability[size];
                }
            };

    @Override
    public final void writeToParcel(Parcel out, int flags) {
        out.writeString(name());
    }

    @Override
    public final int describeContents() {
        return 0;
    }
}
