// Stand-in for the cast app SDK's EProjectionMode: the projection mode of a cast session. It travels by name.
package com.huawei.android.airsharing.api;

import android.os.Parcel;
import android.os.Parcelable;

public enum EProjectionMode implements Parcelable {
    MIRROR;

    public static final Parcelable.Creator<EProjectionMode> CREATOR = new Parcelable.Creator<EProjectionMode>() {
        @Override
        public EProjectionMode createFromParcel(Parcel in) {
            return EProjectionMode.valueOf(in.readString());
        }

        @Override
        public EProjectionMode[] newArray(int size) {
            return new EProjectionMode[size];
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
