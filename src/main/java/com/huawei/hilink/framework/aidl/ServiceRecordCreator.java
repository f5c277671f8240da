/*
 * Rebuilds a ServiceRecord from a Parcel for Android IPC. createFromParcel reads type, name, port
 * and address into a ServiceRecord.Builder and constructs the record from it. It then discards the
 * record unless its name and port pass range checks.
 */
package com.huawei.hilink.framework.aidl;

import android.os.Parcel;
import android.os.Parcelable;

final class ServiceRecordCreator implements Parcelable.Creator {
    @Override
    public final Object[] newArray(int size) {
        return new ServiceRecord[size];
    }

    @Override
    public final Object createFromParcel(Parcel parcel) {
        ServiceRecord serviceRecord = null;
        if (parcel != null) {
            ServiceRecord.Builder builder = new ServiceRecord.Builder();
            // Reads must follow the writer's order exactly: int, string, int, string; a different
            // order shifts every later value.
            builder.type = parcel.readInt();
            builder.name = parcel.readString();
            builder.port = parcel.readInt();
            builder.address = parcel.readString();
            serviceRecord = new ServiceRecord(builder, (byte) 0);
            // Example: a 41-character name, an empty name or port 70000 makes the result null, as
            // does a null parcel; a 40-character name with port 0 is kept.
            boolean isValid = serviceRecord.name != null
                    && serviceRecord.name.length() != 0
                    && serviceRecord.name.length() <= 40
                    && serviceRecord.port >= 0
                    && serviceRecord.port <= 65535;

            if (!isValid) {
                serviceRecord = null;
            }
        }
        return serviceRecord;
    }
}
