/*
 * Reports an add request's status code together with a list of fence ids, sent over a Parcel as an
 * int followed by a list. createFromParcel reads them in the same order writeToParcel writes them.
 */
package com.huawei.lbs.wififence;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * wififence add result
 */
public class WifiFenceAddResult implements Parcelable {
    public int status;
    public ArrayList<Integer> fenceIds = new ArrayList<>();

    public static final Parcelable.Creator<WifiFenceAddResult> CREATOR =
                new Parcelable.Creator<WifiFenceAddResult>() {
            @Override
            public WifiFenceAddResult createFromParcel(Parcel in) {
                int status = in.readInt();
                // readArrayList rebuilds the list that writeList wrote, using the Integer class
                // loader for its elements.
                ArrayList<Integer> wfids = in.readArrayList(Integer.class.getClassLoader());
                return new WifiFenceAddResult(status, wfids);
            }

            @Override
            public WifiFenceAddResult[] newArray(int size) {
                return new WifiFenceAddResult[size];
            }
        };

    public WifiFenceAddResult() {
    }

    public WifiFenceAddResult(int status, ArrayList<Integer> fenceIds) {
        this.status = status;
        // Keeps the caller's list by reference, and passing null replaces the default empty list
        // with null.
        this.fenceIds = fenceIds;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(status);
        dest.writeList(fenceIds);
    }
}
