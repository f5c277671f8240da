package com.huawei.common.channel;

/**
 * ChannelInfo
 * 
 */
public final class ChannelInfo {
    /**
     * channel name
     */
    public String name;

    /**
     * addr
     */
    public String address;

    /**
     * port
     */
    public int port;

    /**
     * key
     */
    public String key;

    /**
     * create channel info
     * 
     * @param address address
     */
    public ChannelInfo(String address) {
        // name and key stay null and port stays 0 until assigned.
        this.address = address;
    }
}
