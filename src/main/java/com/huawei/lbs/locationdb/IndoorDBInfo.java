/*
 * Carries one indoor record across a Parcel: three integer identifiers, a point count and a list
 * of bytes. writeToParcel writes them in the order building, floor, area, point count, then the
 * byte list, and CREATOR.createFromParcel must read them in that same order.
 */
package com.huawei.lbs.locationdb;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class IndoorDBInfo implements Parcelable {
    private int buildingId = 0;
    private int floorId = 0;
    private int areaId = 0;
    private int pointCount = 0;
    private ArrayList<Byte> dataBytes = new ArrayList<>();

    public static final Parcelable.Creator<IndoorDBInfo> CREATOR =
                new Parcelable.Creator<IndoorDBInfo>() {
        @Override
        public IndoorDBInfo createFromParcel(Parcel in) {
            int buildingId1 = in.readInt();
            int floorId1 = in.readInt();
            int areaId1 = in.readInt();
            int pointCount1 = in.readInt();
            ArrayList<Byte> dataBytes1 = in.readArrayList(Byte.class.getClassLoader());
            // The constructor takes area before floor, so the second and third values read are
            // swapped in the argument list. For example, a parcel holding 7, 2, 5 gives buildingId
            // 7, floorId 2 and areaId 5.
            return new IndoorDBInfo(buildingId1, areaId1, floorId1, pointCount1, dataBytes1);
        }

        @Override
        public IndoorDBInfo[] newArray(int size) {
            return new IndoorDBInfo[size];
        }
    };

    public IndoorDBInfo() {
    }

    public IndoorDBInfo(int dBuildingId, int dAreaId, int dFloorId,
                        int dPointCount, ArrayList<Byte> dBytes) {
        buildingId = dBuildingId;
        areaId = dAreaId;
        floorId = dFloorId;
        pointCount = dPointCount;
        // The list is stored by reference, so later changes the caller makes to it show up in this
        // object.
        dataBytes = dBytes;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(buildingId);
        dest.writeInt(floorId);
        dest.writeInt(areaId);
        dest.writeInt(pointCount);
        dest.writeList(dataBytes);
    }
}
