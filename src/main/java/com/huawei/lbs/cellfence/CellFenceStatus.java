package com.huawei.lbs.cellfence;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Cellfence状态
 */
public class CellFenceStatus implements Parcelable {
    public static final Creator<CellFenceStatus> CREATOR = new Creator<CellFenceStatus>() {
        public final CellFenceStatus createFromParcel(Parcel parcel) {
            // Reads statusCode, errorCode, fenceCount, which is the constructor and writeToParcel
            // order; the field declaration order differs and does not affect the parcel.
            return new CellFenceStatus(parcel.readInt(), parcel.readInt(), parcel.readInt());
        }

        public final CellFenceStatus[] newArray(int i) {
            return new CellFenceStatus[i];
        }
    };
    public int fenceCount;
    public int errorCode;
    public int statusCode;

    public CellFenceStatus(int i, int i2, int i3) {
        this.statusCode = i;
        this.errorCode = i2;
        this.fenceCount = i3;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(this.statusCode);
        parcel.writeInt(this.errorCode);
        parcel.writeInt(this.fenceCount);
    }
}
