// Stand-in for the cast app SDK's ColorSet parcel. It only travels through the cast app's player
// binders, and nothing in this app reads or sets its content, so the stand-in carries none.
package com.huawei.android.airsharing.api;

import android.os.Parcel;
import android.os.Parcelable;

public class ColorSet implements Parcelable {
    public static final Parcelable.Creator<ColorSet> CREATOR = new Parcelable.Creator<ColorSet>() {
        @Override
        public ColorSet createFromParcel(Parcel in) {
            return new ColorSet();
        }

        @Override
        public ColorSet[] newArray(int size) {
            return new ColorSet[size];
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
