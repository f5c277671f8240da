/*
 * Bundles a request type, a radius, a list of bytes and a timeout for a Parcel. The list sits
 * between the two leading ints and the trailing timeout, so writeToParcel and createFromParcel
 * must keep this exact order, or the timeout is read from the wrong offset.
 */
package com.huawei.lbs.wififence;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * wififence request
 */
public class WifiFenceRequest implements Parcelable {
    /**
     * An object made with the no-argument constructor keeps these defaults: zero for each int and
     * an empty list.
     */
    private int requestType = 0;
    private int radius = 0;
    private ArrayList<Byte> wifiMacs = new ArrayList<>();
    private int timeout = 0;

    public static final Parcelable.Creator<WifiFenceRequest> CREATOR =
                new Parcelable.Creator<WifiFenceRequest>() {
            @Override
            public WifiFenceRequest createFromParcel(Parcel in) {
                int requestType = in.readInt();
                int radius = in.readInt();
                ArrayList<Byte> wifis = in.readArrayList(Byte.class.getClassLoader());
                int timeout = in.readInt();
                return new WifiFenceRequest(requestType, radius, wifis, timeout);
            }

            @Override
            public WifiFenceRequest[] newArray(int size) {
                return new WifiFenceRequest[size];
            }
        };

    public WifiFenceRequest() {
    }

    /**
     * The constructor arguments follow the parcel order, so the creator passes its reads straight
     * through. The list is kept by reference, not copied.
     */
    public WifiFenceRequest(int type, int rad, ArrayList<Byte> wifis, int timeout) {
        this.requestType = type;
        this.radius = rad;
        this.wifiMacs = wifis;
        this.timeout = timeout;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(requestType);
        dest.writeInt(radius);
        dest.writeList(wifiMacs);
        dest.writeInt(timeout);
    }
}
