/*
 * Carries a result code and a fence id as two ints over a Parcel, written and read in that order.
 */
package com.huawei.lbs.wififence;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * wififence report data class
 */
public class WifiFenceResult implements Parcelable {
    private int resultCode;
    private int fenceId;

    public static final Parcelable.Creator<WifiFenceResult> CREATOR =
                new Parcelable.Creator<WifiFenceResult>() {
        @Override
        public WifiFenceResult createFromParcel(Parcel in) {
            // The code is read first, to match writeToParcel, which writes resultCode before
            // fenceId.
            int code = in.readInt();
            int fenceId = in.readInt();
            return new WifiFenceResult(code, fenceId);
        }

        @Override
        public WifiFenceResult[] newArray(int size) {
            return new WifiFenceResult[size];
        }
    };

    /**
     * This is the only constructor, so every instance needs both values, and the fields are set
     * only here.
     */
    public WifiFenceResult(int code, int fenceId) {
        this.resultCode = code;
        this.fenceId = fenceId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(resultCode);
        dest.writeInt(fenceId);
    }
}
