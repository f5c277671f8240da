// Stand-in for the cast app SDK's HwMediaPosition parcel. It only travels through the cast app's player
// binders, and nothing in this app reads or sets its content, so the stand-in carries none.
package com.huawei.android.airsharing.api;

import android.os.Parcel;
import android.os.Parcelable;

public class HwMediaPosition implements Parcelable {
    public static final Parcelable.Creator<HwMediaPosition> CREATOR = new Parcelable.Creator<HwMediaPosition>() {
        @Override
        public HwMediaPosition createFromParcel(Parcel in) {
            return new HwMediaPosition();
        }

        @Override
        public HwMediaPosition[] newArray(int size) {
            return new HwMediaPosition[size];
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
