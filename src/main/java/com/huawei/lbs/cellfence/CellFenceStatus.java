/*
 * Parcels three ints that describe a cell fence status: a status code, an error code and a fence
 * count.
 */
package com.huawei.lbs.cellfence;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Cellfence状态
 */
public class CellFenceStatus implements Parcelable {
    public static final Creator<CellFenceStatus> CREATOR = new Creator<CellFenceStatus>() {
        public final CellFenceStatus createFromParcel(Parcel parcel) {
            // Reads statusCode, errorCode and fenceCount in that order, matching writeToParcel and
            // the constructor's parameter order. The fields are declared in a different order,
            // which has no effect on the parcel.
            return new CellFenceStatus(parcel.readInt(), parcel.readInt(), parcel.readInt());
        }

        public final CellFenceStatus[] newArray(int size) {
            return new CellFenceStatus[size];
        }
    };
    public int fenceCount;
    public int errorCode;
    public int statusCode;

    public CellFenceStatus(int statusCode, int errorCode, int fenceCount) {
        this.statusCode = statusCode;
        this.errorCode = errorCode;
        this.fenceCount = fenceCount;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(this.statusCode);
        parcel.writeInt(this.errorCode);
        parcel.writeInt(this.fenceCount);
    }
}
