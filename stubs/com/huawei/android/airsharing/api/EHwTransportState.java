// Stand-in for the cast app SDK's EHwTransportState: a media transport state; this app names none. It travels by name.
package com.huawei.android.airsharing.api;

import android.os.Parcel;
import android.os.Parcelable;

public enum EHwTransportState implements Parcelable {
    ;

    public static final Parcelable.Creator<EHwTransportState> CREATOR = new Parcelable.Creator<EHwTransportState>() {
        @Override
        public EHwTransportState createFromParcel(Parcel in) {
            return EHwTransportState.valueOf(in.readString());
        }

        @Override
        public EHwTransportState[] newArray(int size) {
            return new EHwTransportState[size];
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
