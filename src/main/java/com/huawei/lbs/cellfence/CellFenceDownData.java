/*
 * Parcels a type code together with a list of integer cell ids. There is no no-argument
 * constructor, so both values must be supplied.
 */
package com.huawei.lbs.cellfence;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class CellFenceDownData implements Parcelable {
    public static final Creator<CellFenceDownData> CREATOR = new Creator<CellFenceDownData>() {
        public final CellFenceDownData createFromParcel(Parcel parcel) {
            // The read order must match writeToParcel: type, then cellIds. Changing one side
            // without the other would mix the values up.
            return new CellFenceDownData(parcel.readInt(), parcel.readArrayList(Integer.class.getClassLoader()));
        }

        public final CellFenceDownData[] newArray(int size) {
            return new CellFenceDownData[size];
        }
    };
    public ArrayList<Integer> cellIds = new ArrayList();
    public int type;

    public CellFenceDownData(int type, ArrayList<Integer> cellIds) {
        this.type = type;
        this.cellIds = cellIds;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(this.type);
        parcel.writeList(this.cellIds);
    }
}
