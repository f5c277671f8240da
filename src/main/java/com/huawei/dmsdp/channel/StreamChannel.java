/*
 * Singleton nearby channel of type 5 that opens through the inherited openChannel with argument 6,
 * refuses parameter updates with -7 and reports the inherited localIp as its host address.
 */
package com.huawei.dmsdp.channel;

import com.huawei.common.channel.Channel;
import com.huawei.common.domain.InnerDMSDPDevice;

import java.util.Map;

public class StreamChannel extends NearbyChannel implements Channel {
    private static volatile StreamChannel instance = null;

    private StreamChannel(ChannelManagerProxy manager) {
        super(manager);
    }

    /**
     * 获取单例
     *
     * @param manager 通道管理
     * @return StreamChannel 实例
     */
    public static StreamChannel getInstance(ChannelManagerProxy manager) {
        // Double-checked locking on the volatile field; later calls return the first instance and
        // ignore their manager argument.
        if (instance == null) {
            synchronized (StreamChannel.class) {
                if (instance == null) {
                    instance = new StreamChannel(manager);
                }
            }
        }
        return instance;
    }

    @Override
    public int connect(InnerDMSDPDevice dev) {
        return super.openChannel(6, dev);
    }

    @Override
    public int updateParams(InnerDMSDPDevice dev, Map map) {
        return -7;
    }

    @Override
    public int getType() {
        return 5;
    }

    @Override
    public Channel getDataListener() {
        // The singleton serves as its own data listener.
        return instance;
    }

    @Override
    public String getHostIp() {
        return super.localIp;
    }
}
