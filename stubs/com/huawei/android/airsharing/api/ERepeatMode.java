// Stand-in for the cast app SDK's ERepeatMode: a media repeat mode; this app names none. It travels by name.
package com.huawei.android.airsharing.api;

import android.os.Parcel;
import android.os.Parcelable;

public enum ERepeatMode implements Parcelable {
    ;

    public static final Parcelable.Creator<ERepeatMode> CREATOR = new Parcelable.Creator<ERepeatMode>() {
        @Override
        public ERepeatMode createFromParcel(Parcel in) {
            return ERepeatMode.valueOf(in.readString());
        }

        @Override
        public ERepeatMode[] newArray(int size) {
            return new ERepeatMode[size];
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
