/*
 * Minimal channel of type 14. connect stores the remote IP as host address, sends a channel-opened
 * event and registers the single instance with the hub. disconnect sends the closed event,
 * unregisters and clears the address. Parameter updates return -7 and writes are unsupported.
 */
package com.huawei.dmsdpdevice.channel;

import com.huawei.common.channel.Channel;
import com.huawei.common.domain.InnerDMSDPDevice;
import com.huawei.common.util.DmsdpLog;

import java.util.Map;

public class SoftBusChannel implements Channel {
    private static volatile SoftBusChannel instance;

    private ChannelManagerAgent channelHub;

    private String deviceId;

    private SoftBusChannel(ChannelManagerAgent channelHub) {
        this.channelHub = channelHub;
    }

    /**
     * Double-checked locking on the volatile field gives one shared instance; the hub from the
     * first call is kept.
     */
    public static SoftBusChannel getInstance(ChannelManagerAgent channelHub) {
        if (instance == null) {
            synchronized (SoftBusChannel.class) {
                if (instance == null) {
                    instance = new SoftBusChannel(channelHub);
                }
            }
        }
        return instance;
    }

    @Override
    public int getType() {
        return 14;

    }

    @Override
    public final int connect(InnerDMSDPDevice device) {
        // Precondition: device must not be null, because its remoteIp is read at once.
        this.deviceId = device.remoteIp;
        ChannelManagerAgent.sendChannelOpenedEvent(device,getType(), 1);
        channelHub.registerChannel(device, instance);
        return 0;
    }

    @Override
    public final int updateParams(InnerDMSDPDevice device, Map map) {
        return -7;
    }

    @Override
    public final int disconnect(InnerDMSDPDevice device) {
        // Like connect, this accepts any device, with no check against the one last connected.
        ChannelManagerAgent.sendChannelClosedEvent(device,getType(), 1);
        channelHub.unregisterChannel(device, instance);
        this.deviceId = null;
        return 0;
    }

    @Override
    public final int write(InnerDMSDPDevice device, int type, byte[] data) {
        DmsdpLog.logError("AGENT_SoftBusChannel", "Not support");
        return -1;
    }

    @Override
    public final String getHostIp() {
        return deviceId;
    }
}
