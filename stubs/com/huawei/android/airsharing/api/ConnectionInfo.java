// Stand-in for the cast app SDK's ConnectionInfo parcel. It only travels through the cast app's player
// binders, and nothing in this app reads or sets its content, so the stand-in carries none.
package com.huawei.android.airsharing.api;

import android.os.Parcel;
import android.os.Parcelable;

public class ConnectionInfo implements Parcelable {
    public static final Parcelable.Creator<ConnectionInfo> CREATOR = new Parcelable.Creator<ConnectionInfo>() {
        @Override
        public ConnectionInfo createFromParcel(Parcel in) {
            return new ConnectionInfo();
        }

        @Override
        public ConnectionInfo[] newArray(int size) {
            return new ConnectionInfo[size];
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
