package com.huawei.common.channel;

import com.huawei.common.domain.InnerDMSDPDevice;
import com.huawei.common.util.DmsdpLog;

import java.util.Map;

/**
 * NoSocketChannel
 * 
 */
public final class NoSocketChannel implements Channel {
    /**
     * Type 2 channel that carries no data: write returns -1 and updateParams returns -7. connect
     * and disconnect only send events and register or unregister.
     */
    private String hostIp;

    private ChannelManager channelManager;

    private int moduleId;

    /**
     * Always this object, set in the constructor.
     */
    private volatile NoSocketChannel self = null;

    /**
     * create noSocketChannel
     * 
     * @param channelManager channelManager
     * @param moduleId       moduleId
     */
    public NoSocketChannel(ChannelManager channelManager, int moduleId) {
        this.channelManager = channelManager;
        this.moduleId = moduleId;
        self = this;
    }

    /**
     * connect
     * 
     * @param device device
     * @return 0
     */
    @Override
    public int connect(InnerDMSDPDevice device) {
        // device must be non-null. The opened event is posted before this channel is registered.
        hostIp = device.remoteIp;
        // getType() goes in the param slot and moduleId in the channelType slot.
        ChannelManager.sendChannelOpenedEvent(device, getType(), moduleId);
        channelManager.registerChannel(device, self);
        return 0;
    }

    /**
     * disconnect
     * 
     * @param device device
     * @return 0
     */
    @Override
    public int disconnect(InnerDMSDPDevice device) {
        ChannelManager.sendChannelClosedEvent(device, getType(), moduleId);
        channelManager.unregisterChannel(device, self);
        // Cleared after unregistering, so getHostIp gives null until the next connect.
        hostIp = null;
        return 0;
    }

    /**
     * write
     * 
     * @param device device
     * @param module module
     * @param data   data
     * @return -1, not supported
     */
    @Override
    public int write(InnerDMSDPDevice device, int module, byte[] data) {
        DmsdpLog.logError("NoSocketChannel", "Not support");
        return -1;
    }

    /**
     * getType
     * 
     * @return type
     */
    @Override
    public int getType() {
        return 2;
    }

    /**
     * getHostIp
     * 
     * @return hostIp
     */
    @Override
    public String getHostIp() {
        return hostIp;
    }

    /**
     * updateParams
     * 
     * @param device device
     * @param params params
     * @return not support
     */
    @Override
    public int updateParams(InnerDMSDPDevice device, Map params) {
        return -7;
    }
}
