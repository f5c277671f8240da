/*
 * Holds the target of a device connection (type, device ID, host, port and timeout) and writes it
 * to an Android Parcel for binder transport; its values come only from a Builder.
 */
package com.huawei.hilink.framework.aidl;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;
import java.util.List;

/**
 * 连接请求对象封装类
 */
public class ConnectRequest implements Parcelable {
    public static final Creator<ConnectRequest> CREATOR = new ConnectRequestCreator();

    /**
     * 连接类型
     */
    int connectType;

    /**
     * 设备ID
     */
    String deviceId;

    /**
     * 端口
     */
    int port;

    /**
     * 连接超时时间
     */
    int timeout;

    /**
     * 主机地址
     */
    String host;

    /**
     * Arrays.asList gives a fixed-size list backed by an array, so add or remove on it throws
     * UnsupportedOperationException.
     */
    static final List<String> KNOWN_SERVICES = Arrays.asList(
            "homeCenter",
            "appawareMngr",
            "dcMngr", "routerphone");

    /**
     * Builder类
     */
    public static final class Builder {
        int connectType = 0;

        String deviceId = null;

        int port = 0;

        /**
         * With no initializer, timeout starts at 0 and host at null, the same as the explicit
         * defaults above.
         */
        int timeout;

        String host;
    }

    private ConnectRequest(Builder builder) {
        connectType = builder.connectType;
        deviceId = builder.deviceId;
        port = builder.port;
        timeout = builder.timeout;
        host = builder.host;
    }

    /**
     * 供包内其他类构造实例，marker不参与构造
     */
    ConnectRequest(Builder builder, byte marker) {
        this(builder);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        if (dest == null) {
            return;
        }
        // Fields go out in declaration order, with ints and strings interleaved; a reader must
        // follow this exact order.
        dest.writeInt(connectType);
        dest.writeString(deviceId);
        dest.writeInt(port);
        dest.writeInt(timeout);
        dest.writeString(host);
    }
}
