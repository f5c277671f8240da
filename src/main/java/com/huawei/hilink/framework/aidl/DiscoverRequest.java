/*
 * Holds a discovery request (service type, filter and timeout in milliseconds), built from a
 * Builder and written to an Android Parcel for binder transport.
 */
package com.huawei.hilink.framework.aidl;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 发现服务请求对象
 */
public class DiscoverRequest implements Parcelable {
    public static final Creator<DiscoverRequest> CREATOR = new DiscoverRequestCreator();

    /**
     * 服务类型
     */
    String serviceType;

    String filter;

    /**
     * 调用超时时间
     */
    private int timeoutMs;

    /**
     * Builder类
     */
    public static final class Builder {
        String serviceType = null;

        String filter = null;

        int timeoutMs = 0;
    }

    private DiscoverRequest(Builder builder) {
        // A null builder leaves the request at its defaults: a null type, a null filter and a
        // timeout of 0.
        if (builder == null) {
            return;
        }

        this.serviceType = builder.serviceType;
        this.filter = builder.filter;
        this.timeoutMs = builder.timeoutMs;
    }

    /**
     * 供包内其他类构造实例，marker不参与构造
     */
    DiscoverRequest(Builder builder, byte marker) {
        this(builder);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A null destination writes nothing; otherwise the three fields are written in declaration
        // order, which a reader must match.
        if (dest == null) {
            return;
        }

        dest.writeString(serviceType);
        dest.writeString(filter);
        dest.writeInt(timeoutMs);
    }
}
