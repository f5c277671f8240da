// Stand-in for the cast app SDK's ConfigInfo parcel. It only travels through the cast app's player
// binders, and nothing in this app reads or sets its content, so the stand-in carries none.
package com.huawei.android.airsharing.api;

import android.os.Parcel;
import android.os.Parcelable;

public class ConfigInfo implements Parcelable {
    public static final Parcelable.Creator<ConfigInfo> CREATOR = new Parcelable.Creator<ConfigInfo>() {
        @Override
        public ConfigInfo createFromParcel(Parcel in) {
            return new ConfigInfo();
        }

        @Override
        public ConfigInfo[] newArray(int size) {
            return new ConfigInfo[size];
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
