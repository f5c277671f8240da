/*
 * Lazily created singleton channel that opens nearby sockets of nearby type 2, reported as type 3,
 * using NearbyChannel's socket handling. It keeps no host address: getHostIp returns null,
 * setLocalIp ignores its argument, and updateParams returns -7 without changing anything.
 */
package com.huawei.dmsdpdevice.nearbychannel;

import com.huawei.common.channel.Channel;
import com.huawei.common.domain.InnerDMSDPDevice;
import com.huawei.dmsdpdevice.channel.ChannelManagerAgent;

import java.util.Map;

public class BrChannel extends NearbyChannel implements Channel {
    private static volatile BrChannel instance;

    private BrChannel(ChannelManagerAgent channelManager) {
        super(channelManager);
    }

    /**
     * Double-checked locking on a volatile field; the channelManager passed on the first call is
     * kept, and later arguments are ignored.
     */
    public static BrChannel getInstance(ChannelManagerAgent channelManager) {
        if (instance == null) {
            synchronized (BrChannel.class) {
                if (instance == null) {
                    instance = new BrChannel(channelManager);
                }
            }
        }
        return instance;
    }

    @Override
    public final int connect(InnerDMSDPDevice device) {
        return super.connectByType(2, device);
    }

    @Override
    public final Channel getChannel() {
        return instance;
    }

    @Override
    public final int updateParams(InnerDMSDPDevice device, Map map) {
        return -7;
    }

    @Override
    public final String getHostIp() {
        return null;
    }

    @Override
    public final void setLocalIp(String ip) {
    }

    @Override
    public int getType() {
        return 3;
    }
}
