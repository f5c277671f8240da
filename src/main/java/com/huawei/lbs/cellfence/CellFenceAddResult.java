/*
 * Carries a result code and a list of fence ids across a Parcel, writing and reading them in the
 * same order. The no-argument constructor leaves an empty id list and a code of 0.
 */
package com.huawei.lbs.cellfence;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class CellFenceAddResult implements Parcelable {
    public static final Creator<CellFenceAddResult> CREATOR = new Creator<CellFenceAddResult>() {
        public final CellFenceAddResult createFromParcel(Parcel parcel) {
            // Reads in the order writeToParcel writes: the int code first, then the list. The list
            // elements are unparceled with the Integer class loader.
            return new CellFenceAddResult(parcel.readInt(), parcel.readArrayList(Integer.class.getClassLoader()));
        }

        public final CellFenceAddResult[] newArray(int size) {
            return new CellFenceAddResult[size];
        }
    };
    public ArrayList<Integer> fenceIds = new ArrayList();
    public int resultCode;

    public CellFenceAddResult() {
    }

    public CellFenceAddResult(int resultCode, ArrayList<Integer> fenceIds) {
        this.resultCode = resultCode;
        this.fenceIds = fenceIds;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(this.resultCode);
        parcel.writeList(this.fenceIds);
    }
}
