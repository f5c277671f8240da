/*
 * Rebuilds a CallRequest from a parcel and returns null, not an exception, when any field fails
 * its range checks. The eight fields are read in one fixed sequence of strings and ints, so the
 * writer must use the same order.
 */
package com.huawei.hilink.framework.aidl;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

final class CallRequestCreator implements Parcelable.Creator
{
    @Override
    public final Object[] newArray(int size)
    {
        return new CallRequest[size];
    }

    @Override
    public final Object createFromParcel(Parcel parcel)
    {
        if (parcel == null)
        {
            return null;
        }

        CallRequest.Builder builder = new CallRequest.Builder();
        builder.packageName = parcel.readString();
        builder.action = parcel.readString();
        builder.requestType = parcel.readInt();
        builder.payload = parcel.readString();
        builder.flags = parcel.readInt();
        builder.token = parcel.readString();
        builder.extra = parcel.readString();
        builder.timeout = parcel.readInt();
        // All eight fields are read before validation, so the parcel position moves past the whole
        // request even when null is returned.
        CallRequest callRequest = new CallRequest(builder, (byte) 0);
        // For example, requestType 2 with an empty payload fails while requestType 1 ignores
        // payload; extra must have 1 to 40 chars, but a null token or action passes.
        boolean isValid = !TextUtils.isEmpty(callRequest.packageName) && callRequest.packageName.length() <= 64
                && (callRequest.action == null || callRequest.action.length() <= 128)
                && (callRequest.requestType == 1 || callRequest.requestType == 2)
                && (callRequest.requestType != 2 || !TextUtils.isEmpty(callRequest.payload))
                && (callRequest.token == null || callRequest.token.length() <= 40)
                && !TextUtils.isEmpty(callRequest.extra) && callRequest.extra.length() <= 40
                && callRequest.timeout >= 0 && callRequest.timeout <= 65535;
        return isValid ? callRequest : null;
    }
}
