// Stand-in for the HMS host app's kit AIDL parcel (com.huawei.hms.kit.aidl.KitDataBuffer): the JSON
// text of one kit request or reply.
package com.huawei.hms.kit.aidl;

import android.os.Parcel;
import android.os.Parcelable;

public class KitDataBuffer implements Parcelable {
    public static final Creator<KitDataBuffer> CREATOR = new Creator<KitDataBuffer>() {
        @Override
        public KitDataBuffer createFromParcel(Parcel in) {
            return new KitDataBuffer(in.readString());
        }

        @Override
        public KitDataBuffer[] newArray(int size) {
            return new KitDataBuffer[size];
        }
    };

    public String json;

    public KitDataBuffer(String json) {
        this.json = json;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(json);
    }
}
