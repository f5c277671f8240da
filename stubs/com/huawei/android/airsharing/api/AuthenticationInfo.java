// Stand-in for the cast app SDK's AuthenticationInfo parcel. It only travels through the cast app's player
// binders, and nothing in this app reads or sets its content, so the stand-in carries none.
package com.huawei.android.airsharing.api;

import android.os.Parcel;
import android.os.Parcelable;

public class AuthenticationInfo implements Parcelable {
    public static final Parcelable.Creator<AuthenticationInfo> CREATOR = new Parcelable.Creator<AuthenticationInfo>() {
        @Override
        public AuthenticationInfo createFromParcel(Parcel in) {
            return new AuthenticationInfo();
        }

        @Override
        public AuthenticationInfo[] newArray(int size) {
            return new AuthenticationInfo[size];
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
