// Stand-in for the cast app SDK's HwMediaInfo parcel. It only travels through the cast app's player
// binders, and nothing in this app reads or sets its content, so the stand-in carries none.
package com.huawei.android.airsharing.api;

import android.os.Parcel;
import android.os.Parcelable;

public class HwMediaInfo implements Parcelable {
    public static final Parcelable.Creator<HwMediaInfo> CREATOR = new Parcelable.Creator<HwMediaInfo>() {
        @Override
        public HwMediaInfo createFromParcel(Parcel in) {
            return new HwMediaInfo();
        }

        @Override
        public HwMediaInfo[] newArray(int size) {
            return new HwMediaInfo[size];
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
