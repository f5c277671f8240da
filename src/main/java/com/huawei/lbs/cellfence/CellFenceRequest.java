/*
 * Parcels a fence request made of a type, a list of integer cell ids and two sample settings, in
 * the fixed order type, cellIds, sampleSize, sampleCount.
 */
package com.huawei.lbs.cellfence;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class CellFenceRequest implements Parcelable {
    public static final Creator<CellFenceRequest> CREATOR = new Creator<CellFenceRequest>() {
        public final CellFenceRequest createFromParcel(Parcel parcel) {
            // Constructor arguments follow the same order as writeToParcel, so sampleSize is read
            // before sampleCount even though the fields are declared the other way round.
            return new CellFenceRequest(parcel.readInt(), parcel.readArrayList(Integer.class.getClassLoader()), parcel.readInt(), parcel.readInt());
        }

        public final CellFenceRequest[] newArray(int size) {
            return new CellFenceRequest[size];
        }
    };
    public ArrayList<Integer> cellIds = new ArrayList();
    public int sampleCount;
    public int sampleSize;
    public int type;

    public CellFenceRequest(int type, ArrayList<Integer> cellIds, int sampleSize, int sampleCount) {
        this.type = type;
        this.cellIds = cellIds;
        this.sampleSize = sampleSize;
        this.sampleCount = sampleCount;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(this.type);
        parcel.writeList(this.cellIds);
        parcel.writeInt(this.sampleSize);
        parcel.writeInt(this.sampleCount);
    }
}
