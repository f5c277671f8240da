// Stand-in for the cast app SDK's CapabilityResponse: the cast app's answer to a requested
// capability; field a is the result, 1 meaning supported.
package com.huawei.android.airsharing.api;

import android.os.Parcel;
import android.os.Parcelable;

public class CapabilityResponse implements Parcelable {
    public static final Parcelable.Creator<CapabilityResponse> CREATOR = new Parcelable.Creator<CapabilityResponse>() {
        @Override
        public CapabilityResponse createFromParcel(Parcel in) {
            return new CapabilityResponse(in.readInt());
        }

        @Override
        public CapabilityResponse[] newArray(int size) {
            return new CapabilityResponse[size];
        }
    };

    public int a;

    public CapabilityResponse(int result) {
        this.a = result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(a);
    }
}
