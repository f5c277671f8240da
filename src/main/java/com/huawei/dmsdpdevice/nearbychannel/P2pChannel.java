/*
 * Lazily created singleton channel that opens nearby sockets of nearby type 3, reported as type 4,
 * using NearbyChannel's socket handling. Its host address is the shared localIp field, written by
 * setLocalIp or by NearbyChannel when a socket opens. updateParams returns -7 without changing
 * anything.
 */
package com.huawei.dmsdpdevice.nearbychannel;

import com.huawei.common.channel.Channel;
import com.huawei.common.domain.InnerDMSDPDevice;
import com.huawei.dmsdpdevice.channel.ChannelManagerAgent;

import java.util.Map;

public class P2pChannel extends NearbyChannel implements Channel {
    private static volatile P2pChannel instance;

    private P2pChannel(ChannelManagerAgent channelManager) {
        super(channelManager);
    }

    /**
     * Double-checked locking on a volatile field; the channelManager from the first call is the
     * one kept.
     */
    public static P2pChannel getInstance(ChannelManagerAgent channelManager) {
        if (instance == null) {
            synchronized (P2pChannel.class) {
                if (instance == null) {
                    instance = new P2pChannel(channelManager);
                }
            }
        }
        return instance;
    }

    @Override
    public final int connect(InnerDMSDPDevice device) {
        return super.connectByType(3, device);
    }

    @Override
    public final Channel getChannel() {
        return instance;
    }

    @Override
    public final String getHostIp() {
        return localIp;
    }

    @Override
    public final void setLocalIp(String ip) {
        localIp = ip;
    }

    @Override
    public final int updateParams(InnerDMSDPDevice device, Map map) {
        return -7;
    }

    @Override
    public int getType() {
        return 4;
    }
}
