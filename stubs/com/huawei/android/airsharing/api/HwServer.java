// Stand-in for the cast app SDK's HwServer parcel. It only travels through the cast app's player
// binders, and nothing in this app reads or sets its content, so the stand-in carries none.
package com.huawei.android.airsharing.api;

import android.os.Parcel;
import android.os.Parcelable;

public class HwServer implements Parcelable {
    public static final Parcelable.Creator<HwServer> CREATOR = new Parcelable.Creator<HwServer>() {
        @Override
        public HwServer createFromParcel(Parcel in) {
            return new HwServer();
        }

        @Override
        public HwServer[] newArray(int size) {
            return new HwServer[size];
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
