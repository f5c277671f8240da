// Stand-in for the cast app SDK's PlayInfoHolder parcel. It only travels through the cast app's player
// binders, and nothing in this app reads or sets its content, so the stand-in carries none.
package com.huawei.android.airsharing.api;

import android.os.Parcel;
import android.os.Parcelable;

public class PlayInfoHolder implements Parcelable {
    public static final Parcelable.Creator<PlayInfoHolder> CREATOR = new Parcelable.Creator<PlayInfoHolder>() {
        @Override
        public PlayInfoHolder createFromParcel(Parcel in) {
            return new PlayInfoHolder();
        }

        @Override
        public PlayInfoHolder[] newArray(int size) {
            return new PlayInfoHolder[size];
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
