/*
 * Rebuilds a DiscoverRequest from a parcel by reading serviceType, filter and timeoutMs in that
 * order, and returns null instead of the object when its checks fail.
 */
package com.huawei.hilink.framework.aidl;

import android.os.Parcel;
import android.os.Parcelable;

final class DiscoverRequestCreator implements Parcelable.Creator
{
    @Override
    public final Object[] newArray(int size)
    {
        return new DiscoverRequest[size];
    }

    @Override
    public final Object createFromParcel(Parcel parcel)
    {
        if (parcel == null)
        {
            return null;
        }

        DiscoverRequest.Builder builder = new DiscoverRequest.Builder();
        builder.serviceType = parcel.readString();
        builder.filter = parcel.readString();
        builder.timeoutMs = parcel.readInt();
        DiscoverRequest discoverRequest = new DiscoverRequest(builder, (byte) 0);
        // serviceType needs 1 to 32 chars and filter may be null or up to 128 chars; timeoutMs is
        // not checked, so a negative value passes.
        boolean isValid = discoverRequest.serviceType != null && discoverRequest.serviceType.length() != 0
                && discoverRequest.serviceType.length() <= 32
                && (discoverRequest.filter == null || discoverRequest.filter.length() <= 128);
        return isValid ? discoverRequest : null;
    }
}
