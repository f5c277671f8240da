/*
 * Uses the same parcel layout as CellFenceRequest (type, cell id list, sampleSize, sampleCount),
 * but the cell ids are Long, so ids wider than an int fit.
 */
package com.huawei.lbs.cellfence;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class CellFenceRequestAdvance implements Parcelable {
    public static final Creator<CellFenceRequestAdvance> CREATOR = new Creator<CellFenceRequestAdvance>() {
        public final CellFenceRequestAdvance createFromParcel(Parcel parcel) {
            // The list is read with the Long class loader. Parcel list entries carry their own
            // type tags, so the boxed values written by writeToParcel come back as Long.
            return new CellFenceRequestAdvance(parcel.readInt(), parcel.readArrayList(Long.class.getClassLoader()),
                    parcel.readInt(), parcel.readInt());
        }

        public final CellFenceRequestAdvance[] newArray(int size) {
            return new CellFenceRequestAdvance[size];
        }
    };

    public ArrayList<Long> cellIds = new ArrayList();
    public int sampleCount;
    public int sampleSize;
    public int type;

    public CellFenceRequestAdvance(int type, ArrayList<Long> cellIds, int sampleSize, int sampleCount) {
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
