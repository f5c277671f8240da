// Stand-in for the cast app SDK's HwObject parcel. It only travels through the cast app's player
// binders, and nothing in this app reads or sets its content, so the stand-in carries none.
package com.huawei.android.airsharing.api;

import android.os.Parcel;
import android.os.Parcelable;

public class HwObject implements Parcelable {
    public static final Parcelable.Creator<HwObject> CREATOR = new Parcelable.Creator<HwObject>() {
        @Override
        public HwObject createFromParcel(Parcel in) {
            return new HwObject();
        }

        @Override
        public HwObject[] newArray(int size) {
            return new HwObject[size];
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
