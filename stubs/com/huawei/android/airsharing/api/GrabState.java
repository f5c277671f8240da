// Stand-in for the cast app SDK's GrabState parcel. It only travels through the cast app's player
// binders, and nothing in this app reads or sets its content, so the stand-in carries none.
package com.huawei.android.airsharing.api;

import android.os.Parcel;
import android.os.Parcelable;

public class GrabState implements Parcelable {
    public static final Parcelable.Creator<GrabState> CREATOR = new Parcelable.Creator<GrabState>() {
        @Override
        public GrabState createFromParcel(Parcel in) {
            return new GrabState();
        }

        @Override
        public GrabState[] newArray(int size) {
            return new GrabState[size];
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
