package com.huawei.hilink.framework.aidl;

import android.os.Parcel;
import android.os.Parcelable;

final class ConnectRequestCreator implements Parcelable.Creator
{
    @Override
    public final Object[] newArray(int size)
    {
        return new ConnectRequest[size];
    }

    @Override
    public final Object createFromParcel(Parcel parcel)
    {
        if (parcel == null)
        {
            return null;
        }

        ConnectRequest.Builder builder = new ConnectRequest.Builder();
        // Read order is connectType, deviceId, port, timeout, host. The writer must use the same
        // order.
        builder.connectType = parcel.readInt();
        builder.deviceId = parcel.readString();
        builder.port = parcel.readInt();
        builder.timeout = parcel.readInt();
        builder.host = parcel.readString();
        ConnectRequest connectRequest = new ConnectRequest(builder, (byte) 0);
        boolean isDeviceIdValid = connectRequest.deviceId != null && connectRequest.deviceId.length() != 0
                && connectRequest.deviceId.length() <= 40;
        // Returns null unless connectType is non-zero, deviceId has 1 to 40 chars, port is 0 to
        // 65535, timeout is 0 to 65535, and host is non-empty and listed in KNOWN_SERVICES.
        boolean isValid = connectRequest.connectType != 0 && isDeviceIdValid
                && connectRequest.port >= 0 && connectRequest.port <= 65535
                && connectRequest.timeout >= 0 && connectRequest.timeout <= 65535
                && connectRequest.host != null && connectRequest.host.length() != 0
                && ConnectRequest.KNOWN_SERVICES.contains(connectRequest.host);
        return isValid ? connectRequest : null;
    }
}
