// Stand-in for the cast app SDK's ERequestedCapability: a capability the cast app is asked about. It travels by name.
package com.huawei.android.airsharing.api;

import android.os.Parcel;
import android.os.Parcelable;

public enum ERequestedCapability implements Parcelable {
    TRANSFER_MODE_SOFTBUS;

    public static final Parcelable.Creator<ERequestedCapability> CREATOR = new Parcelable.Creator<ERequestedCapability>() {
        @Override
        public ERequestedCapability createFromParcel(Parcel in) {
            return ERequestedCapability.valueOf(in.readString());
        }

        @Override
        public ERequestedCapability[] newArray(int size) {
            return new ERequestedCapability[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(name());
    }
}
