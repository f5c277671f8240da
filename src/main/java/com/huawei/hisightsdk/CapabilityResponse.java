/*
 * Carries one int result across Binder: writeToParcel writes it, and the creator reads it back
 * into a new instance, so the parcel holds exactly one int.
 */
package com.huawei.hisightsdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Capability Response: the sink's answer to a requested capability. A result of 1 means
 * supported.
 */
public class CapabilityResponse implements Parcelable {
    /**
     * Creator for CapabilityResponse.
     */
    public static final Parcelable.Creator<CapabilityResponse> CREATOR =
            new Parcelable.Creator<CapabilityResponse>() {
                @Override
                public CapabilityResponse createFromParcel(Parcel in) {
                    // Reads the single int that writeToParcel wrote, so any added field must be
                    // written and read in the same order in both places.
                    return new CapabilityResponse(in.readInt());
                }

                @Override
                public CapabilityResponse[] newArray(int size) {
                    return new CapabilityResponse[size];
                }
            };

    public int result;

    public CapabilityResponse(int result) {
        this.result = result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(result);
    }
}
