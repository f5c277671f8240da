/*
 * Holds one discovered service as type, name, port and address copied from a Builder, and flattens
 * it into a Parcel. The Parcelable CREATOR rebuilds it on the receiving side, so the order of
 * writes in writeToParcel fixes the order of reads.
 */
package com.huawei.hilink.framework.aidl;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Define a service discovered
 */
public class ServiceRecord implements Parcelable
{
    /**
     * Used by the IServiceFoundCallback Stub to rebuild records from a parcel.
     */
    public static final Creator<ServiceRecord> CREATOR = new ServiceRecordCreator();

    private int type;

    String name;

    int port;

    private String address;

    private ServiceRecord(Builder builder)
    {
        this.type = builder.type;
        this.name = builder.name;
        this.address = builder.address;
        this.port = builder.port;
    }

    // The byte parameter only distinguishes this constructor from the private one.
    ServiceRecord(Builder builder, byte unused)
    {
        this(builder);
    }

    @Override
    public int describeContents()
    {
        // 0 means the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags)
    {
        if (parcel == null)
        {
            // A null parcel writes nothing and throws nothing.
            return;
        }

        // Written as int, string, int, string: type, name, port, address.
        parcel.writeInt(type);
        parcel.writeString(name);
        parcel.writeInt(port);
        parcel.writeString(address);
    }

    public static final class Builder
    {
        /**
         * These defaults of 0 and null are what a record gets for any field left unset.
         */
        int type = 0;
        String name = null;
        int port = 0;
        String address = null;
    }
}
