/*
 * Holds the fields of a service call request and writes them to an Android Parcel for binder
 * transport; an instance is built only from a Builder, whose values are copied field by field.
 */
package com.huawei.hilink.framework.aidl;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 调用服务请求数据封装类
 */
public class CallRequest implements Parcelable {
    /**
     * The Android runtime uses this to rebuild requests from a Parcel, so its reader has to take
     * the fields in the same order that writeToParcel writes them.
     */
    public static final Creator<CallRequest> CREATOR = new CallRequestCreator();

    /**
     * 服务包名
     */
    String packageName;

    /**
     * 服务动作
     */
    String action;

    /**
     * 请求类型
     */
    int requestType;

    /**
     * 业务参数
     */
    String payload;

    private int flags;

    /**
     * 调用token。
     */
    String token;

    String extra;

    /**
     * 调用超时时间
     */
    int timeout;

    /**
     * Builder类
     */
    public static final class Builder {

        String packageName = null;

        String action = null;

        int requestType = 0;

        String payload = null;

        int flags = 0;

        String token = null;

        String extra = null;

        int timeout = 0;
    }

    private CallRequest(Builder builder) {
        packageName = builder.packageName;
        action = builder.action;
        requestType = builder.requestType;
        payload = builder.payload;
        flags = builder.flags;
        token = builder.token;
        extra = builder.extra;
        timeout = builder.timeout;
    }

    /**
     * 供包内其他类构造实例，marker不参与构造
     */
    CallRequest(Builder builder, byte marker) {
        this(builder);
    }

    @Override
    public int describeContents() {
        // Zero says the parcel holds no file descriptors or other special objects.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        // A null destination writes nothing and returns quietly.
        if (dest == null) {
            return;
        }
        dest.writeString(packageName);
        dest.writeString(action);
        dest.writeInt(requestType);
        dest.writeString(payload);
        // The flags parameter shadows this field, so this.flags is needed to write the request's
        // own flags rather than the parcel flags passed in.
        dest.writeInt(this.flags);
        dest.writeString(token);
        dest.writeString(extra);
        dest.writeInt(timeout);
    }

}
