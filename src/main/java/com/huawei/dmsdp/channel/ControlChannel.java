/*
 * Singleton nearby channel of type 3 that opens connections through the inherited openChannel with
 * argument 2, refuses parameter updates with -7 and reports no host IP.
 */
package com.huawei.dmsdp.channel;

import com.huawei.common.channel.Channel;
import com.huawei.common.domain.InnerDMSDPDevice;

import java.util.Map;

public class ControlChannel extends NearbyChannel implements Channel {
    private static volatile ControlChannel instance = null;

    private ControlChannel(ChannelManagerProxy manager) {
        super(manager);
    }

    /**
     * 获取单例
     *
     * @param manager 通道管理
     * @return ControlChannel实例
     */
    public static ControlChannel getInstance(ChannelManagerProxy manager) {
        // Double-checked locking on the volatile field builds one instance; later calls return it
        // and ignore their manager argument.
        if (instance == null) {
            synchronized (ControlChannel.class) {
                if (instance == null) {
                    instance = new ControlChannel(manager);
                }
            }
        }
        return instance;
    }

    @Override
    public int connect(InnerDMSDPDevice dev) {
        return super.openChannel(2, dev);
    }

    @Override
    public int updateParams(InnerDMSDPDevice dev, Map map) {
        return -7;
    }

    @Override
    public int getType() {
        return 3;
    }

    @Override
    public Channel getDataListener() {
        // Hands back the shared singleton as its own data listener.
        return instance;
    }

    @Override
    public String getHostIp() {
        return null;
    }
}
