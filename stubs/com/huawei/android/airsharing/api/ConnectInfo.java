// Stand-in for the cast app SDK's ConnectInfo parcel. It only travels through the cast app's player
// binders, and nothing in this app reads or sets its content, so the stand-in carries none.
package com.huawei.android.airsharing.api;

import android.os.Parcel;
import android.os.Parcelable;

public class ConnectInfo implements Parcelable {
    public static final Parcelable.Creator<ConnectInfo> CREATOR = new Parcelable.Creator<ConnectInfo>() {
        @Override
        public ConnectInfo createFromParcel(Parcel in) {
            return new ConnectInfo();
        }

        @Override
        public ConnectInfo[] newArray(int size) {
            return new ConnectInfo[size];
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
