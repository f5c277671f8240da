// Stand-in for the cast app SDK's PlayerCapability parcel. It only travels through the cast app's player
// binders, and nothing in this app reads or sets its content, so the stand-in carries none.
package com.huawei.android.airsharing.api;

import android.os.Parcel;
import android.os.Parcelable;

public class PlayerCapability implements Parcelable {
    public static final Parcelable.Creator<PlayerCapability> CREATOR = new Parcelable.Creator<PlayerCapability>() {
        @Override
        public PlayerCapability createFromParcel(Parcel in) {
            return new PlayerCapability();
        }

        @Override
        public PlayerCapability[] newArray(int size) {
            return new PlayerCapability[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
    }
}
