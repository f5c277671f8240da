// Stand-in for the cast app SDK's TrackInfoSet parcel. It only travels through the cast app's player
// binders, and nothing in this app reads or sets its content, so the stand-in carries none.
package com.huawei.android.airsharing.api;

import android.os.Parcel;
import android.os.Parcelable;

public class TrackInfoSet implements Parcelable {
    public static final Parcelable.Creator<TrackInfoSet> CREATOR = new Parcelable.Creator<TrackInfoSet>() {
        @Override
        public TrackInfoSet createFromParcel(Parcel in) {
            return new TrackInfoSet();
        }

        @Override
        public TrackInfoSet[] newArray(int size) {
            return new TrackInfoSet[size];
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
